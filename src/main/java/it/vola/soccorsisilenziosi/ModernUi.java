/*
 * Restyles and rearranges views that already exist in an activity's hierarchy. It wraps the
 * content root in a white, bordered frame that respects window insets, and groups a title with its
 * two preceding siblings into a gradient header. It moves tagged settings rows and a tagged card
 * into fixed positions, builds a privacy summary, and appends a muted looping video. Views are
 * found by tag and by child index and then cast, so each public method depends on the layout those
 * tags and positions describe. The only shared state is the four color constants.
 */
package it.vola.soccorsisilenziosi;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Insets;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ModernUi {
    private static final int BLUE = 0xFF102B53;
    private static final int GOLD = 0xFFF0BC46;
    private static final int SKY = 0xFFC4E7FF;
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * Converts dp to pixels by multiplying by the screen density and rounding; for example, 16 dp
     * at density 2.75 gives 44 px.
     */
    private static int dp(View view, int value) {
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }
    public static String deviceVersion(Context context) {
        // If the package lookup throws NameNotFoundException, the version part stays empty and the
        // rest of the line is still returned.
        String version = "";
        try {
            version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}
        return Build.MANUFACTURER + " " + Build.MODEL
                + " · Android " + Build.VERSION.RELEASE
                + " · H24-24 " + version;
    }

    /**
     * This tag is what moveSecret searches for, so this must run before moveSecret can find the
     * view.
     */
    public static void tagSecret(View view) {
        view.setTag("h24-secret-card");
    }

    public static void moveSecret(Activity activity, LinearLayout destination) {
        View view = activity.findViewById(android.R.id.content)
                .findViewWithTag("h24-secret-card");
        // Does nothing when no view carries the tag, or when its parent is not a ViewGroup.
        if (view == null || !(view.getParent() instanceof ViewGroup)) return;
        ((ViewGroup) view.getParent()).removeView(view);
        destination.addView(view);
    }

    public static void hide(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Expects the title to sit in a LinearLayout with the art view two positions before it and the
     * subtitle one position before. Those three views move into a rounded gradient panel in that
     * order, followed by a 3 dp gold line.
     */
    public static void header(TextView title) {
        LinearLayout self = (LinearLayout) title.getParent();
        int titleIndex = self.indexOfChild(title);
        // Without two earlier siblings there is no art or subtitle to collect, so the layout is
        // left unchanged.
        if (titleIndex < 2) return;
        View art = self.getChildAt(titleIndex - 2);
        View subtitle = self.getChildAt(titleIndex - 1);
        LinearLayout panel = new LinearLayout(self.getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xFFE6F5FF, 0xFFF6FBFF, 0xFFFFFFFF});
        background.setCornerRadius(dp(self, 16));
        panel.setBackground(background);
        // Clips the children to the rounded corners of the gradient.
        panel.setClipToOutline(true);
        // All three views are removed before they are added to the panel, because a view can have
        // only one parent.
        self.removeView(art);
        self.removeView(subtitle);
        self.removeView(title);
        // The panel takes the art view's old index, so it keeps the group's place. For example,
        // with the title at 4, the art at 2 and the subtitle at 3, the panel goes in at 2.
        self.addView(panel, titleIndex - 2, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.addView(art);
        panel.addView(subtitle);
        panel.addView(title);
        if (subtitle instanceof TextView) {
            ((TextView) subtitle).setTextColor(BLUE);
        }
        title.setTextColor(BLUE);
        View line = new View(self.getContext());
        line.setBackgroundColor(GOLD);
        panel.addView(line, ViewGroup.LayoutParams.MATCH_PARENT, dp(self, 3));
    }
    /**
     * Builds a solid rounded drawable. The stroke argument is a border color, 0 means no border,
     * and any border is always 2 dp wide.
     */
    private static GradientDrawable panel(View owner, int color, int radius, int stroke) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(dp(owner, radius));
        if (stroke != 0) background.setStroke(dp(owner, 2), stroke);
        return background;
    }

    /**
     * Replaces the content's first child with this nesting: a white outer frame, then an inner
     * frame with a 4 dp margin and a blue-bordered rounded background, then the original root with
     * a 3 dp margin. Nothing happens when the content has no child.
     */
    public static void frame(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        View root = content.getChildAt(0);
        if (root == null) return;
        content.removeView(root);
        FrameLayout outer = new FrameLayout(activity);
        content.addView(outer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        outer.setBackgroundColor(WHITE);
        FrameLayout inner = new FrameLayout(activity);
        FrameLayout.LayoutParams screenLayout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        int margin = dp(outer, 4);
        screenLayout.setMargins(margin, margin, margin, margin);
        outer.addView(inner, screenLayout);
        inner.setBackground(panel(inner, WHITE, 16, BLUE));
        inner.setClipToOutline(true);
        FrameLayout.LayoutParams rootLayout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        int padding = dp(inner, 3);
        rootLayout.setMargins(padding, padding, padding, padding);
        inner.addView(root, rootLayout);
        // On API 35 and later, the outer frame pads itself by the system-bar and cutout insets. It
        // passes on insets reduced by the same amounts, so descendants do not pad for them again.
        if (Build.VERSION.SDK_INT >= 35) {
            outer.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets.inset(bars.left, bars.top, bars.right, bars.bottom);
            });
        }
        // Asks for a fresh inset dispatch, so the rebuilt hierarchy gets insets even if they were
        // dispatched before the swap.
        outer.requestApplyInsets();
    }
    /**
     * Returns the section LinearLayout tagged "section:" plus its title, or null when no such tag
     * exists.
     */
    private static LinearLayout group(LinearLayout screen, String title) {
        return (LinearLayout) screen.findViewWithTag("section:" + title);
    }

    /**
     * An index of -1 appends the view at the end of the destination.
     */
    private static void move(View view, LinearLayout destination, int index) {
        ((ViewGroup) view.getParent()).removeView(view);
        destination.addView(view, index);
    }

    /**
     * Moves the row that holds a section, which is the section's parent, to the end of another
     * section.
     */
    private static void nest(LinearLayout screen, String title, String parentTitle) {
        move((View) group(screen, title).getParent(),
                group(screen, parentTitle), -1);
    }

    /**
     * Assumes the section's parent is a row whose first child is its toggle Button. The row is
     * restyled, and the button gets a larger touch height, blue text and a leading glyph.
     */
    private static void compact(LinearLayout section, String glyph) {
        LinearLayout row = (LinearLayout) section.getParent();
        Button button = (Button) row.getChildAt(0);
        PreferencesUi.styleSection(section);
        row.setPadding(dp(row, 8), 0, dp(row, 8), 0);
        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) row.getLayoutParams();
        params.bottomMargin = dp(row, 1);
        // The changed margin only takes effect once the params are set back on the row.
        row.setLayoutParams(params);
        button.setTextSize(16);
        button.setMinHeight(dp(row, 50));
        button.setTextColor(BLUE);
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                MenuGlyph.make(row.getContext(), glyph), null, null, null);
        button.setCompoundDrawablePadding(dp(row, 12));
    }

    public static void settings(LinearLayout screen) {
        nest(screen, "Telefono e messaggio vocale", "Avanzate");
        nest(screen, "Suoni e lingua", "Avanzate");
        nest(screen, "Configurazione e prove", "Avanzate");
        // These two sections go inside "Configurazione e prove" after it has already been nested
        // under "Avanzate". The lookup searches all descendants, so it still finds them there.
        nest(screen, "Voce ed esercitazioni", "Configurazione e prove");
        nest(screen, "Come funziona", "Configurazione e prove");

        String[] titles = {
            "Contatti", "Protezione e allarmi", "Assistente vocale",
            "Privacy", "Avanzate"
        };
        // Each glyph lines up with the title at the same index.
        String[] glyphs = {"call", "shield", "mic", "lock", "settings"};
        // Each pass moves entry i to index i of the screen, so after the loop these five rows lead
        // the screen in the order of the array.
        for (int i = 0; i < titles.length; i++) {
            if ("Privacy".equals(titles[i])) {
                View privacy = screen.findViewWithTag("privacy-row");
                // Privacy is a single tagged row rather than a section, so it is moved as-is and
                // only its text size changes.
                move(privacy, screen, i);
                ((TextView) privacy).setTextSize(16);
            } else {
                LinearLayout section = group(screen, titles[i]);
                compact(section, glyphs[i]);
                move((View) section.getParent(), screen, i);
            }
        }

        // Inserting at 1 and then 2 places these rows right after Contatti, pushing "Protezione e
        // allarmi" down to index 3.
        move(screen.findViewWithTag("call-message"), screen, 1);
        move(screen.findViewWithTag("practice"), screen, 2);
        UiKit.setExpanded(screen, true);

        // The screen's parent is treated as the "Avanzate" container, whose first child is its
        // header Button.
        LinearLayout advanced = (LinearLayout) screen.getParent();
        advanced.setPadding(0, 0, 0, 0);
        Button button = (Button) advanced.getChildAt(0);
        button.setBackground(panel(button, SKY, 12, 0));
        button.setPadding(dp(button, 14), 0, dp(button, 14), 0);
        button.setTextColor(BLUE);
        button.setTextSize(22);
    }
    /**
     * Appends a localized blue label with 12 dp side padding. Strong labels are bold with 12 dp
     * top padding, others have 3 dp. The view is returned so callers can style it further.
     */
    private static TextView label(LinearLayout screen, String value, int size, boolean strong) {
        TextView view = new TextView(screen.getContext());
        view.setText(L10n.literal(screen.getContext(), value));
        view.setTextSize(size);
        view.setTextColor(BLUE);
        if (strong) view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setPadding(dp(screen, 12), dp(screen, strong ? 12 : 3),
                dp(screen, 12), dp(screen, 8));
        screen.addView(view);
        return view;
    }

    /**
     * Appends a sky-blue "Privacy" heading followed by three bold title and description pairs. It
     * returns the section that UiKit.section builds for the policy link.
     */
    public static LinearLayout privacy(LinearLayout screen) {
        label(screen, "Privacy", 22, true).setBackground(
                panel(screen, SKY, 12, 0));
        label(screen, "Microfono", 18, true);
        label(screen, "Riconosce la tua richiesta di aiuto quando la protezione è attiva.", 15, false);
        label(screen, "Posizione", 18, true);
        label(screen, "Condivide la posizione durante un allarme o con le persone che hai autorizzato.", 15, false);
        label(screen, "SMS e chiamate", 18, true);
        label(screen, "Avvisa i destinatari configurati in caso di allarme.", 15, false);

        return UiKit.section(screen, "Leggi l’informativa", false);
    }
    /**
     * Wraps a Film in a blue rounded frame that clips the corners, then appends it with a 6 dp top
     * and 8 dp bottom margin.
     */
    public static void video(Activity activity, LinearLayout destination) {
        Film film = new Film(activity);
        GradientDrawable border = new GradientDrawable();
        border.setColor(BLUE);
        border.setCornerRadius(dp(destination, 14));
        FrameLayout frame = new FrameLayout(activity);
        frame.setBackground(border);
        frame.setClipToOutline(true);
        frame.addView(film, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setMargins(0, dp(destination, 6), 0, dp(destination, 8));
        destination.addView(frame, layout);
    }

    /**
     * Plays a bundled clip on a loop with no sound, and runs it only while it is shown and its
     * window has focus. The ready flag is set only by the prepared callback, and release clears it
     * together with the player and surface.
     */
    private static final class Film extends TextureView
            implements TextureView.SurfaceTextureListener {
        private MediaPlayer player;
        private Surface surface;
        private boolean ready;

        Film(Context context) {
            super(context);
            setSurfaceTextureListener(this);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onMeasure(int widthSpec, int ignoredHeight) {
            // The height spec is ignored and the height comes from the width at a 832:464 ratio.
            // For example, a width of 1080 gives 1080 × 464 / 832 ≈ 602.3, which rounds to 602.
            int width = MeasureSpec.getSize(widthSpec);
            setMeasuredDimension(width, Math.round(width * 464f / 832f));
        }

        @Override
        public void onSurfaceTextureAvailable(
                SurfaceTexture surfaceTexture, int width, int height) {
            try {
                // Frees any player and surface left over from an earlier texture before building
                // new ones.
                release();
                // The asset descriptor is closed when this block ends, after setup has handed it
                // to the player.
                try (AssetFileDescriptor asset = getContext().getAssets().openFd("h24_home.mp4")) {
                    surface = new Surface(surfaceTexture);
                    player = new MediaPlayer();
                    player.setSurface(surface);
                    player.setDataSource(asset.getFileDescriptor(),
                            asset.getStartOffset(), asset.getLength());
                    player.setLooping(true);
                    player.setVolume(0f, 0f);
                    player.setScreenOnWhilePlaying(false);
                    player.setOnPreparedListener(mediaPlayer -> {
                        // Ignores a prepared callback from a player that has since been released
                        // or replaced.
                        if (mediaPlayer == player) {
                            ready = true;
                            sync();
                        }
                    });
                    player.setOnErrorListener((mediaPlayer, what, extra) -> {
                        // On a playback error the view frees its resources and hides itself.
                        // Returning true marks the error as handled.
                        release();
                        setVisibility(GONE);
                        return true;
                    });
                    player.prepareAsync();
                }
            } catch (Exception ignored) {
                release();
                setVisibility(GONE);
            }
        }

        /**
         * Does nothing until preparation finishes. After that, it starts playback when the view is
         * shown, its window is visible and focused, and pauses it otherwise.
         */
        private void sync() {
            if (!ready || player == null) return;
            boolean visible = isShown()
                    && getWindowVisibility() == VISIBLE
                    && hasWindowFocus();
            if (visible && !player.isPlaying()) player.start();
            else if (!visible && player.isPlaying()) player.pause();
        }

        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
            sync();
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            sync();
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            sync();
        }

        private void release() {
            ready = false;
            if (player != null) {
                player.release();
                player = null;
            }
            if (surface != null) {
                surface.release();
                surface = null;
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Returning true lets the TextureView release the SurfaceTexture once the player is
            // freed.
            release();
            return true;
        }

        @Override public void onSurfaceTextureSizeChanged(
                SurfaceTexture surfaceTexture, int width, int height) {}

        @Override public void onSurfaceTextureUpdated(
                SurfaceTexture surfaceTexture) {}
    }
}
