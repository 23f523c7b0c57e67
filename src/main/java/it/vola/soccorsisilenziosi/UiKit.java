/*
 * Builds every screen in code from one palette and a few view factories, instead of from layout
 * resources. screen() sets up the window and returns a padded vertical root, and card(), text(),
 * button(), field(), section() and the other builders each create a view, style it and add it to
 * the given parent. Visible strings go through L10n.text, and the switch label goes through
 * CompanionLanguage.ui. Clickable builders combine a press animation, haptics and UiTapSound in
 * the listener. section() tags its content as "section:<title>" and its toggle as
 * "toggle:<title>", and setExpanded, saveSections and restoreSections use those tags to find the
 * views again and to read or restore the open state.
 */
package it.vola.soccorsisilenziosi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

final class UiKit {
    /**
     * ARGB colours used by every builder. INK is both the window and scroll background and the
     * text colour on primary buttons.
     */
    static final int INK = 0xFFF1F5FA;
    static final int CARD = 0xFFFFFFFF;
    static final int EDGE = 0xFFB9CADB;
    static final int LILAC = 0xFFCBE7FF;
    static final int TEXT = 0xFF132B48;
    static final int MUTED = 0xFF42576D;
    static final int TEAL = 0xFF123E79;
    static final int STOP = 0xFFA62231;

    private UiKit() {
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel. For example, 20 dp at density 2.625
     * gives 52.5, which rounds to 53 px.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Ripple colour: translucent white (alpha 120) over dark fills, and a faint dark blue (alpha
     * 50) over light fills.
     */
    static ColorStateList pressColor(boolean onDark) {
        return ColorStateList.valueOf(onDark ? Color.argb(120, 255, 255, 255) : Color.argb(50, 17, 43, 101));
    }

    /**
     * The mask is a solid shape with the same corner radius and no border, so the ripple stays
     * inside the rounded outline.
     */
    static RippleDrawable touch(Context context, int color, int stroke, int radius, boolean onDark) {
        GradientDrawable mask = surface(context, Color.WHITE, 0, radius);
        return new RippleDrawable(pressColor(onDark), surface(context, color, stroke, radius), mask);
    }

    /**
     * Scales the view to 95% and dims it on press, then eases back on release or cancel. A
     * cancelled gesture also restores it, so the view is not left shrunk. Each step cancels the
     * running animation first, so rapid taps do not stack animations.
     */
    static void pressFeedback(View v) {
        v.setHapticFeedbackEnabled(true);
        v.setSoundEffectsEnabled(false);
        v.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    view.animate().cancel();
                    view.animate().scaleX(0.95f).scaleY(0.95f).alpha(0.82f).setDuration(70).start();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    view.animate().cancel();
                    view.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(160).start();
                    break;
                default:
                    break;
            }
            // Returning false leaves the event unconsumed, so the view still handles its own
            // click, ripple and haptics.
            return false;
        });
    }

    /** Single user action: visual, tactile and optional subtle acoustic feedback. */
    static void onTap(View v, Runnable action) {
        // The touch listener only animates and the click listener does the rest, so a press that
        // is cancelled animates but runs nothing. The sound plays before the action, and
        // UiTapSound.play catches its own runtime errors, so audio problems do not stop the
        // action.
        pressFeedback(v);
        v.setOnClickListener(view -> {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            UiTapSound.play(view.getContext());
            action.run();
        });
    }

    /**
     * stroke is a colour, not a width: 0 means no border, and any other value draws a fixed 1 dp
     * border in that colour. radius is given in dp.
     */
    static GradientDrawable surface(Context context, int color, int stroke, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(context, radius));
        if (stroke != 0) d.setStroke(dp(context, 1), stroke);
        return d;
    }

    /**
     * Replaces the activity's content view with a scroll view holding the returned root. Views
     * added to the activity earlier are therefore discarded, and callers fill the root afterwards.
     * Status and navigation bars take the INK colour with dark icons.
     */
    static LinearLayout screen(Activity activity) {
        activity.getWindow().setStatusBarColor(INK);
        activity.getWindow().setNavigationBarColor(INK);
        activity.getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(INK);
        // fillViewport stretches the root to at least the screen height even when the content is
        // short. Without clipping to padding, content can scroll under the padding area.
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // The root's direction comes from L10n.isRtl, and child rows inherit it unless they
        // override it, as digit() does.
        root.setLayoutDirection(L10n.isRtl(activity) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        int pad = dp(activity, 20);
        root.setPadding(pad, dp(activity, 24), pad, dp(activity, 32));
        scroll.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(scroll);
        // On SDK 35 and above, the inset listener replaces the fixed top and bottom padding with
        // system bar and keyboard insets plus 20 dp and 28 dp. For example, a 63 px top inset at
        // density 2.625 gives 63 + 53 = 116 px. Side padding stays at 20 dp.
        if (Build.VERSION.SDK_INT >= 35) {
            root.setOnApplyWindowInsetsListener((v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(
                    WindowInsets.Type.systemBars()
                        | WindowInsets.Type.ime());
                v.setPadding(pad, insets.top + dp(activity, 20), pad,
                    insets.bottom + dp(activity, 28));
                return windowInsets;
            });
        }
        return root;
    }

    /**
     * Adds a full-width white rounded panel with an EDGE border, 18 dp inner padding and a 16 dp
     * gap below, and returns it for the caller to fill.
     */
    static LinearLayout card(LinearLayout parent) {
        Context context = parent.getContext();
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        int p = dp(context, 18);
        card.setPadding(p, p, p, p);
        card.setBackground(surface(context, CARD, EDGE, 24));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(context, 16);
        parent.addView(card, lp);
        return card;
    }

    /**
     * The text is passed through L10n.text, so callers pass the source string, not a translated
     * one. A size of 20 sp or more is treated as a heading, with TEXT colour and a medium
     * typeface. Smaller sizes use MUTED and the default face.
     */
    static TextView text(LinearLayout parent, String text, int size) {
        Context context = parent.getContext();
        TextView t = new TextView(context);
        t.setText(L10n.text(context, text));
        t.setTextSize(size);
        t.setTextColor(size >= 20 ? TEXT : MUTED);
        t.setLineSpacing(dp(context, 3), 1.05f);
        t.setPadding(0, dp(context, 4), 0, dp(context, 8));
        if (size >= 20) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        parent.addView(t, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return t;
    }

    static Button button(LinearLayout parent, String label, Runnable action) {
        return button(parent, label, action, false, false);
    }

    /**
     * Three styles are chosen by the flags, and primary wins over stop. Primary gives a TEAL fill
     * with no border and INK text, with the light ripple for dark fills. Stop gives an INK fill
     * with a STOP border and STOP text. Otherwise the fill is INK with an EDGE border and TEXT
     * text.
     */
    static Button button(LinearLayout parent, String label, Runnable action, boolean primary,
                         boolean stop) {
        Context context = parent.getContext();
        Button b = new Button(context);
        b.setText(L10n.text(context, label));
        b.setAllCaps(false);
        b.setTextSize(16);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        b.setTextColor(primary ? INK : stop ? STOP : TEXT);
        b.setMinHeight(dp(context, 56));
        // setMinHeight is the TextView minimum and setMinimumHeight is the View minimum, so both
        // are set to make 56 dp hold.
        b.setMinimumHeight(dp(context, 56));
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12));
        b.setBackground(touch(context, primary ? TEAL : INK, primary ? 0 : (stop ? STOP : EDGE),
            16, primary));
        // Removes the default elevation animation, so the only press motion is the scale and fade
        // from pressFeedback.
        b.setStateListAnimator(null);
        onTap(b, action);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(context, 8);
        lp.bottomMargin = dp(context, 4);
        parent.addView(b, lp);
        return b;
    }

    /**
     * The caption is localized through text(), but the initial value is set as given. The caption
     * is added above the field inside the same parent.
     */
    static EditText field(LinearLayout parent, String label, String value) {
        Context context = parent.getContext();
        TextView caption = text(parent, label, 14);
        caption.setTextColor(MUTED);
        EditText e = new EditText(context);
        e.setText(value);
        e.setSingleLine(true);
        e.setTextSize(18);
        e.setTextColor(TEXT);
        e.setHintTextColor(MUTED);
        e.setMinHeight(dp(context, 56));
        e.setPadding(dp(context, 14), dp(context, 10), dp(context, 14), dp(context, 10));
        e.setBackground(surface(context, INK, EDGE, 14));
        // Clears the theme's background tint, so the custom rounded drawable keeps its own
        // colours.
        e.setBackgroundTintList(null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(context, 16);
        // The field needs an id before setLabelFor, because accessibility services link the
        // caption to the field by that id.
        e.setId(View.generateViewId());
        parent.addView(e, lp);
        caption.setLabelFor(e.getId());
        return e;
    }

    /**
     * Styles a checkbox, radio button or switch, and installs a click listener that only plays the
     * tap sound. This replaces any click listener set earlier, so callers should react to state
     * through a checked-change listener instead.
     */
    static void choice(CompoundButton view) {
        Context context = view.getContext();
        view.setSoundEffectsEnabled(false);
        view.setOnClickListener(button -> UiTapSound.play(context));
        view.setTextColor(TEXT);
        view.setTextSize(16);
        view.setButtonTintList(ColorStateList.valueOf(TEAL));
        view.setMinHeight(dp(context, 52));
        view.setPadding(dp(context, 4), dp(context, 8), dp(context, 4), dp(context, 8));
    }

    /** Switch for the button tap sound, kept in sync with the stored preference. */
    static Switch tapSoundSwitch(LinearLayout parent) {
        // The same preferences object is used for writing and for the change listener, so external
        // changes to the tap sound setting reach this switch.
        Context context = parent.getContext();
        SharedPreferences prefs = Prefs.get(context);
        Switch control = new Switch(context);
        choice(control);
        control.setText(CompanionLanguage.ui(context, "Suono dei pulsanti"));
        control.setSwitchPadding(dp(context, 12));
        control.setChecked(UiTapSound.enabled(context));
        control.setOnCheckedChangeListener((button, checked) -> {
            // Stops a loop: when sync sets the switch from the stored value, the listener sees an
            // unchanged value and skips the write and the haptic.
            if (UiTapSound.enabled(context) == checked) return;
            prefs.edit().putBoolean(UiTapSound.PREFERENCE, checked).apply();
            button.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        });
        SharedPreferences.OnSharedPreferenceChangeListener sync =
            (source, key) -> {
                // A null key is reported when the preferences are cleared, so the switch also
                // re-reads its value then.
                if (key == null || UiTapSound.PREFERENCE.equals(key)) {
                    control.setChecked(UiTapSound.enabled(context));
                }
            };
        // The preference listener is registered only while the switch is attached. On each attach
        // the switch re-reads the stored value, to catch changes made while it was detached.
        control.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                prefs.registerOnSharedPreferenceChangeListener(sync);
                control.setChecked(UiTapSound.enabled(context));
            }

            @Override public void onViewDetachedFromWindow(View view) {
                prefs.unregisterOnSharedPreferenceChangeListener(sync);
            }
        });
        parent.addView(control, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return control;
    }

    /** Collapsible panel opened and closed by a localized toggle button. */
    static LinearLayout section(LinearLayout parent, String title, boolean expanded) {
        // Returns the inner content layout, not the card, so callers add their views under the
        // toggle. The title must be the unlocalized source text: it is stored in both tags and
        // localized again each time the label is redrawn. findViewWithTag returns the first match,
        // so titles should not repeat within the card.
        Context context = parent.getContext();
        LinearLayout card = card(parent);
        Button toggle = new Button(context);
        toggle.setText(L10n.text(context, title) + (expanded ? "  −" : "  +"));
        toggle.setAllCaps(false);
        toggle.setTextSize(18);
        toggle.setTextColor(TEXT);
        toggle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        toggle.setMinHeight(dp(context, 48));
        toggle.setPadding(0, dp(context, 4), 0, dp(context, 4));
        toggle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        toggle.setBackground(touch(context, CARD, 0, 12, false));
        toggle.setStateListAnimator(null);
        // Uses pressFeedback rather than onTap, because this click listener toggles the panel and
        // plays the haptic and sound itself.
        pressFeedback(toggle);
        card.addView(toggle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setTag("section:" + title);
        toggle.setTag("toggle:" + title);
        content.setVisibility(expanded ? View.VISIBLE : View.GONE);
        content.setPadding(0, dp(context, 10), 0, 0);
        card.addView(content);
        toggle.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            UiTapSound.play(v.getContext());
            // Any state other than VISIBLE, including INVISIBLE, counts as closed, so a click
            // always opens it.
            boolean open = content.getVisibility() != View.VISIBLE;
            content.setVisibility(open ? View.VISIBLE : View.GONE);
            toggle.setText(L10n.text(context, title) + (open ? "  −" : "  +"));
        });
        return content;
    }

    /** Large digit key, always laid out left to right within its row. */
    static Button digit(LinearLayout row, char digit) {
        // Forces the row to left-to-right so the key order is not mirrored under an RTL root. Only
        // the press animation is installed here, and no click listener is set.
        Context context = row.getContext();
        row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        Button b = new Button(context);
        b.setText(String.valueOf(digit));
        b.setAllCaps(false);
        b.setTextColor(TEXT);
        b.setTextSize(28);
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(dp(context, 64));
        b.setMinimumHeight(dp(context, 64));
        b.setPadding(dp(context, 4), dp(context, 10), dp(context, 4), dp(context, 10));
        b.setBackground(touch(context, LILAC, EDGE, 16, false));
        b.setStateListAnimator(null);
        pressFeedback(b);
        // Zero width with weight 1 makes keys share the row equally. For example, three keys each
        // take a third of the width after margins.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(dp(context, 4), dp(context, 4), dp(context, 4), dp(context, 4));
        row.addView(b, lp);
        return b;
    }

    /**
     * Precondition: content must come from section(). Its tag must be the "section:<title>" string
     * and its parent the card that holds the matching toggle, or the cast or parent lookup fails.
     */
    static void setExpanded(LinearLayout content, boolean open) {
        content.setVisibility(open ? View.VISIBLE : View.GONE);
        String title = ((String) content.getTag()).substring("section:".length());
        View toggle = ((ViewGroup) content.getParent()).findViewWithTag("toggle:" + title);
        if (toggle instanceof Button) {
            ((Button) toggle).setText(L10n.text(content.getContext(), title) + (open ? "  −" : "  +"));
        }
    }

    /**
     * Walks the whole tree depth first and stores one boolean per section, keyed by its full tag,
     * "section:<title>", which is true when the section is visible. Sections with the same title
     * overwrite each other's entry.
     */
    static void saveSections(ViewGroup root, Bundle state) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child.getTag() instanceof String && ((String) child.getTag()).startsWith("section:")) {
                state.putBoolean((String) child.getTag(), child.getVisibility() == View.VISIBLE);
            }
            if (child instanceof ViewGroup) saveSections((ViewGroup) child, state);
        }
    }

    /**
     * A section with no saved entry keeps its current visibility, because that is used as the
     * default. Each toggle label is redrawn with the matching + or − sign. Recursion continues
     * into every child group, so nested sections are restored too.
     */
    static void restoreSections(ViewGroup root, Bundle state) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child.getTag() instanceof String && ((String) child.getTag()).startsWith("section:")) {
                String key = (String) child.getTag();
                boolean open = state.getBoolean(key, child.getVisibility() == View.VISIBLE);
                child.setVisibility(open ? View.VISIBLE : View.GONE);
                View toggle = ((ViewGroup) child.getParent()).findViewWithTag("toggle:" + key.substring("section:".length()));
                if (toggle instanceof Button) {
                    ((Button) toggle).setText(L10n.text(root.getContext(),
                        key.substring("section:".length())) + (open ? "  −" : "  +"));
                }
            }
            if (child instanceof ViewGroup) restoreSections((ViewGroup) child, state);
        }
    }
}
