/*
 * Shows a full-screen black activity with the system bars hidden and FLAG_SECURE set. A static
 * weak reference to the latest instance lets endCallShade finish it from elsewhere. The
 * systemDialerShade extra, read in onCreate and again in onNewIntent, chooses between keeping the
 * screen on at the lowest brightness or leaving the normal timeout and system brightness.
 */
package it.vola.soccorsisilenziosi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

/** Schermata nera a tutto schermo mostrata durante la chiamata. */
public final class EmergencyShadeActivity extends Activity {
    /**
     * The reference is weak so the static field does not keep a finished activity alive; each
     * onCreate overwrites it.
     */
    private static WeakReference<EmergencyShadeActivity> current;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        current = new WeakReference<>(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window w = getWindow();
        // FLAG_SECURE blocks screenshots and shows the window as blank in the recent apps list.
        w.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        applyDisplayMode(getIntent());
        w.setStatusBarColor(Color.BLACK);
        w.setNavigationBarColor(Color.BLACK);
        View v = new View(this);
        v.setBackgroundColor(Color.BLACK);
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setContentView(v);
        // Transitions are disabled here and in finish so the shade appears and disappears without
        // animation.
        overridePendingTransition(0, 0);
    }

    @Override public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    private void applyDisplayMode(Intent intent) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        boolean requestedSystemBackdrop =
                intent.getBooleanExtra("systemDialerShade", false);
        // Con il dialer di sistema lo schermo resta acceso ma alla luminosità minima.
        params.flags = requestedSystemBackdrop
                ? params.flags | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                : params.flags & ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // BRIGHTNESS_OVERRIDE_NONE returns the window to the system brightness when the extra is
        // false.
        params.screenBrightness = requestedSystemBackdrop
                ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF
                : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        window.setAttributes(params);
    }

    public static void endCallShade() {
        WeakReference<EmergencyShadeActivity> ref = current;
        EmergencyShadeActivity activity = ref == null ? null : ref.get();
        // Does nothing if no shade was created or the instance has already been collected.
        if (activity != null) activity.finish();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent ensures a later getIntent returns this latest intent.
        setIntent(intent);
        applyDisplayMode(intent);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Black bars and immersive flags are reapplied whenever focus returns, because the system
        // can show the bars again after focus changes.
        if (hasFocus) {
            Window w = getWindow();
            w.setNavigationBarDividerColor(Color.BLACK);
            w.setNavigationBarContrastEnforced(false);
            View d = w.getDecorView();
            d.setBackgroundColor(Color.BLACK);
            d.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

}
