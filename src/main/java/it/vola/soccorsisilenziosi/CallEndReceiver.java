/*
 * Reacts to a phone-state broadcast that reports idle by closing the emergency shade and restoring
 * call volume and display changes that are still pending. Each restore stores its returned status
 * string in Prefs.
 */
package it.vola.soccorsisilenziosi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/** Chiude lo schermo di emergenza e ripristina volume e schermo alla fine della telefonata. */
public class CallEndReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action, a null intent or a non-idle state is ignored.
        if (intent == null || !TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())
                || !TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) return;
        EmergencyShadeActivity.endCallShade();
        restore(context);
    }

    static void restore(Context context) {
        // Each restore has its own try, so a failure while restoring volume does not skip the
        // display restore, and each runs only when something is pending.
        try {
            CallVolumeController callVolume = new CallVolumeController(context);
            if (callVolume.hasPending())
                Prefs.get(context).edit().putString("callAudioStatus", callVolume.restoreIfOwned()).apply();
        } catch (RuntimeException ignored) { }
        try {
            EmergencyDisplayController callDisplay = new EmergencyDisplayController(context);
            if (callDisplay.hasPending())
                Prefs.get(context).edit().putString("callScreenStatus", callDisplay.restoreIfIdle()).apply();
        } catch (RuntimeException ignored) { }
    }
}
