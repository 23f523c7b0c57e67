/*
 * Acts as the main dashboard screen. At creation it hands off to portal setup or to the setup
 * wizard when those still apply; otherwise it builds the settings sections onto the DashboardUi
 * panel. Protection is switched on and off through the "enabled" preference and by starting or
 * stopping ProtectionService. A self-rescheduling refresh task runs from onResume until onPause
 * and re-reads preferences once a second, so the text shown follows whatever the service writes
 * there. activate checks the license, then permissions, then location; it leaves
 * waitingForLocationSettings set so that onResume can retry when the user comes back from location
 * settings.
 */
package it.vola.soccorsisilenziosi;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {
    /**
     * Fallback status text used whenever no "status" preference has been stored yet.
     */
    private static final String IDLE = "Protezione spenta. Tocca Riprendi la protezione.";
    private LinearLayout rootScreen;
    private DashboardUi dashboard;
    private TextView status, training, contactSummary;
    private Button settingsProtection;
    private TextView callMode;
    private Switch assistantSwitch;
    private Button voiceDownload;
    /**
     * Language the views were built in; onResume compares it with the current language and
     * recreates the activity when they differ.
     */
    private String renderedLanguage = "";
    /**
     * protectionAnnounced remembers the previous "active" result so the announcement is spoken
     * only on a false-to-true change. waitingForLocationSettings survives recreation through the
     * saved instance state.
     */
    private boolean protectionAnnounced, waitingForLocationSettings = false;
    private GuideVoice guideVoice; private IntroOverlay introduction;
    /**
     * Bound to the main looper so refresh can touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 1,000 ms; the chain ends only when onPause removes the callbacks, and
     * onResume starts it again.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            SharedPreferences p = Prefs.get(MainActivity.this);
            // Counts as active only when the assistant title is exactly "Protezione attiva" and
            // the license check also passes.
            boolean active = AssistantInfo.title(MainActivity.this).equals("Protezione attiva")
                    && LicenseClient.allowed(MainActivity.this);
            // Speaks once per activation: on the next tick protectionAnnounced is already true, so
            // nothing is repeated.
            if (active && !protectionAnnounced && guideVoice != null)
                guideVoice.say(AssistantInfo.name(MainActivity.this)
                        + CompanionLanguage.t(MainActivity.this, "la protezione è attiva."));
            protectionAnnounced = active;
            if (AssistantInfo.unsafe(MainActivity.this) && guideVoice != null) guideVoice.stop();
            if (status != null) {
                String text = PrivateDisplay.text(MainActivity.this,
                        p.getString("status", IDLE));
                // A stale "enabled" flag with no running service is shown as not active, whatever
                // status text is stored.
                if (!ProtectionService.running && p.getBoolean("enabled", false))
                    text = "Protezione non attiva. Tocca Riprendi la protezione.";
                // Flags a silent microphone only while the service reports an "Attiva..." status.
                // Example: lastAudioAt 100,000 and now 116,000 give 16,000 > 15,000, so the
                // warning replaces the text.
                if (ProtectionService.running && text.startsWith("Attiva")
                        && SystemClock.elapsedRealtime() - ProtectionService.lastAudioAt > 15_000)
                    text = "Microfono da verificare: nessun nuovo audio recente";
                // The dashboard gets only the short status; the details label below also gets
                // every per-recipient and per-feature diagnostic line.
                if (dashboard != null) dashboard.refresh(text);
                status.setText(L10n.text(MainActivity.this, text
                        + "\nDestinatario 1 — SMS allarme: " + p.getString("smsStatus", "")
                        + "\nDestinatario 1 — SMS posizione: "
                        + p.getString("positionSmsStatus", "") + secondaryStatus() + "\n"
                        + p.getString("positionStatus", "") + "\n"
                        + p.getString("fallStatus", "") + "\n"
                        + p.getString("voiceStatus", "") + "\n"
                        + p.getString("localVoiceStatus", "") + "\n"
                        + p.getString("callAudioStatus", "") + "\n"
                        + p.getString("callUiStatus", "") + "\n" + callDisplayStatus() + "\n"
                        + p.getString("callRouteStatus", "")));
            }
            // Builds the training panel: reminder due state, noise calibration, microphone level,
            // recognition status and system-setting warnings.
            if (training != null) {
                long origin = TrainingReminder.origin(MainActivity.this);
                String t = "";
                if (origin > 0) {
                    // Due date is 15 days after origin (1,296,000,000 ms). An origin of 0 or less
                    // adds no reminder line at all.
                    long due = origin + 15L * 24 * 60 * 60 * 1000;
                    t = System.currentTimeMillis() >= due ? "Esercitazione da completare"
                            : "Prossima esercitazione: " + L10n.date(MainActivity.this, due);
                }
                t += "\n" + p.getString("noiseProfileStatus",
                        "Rumore ambiente: calibrazione locale in preparazione");
                t += "\nMicrofono: " + ProtectionService.microphoneLevel + " / 100";
                t += "\n" + p.getString("recognitionStatus", "");
                // Both checks run on every tick, so the warnings appear or vanish within a second
                // of the user changing the system setting.
                if (!getSystemService(LocationManager.class).isLocationEnabled())
                    t += "\nLocalizzazione del telefono disattivata";
                if (!getSystemService(NotificationManager.class).areNotificationsEnabled())
                    t += "\nNotifiche disattivate: il promemoria non sarà visibile";
                // trim drops the leading newline left when no reminder line was added.
                training.setText(L10n.text(MainActivity.this,
                        PrivateDisplay.text(MainActivity.this, t.trim())));
            }
            // The voice download button is refreshed only while it is disabled.
            if (voiceDownload != null && !voiceDownload.isEnabled())
                CompanionLanguage.refreshVoiceDownload(voiceDownload);
            refreshPhoneRole();
            refreshProtectionButton();
            handler.postDelayed(this, 1_000);
        }
    };
    /**
     * Wraps the base context before any resources load, so every string lookup in this activity
     * uses the chosen language.
     */
    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(L10n.wrap(base)); }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When routing takes over, nothing below runs and every view field stays null; onResume
        // relies on dashboard being null to skip its work.
        if (PortalSetup.route(this)) return;
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        renderedLanguage = L10n.language(this);
        guideVoice = new GuideVoice(this); Prefs.useLocalPhone(this);
        // An unfinished wizard or any missing permission sends the user back to the wizard, and
        // this activity finishes without building its views.
        ProtectionService.purgeOldClips(this); if (!Prefs.wizardDone(this) || !permitted()) {
            Intent launch = getIntent();
            // True only for a fresh start from the home launcher, not for recreation or a launch
            // from another screen.
            boolean normalLauncher = savedInstanceState == null
                    && launch != null
                    && Intent.ACTION_MAIN.equals(launch.getAction())
                    && launch.hasCategory(Intent.CATEGORY_LAUNCHER);
            // The intro is requested only on a launcher start before the wizard was ever
            // completed; a return caused by missing permissions skips it.
            boolean firstLaunch = normalLauncher && !Prefs.wizardDone(this);
            startActivity(new Intent(this, SetupWizardActivity.class)
                    .putExtra(SetupWizardActivity.EXTRA_INTRO, firstLaunch)); finish(); return; }
        TrainingReminder.schedule(this, false);
        // Restores the pending location retry so that onResume can still finish activation after a
        // rotation or process recreation.
        if (savedInstanceState != null) waitingForLocationSettings =
                savedInstanceState.getBoolean("waitingForLocationSettings");
        // The dashboard calls back into toggleProtection, openTraining and stopAlarm, so its
        // buttons share the same rules as the settings buttons.
        dashboard = new DashboardUi(this, this::toggleProtection, this::openTraining, this::stopAlarm);
        rootScreen = dashboard.shell;
        LinearLayout panel = dashboard.settingsContent;
        // The switch is kept in a field so onResume can resynchronise it with SetupGuideControl.
        LinearLayout assistantSection = UiKit.section(panel, "Assistente vocale", false); assistantSwitch = toggle(assistantSection, "Guida vocale",
                "setupGuideVoice", false,
                "Legge i passaggi durante la configurazione.");
        // The mute control is placed in the assistant section, right after the guide voice switch.
        dashboard.attachMute(assistantSection);
        TextView conversationHint = label(assistantSection, "", 16);
        conversationHint.setText(CompanionLanguage.ui(this,
                "Se ti senti in imbarazzo o in pericolo, puoi parlare con Amico "
                        + "H24 del più e del meno, come se fossi al telefono. Per "
                        + "mettere la protezione in attesa della parola segreta, chiedilo "
                        + "ad Amico H24 e conferma sullo schermo."));
        PreferencesUi.row(assistantSection, getString(R.string.assistant_conversation_label),
                "mic", () -> startActivity(new Intent(this, CompanionActivity.class)));
        PreferencesUi.row(assistantSection, CompanionLanguage.ui(this, "Scegli voce"),
                "mic", () -> CompanionLanguage.pick(this, false, () -> {
                    CompanionLanguage.refreshVoiceDownload(voiceDownload);
                    String reason = CompanionLanguage.previewVoice(this, guideVoice);
                    if (!reason.isEmpty())
                        Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
                }));
        voiceDownload = CompanionLanguage.addVoiceDownload(assistantSection);
        PreferencesUi.row(assistantSection, "Ascolta cosa è attivo", "mic", () -> {
            // The spoken summary is available only while the guide voice is enabled.
            if (SetupGuideControl.enabled(this)) guideVoice.say(AssistantInfo.spokenSummary(this));
            else toast("Attiva Assistente vocale per ascoltare il riepilogo.");
        });
        LinearLayout people = UiKit.section(panel, "Contatti", false);
        dashboard.addContactRows(people);
        contactSummary = label(people, "", 16);
        label(people, "Il destinatario 1 riceve gli SMS con la posizione e una chiamata. Il destinatario 2 riceve solo gli SMS.", 16);
        // Opens the wizard directly at the NAME step, not from the start.
        UiKit.button(people, "Modifica contatti e codice", () -> openWizard(SetupWizardActivity.NAME, false), true, false);
        LinearLayout protectionSection = UiKit.section(panel, "Protezione e allarmi", false); ModernUi.moveSecret(this, protectionSection);
        LinearLayout sounds = UiKit.section(panel, "Suoni e lingua", false);
        UiKit.tapSoundSwitch(sounds); label(sounds, CompanionLanguage.ui(this, "Breve suono al tocco. Rispetta la modalità silenziosa e il volume del telefono."), 14);
        toggle(protectionSection, "Allarme anche senza codice", "autoAlarm", true,
                "Una richiesta di aiuto chiara e ripetuta fa partire l’allarme anche senza codice.");
        toggle(protectionSection, "Rilevamento cadute", "fallDetection", true,
                "Dopo una caduta senza movimento il telefono chiede se stai bene. Senza risposta parte l’allarme.");
        toggle(protectionSection, "Microfono più sensibile (telefono in borsa o in tasca)",
                "softSpeechGain", true, "Sente meglio la voce lontana. Può aumentare i falsi allarmi.");
        LinearLayout preparation = UiKit.section(panel, "Configurazione e prove", false);
        Runnable language = () -> L10n.languagePicker(this);
        // The sounds section is fetched again by its tag rather than through the sounds variable.
        Button languageRow = PreferencesUi.row((LinearLayout) panel.findViewWithTag("section:Suoni e lingua"), "", "settings", language);
        languageRow.setText(L10n.literal(this, "Lingua") + " · " + L10n.selectedLabel(this));
        // Tagged "practice" so the row can be found by that tag elsewhere.
        PreferencesUi.row(preparation, "Prova senza chiamate", "shield", () -> openTraining()).setTag("practice");
        PreferencesUi.row(preparation, "Rifai la configurazione guidata", "settings", () -> openWizard(SetupWizardActivity.LANGUAGE, true));
        // The stop action is shared by the settings button here and by the dashboard callback.
        Runnable stop = () -> stopAlarm();
        LinearLayout controlsSection = (LinearLayout) panel.findViewWithTag(
                "section:Protezione e allarmi");
        UiKit.button(controlsSection, "Ferma allarme e invii posizione", stop, false, true);
        settingsProtection = UiKit.button(controlsSection, "",
                this::toggleProtection, true, false);
        // The first call that can take effect: settingsProtection was null until the line above.
        refreshProtectionButton();
        LinearLayout help = UiKit.section(panel, "Come funziona", false);
        label(help, "Pronuncia il tuo codice: per 30 secondi l’app ascolta se sei in pericolo. Le frasi di pericolo, le urla o una richiesta di aiuto fanno partire l’allarme.", 15);
        label(help, "Anche senza codice, una richiesta di aiuto chiara e ripetuta fa partire l’allarme. Una sola frase non basta.", 15);
        // Chooses the instructions by whether the speech listening language matches the interface
        // language.
        label(help, SpeechLanguage.listening(this).equals(L10n.language(this))
                ? "Dopo una caduta senza movimento il telefono vibra e chiede se stai bene. Tocca Sto bene o dillo a voce; senza risposta entro 30 secondi parte l’allarme."
                : "Dopo una caduta senza movimento il telefono vibra e chiede se stai bene. Di' «sto bene» o tocca Sto bene; senza risposta entro 30 secondi parte l’allarme.", 15);
        label(help, "L’allarme invia SMS con l’indirizzo e la mappa a entrambi i destinatari, poi aggiornamenti ogni 30 secondi fino a Ferma allarme. Il destinatario 1 riceve anche una chiamata.", 15);
        LinearLayout voice = UiKit.section(panel, "Voce ed esercitazioni", false);
        training = label(voice, "", 16);
        UiKit.button(voice, "Esercitazione senza chiamate", this::openTraining);
        UiKit.button(voice, "Notifiche dei promemoria",
                () -> open(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())));
        LinearLayout phone = UiKit.section(panel, "Telefono e messaggio vocale", false); callMode = label(phone, "", 16); refreshPhoneRole(); OnePlusVoiceOption.entry(phone);
        UiKit.button(phone, "Apri tastiera telefono", () -> startActivity(new Intent(this, DialerActivity.class).setAction(Intent.ACTION_DIAL)));
        UiKit.button(phone, "Aggiungi cornetta alla Home", () -> PermissionsActivity.pinPhone(this)); UiKit.button(phone, "Apri controlli chiamata", () -> startActivity(new Intent(this, CallActivity.class)));
        UiKit.button(phone, "Cambia app Telefono predefinita", () -> open(new Intent(
                Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)));
        LinearLayout advanced = UiKit.section(panel, "Avanzate", false);
        UiKit.button(advanced, "Autorizzazioni guidate", () -> startActivity(new Intent(this, PermissionsActivity.class)));
        UiKit.button(advanced, "Gestione del servizio", () -> startActivity(new Intent(this, LicenseActivity.class)));
        UiKit.button(advanced, "Permessi di H24-24", () -> open(new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(
                        "package:" + getPackageName()))));
        LinearLayout details = UiKit.section(advanced, "Dettagli della protezione", false);
        status = label(details, "", 15);
        PreferencesUi.row(help, "Domande frequenti", "message",
                () -> startActivity(new Intent(this, HelpActivity.class)));
        PreferencesUi.row(help, "Tutorial", "practice",
                () -> startActivity(new Intent(this, HelpActivity.class).putExtra("tutorial", true)));
        Button privacyButton = PreferencesUi.row(panel, "Privacy", "lock", () -> startActivity(
                new Intent(this, PrivacyActivity.class)));
        FamilyActivity.entry(panel); privacyButton.setTag("privacy-row");
        // Only these four sections get the extra section styling; the others keep the default
        // look.
        privacyButton.setTextSize(14); for (LinearLayout section : new LinearLayout[]{
                help, voice, phone, advanced}) PreferencesUi.styleSection(section);
        TextView currentVersion = label(panel, "", 12); currentVersion.setText(L10n.literal(this,
                "Versione di prova • {version}").replace("{version}", "0.34.20"));
        currentVersion.setGravity(Gravity.CENTER);
        ModernUi.settings(panel);
        // Restores which sections were expanded, as saved in onSaveInstanceState.
        if (savedInstanceState != null) UiKit.restoreSections(rootScreen, savedInstanceState);
        // The openSettings extra opens tab 1 with the panel expanded, but only on a fresh
        // creation, so recreation keeps the user's tab.
        if (savedInstanceState == null && getIntent().getBooleanExtra("openSettings", false)) {
            dashboard.select(1); UiKit.setExpanded(panel, true);
        }
        // A one-time token links the return from training to this start. Example: stored "abc" and
        // extra "abc" match, so protection resumes. An empty stored token never matches.
        String returnedToken = getIntent().getStringExtra("resumeAfterTraining");
        String expectedToken = Prefs.get(this).getString("trainingReturnToken", "");
        boolean returnedFromTraining = savedInstanceState == null && !expectedToken.isEmpty()
                && expectedToken.equals(returnedToken);
        // The token is cleared from the preferences and from the intent, so a later recreation or
        // redelivery does not resume protection a second time.
        if (returnedFromTraining) Prefs.get(this).edit().remove("trainingReturnToken").apply();
        getIntent().removeExtra("resumeAfterTraining");
        // After training, protection resumes as a user action. Otherwise a stored "enabled" with
        // no running service is restarted quietly, with no RESUME action.
        if (returnedFromTraining) activate(true);
        else if (savedInstanceState == null && Prefs.get(this).getBoolean("enabled", false)
                && !ProtectionService.running) activate(false);
        // Restores the dashboard's own state last, after all of its sections exist.
        if (savedInstanceState != null) dashboard.restore(savedInstanceState);
        refreshContacts();
        dashboard.refresh(Prefs.get(this).getString("status", IDLE));
        // Whether the intro may show depends on whether this is a fresh creation; the overlay is
        // kept so onPause can stop it.
        introduction = IntroOverlay.showIfNeeded(this, savedInstanceState == null);
    }

    /**
     * Builds a switch bound to a boolean preference, using fallback when the key is absent, and
     * adds a smaller explanation label under it.
     */
    private Switch toggle(LinearLayout root, String text, String key,
                          boolean fallback, String explanation) {
        Switch box = new Switch(this); UiKit.choice(box); box.setTextSize(18);
        box.setText(L10n.text(this, text));
        box.setChecked(Prefs.get(this).getBoolean(key, fallback));
        box.setOnCheckedChangeListener((button, checked) -> {
            // A programmatic setChecked that only mirrors the stored value returns here, with no
            // haptic, no write and no speech.
            if (checked == Prefs.get(this).getBoolean(key, fallback)) return;
            button.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            Prefs.get(this).edit().putBoolean(key, checked).apply();
            if (guideVoice != null) {
                if (key.equals("setupGuideVoice")) {
                    // Turning the guide voice off stops all voices and announces nothing; turning
                    // it on greets the user by the assistant name.
                    if (!checked) { GuideVoice.stopAll(); return; }
                    guideVoice.say(CompanionLanguage.t(this, "Ciao") + " "
                            + AssistantInfo.name(this)
                            + CompanionLanguage.t(this, "la guida vocale è attiva."));
                } else {
                    // Other switches read out their own label followed by the new state.
                    guideVoice.say(text + (checked ? ": attivato." : ": disattivato."));
                }
            }
        });
        root.addView(box, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        label(root, explanation, 14); return box;
    }

    /**
     * Shows only the stored name; it does nothing before the contacts section has been built.
     */
    private void refreshContacts() {
        if (contactSummary == null) return;
        SharedPreferences p = Prefs.get(this);
        contactSummary.setText(L10n.literal(this, "Nome") + ": " + p.getString("name", "")); }
    /**
     * The restart flag takes precedence: when restart is true, step is ignored and no EXTRA_STEP
     * is sent.
     */
    private void openWizard(int step, boolean restart) {
        Intent intent = new Intent(this, SetupWizardActivity.class);
        if (restart) intent.putExtra(SetupWizardActivity.EXTRA_RESTART, true); else intent.putExtra(SetupWizardActivity.EXTRA_STEP, step);
        startActivity(intent); }
    /**
     * The label follows the "enabled" preference, not whether the service is actually running.
     */
    private void refreshProtectionButton() {
        if (settingsProtection == null) return;
        settingsProtection.setText(L10n.literal(this, Prefs.get(this).getBoolean("enabled", false)
                ? "Disattiva tutto" : "Attiva protezione")); }
    /**
     * A single entry point shared by the dashboard and the settings button, switching on the
     * stored flag.
     */
    private void toggleProtection() {
        if (Prefs.get(this).getBoolean("enabled", false)) suspendProtection();
        else activate(true); }
    /**
     * Also clears the pending location retry and the training token, so neither onResume nor a
     * return from training can switch protection back on.
     */
    private void suspendProtection() {
        AlarmVoiceSession.end(); waitingForLocationSettings = false;
        Prefs.get(this).edit().remove("trainingReturnToken").putBoolean("enabled", false).apply();
        stopService(new Intent(this, ProtectionService.class)); Prefs.status(this, "Disattivata");
        dashboard.refresh("Disattivata"); refreshProtectionButton(); }
    /**
     * A running service receives a STOP_ALARM action; with no service running, the
     * position-tracking preferences are reset here directly.
     */
    private void stopAlarm() {
        AlarmVoiceSession.end();
        if (ProtectionService.running) startService(new Intent(this, ProtectionService.class)
                .setAction("it.vola.soccorsisilenziosi.STOP_ALARM"));
        else { Prefs.get(this).edit().putBoolean("positionTrackingActive", false)
                .remove("positionNextAt").putString("positionStatus", "Invii posizione non attivi").apply();
            toast("Nessun invio posizione attivo."); } }
    /**
     * Adds the screen-on line only when "callReceivedScreenOn" has been recorded at least once;
     * otherwise it returns just the stored call screen text.
     */
    private String callDisplayStatus() {
        SharedPreferences p = Prefs.get(this);
        String diagnostics = p.getString("callScreenStatus", "");
        if (p.contains("callReceivedScreenOn")) diagnostics +=
                "\nAlla ricezione nell’app: " + (p.getBoolean("callReceivedScreenOn", false)
                ? "telefono interattivo/acceso" : "telefono non interattivo");
        return diagnostics; }
    /**
     * Returns an empty string when there is neither a remote voice status nor a second phone;
     * recipient 2 lines appear only when "phone2" is non-empty.
     */
    private String secondaryStatus() {
        String secondaryVoice = Prefs.get(this).getString("remoteVoiceStatus", "");
        String result = secondaryVoice.isEmpty() ? "" : "\nDestinatario 1 — " + secondaryVoice;
        if (Prefs.get(this).getString("phone2", "").isEmpty()) return result;
        return result
                + "\nDestinatario 2 — SMS allarme: " + Prefs.get(this).getString("sms2Status", "")
                + "\nDestinatario 2 — SMS posizione: "
                + Prefs.get(this).getString("positionSms2Status", "")
                + "\nDestinatario 2 — solo posizione, nessuna chiamata"; }
    private TextView label(LinearLayout root, String text, int sp) {
        return UiKit.text(root, text, sp);
    }

    /**
     * Settings screens may be missing on some devices; a RuntimeException, such as
     * ActivityNotFoundException, becomes a toast with the manual path.
     */
    private void open(Intent intent) {
        try { startActivity(intent); }
        catch (RuntimeException error) { toast("Apri Impostazioni Android > App > H24-24."); } }

    /**
     * True when the missing-permission list, checked against the granted state of each permission,
     * comes back empty.
     */
    private boolean permitted() { return ProtectionPermissions.missing(permission -> checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED).isEmpty(); }
    private void refreshPhoneRole() {
        if (callMode == null) return;
        // The text depends only on whether the phone role is currently held.
        callMode.setText(L10n.text(this, PhoneRole.held(this)
                ? "H24-24 è l’app Telefono"
                : "Telefono normale: chiamate SIM, SMS e posizione disponibili con i permessi concessi. La schermata chiamata resta gestita dal telefono."));
    }

    /**
     * Checks run in a fixed order: license, permissions, location, then the already-running case.
     * Each failure leaves "enabled" unchanged and sends the user to the matching screen.
     */
    private void activate(boolean fromUser) {
        if (!LicenseClient.allowed(this)) { Prefs.status(this, LicenseClient.status(this));
            startActivity(new Intent(this, LicenseActivity.class)); return; }
        if (!permitted()) { openWizard(SetupWizardActivity.PERMISSIONS, false); return; }
        if (!getSystemService(LocationManager.class).isLocationEnabled()) {
            // Sets the retry flag so onResume calls activate(true) once location is on and
            // permissions are still granted.
            waitingForLocationSettings = true;
            Prefs.status(this, "Attiva la posizione nelle impostazioni del telefono.");
            toast("Attiva Localizzazione: serve per inviare la posizione nell’allarme.");
            open(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)); return; }
        // Automatic restarts do nothing if the service is already up; a user request goes on and
        // sends RESUME to the running service.
        if (ProtectionService.running && !fromUser) return;
        // "enabled" is written before the start; if startForegroundService throws, it stays true
        // and the status shows the exception's class name.
        Prefs.get(this).edit().putBoolean("enabled", true).apply(); refreshProtectionButton();
        try {
            Intent service = new Intent(this, ProtectionService.class);
            if (fromUser) service.setAction("it.vola.soccorsisilenziosi.RESUME");
            startForegroundService(service);
        } catch (Exception error) { Prefs.status(this, "Avvio non riuscito: "
                + error.getClass().getSimpleName()); } }
    private void openTraining() { startActivity(new Intent(this, TrainingActivity.class)
            .putExtra("enroll", false).putExtra("autoStart", true)); }
    /**
     * Every toast is localised through L10n before it is shown.
     */
    private void toast(String text) { Toast.makeText(this, L10n.text(this, text), Toast.LENGTH_LONG).show(); }

    @Override protected void onResume() {
        super.onResume();
        PortalLink.entered(this);
        // A null dashboard means onCreate stopped early, so the rest is skipped;
        // PortalLink.entered above still runs.
        if (dashboard == null) return; assistantSwitch.setChecked(SetupGuideControl.enabled(this));
        CompanionLanguage.refreshVoiceDownload(voiceDownload);
        LicenseClient.refresh(this, false, null);
        // A language change rebuilds the whole activity, and the refresh loop is not started for
        // the instance that is being discarded.
        if (!renderedLanguage.equals(L10n.language(this))) { recreate(); return; }
        // Starts the once-a-second refresh loop; onPause removes it, so at most one loop runs
        // during a normal resume and pause cycle.
        CallEndReceiver.restore(this); refreshContacts(); refreshPhoneRole(); handler.post(refresh);
        // Finishes an activation that was paused for location settings, but only once location is
        // on and permissions are still granted.
        if (waitingForLocationSettings && getSystemService(LocationManager.class)
                .isLocationEnabled() && permitted()) { waitingForLocationSettings = false; activate(true); } }
    @Override protected void onDestroy() {
        if (guideVoice != null) guideVoice.close();
        super.onDestroy();
    }
    /**
     * Dashboard and section state are saved only when the views were built; the location retry
     * flag is always saved.
     */
    @Override protected void onSaveInstanceState(Bundle out) {
        if (dashboard != null) { dashboard.save(out);
        UiKit.saveSections(rootScreen, out); }
        out.putBoolean("waitingForLocationSettings", waitingForLocationSettings);
        super.onSaveInstanceState(out); }
    /**
     * Back from any tab other than 0 returns to tab 0 instead of leaving the activity.
     */
    @Override public void onBackPressed() { if (dashboard != null && dashboard.selected() != 0)
        dashboard.select(0); else super.onBackPressed(); }
    /**
     * Stops speech, hides the secret, drops the intro overlay and ends the refresh loop whenever
     * the screen leaves the foreground.
     */
    @Override protected void onPause() { if (guideVoice != null) guideVoice.stop();
        if (dashboard != null) dashboard.hideSecret();
        if (introduction != null) { introduction.stop(); introduction = null; }
        handler.removeCallbacks(refresh); super.onPause(); }
}
