/*
 * Shows a guided permissions screen that checks each runtime permission, the write-settings
 * access, the default dialer role and, on newer Android, full-screen intents, and offers a button
 * to request each one or open its system screen. `render` builds the whole page from the current
 * state. It runs on create, on resume, after permission results and after activity results, so the
 * status is refreshed when the user comes back from Settings. A per-label preference records
 * whether the last request left a permission refused with no rationale. That flag switches the row
 * from a request button to a settings button. When the spoken summary changes between two renders,
 * the guide voice reads it aloud.
 */
package it.vola.soccorsisilenziosi;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.Toast;

public class PermissionsActivity extends Activity {
    /**
     * Created in onCreate, stopped in onPause and closed in onDestroy, so nothing keeps speaking
     * after the screen is left.
     */
    private GuideVoice guideVoice;
    /**
     * Summary seen by the previous render. It is empty until the first render, so the first render
     * only stores the summary and never speaks it.
     */
    private String lastGuide = "";

    @Override public void onCreate(Bundle s) { super.onCreate(s); guideVoice = new GuideVoice(this); render(); }
    @Override protected void onResume() { super.onResume(); render(); }

    /**
     * Any RuntimeException from the launch, such as a missing settings screen on some devices,
     * becomes a toast instead of a crash.
     */
    private void open(Intent intent) {
        try { startActivity(intent); }
        catch (RuntimeException e) { Toast.makeText(this, L10n.literal(this, "Schermata non disponibile: apri le impostazioni Android dell’app."), Toast.LENGTH_LONG).show(); }
    }

    /**
     * A row counts as granted only if every listed permission is granted. For example, "Posizione"
     * with coarse granted and fine denied still shows "da verificare". The array `p` is passed
     * unchanged to requestPermissions with code 70, which onRequestPermissionsResult recognises.
     */
    private void permission(LinearLayout r, String label, String help, String... p) {
        boolean ok = true; for (String s : p) ok &= checkSelfPermission(s) == PackageManager.PERMISSION_GRANTED;
        UiKit.text(r, label + ": " + (ok ? "concesso" : "da verificare"), 19); UiKit.text(r, help, 14);
        if (!ok) {
            // True after a result that left some permission denied with no rationale. In that case
            // the system dialog may not appear again, so the request button is hidden.
            boolean systemSettings = Prefs.get(this).getBoolean("permissionSettings:" + label, false);
            if (!systemSettings) UiKit.button(r, "Richiedi accesso — " + label, () -> requestPermissions(p, 70));
            // SMS gets the settings button and step list whenever it is denied, alongside the
            // request button while the flag is still false.
            if (systemSettings || label.equals("SMS")) {
                UiKit.button(r, "Apri impostazioni — " + label, () -> open(new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))));
                // The replace makes the step text name the button exactly as labelled above ("Apri
                // impostazioni — SMS").
                UiKit.text(r, label.equals("SMS")
                        ? ("1. Tocca «Apri impostazioni dell’app», poi Autorizzazioni → SMS → Consenti.\n"
                          + "2. Se «Consenti» è grigio, torna alla scheda dell’app: ⋮ → Consenti impostazioni con restrizioni, "
                          + "se presente. Conferma sul telefono, poi ripeti il punto 1.\n"
                          + "3. Torna a H24-24: il permesso viene ricontrollato.")
                          .replace("Apri impostazioni dell’app", "Apri impostazioni — SMS")
                        : "Tocca Autorizzazioni e scegli l’accesso da consentire.", 15);
                UiKit.text(r, "Torna qui dopo la conferma: lo stato si aggiorna automaticamente.", 14);
            }
        }
    }

    @Override protected void onPause() { if (guideVoice != null) guideVoice.stop(); super.onPause(); }
    @Override protected void onDestroy() { if (guideVoice != null) guideVoice.close(); super.onDestroy(); }

    private void render() {
        String guide = AssistantInfo.spokenSummary(this);
        // Speaks only when a previous summary exists and differs from the new one, so a plain
        // resume with no change stays silent.
        if (!lastGuide.isEmpty() && !lastGuide.equals(guide) && guideVoice != null) guideVoice.say(guide);
        lastGuide = guide;
        LinearLayout r = UiKit.card(UiKit.screen(this));
        UiKit.text(r, "Autorizzazioni guidate", 26); UiKit.text(r, AssistantInfo.device(), 14);
        // Reads the current summary plus the text of the permissions wizard step when the setup
        // guide is enabled. Otherwise it shows a toast about voice and volume.
        UiKit.button(r, "Ascolta il prossimo passo", () -> {
            if (SetupGuideControl.enabled(this))
                guideVoice.say(AssistantInfo.spokenSummary(this) + ". "
                        + CompanionLanguage.t(this, SetupWizardActivity.guideStep(SetupWizardActivity.PERMISSIONS)));
            else Toast.makeText(this, CompanionLanguage.t(this,
                    "Attiva la voce e controlla il volume multimediale e la modalità silenziosa."),
                    Toast.LENGTH_LONG).show();
        });
        UiKit.text(r, "Concedi gli accessi necessari alle funzioni che scegli. Android può richiedere più conferme. Nessuna autorizzazione viene concessa automaticamente.", 15);
        permission(r, "Microfono", "Ascolto locale dopo l’attivazione. Gli indicatori di privacy Android restano visibili.", Manifest.permission.RECORD_AUDIO);
        permission(r, "Posizione", "Per acquisire le coordinate. La precisione dipende dalla scelta Android e dal segnale.", Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        permission(r, "Telefono", "Per richiedere le chiamate SIM e rilevarne la fine.", Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        permission(r, "SMS", "Per inviare gli avvisi e la posizione dalla SIM ai contatti configurati.", Manifest.permission.SEND_SMS);
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices get no
        // notifications row.
        if (Build.VERSION.SDK_INT >= 33) permission(r, "Notifiche", "Stato del servizio e controlli delle chiamate.", Manifest.permission.POST_NOTIFICATIONS);
        // Writing system settings is a special access that requestPermissions cannot grant. The
        // button instead opens the per-app write-settings screen.
        boolean brightnessAllowed = Settings.System.canWrite(this);
        UiKit.text(r, "Oscuramento chiamata di emergenza: " + (brightnessAllowed ? "consentito" : "da autorizzare"), 19);
        UiKit.text(r, "Consente a H24-24 di portare temporaneamente la luminosità al minimo durante la chiamata di emergenza e di ripristinarla alla fine.", 14);
        if (!brightnessAllowed)
            UiKit.button(r, "Autorizza oscuramento automatico", () -> open(new Intent(
                    Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()))));
        UiKit.text(r, "App Telefono: " + (PhoneRole.held(this) ? "H24-24 selezionata" : "telefono precedente"), 19);
        UiKit.text(r, "Questa scelta affida a H24-24 anche le chiamate normali. Non concede i privilegi audio delle app di sistema.", 14);
        // If the dialer role exists and is already held, the button goes straight to pinning the
        // shortcut. Otherwise it asks for the role with code 71, handled in onActivityResult. If
        // the role is unavailable or the request cannot start, it falls back to the default-apps
        // settings.
        UiKit.button(r, "Scegli H24-24 come Telefono", () -> {
            RoleManager role = getSystemService(RoleManager.class);
            if (role != null && role.isRoleAvailable(RoleManager.ROLE_DIALER)) {
                if (role.isRoleHeld(RoleManager.ROLE_DIALER)) { pinPhone(this); return; }
                try { startActivityForResult(role.createRequestRoleIntent(RoleManager.ROLE_DIALER), 71); }
                catch (RuntimeException e) { open(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)); }
            } else open(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS));
        });
        UiKit.button(r, "Aggiungi cornetta alla Home", () -> pinPhone(this));
        UiKit.text(r, "La conferma aggiunge un collegamento diretto alle telefonate. La posizione nella barra principale si sceglie nella Home; la vecchia icona non viene rimossa dall’app.", 14);
        // canUseFullScreenIntent and its settings action exist only from API 34.
        if (Build.VERSION.SDK_INT >= 34) {
            boolean full = getSystemService(NotificationManager.class).canUseFullScreenIntent();
            UiKit.text(r, "Schermata chiamate in arrivo: " + (full ? "consentita" : "da verificare"), 19);
            UiKit.text(r, "Serve alle chiamate normali in arrivo. Non viene usata per mostrare gli allarmi identificati dall’app.", 14);
            if (!full) UiKit.button(r, "Autorizza schermata chiamate", () -> open(new Intent(
                    Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:" + getPackageName()))));
        }
        UiKit.button(r, "Apri tutte le autorizzazioni dell’app", () -> open(new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))));
        UiKit.text(r, "Voce nella chiamata SIM", 20);
        UiKit.text(r, "Il consenso del cliente non può concedere i privilegi riservati dal produttore alle applicazioni di sistema. Questa procedura non installa privilegi speciali, non richiede altre app e non garantisce voce trasmessa nella chiamata, schermo sempre nero o silenzio assoluto.", 15);
    }

    /**
     * Static so it can be called with any Activity. It asks the launcher to pin a shortcut with a
     * fixed id that opens DialerActivity with ACTION_DIAL. Each failure gets its own toast:
     * pinning unsupported, a request that returns false, or a RuntimeException while building or
     * requesting the shortcut.
     */
    static void pinPhone(Activity a) {
        ShortcutManager m = a.getSystemService(ShortcutManager.class);
        if (m != null && m.isRequestPinShortcutSupported()) {
            try {
                ShortcutInfo s = new ShortcutInfo.Builder(a, "h24-phone").setShortLabel("Telefono H24-24")
                        .setIcon(Icon.createWithResource(a, R.drawable.phone_launcher))
                        .setIntent(new Intent(a, DialerActivity.class).setAction(Intent.ACTION_DIAL)).build();
                if (!m.requestPinShortcut(s, null)) Toast.makeText(a,
                        L10n.literal(a, "Aggiunta non disponibile. Usa l’elenco delle applicazioni."), Toast.LENGTH_LONG).show();
            } catch (RuntimeException e) { Toast.makeText(a, L10n.literal(a, "Aggiungi Telefono H24-24 dall’elenco delle applicazioni."), Toast.LENGTH_LONG).show(); }
        } else Toast.makeText(a, L10n.literal(a, "Apri l’elenco app e trascina Telefono H24-24 nella Home."), Toast.LENGTH_LONG).show();
    }

    /**
     * For code 70, the label comes from the last recognised permission name in `p`; unknown names
     * leave it empty and nothing is stored. The flag is written even when false, so a later
     * request that can still show its dialog clears an earlier true value.
     */
    @Override public void onRequestPermissionsResult(int c, String[] p, int[] r) {
        super.onRequestPermissionsResult(c, p, r);
        if (c == 70) {
            String label = "";
            for (String name : p) {
                if (name.equals(Manifest.permission.SEND_SMS)) label = "SMS";
                else if (name.equals(Manifest.permission.RECORD_AUDIO)) label = "Microfono";
                else if (name.equals(Manifest.permission.ACCESS_FINE_LOCATION)
                        || name.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) label = "Posizione";
                else if (name.equals(Manifest.permission.CALL_PHONE)
                        || name.equals(Manifest.permission.READ_PHONE_STATE)) label = "Telefono";
                else if (name.equals(Manifest.permission.POST_NOTIFICATIONS)) label = "Notifiche";
            }
            // True if any requested permission is still denied and the system reports no rationale
            // to show.
            boolean blocked = false;
            for (String name : p)
                if (checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED
                        && !shouldShowRequestPermissionRationale(name)) blocked = true;
            if (!label.isEmpty())
                Prefs.get(this).edit().putBoolean("permissionSettings:" + label, blocked).apply();
        }
        // Rendering happens before the toast so the page already shows the new state. The loop
        // shows at most one toast, however many results were refused.
        render();
        if (c == 70) for (int e : r) if (e != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, L10n.literal(this, "Accesso non concesso. Puoi verificarlo nelle autorizzazioni Android dell’app."), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Every returned activity triggers a refresh. If the result is the role request (71) and the
     * role is now held, the home shortcut is offered right away.
     */
    @Override protected void onActivityResult(int c, int r, Intent d) {
        super.onActivityResult(c, r, d); render();
        if (c == 71 && PhoneRole.held(this)) pinPhone(this);
    }
}
