/*
 * Covers the activity's content with a full-screen intro video layer and hides the system bars
 * while it is shown. The layer closes itself in several cases: the video is not prepared within 8
 * seconds, 45 seconds pass after playback starts, playback completes, an error occurs, or
 * protection or a phone call becomes active (checked every 250 ms). While PortalSetup.playing is
 * true, the timeout, error and 45-second paths leave it open. Closing restores the saved system UI
 * flags once and removes the layer. PortalSetup.completed is called only when the visitor skipped
 * or watched to the end.
 */
package it.vola.soccorsisilenziosi;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.VideoView;

final class IntroOverlay {
    private final Activity activity;
    private final FrameLayout layer;
    private final VideoView video;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The flags in effect before the overlay, restored by remove.
     */
    private final int previousSystemUi;
    /**
     * Once set, no listener, timer or poller acts again, which makes close idempotent.
     */
    private boolean closed;
    private boolean restoredSystemUi;
    /**
     * True only after a tap on skip or after playback completes. It decides whether remove reports
     * completion.
     */
    private boolean finishedByVisitor;

    private IntroOverlay(Activity activity) {
        this.activity = activity;
        previousSystemUi = activity.getWindow().getDecorView().getSystemUiVisibility();
        // The new flags are ORed onto the existing ones, so the restore in remove brings back
        // exactly the earlier state.
        activity.getWindow().getDecorView().setSystemUiVisibility(previousSystemUi
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        layer = new FrameLayout(activity);
        layer.setBackgroundColor(Color.rgb(0, 0x37, 0xA6));
        // Clickable and focusable so touches and focus stay on the overlay instead of reaching the
        // views underneath.
        layer.setClickable(true);
        layer.setFocusableInTouchMode(true);

        video = new VideoView(activity);
        video.setContentDescription(L10n.literal(activity, "Introduzione H24-24"));
        video.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build());
        layer.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        LinearLayout controls = new LinearLayout(activity);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setGravity(Gravity.END);
        FrameLayout.LayoutParams controlsParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.BOTTOM);
        controlsParams.setMargins(UiKit.dp(activity, 12), 0, UiKit.dp(activity, 12),
                UiKit.dp(activity, 24));
        layer.addView(controls, controlsParams);
        Button skip = new Button(activity);
        skip.setText(L10n.literal(activity, "Entra nell’app"));
        skip.setAllCaps(false);
        controls.addView(skip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        UiKit.onTap(skip, () -> {
            finishedByVisitor = true;
            close(true);
        });

        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        layer.requestFocus();

        Runnable loadingTimeout = () -> {
            if (PortalSetup.playing(activity)) return;
            close(false);
        };
        SetupGuideControl.introStarted(this);
        GuideVoice.stopAll();
        // This loading timeout is cancelled in the prepared listener. If it fires first, the
        // overlay closes without a fade.
        handler.postDelayed(loadingTimeout, 8000);
        video.setOnPreparedListener(player -> {
            if (closed) return;
            handler.removeCallbacks(loadingTimeout);
            // Checked again at prepare time, because protection or a call may have started while
            // the video was loading.
            if (protectionInUse(activity)) {
                close(false);
                return;
            }
            player.setLooping(false);
            video.start();
            // Caps the shown time at 45 seconds from the start of playback, with a fade, unless
            // PortalSetup.playing is true.
            handler.postDelayed(() -> {
                if (PortalSetup.playing(activity)) return;
                close(true);
            }, 45_000);
        });
        video.setOnCompletionListener(player -> {
            finishedByVisitor = true;
            close(true);
        });
        video.setOnErrorListener((player, what, extra) -> {
            if (PortalSetup.playing(activity)) return true;
            close(false);
            return true;
        });
        video.setVideoURI(Uri.parse("android.resource://" + activity.getPackageName()
                + "/" + R.raw.h24_24_intro));

        // The first check runs right away, and the check repeats every 250 ms until the overlay
        // closes or protection or a call is detected.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (closed) return;
                if (protectionInUse(activity)) close(false);
                else handler.postDelayed(this, 250);
            }
        });
    }

    /**
     * Returns an overlay only on first creation from a launcher MAIN intent while protection is
     * not in use. Any other case, such as firstCreation being false, returns null.
     */
    static IntroOverlay showIfNeeded(Activity activity, boolean firstCreation) {
        Intent intent = activity.getIntent();
        return firstCreation && intent != null
                && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && !protectionInUse(activity)
                ? new IntroOverlay(activity)
                : null;
    }

    static IntroOverlay showForSetup(Activity activity) {
        return protectionInUse(activity) ? null : new IntroOverlay(activity);
    }

    /**
     * The preference and service checks are skipped while PortalSetup.playing is true. Unlike the
     * call check in Player, any RuntimeException from TelecomManager counts as in use.
     */
    private static boolean protectionInUse(Activity activity) {
        SharedPreferences prefs = Prefs.get(activity);
        if (!PortalSetup.playing(activity)
                && (ProtectionService.running || prefs.getBoolean("enabled", false)
                || prefs.getBoolean("positionTrackingActive", false))) return true;
        if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) return false;
        try {
            TelecomManager telecom = activity.getSystemService(TelecomManager.class);
            if (telecom == null) return false;
            return telecom.isInCall();
        } catch (RuntimeException e) {
            return true;
        }
    }

    void close(boolean fade) {
        if (closed) return;
        closed = true;
        // A null token clears every pending task on this handler at once: the loading timeout, the
        // 45-second cap and the poller.
        handler.removeCallbacksAndMessages(null);
        video.pause();
        // The 750 ms fade is skipped when the activity is finishing, and the layer is then removed
        // at once.
        if (fade && !activity.isFinishing()) {
            layer.animate().alpha(0f).setDuration(750).withEndAction(this::remove).start();
        } else remove();
    }

    private void remove() {
        if (!restoredSystemUi) {
            restoredSystemUi = true;
            activity.getWindow().getDecorView().setSystemUiVisibility(previousSystemUi);
        }
        // Cancelling the fade stops its end action, so remove does not run a second time when it
        // is called directly during a fade.
        layer.animate().cancel();
        video.stopPlayback();
        SetupGuideControl.introEnded(this);
        if (finishedByVisitor) {
            finishedByVisitor = false;
            PortalSetup.completed(activity);
        }
        // The layer is detached only if it still has a parent, so calling remove again leaves the
        // views untouched.
        if (layer.getParent() instanceof ViewGroup) ((ViewGroup) layer.getParent()).removeView(layer);
    }

    /**
     * Tears the overlay down at once, with no fade and no completion report, even if close already
     * ran.
     */
    void stop() {
        finishedByVisitor = false;
        closed = true;
        handler.removeCallbacksAndMessages(null);
        remove();
    }
}
