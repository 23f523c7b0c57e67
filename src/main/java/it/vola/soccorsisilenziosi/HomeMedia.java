/*
 * Builds two home-screen pieces: a three-image story strip that advances by itself, and a button
 * that opens a full-screen video player activity. The strip stacks its frames in one FrameLayout
 * and cross-fades to the next one every 3 seconds while it is visible, and it cancels its timer
 * when hidden or detached. The player keeps the screen on and starts the bundled clip once it is
 * prepared and in the foreground. While playing, it polls every 200 ms and silences the clip for
 * good once protection or a phone call is found active. Leaving the foreground or reaching the end
 * of the clip finishes the activity.
 */
package it.vola.soccorsisilenziosi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

public final class HomeMedia {
    private static final String SPOT = "Guarda il video di H24-24";
    /**
     * Array order is the cross-fade order, and advance wraps from the last frame back to the
     * first.
     */
    private static final int[] FRAMES = {
            R.drawable.story_walk,
            R.drawable.story_pharmacy,
            R.drawable.story_assistance
    };
    /**
     * These lines are only joined into one description for the whole strip, because each image is
     * hidden from accessibility on its own.
     */
    private static final String[] DESCRIPTIONS = {
            "Una donna cammina sola verso la farmacia.",
            "La donna assiste a una rapina in farmacia.",
            "La donna parla con i Carabinieri."
    };

    private HomeMedia() {}

    /**
     * The strip is exposed as a single accessibility node. Its description is the three scene
     * lines, each passed through L10n.literal and joined by spaces, with the trailing space from
     * the loop trimmed. A 12 dp bottom margin separates it from the next child of parent.
     */
    static void addCarousel(Activity activity, LinearLayout parent) {
        Story story = new Story(activity);
        StringBuilder description = new StringBuilder();
        for (String scene : DESCRIPTIONS) description.append(L10n.literal(activity, scene)).append(' ');
        story.setContentDescription(description.toString().trim());
        story.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = UiKit.dp(activity, 12);
        parent.addView(story, lp);
    }

    static void addSpot(Activity activity, LinearLayout parent) {
        // Each tap launches a new Player activity from the given activity.
        UiKit.button(parent, SPOT, () -> activity.startActivity(new Intent(activity, Player.class)));
    }

    /**
     * Holds every frame at once, stacked at full size, and shows one at a time. A posted Runnable
     * drives the changes, and it is tied to the view's visibility and attachment.
     */
    private static final class Story extends FrameLayout {
        private final ImageView[] frames = new ImageView[FRAMES.length];
        private int current;
        /**
         * One shared Runnable instance, so removeCallbacks cancels exactly what postDelayed
         * queued.
         */
        private final Runnable next = this::advance;

        Story(Activity activity) {
            super(activity);
            for (int i = 0; i < frames.length; i++) {
                ImageView image = new ImageView(activity);
                image.setImageResource(FRAMES[i]);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                // Frames other than the first are INVISIBLE rather than GONE, so they keep their
                // layout and fading one in never changes the strip's size.
                image.setVisibility(i == 0 ? View.VISIBLE : View.INVISIBLE);
                frames[i] = image;
                addView(image, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }

        // Height is always half the available width.
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // For example, a 1080 px width spec yields an exact 540 px height, which each
            // MATCH_PARENT frame then fills.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(width / 2, MeasureSpec.EXACTLY));
        }

        @Override
        public void onVisibilityAggregated(boolean isVisible) {
            super.onVisibilityAggregated(isVisible);
            // Clearing any pending advance first means repeated visibility changes leave at most
            // one timer queued, so the carousel cannot speed up.
            removeCallbacks(next);
            if (isVisible) postDelayed(next, 3000);
        }

        @Override
        protected void onDetachedFromWindow() {
            removeCallbacks(next);
            super.onDetachedFromWindow();
        }

        private void advance() {
            // A queued advance can still fire after the view stops being shown, so it does nothing
            // then and does not reschedule.
            if (!isAttachedToWindow() || !isShown()) return;
            ImageView exiting = frames[current];
            // The modulo wraps the index, so with three frames index 2 goes back to 0.
            current = (current + 1) % frames.length;
            ImageView entering = frames[current];
            // Moving the entering frame to the top lets its 400 ms fade from 0 to 1 cover the old
            // frame. The old frame is hidden only when that animation ends.
            entering.bringToFront();
            entering.setAlpha(0f);
            entering.setVisibility(View.VISIBLE);
            entering.animate().alpha(1f).setDuration(400)
                    .withEndAction(() -> exiting.setVisibility(View.INVISIBLE)).start();
            // The next change comes 3 seconds after this one starts, which includes the fade time.
            postDelayed(next, 3000);
        }
    }

    /**
     * Plays the bundled spot clip with media controls, a status line and a close button. Sound is
     * cut whenever protection or a call is detected.
     */
    public static final class Player extends Activity {
        private final Handler main = new Handler(Looper.getMainLooper());
        private VideoView video;
        private TextView soundStatus;
        /**
         * Set by the prepared listener. Null means nothing is playing, and checkSound then stops
         * polling.
         */
        private MediaPlayer playing;
        private boolean foreground;
        /**
         * Sticky: once true it stays true, so the sound does not come back when a call ends.
         */
        private boolean muted;

        private final Runnable checkSound = new Runnable() {
            @Override public void run() {
                if (playing == null || !foreground) return;
                // Because of the OR, a single positive check is enough to keep the clip silent for
                // the rest of playback.
                muted = muted || protectionOrCallActive();
                playing.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
                soundStatus.setVisibility(muted ? View.VISIBLE : View.GONE);
                main.postDelayed(this, 200);
            }
        };

        @Override protected void attachBaseContext(Context base) {
            super.attachBaseContext(L10n.wrap(base));
        }

        @Override protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setFitsSystemWindows(true);
            root.setBackgroundColor(Color.BLACK);
            root.setLayoutDirection(L10n.isRtl(this) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            setContentView(root);

            FrameLayout media = new FrameLayout(this);
            // A height of 0 with weight 1 makes the video area take whatever space the status text
            // and the close button leave.
            root.addView(media, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            video = new VideoView(this);
            media.addView(video, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            video.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
            video.setContentDescription(L10n.literal(this, SPOT));
            MediaController controls = new MediaController(this);
            video.setMediaController(controls);
            controls.setAnchorView(video);

            soundStatus = new TextView(this);
            soundStatus.setTextColor(Color.WHITE);
            soundStatus.setGravity(Gravity.CENTER);
            soundStatus.setText(L10n.literal(this,
                    "Video silenzioso durante la protezione o una chiamata."));
            // Stays hidden until checkSound finds a reason to mute.
            soundStatus.setVisibility(View.GONE);
            root.addView(soundStatus);
            UiKit.button(root, "Chiudi", this::finish);

            video.setOnPreparedListener(mediaPlayer -> {
                // Preparation can finish after onPause has run, so the callback is ignored when
                // not in the foreground or when finishing. checkSound runs before start, so the
                // volume is already set when the audio begins and polling is already started.
                if (!foreground || isFinishing()) return;
                playing = mediaPlayer;
                checkSound.run();
                video.start();
            });
            video.setOnCompletionListener(mediaPlayer -> finish());
            video.setVideoURI(Uri.parse("android.resource://" + getPackageName()
                    + "/" + R.raw.h24_spot));
        }

        /**
         * Returns true when the service flag or either stored preference is set. Otherwise it asks
         * TelecomManager about an ongoing call, but only if READ_PHONE_STATE is granted. A missing
         * permission or a missing service counts as no call, while a SecurityException counts as a
         * call.
         */
        private boolean protectionOrCallActive() {
            if (ProtectionService.running
                    || Prefs.get(this).getBoolean("enabled", false)
                    || Prefs.get(this).getBoolean("positionTrackingActive", false))
                return true;
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) return false;
            TelecomManager telecom = getSystemService(TelecomManager.class);
            if (telecom == null) return false;
            try {
                return telecom.isInCall();
            } catch (SecurityException e) {
                return true;
            }
        }

        @Override protected void onResume() {
            super.onResume();
            // Both the prepared listener and checkSound require this flag before they act.
            foreground = true;
        }

        @Override protected void onPause() {
            // The flag is cleared and polling cancelled before playing is dropped and playback
            // stopped, so no poll runs against a stopped player. Finishing means the player never
            // resumes after leaving the foreground.
            foreground = false;
            main.removeCallbacks(checkSound);
            playing = null;
            video.stopPlayback();
            finish();
            super.onPause();
        }
    }
}
