/*
 * Builds a card row with a title, a hint and a switch that opens the companion only after a
 * deliberate slide toward its end. The row's own texts are hidden from accessibility, and the
 * switch carries the title as its description. The switch replaces the normal tap-to-toggle with
 * its own touch tracking. A gesture must start in the start half while the switch is unchecked,
 * and on release it is judged by distance, position and direction. Only an accepted slide calls
 * performClick, which checks the switch and fires the click listener that runs open. Regaining
 * window focus unchecks the switch so it is ready again.
 */
package it.vola.soccorsisilenziosi;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/** Native switch; it turns on only after a clear slide to the end. */
final class CompanionEntrySwitch extends Switch {
    /**
     * The platform's scaled touch slop, used as the tolerance in every distance check.
     */
    private final int touchSlop;
    /**
     * Position where the gesture started, measured from the start edge so the same checks work for
     * RTL layouts.
     */
    private float startX;
    private float startY;
    private boolean tracking;

    static void add(LinearLayout parent, Runnable open) {
        Context context = parent.getContext();
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setLayoutDirection(L10n.isRtl(context) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        row.setBackground(UiKit.surface(context, UiKit.CARD, UiKit.EDGE, 16));
        int pad = UiKit.dp(context, 14.0F);
        row.setPadding(pad, UiKit.dp(context, 5.0F), pad, UiKit.dp(context, 5.0F));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(0, UiKit.dp(context, 6.0F), 0, UiKit.dp(context, 10.0F));
        parent.addView(row, rowParams);

        String label = CompanionLanguage.ui(context, "Parla con Amico H24");
        LinearLayout labels = new LinearLayout(context);
        labels.setOrientation(LinearLayout.VERTICAL);
        // Hidden from accessibility so that the title and hint are not announced twice. The switch
        // announces the label through its content description.
        labels.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        LinearLayout.LayoutParams labelsParams = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
        labelsParams.setMarginEnd(UiKit.dp(context, 8.0F));
        row.addView(labels, labelsParams);
        TextView title = UiKit.text(labels, "", 17);
        title.setText(label);
        title.setTextColor(UiKit.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setPadding(0, 0, 0, 0);
        TextView hint = UiKit.text(labels, "", 14);
        hint.setText(CompanionLanguage.ui(context, "Scorri per aprire"));
        hint.setPadding(0, 0, 0, 0);

        CompanionEntrySwitch control = new CompanionEntrySwitch(context);
        control.setId(R.id.companion_entry_switch);
        control.setContentDescription(label);
        // Acts only when the switch is checked. That state is reached through performClick after
        // an accepted slide, or through an accessibility click.
        control.setOnClickListener(v -> {
            if (control.isChecked()) {
                control.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                UiTapSound.play(context);
                open.run();
            }
        });
        row.addView(control, new LinearLayout.LayoutParams(UiKit.dp(context, 80.0F), UiKit.dp(context, 52.0F)));
    }

    private CompanionEntrySwitch(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setSwitchMinWidth(UiKit.dp(context, 72.0F));
        setShowText(false);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(0, 0, 0, 0);
        // The platform click sound is turned off, and UiTapSound plays in the listener instead.
        setSoundEffectsEnabled(false);
        // The checked state is not saved, so a recreated view always starts unchecked.
        setSaveEnabled(false);
    }

    /**
     * Mirrors x in RTL so that 0 is always the start edge. For example, with a width of 200, x =
     * 30 in RTL becomes 170.
     */
    private float fromStart(float x) {
        return getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? getWidth() - x : x;
    }

    /**
     * Sends the underlying Switch a cancel built from the current event, so its own drag or tap
     * handling ends without committing a toggle. It then lets the parent intercept touches again.
     */
    private void cancelTouch(MotionEvent event) {
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        tracking = false;
        getParent().requestDisallowInterceptTouchEvent(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = fromStart(event.getX());
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A gesture is tracked only if the view is enabled, unchecked and touched in the
                // start half. Returning false refuses the rest of the gesture.
                tracking = isEnabled() && !isChecked() && x <= getWidth() * 0.5F;
                if (!tracking) return false;
                startX = x;
                startY = y;
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_MOVE:
                if (!tracking) return true;
                // A mainly vertical move beyond the slop abandons the slide, so a scrolling parent
                // can take over.
                if (Math.abs(y - startY) > touchSlop && Math.abs(y - startY) > Math.abs(x - startX)) {
                    cancelTouch(event);
                } else {
                    if (x - startX > touchSlop) {
                        // Once the horizontal travel exceeds the slop, the parent is stopped from
                        // stealing the gesture.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    super.onTouchEvent(event);
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                if (tracking) cancelTouch(event);
                return true;
            case MotionEvent.ACTION_UP:
                if (tracking) {
                    // For a width of 200 and a slop of 16, the release must land between x = 150
                    // and x = 216. The travel must be at least max(16, 80) = 80, y must stay
                    // within 16 of the bounds, and the travel must exceed the vertical drift. For
                    // example, a slide from 40 to 170 covers 130 and passes.
                    boolean reachedEnd = x >= getWidth() * 0.75F
                        && x <= getWidth() + touchSlop
                        && x - startX >= Math.max(touchSlop, getWidth() * 0.4F)
                        && y >= -touchSlop
                        && y <= getHeight() + touchSlop
                        && x - startX > Math.abs(y - startY);
                    // The cancel goes out before the click, so the checked state changes only
                    // through performClick and not through the Switch's own handling of the
                    // release.
                    cancelTouch(event);
                    if (reachedEnd) performClick();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        // An already checked switch reports the click as handled without toggling, so a second
        // click cannot uncheck it.
        return isChecked() || super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Unchecks when the window regains focus, for example after returning from the opened
        // companion.
        if (focused) setChecked(false);
    }
}
