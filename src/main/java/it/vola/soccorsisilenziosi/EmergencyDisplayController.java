/*
 * Shows the black shade activity when a call is dialed. For emergency numbers, or when the app
 * does not hold the phone role, it also saves the current system brightness and brightness mode to
 * preferences and then forces manual mode at brightness 0. The PENDING key marks that saved values
 * exist, so calling begin again keeps the first originals. restoreIfIdle runs once no call is
 * active: it writes the saved values back only if the brightness still equals the stored applied
 * value, and it clears the saved keys in every case. Brightness writes require
 * Settings.System.canWrite.
 */
package it.vola.soccorsisilenziosi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telecom.TelecomManager;

/**
 * Oscura lo schermo durante una chiamata e ripristina poi la luminosità precedente.
 */
public final class EmergencyDisplayController {
    /**
     * Used only as the fallback for APPLIED when that key is missing during restore.
     */
    private static final int MINIMUM = 1;
    private static final String PENDING = "emergencyDisplayPending";
    private static final String PREVIOUS = "emergencyDisplayPrevious";
    private static final String MODE = "emergencyDisplayMode";
    private static final String APPLIED = "emergencyDisplayApplied";

    private final Context context;
    private final SharedPreferences prefs;

    public EmergencyDisplayController(Context c) {
        // The application context is used when available, so the controller does not hold on to
        // the caller's context.
        context = c.getApplicationContext() == null ? c : c.getApplicationContext();
        prefs = Prefs.get(context);
    }

    /** Riconosce i numeri di emergenza italiani, anche col prefisso +39. */
    public static boolean isEmergencyNumber(String raw) {
        // "+39 112" becomes "+39112", then "112"; a null input matches nothing.
        String n = raw == null ? "" : raw.replaceAll("[^0-9+]", "");
        if (n.startsWith("+39")) n = n.substring(3);
        return n.equals("112") || n.equals("113") || n.equals("115")
                || n.equals("117") || n.equals("118");
    }

    public boolean hasPending() { return prefs.getBoolean(PENDING, false); }

    /** Non scrive le impostazioni se Android non ne ha autorizzato la modifica. */
    public String begin(String dialedNumber) {
        // With the phone role and an ordinary number, the shade is shown but brightness is not
        // touched.
        if (PhoneRole.held(context) && !isEmergencyNumber(dialedNumber)) {
            // Numero ordinario con il ruolo di telefono: solo schermata nera, luminosità invariata.
            showShade(false);
            return "Schermata nera H24-24.";
        }
        // The true flag tells the shade to keep the screen on and force its own window brightness
        // to the lowest value.
        showShade(true);
        if (!Settings.System.canWrite(context)) {
            return "Schermata nera richiesta • luminosità di sistema non autorizzata";
        }
        try {
            // Values are saved only once, so a second begin before restore does not overwrite the
            // real original with 0.
            if (!hasPending()) {
                int b = Settings.System.getInt(context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, 128);
                int m = Settings.System.getInt(context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                // Senza salvataggio dei valori precedenti la luminosità non viene toccata.
                if (!prefs.edit()
                        .putInt(PREVIOUS, b)
                        .putInt(MODE, m)
                        .putInt(APPLIED, 0)
                        .putBoolean(PENDING, true)
                        .commit()) {
                    return "Luminosità non modificata: salvataggio non riuscito";
                }
            }
            // Manual mode is set so that the fixed value of 0 takes effect.
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, 0);
            return "Schermo oscurato al minimo per la chiamata di emergenza";
        } catch (RuntimeException e) {
            // La schermata nera resta anche se la luminosità non è modificabile.
            return "Schermata nera richiesta • luminosità non modificabile";
        }
    }

    /** Ripristina solo se la chiamata è finita e il valore minimo non è stato toccato. */
    public String restoreIfIdle() {
        if (!hasPending()) return "Luminosità invariata";
        // While a call is active nothing changes and PENDING stays set, so a later call can still
        // restore.
        if (inCall()) return "Schermo minimo mantenuto durante la chiamata";
        try {
            int previous = prefs.getInt(PREVIOUS, 128);
            int mode = prefs.getInt(MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            int applied = prefs.getInt(APPLIED, MINIMUM);
            // A missing brightness setting defaults to applied and is treated as untouched.
            int current = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, applied);
            // Se l'utente ha già regolato la luminosità, la sua scelta attuale resta.
            if (Settings.System.canWrite(context)
                    && current == applied) {
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, previous);
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
            }
            clear();
            return current == applied
                    ? "Luminosità precedente ripristinata"
                    : "Luminosità lasciata come regolata dall’utente";
        } catch (RuntimeException e) {
            // The keys are cleared even on failure, so a broken restore is not retried forever.
            clear();
            return "Ripristino luminosità da verificare";
        }
    }

    private boolean inCall() {
        try {
            TelecomManager tm = context.getSystemService(TelecomManager.class);
            // Returns false if the service is missing, READ_PHONE_STATE is not granted, or the
            // call throws; this lets restore proceed.
            return tm != null
                    && context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                    && tm.isInCall();
        } catch (RuntimeException e) { return false; }
    }

    private void showShade(boolean systemDialerIsForeground) {
        try {
            // NEW_TASK is needed to start an activity from the application context, and CLEAR_TOP
            // with SINGLE_TOP reuses an existing shade through onNewIntent; start failures are
            // ignored.
            context.startActivity(new Intent(context, EmergencyShadeActivity.class)
                    .putExtra("systemDialerShade", systemDialerIsForeground)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } catch (RuntimeException ignored) {}
    }

    private void clear() {
        prefs.edit()
                .remove(PENDING)
                .remove(PREVIOUS)
                .remove(MODE)
                .remove(APPLIED)
                .commit();
    }
}
