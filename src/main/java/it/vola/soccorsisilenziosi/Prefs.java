/*
 * Reads and writes the "setup" preferences and passes phone checks on to RecipientPlan.
 */
package it.vola.soccorsisilenziosi;

import android.content.Context;
import android.content.SharedPreferences;

/** Shared access to the setup preferences. */
final class Prefs {
    static SharedPreferences get(Context c) {
        return c.getSharedPreferences("setup", Context.MODE_PRIVATE);
    }

    static void useLocalPhone(Context c) {
        SharedPreferences p = get(c);
        // Clears relay settings and records SIM calling only when a relay key exists, so repeat
        // calls write nothing. voiceEvent is cleared only in that case.
        if (p.contains("relayEnabled") || p.contains("relayUrl") || p.contains("relayKey")) {
            p.edit()
                    .remove("relayEnabled")
                    .remove("relayUrl")
                    .remove("relayKey")
                    .remove("voiceEvent")
                    .putString("voiceStatus", "Chiamata tramite SIM; nessun servizio esterno")
                    .apply();
        }
    }

    static boolean voiceRequired(Context c) {
        return false;
    }

    /**
     * Either flag alone counts as a chosen mode.
     */
    static boolean modeChosen(Context c) {
        SharedPreferences p = get(c);
        return p.getBoolean("configured", false)
                || p.getBoolean("recognitionModeChosen", false);
    }

    static boolean wizardDone(Context c) {
        return get(c).getBoolean("wizardDone", false);
    }

    /**
     * autoAlarm, fallDetection and sensitiveMicrophone default to true when unset, so these
     * features start enabled.
     */
    static boolean autoAlarm(Context c) {
        return get(c).getBoolean("autoAlarm", true);
    }

    static boolean fallDetection(Context c) {
        return get(c).getBoolean("fallDetection", true);
    }

    static boolean sensitiveMicrophone(Context c) {
        return get(c).getBoolean("softSpeechGain", true);
    }

    static void status(Context c, String value) {
        get(c).edit().putString("status", value).apply();
    }

    static String phone(String value) {
        return RecipientPlan.normalize(value);
    }

    static boolean samePhone(String first, String second) {
        return RecipientPlan.samePhone(first, second);
    }

    static boolean validPhone(String value) {
        return RecipientPlan.valid(value);
    }
}
