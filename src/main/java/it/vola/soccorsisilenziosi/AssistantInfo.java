package it.vola.soccorsisilenziosi;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.telecom.TelecomManager;

/** What the assistant and the guide voice say about the user, the phone and the protection. */
final class AssistantInfo {
    private AssistantInfo() {
    }

    /** A phone call or an alarm is in progress: the assistant must keep quiet. */
    static boolean unsafe(Context context) {
        try {
            if (ProtectionService.running
                    && Prefs.get(context).getBoolean("positionTrackingActive", false)) return true;
            TelecomManager telecom = context.getSystemService(TelecomManager.class);
            return telecom != null && grant(context, Manifest.permission.READ_PHONE_STATE)
                    && telecom.isInCall();
        } catch (RuntimeException e) {
            return false;
        }
    }

    static boolean enabled(Context context) {
        return Prefs.get(context).getBoolean("assistantVoice", true);
    }

    static boolean grant(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** The stored name followed by ", ", ready to sit after a greeting; "" without a name. */
    static String name(Context context) {
        String name = Prefs.get(context).getString("name", "").trim();
        return name.isEmpty() ? "" : name + ", ";
    }

    /** The home phase, as the dashboard computes it. */
    static String title(Context context) {
        SharedPreferences prefs = Prefs.get(context);
        boolean speech = ProtectionService.lastAudioAt > 0
                && SystemClock.elapsedRealtime() - ProtectionService.lastAudioAt < 15000;
        return HomeState.title(prefs.getBoolean("configured", false),
                prefs.getBoolean("enabled", false), ProtectionService.running,
                prefs.getBoolean("positionTrackingActive", false), speech,
                prefs.getString("sessionMode", ""),
                PrivateDisplay.text(context, prefs.getString("status", "")));
    }

    static String summary(Context context) {
        return spokenSummary(context).replace("; ", ".\n") + ".";
    }

    /** What is active and what is missing, without a final period. */
    static String spokenSummary(Context context) {
        String text = "Protezione: " + title(context).toLowerCase()
                + "; Microfono " + state(context, Manifest.permission.RECORD_AUDIO)
                + "; SMS " + state(context, Manifest.permission.SEND_SMS)
                + "; Posizione " + state(context, Manifest.permission.ACCESS_FINE_LOCATION);
        java.util.List<String> missing = ProtectionPermissions.missing(p -> grant(context, p));
        return missing.isEmpty() ? text
                : text + "; Da autorizzare: " + String.join(", ", missing);
    }

    static String device() {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        if (!maker.isEmpty() && model.toLowerCase().startsWith(maker.toLowerCase())) return model;
        return (maker.isEmpty() ? "" : Character.toUpperCase(maker.charAt(0)) + maker.substring(1) + " ") + model;
    }

    private static String state(Context context, String permission) {
        return grant(context, permission) ? "autorizzato" : "da autorizzare";
    }
}
