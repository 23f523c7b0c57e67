/*
 * Runs a step-by-step setup screen: language, speech model, name, secret code, contacts, consent,
 * runtime permissions, background location, an optional SMS test, the dialer role and device
 * location, ending on a summary that can start the protection service. The step field holds the
 * current step. render() clears the root layout, saves the step, draws the progress header and
 * calls one builder per step. next() and back() check the input, write it to shared preferences
 * and choose the following step. Unsaved field text lives in the drafts bundle. Permission, role
 * and SMS results arrive through callbacks and a broadcast receiver, which update preferences and
 * re-render.
 */
package it.vola.soccorsisilenziosi;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.role.RoleManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SetupWizardActivity extends Activity implements PortalSetup.Host {
  static final String EXTRA_STEP = "step";
  static final String EXTRA_RESTART = "restart";
  static final String EXTRA_INTRO = "intro";
  /**
   * Step numbers are ordered: next() and back() move by adding or subtracting one, and clamp()
   * keeps results in LANGUAGE..DONE. BATTERY is always redirected and never drawn. STEPS counts
   * every constant from LANGUAGE to DONE, BATTERY included, so the visible total subtracts it.
   */
  static final int LANGUAGE = 0, VOICE = 1, NAME = 2, CODE = 3,
      CONTACTS = 4, CONSENT = 5, PERMISSIONS = 6, ALWAYS = 7, SMS = 8,
      BATTERY = 9, ROLE = 10, LOCATION = 11, DONE = 12, STEPS = 13;
  /**
   * Request codes tell onRequestPermissionsResult and onActivityResult which prompt is answering.
   */
  private static final int REQUEST_PERMISSIONS = 50;
  private static final int REQUEST_BACKGROUND = 51;
  private static final int REQUEST_ROLE = 52;
  static final String PERMISSIONS_RETURN =
      "Al ritorno, la configurazione continua appena i permessi sono concessi.";
  static final String RESTRICTED_GUIDE =
      "Se Android scrive «Impostazione con restrizioni»: apri Impostazioni → App → H24-24, "
          + "tocca ⋮ in alto a destra, scegli «Consenti impostazioni con restrizioni» e conferma. "
          + "Poi Autorizzazioni → SMS → Consenti.";
  /**
   * Action shared by the SMS sent PendingIntent and the receiver's filter. The callback intent is
   * also limited to this package.
   */
  private static final String SMS_SENT_ACTION = "it.vola.soccorsisilenziosi.WIZARD_SMS_SENT";
  static final String SMS_RESTRICTED_SHORT =
      "1. Tocca «Apri impostazioni dell’app», poi Autorizzazioni → SMS → Consenti.\n"
          + "2. Se «Consenti» è grigio, torna alla scheda dell’app: ⋮ → Consenti impostazioni con restrizioni, se presente. Conferma sul telefono, poi ripeti il punto 1.\n"
          + "3. Torna a H24-24: il permesso viene ricontrollato.";
  private LinearLayout root;
  private GuideVoice guideVoice;
  private int step;
  /**
   * Language the screen was built in. onResume compares it with the current language and recreates
   * the activity when they differ.
   */
  private String renderedLanguage = "";
  /**
   * Field text typed but not yet committed, keyed by field name. It survives back navigation and
   * instance-state saves, and next() clears it after a step is accepted.
   */
  private Bundle drafts = new Bundle();
  /**
   * awaitingPermissions is set when the user is sent to a permission prompt or to app settings
   * from the permissions step, so returning can advance automatically. smsPending is true from the
   * test send until its broadcast arrives.
   */
  private boolean awaitingPermissions, smsPending;
  /**
   * Last step whose guide text was spoken, so re-rendering the same step does not repeat it. -1
   * lets the first render speak.
   */
  private int spokenStep = -1;
  /**
   * Empty means no failure; otherwise it holds an exception class name or a non-OK result code.
   */
  private String smsError = "";
  private ProgressBar voiceProgressBar;
  private TextView voiceProgressText;
  /**
   * Main-thread handler that drives both the download-progress polling and the photo carousel.
   * render() and onDestroy() clear all of its pending tasks.
   */
  private final Handler ticker = new Handler(Looper.getMainLooper());
  private BroadcastReceiver smsReceiver;
  /**
   * Inputs of the step on screen, or null when that step has none. saveDraft() and next() rely on
   * these being set only for the step that created them.
   */
  private EditText name, code, phone, phone2;
  private CheckBox consent;
  private IntroOverlay introduction;

  @Override protected void attachBaseContext(Context base) { super.attachBaseContext(L10n.wrap(base)); }

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Keeps the window out of screenshots and the recents thumbnail, because the screens show the
    // secret code and phone numbers.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    renderedLanguage = L10n.language(this);
    guideVoice = new GuideVoice(this);
    root = UiKit.screen(this);
    // The window draws edge to edge. System bars, display cutout and keyboard insets are then
    // applied as padding on the scroll container, so a focused field stays above the keyboard.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    // Clears any insets listener on the inner layout, so the insets are padded only once, on its
    // parent.
    root.setOnApplyWindowInsetsListener(null);
    View content = (View) root.getParent();
    ((ScrollView) content).setClipToPadding(true);
    ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
          | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
      view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      return insets;
    });
    ViewCompat.requestApplyInsets(content);
    // Restores the flag so the auto-advance still works after the activity was killed while the
    // user was in system settings.
    awaitingPermissions = saved != null && saved.getBoolean("awaitingPermissions", false);
    if (saved != null) {
      // A restored instance resumes its own step and drafts and ignores the intent. Only a fresh
      // start goes through initialStep().
      step = saved.getInt("wizardStep", LANGUAGE);
      Bundle savedDrafts = saved.getBundle("wizardDrafts");
      if (savedDrafts != null) drafts = savedDrafts;
    } else {
      step = initialStep(getIntent());
    }
    render();
    // The intro overlay appears only on a fresh launch that starts at the language step and asks
    // for it through the extra.
    if (saved == null && step == LANGUAGE && getIntent().getBooleanExtra(EXTRA_INTRO, false)) {
      introduction = IntroOverlay.showForSetup(this);
    }
  }

  /**
   * Priority order: a restart extra returns LANGUAGE, then an explicit step extra, clamped, so 20
   * becomes DONE. A finished wizard jumps to the first unmet requirement. Otherwise the step saved
   * by the last render() is used.
   */
  private int initialStep(Intent intent) {
    if (intent.getBooleanExtra(EXTRA_RESTART, false)) return LANGUAGE;
    if (intent.hasExtra(EXTRA_STEP)) return clamp(intent.getIntExtra(EXTRA_STEP, LANGUAGE));
    if (Prefs.wizardDone(this)) return firstIncomplete(this);
    return clamp(Prefs.get(this).getInt("wizardStep", LANGUAGE));
  }

  /**
   * Example: -3 becomes LANGUAGE (0) and 99 becomes DONE (12).
   */
  private static int clamp(int value) { return Math.max(LANGUAGE, Math.min(DONE, value)); }

  /**
   * One entry on the permissions screen: a label shown and used as the key in the blocked set, an
   * explanation, and the permissions requested together.
   */
  private static final class Group {
    final String label, why;
    final String[] permissions;
    Group(String label, String why, String... permissions) {
      this.label = label;
      this.why = why;
      this.permissions = permissions;
    }
  }

  /**
   * The list order is the order in which the permissions step asks. Notifications are added only
   * on API 33 and above, so the list has four or five groups.
   */
  static List<Group> groups() {
    List<Group> out = new ArrayList<>();
    out.add(new Group("Microfono",
        "Per sentire il codice e le richieste di aiuto.", Manifest.permission.RECORD_AUDIO));
    out.add(new Group("Posizione precisa",
        "Per dire dove ti trovi, con l’indirizzo. Scegli «Posizione esatta».",
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION));
    out.add(new Group("Telefono",
        "Per chiamare il destinatario 1.", Manifest.permission.CALL_PHONE,
        Manifest.permission.READ_PHONE_STATE));
    out.add(new Group("SMS",
        "Per inviare gli SMS con la posizione.", Manifest.permission.SEND_SMS));
    if (Build.VERSION.SDK_INT >= 33) {
      out.add(new Group("Notifiche",
          "Per mostrare che la protezione è attiva.", Manifest.permission.POST_NOTIFICATIONS));
    }
    return out;
  }

  /**
   * True only if every listed permission is granted. An empty list counts as granted.
   */
  private static boolean granted(Context c, String... ps) {
    for (String p : ps) if (c.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return false;
    return true;
  }
  static boolean permissionsOk(Context c) {
    for (Group g : groups()) if (!granted(c, g.permissions)) return false;
    return true;
  }
  static boolean alwaysOk(Context c) {
    return granted(c, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
  }
  /**
   * False when the dialer role does not exist on this device or the lookup throws. The steps then
   * treat the role as not required.
   */
  static boolean roleAvailable(Context c) {
    try {
      RoleManager roles = c.getSystemService(RoleManager.class);
      return roles != null && roles.isRoleAvailable(RoleManager.ROLE_DIALER);
    } catch (RuntimeException e) { return false; }
  }
  /**
   * Satisfied either when no dialer role can be held or when it is already held.
   */
  static boolean roleOk(Context c) { return !roleAvailable(c) || PhoneRole.held(c); }
  static boolean locationOk(Context c) {
    try {
      LocationManager lm = c.getSystemService(LocationManager.class);
      return lm != null && lm.isLocationEnabled();
    } catch (RuntimeException e) { return false; }
  }
  /**
   * The test counts only for the number that was tested. Example: a test succeeded for one number
   * and the user then changed the first recipient; phone no longer equals smsTestNumber, so this
   * returns false.
   */
  static boolean smsOk(Context c) {
    SharedPreferences p = Prefs.get(c);
    String phone = p.getString("phone", "");
    return !phone.isEmpty() && p.getBoolean("smsTestOk", false)
        && phone.equals(p.getString("smsTestNumber", ""));
  }
  /**
   * Ideographic codes count characters with spaces removed, 2 to 20. Other codes use the raw
   * length including spaces, 4 to 50. Example: "luna viola" has length 10 and is valid; a
   * two-letter Latin word is not.
   */
  static boolean validCode(String code) {
    if (code == null) return false;
    if (Detector.ideographic(code)) {
      int letters = code.replace(" ", "").length();
      return letters >= 2 && letters <= 20;
    }
    return code.length() >= 4 && code.length() <= 50;
  }
  /**
   * Checks requirements in step order and returns the first unmet one. It never returns LANGUAGE,
   * SMS or BATTERY, so the SMS test cannot block activation.
   */
  static int firstIncomplete(Context c) {
    SharedPreferences p = Prefs.get(c);
    if (!SpeechLanguage.ready(c)) return VOICE;
    if (p.getString("name", "").trim().isEmpty()) return NAME;
    if (!validCode(p.getString("code", "")) || !SpeechLanguage.codeMatches(c)) return CODE;
    if (!Prefs.validPhone(p.getString("phone", ""))) return CONTACTS;
    if (!p.getBoolean("configured", false) || !p.getBoolean("consentV25", false)) return CONSENT;
    if (!permissionsOk(c)) return PERMISSIONS;
    if (!alwaysOk(c)) return ALWAYS;
    if (!roleOk(c)) return ROLE;
    if (!locationOk(c)) return LOCATION;
    return DONE;
  }

  private void render() {
    // Every view from the previous step is gone from the hierarchy below: drop
    // the references too, so no stale view can ever be read or written back.
    phone2 = null; phone = null; code = null; name = null; consent = null;
    voiceProgressText = null; voiceProgressBar = null;
    // Stops polling and carousel callbacks that belong to views about to be removed.
    ticker.removeCallbacksAndMessages(null);
    // Redirects run before the step is saved and drawn: a hidden voice step goes to NAME and the
    // battery step to ROLE.
    if (step == VOICE && !SpeechLanguage.stepShown(this)) step = NAME;
    if (step == BATTERY) step = ROLE;
    root.removeAllViews();
    // Saves the step so initialStep() can resume here after a cold start.
    Prefs.get(this).edit().putInt("wizardStep", step).apply();
    TextView progress = UiKit.text(root, "", 14);
    boolean hidden = !SpeechLanguage.stepShown(this);
    // Example with the voice step hidden: CODE (3) shows 3+1-1 = 3 of 13-1-1 = 11, and ROLE (10)
    // shows 10+1-1-1 = 9 of 11. With the voice step shown, ROLE is 10 of 12.
    int visibleStep = step + 1 - (hidden && step > VOICE ? 1 : 0) - (step > BATTERY ? 1 : 0);
    // The battery step is never shown.
    int visibleTotal = STEPS - 1 - (hidden ? 1 : 0);
    progress.setText(L10n.literal(this, "Passo {n} di {t}")
        .replace("{n}", String.valueOf(visibleStep))
        .replace("{t}", String.valueOf(visibleTotal)));
    ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    bar.setMax(visibleTotal);
    bar.setProgress(visibleStep);
    bar.setProgressTintList(ColorStateList.valueOf(UiKit.TEAL));
    bar.setProgressBackgroundTintList(ColorStateList.valueOf(UiKit.EDGE));
    LinearLayout.LayoutParams barParams =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiKit.dp(this, 10));
    barParams.bottomMargin = UiKit.dp(this, 18);
    root.addView(bar, barParams);
    switch (step) {
      case LANGUAGE -> language();
      case VOICE -> voiceStep();
      case NAME -> nameStep();
      case CODE -> codeStep();
      case CONTACTS -> contacts();
      case CONSENT -> consentStep();
      case PERMISSIONS -> permissions();
      case ALWAYS -> always();
      case SMS -> smsStep();
      case ROLE -> role();
      case LOCATION -> location();
      default -> done();
    }
    SetupGuideControl.add(root, guideVoice, guideStep(step));
    // The guide speaks only when the step changed since it last spoke, and never on the language
    // step.
    if (step != LANGUAGE && SetupGuideControl.enabled(this) && spokenStep != step) {
      spokenStep = step;
      guideVoice.say(AssistantInfo.name(this) + CompanionLanguage.t(this, guideStep(step)));
    }
    // DONE has no forward button and LANGUAGE has no back button; activation and leaving are
    // handled elsewhere on those screens.
    if (step != DONE) UiKit.button(root, "Avanti", this::next, true, false);
    if (step != LANGUAGE) UiKit.button(root, "Indietro", this::back, false, false);
    root.setAlpha(0f);
    root.animate().alpha(1f).setDuration(220).start();
    // A new step always starts scrolled to the top, not at the offset of the previous one.
    if (root.getParent() instanceof View scroller) scroller.scrollTo(0, 0);
  }

  /**
   * LANGUAGE, VOICE and any other value without a case get the default welcome sentence.
   */
  static String guideStep(int step) {
    return switch (step) {
      case NAME -> "Scrivi il nome con cui vuoi essere chiamato.";
      case CODE -> "Scegli la tua parola personale. Non la leggerò ad alta voce.";
      case CONTACTS -> "Inserisci i numeri dei contatti di fiducia. Avvisali prima delle prove.";
      case CONSENT -> "Leggi le funzioni descritte. Se sei d'accordo, seleziona il consenso e continua.";
      case PERMISSIONS -> "Autorizziamo una funzione alla volta. Premi il pulsante del permesso mancante e rispondi alla richiesta di Android. Se il consenso è bloccato, trovi qui il collegamento alle impostazioni.";
      case ALWAYS -> "La posizione in background serve agli aggiornamenti durante l'allarme. Segui le scelte mostrate da Android.";
      case SMS -> "Puoi fare una prova SMS a un numero concordato. La prova è facoltativa e non garantisce gli invii futuri.";
      case ROLE -> "Questa pagina riguarda l'app Telefono. Leggi le opzioni disponibili prima di scegliere.";
      case LOCATION -> "Verifica che la posizione del telefono sia accesa. Dopo la modifica torna qui.";
      case DONE -> "La configurazione è pronta. Premi il comando di attivazione; confermerò l'ascolto soltanto quando sarà realmente avviato.";
      default -> "Ti accompagno nella configurazione di H24-24. Scegli la lingua e continua.";
    };
  }

  private TextView title(String s) {
    TextView t = UiKit.text(root, s, 28);
    t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    return t;
  }
  private TextView body(LinearLayout target, String s) {
    return UiKit.text(target, s, 18);
  }
  private TextView note(LinearLayout target, String s) {
    return UiKit.text(target, s, 16);
  }

  /**
   * Prefixes a check mark when satisfied and an empty circle otherwise, and colours the line to
   * match.
   */
  private void check(LinearLayout target, boolean ok, String what) {
    TextView t = UiKit.text(target, "", 19);
    t.setText((ok ? "✓  " : "○  ") + L10n.text(this, what));
    t.setTextColor(ok ? UiKit.TEAL : UiKit.TEXT);
  }

  private void bullet(LinearLayout target, String s) {
    TextView t = UiKit.text(target, "", 17);
    t.setText("•  " + L10n.text(this, s));
    t.setTextColor(UiKit.TEXT);
  }

  /**
   * A draft wins over the stored value, including a draft holding an empty string, so text cleared
   * before going back stays cleared.
   */
  private String draft(String key, String fallback) {
    return drafts.containsKey(key) ? drafts.getString(key, fallback) : fallback;
  }

  // ----- Step: language -----
  private void language() {
    title("Scegli la lingua");
    body(root, "Tutta l’app userà questa lingua.");
    String chosen = L10n.chosen(this);
    // Each option is a pair: option[0] is the value compared with the current choice and passed to
    // L10n.choose, and option[1] is the label shown.
    for (String[] option : L10n.options(this)) {
      Button b = UiKit.button(root, "",
          () -> L10n.choose(this, option[0]), option[0].equals(chosen), false);
      b.setText(option[0].equals(chosen) ? "✓  " + option[1] : option[1]);
    }
    // The warning that speech must be in Italian appears only when the voice step is hidden and
    // the chosen language is not Italian.
    note(root, !SpeechLanguage.stepShown(this) && !L10n.language(this).equals("it")
        ? "Il riconoscimento della voce funziona in italiano: il codice e le richieste di aiuto vanno detti in italiano."
        : "Il codice e le richieste di aiuto andranno detti in questa lingua.");
  }

  // ----- Step: recognition language -----
  private void voiceStep() {
    String language = SpeechLanguage.target(this);
    SpeechModels.Model model = SpeechModels.model(language);
    title("Riconoscimento della voce");
    body(root, "H24-24 ascolterà il codice e le richieste di aiuto nella lingua che hai scelto.");
    TextView chosen = UiKit.text(root, "", 19);
    chosen.setText(L10n.literal(this, "Lingua della voce: {l}")
        .replace("{l}", L10n.nativeName(language)));
    chosen.setTextColor(UiKit.TEXT);
    boolean keep = SpeechLanguage.keepItalian(this);
    // An installed model ends the step here. The user either sees the keep-Italian notice with a
    // way back to the chosen language, or a ready check.
    if (SpeechModels.installed(this, language)) {
      if (keep) {
        note(root, "Hai scelto di usare la voce in italiano: il codice e le richieste "
            + "di aiuto vanno detti in italiano.");
        UiKit.button(root, "Usa la voce in questa lingua",
            () -> {
              // Removing the per-language override returns recognition to the chosen language.
              // render() then redraws the ready state.
              Prefs.get(this).edit().remove("speechItalianFor").apply();
              render();
            }, true, false);
      } else {
        check(root, true, "Riconoscimento vocale pronto");
        note(root, "Funziona anche senza internet.");
      }
      return;
    }
    SpeechModels.State state = SpeechModels.state(language);
    // While a download runs, the step shows a percentage bar and starts polling instead of the
    // download button.
    if (state == SpeechModels.State.RUNNING) {
      voiceProgressText = UiKit.text(root, "", 19);
      voiceProgressText.setTextColor(UiKit.TEAL);
      voiceProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
      voiceProgressBar.setMax(100);
      voiceProgressBar.setProgressTintList(ColorStateList.valueOf(UiKit.TEAL));
      voiceProgressBar.setProgressBackgroundTintList(ColorStateList.valueOf(UiKit.EDGE));
      LinearLayout.LayoutParams barParams =
          new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiKit.dp(this, 14));
      barParams.bottomMargin = UiKit.dp(this, 12);
      root.addView(voiceProgressBar, barParams);
      note(root, "Tieni aperta questa schermata fino alla fine.");
      updateVoiceProgress(language);
      return;
    }
    if (keep) note(root, "Hai scelto di usare la voce in italiano: il codice e le richieste "
        + "di aiuto vanno detti in italiano.");
    // After a failed download the error text is shown with the retry button. Offering Italian as a
    // fallback is skipped when it is already in use.
    if (state == SpeechModels.State.FAILED) {
      TextView error = UiKit.text(root, "", 18);
      error.setTextColor(UiKit.STOP);
      error.setText(L10n.literal(this, SpeechModels.error())
          .replace("{m}", SpeechModels.errorValue()));
      UiKit.button(root, "Riprova", () -> download(language), true, false);
      if (!keep) UiKit.button(root, "Continua con la voce in italiano",
          () -> {
            // Stores which language the Italian fallback was chosen for.
            Prefs.get(this).edit().putString("speechItalianFor", language).apply();
            render();
          }, false, false);
      return;
    }
    TextView size = note(root, "");
    size.setText(L10n.literal(this, "Serve scaricarlo una sola volta: {m} MB. "
        + "Dopo funziona anche senza internet.")
        .replace("{m}", model != null ? model.megabytes() : ""));
    note(root, "Consigliato: collegati al Wi-Fi.");
    UiKit.button(root, "Scarica ora", () -> download(language), true, false);
  }

  /**
   * Starting a download clears the Italian fallback, then re-renders so the running state and
   * polling take over.
   */
  private void download(String language) {
    Prefs.get(this).edit().remove("speechItalianFor").apply();
    SpeechModels.start(this, language);
    render();
  }

  /**
   * Polls every 500 ms while this step is on screen. When the download leaves RUNNING it
   * re-renders, which shows the installed or failed state. Leaving the step nulls
   * voiceProgressText, which ends the loop.
   */
  private void updateVoiceProgress(String language) {
    if (step != VOICE || voiceProgressText == null) return;
    if (SpeechModels.state(language) != SpeechModels.State.RUNNING) {
      render();
      return;
    }
    int percent = SpeechModels.percent();
    voiceProgressText.setText(L10n.literal(this, "Scaricamento in corso: {p}%")
        .replace("{p}", String.valueOf(percent)));
    voiceProgressBar.setProgress(percent);
    ticker.postDelayed(() -> updateVoiceProgress(language), 500);
  }

  // ----- Step: name (needed for the distress message) -----
  private void nameStep() {
    title("Come ti chiami?");
    body(root, "Il tuo nome compare negli SMS e nel messaggio vocale di allarme.");
    name = UiKit.field(root, "Nome e cognome",
        draft("name", Prefs.get(this).getString("name", "")));
    name.setId(R.id.profile_name);
    name.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_TEXT);
    name.setTextSize(22);
  }

  // ----- Step: phrase -----
  private void codeStep() {
    title("Il tuo codice segreto");
    body(root, "Scegli una o due parole insolite, che non diresti mai per caso. "
        + "Quando le pronunci, l’app inizia ad ascoltare se sei in pericolo.");
    String voice = SpeechLanguage.active(this);
    boolean italian = "it".equals(voice);
    DangerCues.Set cues = DangerCues.of(voice);
    // A stored code is offered only when it matches the active speech language. Otherwise the
    // field starts empty, or with the draft.
    String saved = SpeechLanguage.codeMatches(this)
        ? Prefs.get(this).getString("code", "") : "";
    code = UiKit.field(root,
        italian ? "Codice (parole italiane, senza numeri)" : "Codice (parole, senza numeri)",
        draft("code", saved));
    code.setId(R.id.voice_code);
    code.setTextDirection(italian ? android.view.View.TEXT_DIRECTION_LTR
        : android.view.View.TEXT_DIRECTION_FIRST_STRONG);
    code.setTextSize(22);
    code.setInputType(italian
        ? InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
    // Autofill is off and the keyboard is asked not to learn the text, so the secret code is not
    // suggested or stored by input services.
    code.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    code.setImeOptions(code.getImeOptions()
        | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
    code.setHint(italian
        ? L10n.literal(this, "ad esempio: luna viola")
        : L10n.literal(this, "ad esempio: {f}").replace("{f}", cues.exampleCode));
    if (italian) {
      note(root, "Anche senza codice, una richiesta di aiuto chiara e ripetuta "
          + "(«aiuto, aiutatemi») fa partire l’allarme.");
    } else {
      TextView help = note(root, "");
      help.setText(L10n.literal(this, "Anche senza codice, una richiesta di aiuto chiara e ripetuta "
          + "fa partire l’allarme. Ad esempio: «{f}».").replace("{f}", cues.helpExample));
    }
  }

  // ----- Step: contacts -----
  private void contacts() {
    title("Chi avvisare");
    body(root, "Il destinatario 1 riceve gli SMS con la posizione e una chiamata. "
        + "Il destinatario 2 riceve solo gli SMS.");
    phone = UiKit.field(root, "Destinatario 1 (obbligatorio)",
        draft("phone", Prefs.get(this).getString("phone", "")));
    phone.setId(R.id.primary_phone);
    phone.setInputType(InputType.TYPE_CLASS_PHONE);
    phone.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
    phone.setTextSize(22);
    phone.setHint("+39 333 123 4567");
    phone2 = UiKit.field(root, "Destinatario 2 (facoltativo)",
        draft("phone2", Prefs.get(this).getString("phone2", "")));
    phone2.setId(R.id.secondary_phone);
    phone2.setInputType(InputType.TYPE_CLASS_PHONE);
    phone2.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
    phone2.setTextSize(22);
    note(root, "Scrivi il numero con il prefisso, ad esempio +39, oppure un numero breve come 112.");
  }

  // ----- Step: consent -----
  private void consentStep() {
    BrandMark.add(root, 104);
    title("I tuoi consensi");
    body(root, "Autorizza i permessi per attivare la protezione.");
    note(root, "Con la protezione attiva, l’app ascolta dal microfono e usa i sensori abilitati. In caso di allarme avvia la chiamata con audio al primo destinatario e invia SMS con la posizione ai contatti scelti ogni 30 secondi, fino allo stop.");
    String enrolled = "";
    if (!enrolled.isEmpty()) note(root, "Il servizio vocale configurato riceve nome, numero del primo destinatario e indirizzo.");
    consent = new CheckBox(this);
    consent.setId(R.id.consent_checkbox);
    UiKit.choice(consent);
    consent.setTextSize(18);
    consent.setText(L10n.text(this, "Acconsento alle funzioni descritte"));
    // The checkbox starts from the draft when there is one, else from the stored consent flag.
    consent.setChecked(drafts.getBoolean("consent", Prefs.get(this)
        .getBoolean("consentV25", false)));
    root.addView(consent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    PortalSetup.consentControls(root, consent, drafts);
    PreferencesUi.row(root, "Condizioni generali e privacy", "lock",
        () -> startActivity(new Intent(this, PrivacyActivity.class))).setTextSize(14);
  }

  // ----- Step: permissions -----
  private void permissions() {
    title("Autorizzazioni");
    Group next = null;
    for (Group g : groups()) if (!granted(this, g.permissions)) { next = g; break; }
    if (next == null) {
      note(root, "Tutto concesso. Tocca Avanti.");
      return;
    }
    final Group pending = next;
    body(root, next.why);
    boolean permanentlyDenied = blocked().contains(next.label);
    // The SMS group always gets the settings shortcut and the step-by-step guide, even when the
    // prompt can still be shown.
    boolean restricted = next.label.equals("SMS");
    if (permanentlyDenied) UiKit.button(root, "Apri impostazioni dell’app",
        this::openAppDetails, true, false);
    else {
      Button ask = UiKit.button(root, "", () -> {
        // Marks the request as started, so a full grant makes onRequestPermissionsResult or
        // onResume move on by itself.
        awaitingPermissions = true;
        requestPermissions(pending.permissions, REQUEST_PERMISSIONS);
      }, true, false);
      ask.setText(L10n.literal(this, "Consenti") + ": " + L10n.text(this, next.label));
      if (restricted) UiKit.button(root, "Apri impostazioni dell’app",
          this::openAppDetails, false, false);
    }
    if (restricted) {
      addBrandPermissionPhotos(root);
      if (Build.VERSION.SDK_INT >= 33) note(root, SMS_RESTRICTED_SHORT);
      else note(root, smsGuide());
    } else if (permanentlyDenied) {
      note(root, "Android non mostra più la richiesta. Apri le impostazioni dell’app, tocca Autorizzazioni e consenti l’accesso.");
    }
    note(root, PERMISSIONS_RETURN);
    LinearLayout list = UiKit.card(root);
    // The checklist reflects every group's current state, not just the one being requested.
    for (Group g : groups()) check(list, granted(this, g.permissions), g.label);
  }

  // ----- Step: always-on location -----
  private void always() {
    title("Posizione sempre attiva");
    body(root, "Serve anche a schermo spento e dopo un riavvio. "
        + "Nella schermata di Android scegli «Consenti sempre».");
    check(root, alwaysOk(this), "Posizione: consenti sempre");
    if (!alwaysOk(this)) {
      UiKit.button(root, "Scegli «Consenti sempre»", () -> {
        // Background location cannot be asked before precise location, so the button sends the
        // user back to the permissions step.
        if (!granted(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
          step = PERMISSIONS;
          render();
          return;
        }
        requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
            REQUEST_BACKGROUND);
      }, true, false);
      // The settings button appears only after a denial that Android reported as no longer
      // explainable.
      if (blocked().contains("background")) {
        UiKit.button(root, "Apri impostazioni dell’app", this::openAppDetails, false, false);
      }
      note(root, "Se non vedi «Consenti sempre»: Impostazioni → App → H24-24 → "
          + "Autorizzazioni → Posizione → Consenti sempre.");
    }
  }

  // ----- Step: SMS -----
  private void smsStep() {
    title("Prova degli SMS");
    // Skipping calls next(), which has no check for this step, so the test is optional.
    UiKit.button(root, "Continua senza inviare SMS", this::next, true, false);
    note(root, "Prova facoltativa. Senza credito o piano SMS gli invii reali possono non partire.");
    body(root, "Alcuni telefoni bloccano gli SMS inviati dalle app. "
        + "Inviamo un SMS di prova al destinatario 1 per essere sicuri che funzioni.");
    LinearLayout guide = UiKit.card(root);
    addBrandPermissionPhotos(guide);
    note(guide, smsGuide());
    if (Build.VERSION.SDK_INT >= 33) {
      note(guide, RESTRICTED_GUIDE);
    }
    UiKit.button(guide, "Apri impostazioni dell’app", this::openAppDetails, false, false);
    boolean verified = smsOk(this);
    check(root, verified, verified ? "SMS di prova inviato" : "SMS di prova da inviare");
    if (smsPending) {
      note(root, "Invio in corso…");
    } else if (!smsError.isEmpty()) {
      TextView error = note(root, "SMS non inviato. Controlla credito, SIM e autorizzazioni, poi riprova.");
      error.setTextColor(UiKit.STOP);
    }
    // The send button is the primary action only until a test succeeds for the current number.
    UiKit.button(root,
        verified ? "Invia di nuovo l’SMS di prova" : "Invia SMS di prova", this::sendTestSms, !verified, false);
    TextView number = note(root, "");
    number.setText(L10n.literal(this, "Destinatario 1") + ": " + Prefs.get(this).getString("phone", ""));
    number.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
  }

  // ----- Step: phone role (handset) -----
  private void role() {
    title("Telefono H24-24");
    if (!roleAvailable(this)) {
      body(root, "Questo telefono non permette di cambiare l’app Telefono. Puoi proseguire.");
      return;
    }
    body(root, "Scegli H24-24 come app Telefono. Così le chiamate di allarme restano discrete "
        + "e hai un telefono semplice, con tasti grandi. Funziona anche per le chiamate normali.");
    boolean held = PhoneRole.held(this);
    check(root, held, "H24-24 è l’app Telefono");
    if (!held) {
      UiKit.button(root, "Scegli H24-24 come Telefono", this::requestRole, true, false);
      // After at least one refused role request, the manual path and a shortcut to default-app
      // settings are added.
      if (Prefs.get(this).getInt("roleRefusals", 0) > 0) {
        note(root, "Se la richiesta non compare: Impostazioni → App → App predefinite "
            + "→ App Telefono → H24-24.");
        UiKit.button(root, "Apri app predefinite",
            () -> open(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)), false, false);
      }
    } else {
      note(root, "Puoi mettere la cornetta di H24-24 al posto di quella vecchia: "
          + "tieni premuta l’icona e trascinala.");
    }
  }

  // ----- Step: location -----
  private void location() {
    title("Localizzazione");
    body(root, "La localizzazione del telefono deve restare accesa, altrimenti "
        + "non possiamo dire dove sei.");
    boolean ok = locationOk(this);
    check(root, ok, "Localizzazione accesa");
    if (!ok) {
      UiKit.button(root, "Accendi la localizzazione",
          () -> open(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)), true, false);
    }
  }

  // ----- Step: done -----
  private void done() {
    // Marks the wizard finished as soon as the summary is drawn. From then on, a fresh start
    // resumes at the first unmet requirement, and moving forward past consent jumps ahead.
    Prefs.get(this).edit().putBoolean("wizardDone", true).apply();
    title("Tutto pronto");
    body(root, "Puoi bloccare lo schermo e tenere il telefono in borsa o in tasca.");
    LinearLayout summary = UiKit.card(root);
    SharedPreferences p = Prefs.get(this);
    line(summary, "Nome", p.getString("name", ""));
    line(summary, "Codice", p.getString("code", ""));
    line(summary, "Destinatario 1", p.getString("phone", ""));
    if (!p.getString("phone2", "").isEmpty()) line(summary, "Destinatario 2", p.getString("phone2", ""));
    // When the portal intro is pending, the activate button is hidden; portalReview() below
    // decides whether to activate or show the intro.
    if (!PortalSetup.needsIntro(this)) {
      UiKit.button(root, "Attiva protezione", this::activate, true, false);
    }
    UiKit.button(root, "Prova senza chiamate", this::openTraining, false, false);
    UiKit.button(root, "Modifica", () -> { step = NAME; render(); }, false, false);
    portalReview();
  }

  private void line(LinearLayout target, String label, String value) {
    TextView t = UiKit.text(target, "", 19);
    t.setText(L10n.literal(this, label) + ": " + value);
    t.setTextDirection(android.view.View.TEXT_DIRECTION_LOCALE);
  }

  // ----- Flow -----
  private void next() {
    switch (step) {
      case VOICE:
        if (!SpeechLanguage.ready(this)) {
          toast("Scarica il riconoscimento vocale per continuare."); return;
        }
        break;
      case NAME: {
        String n = name.getText().toString().trim();
        if (n.isEmpty()) { toast("Inserisci nome e cognome per il messaggio."); return; }
        Prefs.get(this).edit().putString("name", n).apply();
        break;
      }
      case CODE: {
        // The code is normalized before validation and storage. A code that matches a help request
        // in the active language is rejected, and the language is saved with the code.
        String c = Detector.normalize(code.getText().toString());
        String language = SpeechLanguage.active(this);
        if (!validCode(c)) {
          toast("it".equals(language)
              ? "Scegli una breve parola o frase italiana, senza numeri."
              : "Scegli una breve parola o frase, senza numeri."); return;
        }
        if (ContextRisk.cue(c, DangerCues.of(language))) {
          toast("Il codice non deve essere una richiesta di aiuto: scegli parole insolite.");
          return;
        }
        Prefs.get(this).edit().putString("code", c).putString("codeLanguage", language).apply();
        break;
      }
      case CONTACTS:
        if (!saveContacts()) return;
        break;
      case CONSENT:
        if (!consent.isChecked()) {
          toast("Per attivare H24-24 conferma il consenso alle funzioni descritte. "
              + "La posizione per il portale è facoltativa.");
          return;
        }
        // When PortalSetup.register returns true the step stays on consent; the host later calls
        // portalNext() to run this method again.
        if (PortalSetup.register(this, root)) return;
        {
          SharedPreferences p = Prefs.get(this);
          // Copies the older training timestamp into the voice key only if the voice key was never
          // written, so an existing value is kept.
          if (!p.contains("voiceTrainingCompleted")) {
            p.edit().putLong("voiceTrainingCompleted", p.getLong("trainingCompleted", 0)).apply();
          }
          p.edit().putBoolean("configured", true)
              .putBoolean("recognitionModeChosen", true)
              .putBoolean("requireVoice", false)
              .putBoolean("consentV25", true).putLong("consentAt", System.currentTimeMillis()).apply();
          if (TrainingReminder.origin(this) == 0) TrainingReminder.started(this);
        }
        break;
      case PERMISSIONS:
        if (!permissionsOk(this)) { toast("Concedi tutte le autorizzazioni: senza, l’app non può proteggerti."); return; }
        break;
      case ALWAYS:
        if (!alwaysOk(this)) { toast("Scegli «Consenti sempre» per la posizione."); return; }
        break;
      case ROLE:
        if (!roleOk(this)) { toast("Scegli H24-24 come app Telefono per continuare."); return; }
        break;
      case LOCATION:
        if (!locationOk(this)) { toast("Accendi la localizzazione per continuare."); return; }
        break;
    }
    // Drafts belong to the step just accepted, so the next step starts from stored values.
    drafts.clear();
    int target = step + 1;
    // With the portal intro pending, arriving at consent or permissions jumps to the first unmet
    // requirement instead.
    if (PortalSetup.needsIntro(this) && (target == CONSENT || target == PERMISSIONS)) {
      target = firstIncomplete(this);
    }
    if (target == VOICE && !SpeechLanguage.stepShown(this)) target = NAME;
    if (target == BATTERY) target = ROLE;
    // After the wizard has been finished once, forward moves past consent skip to the first unmet
    // requirement but never go backwards. Example: leaving PERMISSIONS gives 7; if only the role
    // is missing this becomes 10, and if nothing is missing it becomes DONE.
    if (target > CONSENT && Prefs.wizardDone(this)) {
      target = Math.max(target, firstIncomplete(this));
    }
    step = clamp(target);
    render();
  }
  private void back() {
    // Saves typed text first so the current step's fields come back on returning.
    saveDraft();
    int target = step - 1;
    // Going back from ROLE lands on 9, the battery step, so it goes to SMS; from NAME with the
    // voice step hidden it goes to LANGUAGE.
    if (target == BATTERY) target = SMS;
    if (target == VOICE && !SpeechLanguage.stepShown(this)) target = LANGUAGE;
    step = clamp(target);
    render();
  }
  @Override public void onBackPressed() {
    if (step > LANGUAGE) back(); else super.onBackPressed();
  }

  /**
   * Both numbers pass through Prefs.phone before checking. The second is optional, but if given it
   * must be valid and different from the first. Nothing is saved unless all checks pass.
   */
  private boolean saveContacts() {
    String first = Prefs.phone(phone.getText().toString());
    String second = Prefs.phone(phone2.getText().toString());
    if (!Prefs.validPhone(first)) {
      toast("Destinatario 1: inserisci un numero valido (1–15 cifre)."); return false;
    }
    if (!second.isEmpty() && !Prefs.validPhone(second)) {
      toast("Destinatario 2: inserisci un numero completo oppure lascia vuoto."); return false;
    }
    if (!second.isEmpty() && Prefs.samePhone(first, second)) {
      toast("I due destinatari devono avere numeri diversi."); return false;
    }
    Prefs.get(this).edit().putString("phone", first).putString("phone2", second).apply();
    return true;
  }

  /**
   * Returns a copy, because Android forbids changing the set returned by getStringSet.
   */
  private Set<String> blocked() {
    return new HashSet<>(Prefs.get(this).getStringSet("wizardBlocked", new HashSet<>()));
  }
  private void block(String key, boolean value) {
    Set<String> b = blocked();
    if (value) b.add(key); else b.remove(key);
    Prefs.get(this).edit().putStringSet("wizardBlocked", b).apply();
  }

  /**
   * Updates the blocked flag only for groups whose permissions were all part of this request. A
   * group is blocked when it is still denied and no permission in it would show a rationale, the
   * case in which the system prompt no longer appears.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(requestCode, permissions, results);
    if (requestCode == REQUEST_PERMISSIONS) {
      for (Group g : groups()) {
        if (!Arrays.asList(permissions).containsAll(Arrays.asList(g.permissions))) continue;
        boolean allowed = granted(this, g.permissions);
        boolean explainable = false;
        for (String p : g.permissions) {
          if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED
              && shouldShowRequestPermissionRationale(p)) explainable = true;
        }
        block(g.label, !allowed && !explainable);
      }
    } else if (requestCode == REQUEST_BACKGROUND) {
      boolean allowed = alwaysOk(this);
      block("background",
          !allowed && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
    }
    // If everything is granted the wizard advances, which already renders; otherwise the step is
    // redrawn with the new state.
    if (!continueAfterPermissions()) render();
  }

  /**
   * A missing role re-renders the step, which then shows the not-supported text. If the request
   * intent cannot be launched, default-app settings open instead.
   */
  private void requestRole() {
    RoleManager roles = getSystemService(RoleManager.class);
    if (roles == null || !roles.isRoleAvailable(RoleManager.ROLE_DIALER)) { render(); return; }
    try {
      startActivityForResult(roles.createRequestRoleIntent(RoleManager.ROLE_DIALER), REQUEST_ROLE);
    } catch (RuntimeException e) {
      open(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS));
    }
  }

  /**
   * On success the phone entry is pinned once, guarded by a preference. Each refusal increments
   * the counter that role() uses to show the manual path.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_ROLE) {
      if (PhoneRole.held(this)) {
        if (!Prefs.get(this).getBoolean("phonePinned", false)) {
          Prefs.get(this).edit().putBoolean("phonePinned", true).apply();
          PermissionsActivity.pinPhone(this);
        }
      } else {
        Prefs.get(this).edit().putInt("roleRefusals", Prefs.get(this).getInt("roleRefusals", 0) + 1).apply();
      }
      render();
    }
  }

  /**
   * A missing SMS permission goes to the permissions step and a missing number to contacts. The
   * SmsManager is bound to the default SMS subscription when it is valid, using the API 31 or
   * older factory as appropriate.
   */
  private void sendTestSms() {
    if (!granted(this, Manifest.permission.SEND_SMS)) { step = PERMISSIONS; render(); return; }
    String number = Prefs.get(this).getString("phone", "");
    if (number.isEmpty()) { step = CONTACTS; render(); return; }
    try {
      int subscription = SubscriptionManager.getDefaultSmsSubscriptionId();
      SmsManager sms = SubscriptionManager.isValidSubscriptionId(subscription)
          ? (Build.VERSION.SDK_INT >= 31 ? getSystemService(SmsManager.class)
              .createForSubscriptionId(subscription)
              : SmsManager.getSmsManagerForSubscriptionId(subscription))
          : (Build.VERSION.SDK_INT >= 31 ? getSystemService(SmsManager.class)
              : SmsManager.getDefault());
      registerSmsReceiver();
      Intent callback = new Intent(SMS_SENT_ACTION)
          .setPackage(getPackageName()).putExtra("number", number);
      // Request code 77 with UPDATE_CURRENT reuses one PendingIntent, so the number extra is
      // always the one from the latest send.
      PendingIntent sent = PendingIntent.getBroadcast(this, 77, callback,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      String message = L10n.literal(this, "H24-24: SMS di prova. ")
          + Prefs.get(this).getString("name", "")
          + L10n.literal(this, " ti ha scelto come contatto di fiducia per gli avvisi di pericolo. Nessun pericolo in corso.");
      ArrayList<String> parts = sms.divideMessage(message);
      ArrayList<PendingIntent> receipts = new ArrayList<>();
      // Only the last part carries the sent callback, so each test produces one broadcast whatever
      // the message length.
      for (int i = 0; i < parts.size(); i++) receipts.add(i == parts.size() - 1 ? sent : null);
      smsPending = true;
      smsError = "";
      // The stored success is cleared before sending, so a previous success cannot stand if this
      // attempt fails or never reports.
      Prefs.get(this).edit().putBoolean("smsTestOk", false).apply();
      sms.sendMultipartTextMessage(number, null, parts, receipts, null);
    } catch (Exception e) {
      smsPending = false;
      smsError = e.getClass().getSimpleName();
    }
    render();
  }

  /**
   * Registered at most once and left in place until onDestroy, so late results still reach the
   * activity.
   */
  private void registerSmsReceiver() {
    if (smsReceiver != null) return;
    smsReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent intent) {
        smsPending = false;
        // The broadcast result code carries the send outcome: RESULT_OK records success and the
        // tested number, any other code is kept as the error text.
        boolean ok = getResultCode() == android.app.Activity.RESULT_OK;
        smsError = ok ? "" : String.valueOf(getResultCode());
        Prefs.get(SetupWizardActivity.this).edit().putBoolean("smsTestOk", ok)
            .putString("smsTestNumber", ok ? intent.getStringExtra("number") : "").apply();
        if (step == SMS) render();
      }
    };
    IntentFilter filter = new IntentFilter(SMS_SENT_ACTION);
    ContextCompat.registerReceiver(this, smsReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  /**
   * Gates run in order: a blocked account, a pending portal intro, a license check, then any unmet
   * requirement, which sends the user to that step. Only then is protection enabled.
   */
  private void activate() {
    if (PortalLink.accountBlocked(this)) {
      toast("Gli allarmi automatici non sono disponibili. Puoi chiamare direttamente il 112.");
      return;
    }
    if (PortalSetup.needsIntro(this) && !PortalSetup.shouldStart(this)) {
      portalReview();
      return;
    }
    if (!LicenseClient.allowed(this)) {
      Prefs.status(this, LicenseClient.status(this));
      startActivity(new Intent(this, LicenseActivity.class));
      return;
    }
    int missing = firstIncomplete(this);
    if (missing != DONE) { step = missing; render(); toast("Completa questo passo per attivare la protezione."); return; }
    Prefs.get(this).edit().putBoolean("enabled", true).apply();
    // A running service is restarted unless an alarm is tracking the position.
    boolean wasTracking = Prefs.get(this).getBoolean("positionTrackingActive", false);
    // The service is restarted only when it is not tracking a position during an alarm; otherwise
    // the start below reaches the running service.
    if (ProtectionService.running && !wasTracking) stopService(new Intent(this, ProtectionService.class));
    try {
      startForegroundService(new Intent(this, ProtectionService.class)
          .setAction("it.vola.soccorsisilenziosi.RESUME"));
      PortalSetup.startAccepted(this);
    } catch (Exception e) { Prefs.status(this, "Avvio non riuscito: " + e.getClass().getSimpleName()); }
    // Returns to the main screen, reusing an existing instance, and closes the wizard.
    startActivity(new Intent(this, MainActivity.class).addFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    finish();
  }
  private void openTraining() {
    startActivity(new Intent(this, TrainingActivity.class)
        .putExtra("enroll", false)
        .putExtra("autoStart", true));
  }
  private void openAppDetails() {
    // Going to settings from the permissions step counts as a pending request, so onResume can
    // advance once everything is granted.
    if (step == PERMISSIONS) awaitingPermissions = true;
    open(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + getPackageName())));
  }
  /**
   * If no activity can handle the intent, a toast gives the manual path.
   */
  private void open(Intent intent) {
    try { startActivity(intent); }
    catch (RuntimeException e) { toast("Apri Impostazioni Android > App > H24-24."); }
  }

  /**
   * Manufacturer and brand are lowercased together so the substring checks below match either
   * value.
   */
  private static String brand() {
    return (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
  }
  private static boolean is(String... names) {
    String b = brand();
    for (String n : names) if (b.contains(n)) return true;
    return false;
  }
  /**
   * Brand-specific paths are tried first; any other device gets the generic path.
   */
  static String smsGuide() {
    if (is("xiaomi", "redmi", "poco"))
      return "Su Xiaomi, Redmi e POCO: Impostazioni → App → Gestisci app → H24-24 → "
          + "Altre autorizzazioni → attiva «Invia SMS» e «SMS di servizio».";
    if (is("huawei", "honor"))
      return "Su Huawei e Honor: Impostazioni → App → H24-24 → Autorizzazioni → "
          + "SMS → Consenti. Se il telefono chiede conferma a ogni invio, scegli «Consenti sempre».";
    return "Impostazioni → App → H24-24 → Autorizzazioni → SMS → Consenti.";
  }

  /**
   * Shows one guide image that cycles through the brand's pictures, fading out for 300 ms and in
   * for 550 ms every 3.6 s. Single-element arrays let the lambdas change the page index and
   * reschedule themselves.
   */
  private void addBrandPermissionPhotos(LinearLayout target) {
    int[] photos = brandPermissionPhotos();
    ImageView preview = new ImageView(this);
    preview.setAdjustViewBounds(true);
    preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
    preview.setContentDescription(L10n.text(this,
        "Guida visiva per attivare gli SMS"));
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.topMargin = UiKit.dp(this, 12);
    params.bottomMargin = UiKit.dp(this, 8);
    target.addView(preview, params);

    int[] page = {0};
    preview.setImageResource(photos[0]);
    preview.setAlpha(0f);
    preview.animate().alpha(1f).setDuration(550).start();
    Runnable[] animate = new Runnable[1];
    animate[0] = () -> {
      // Stops the cycle once the image is no longer attached to a window.
      if (preview.getWindowToken() == null) return;
      preview.animate().alpha(0f).setDuration(300).withEndAction(() -> {
        page[0] = (page[0] + 1) % photos.length;
        preview.setImageResource(photos[page[0]]);
        preview.animate().alpha(1f).setDuration(550).start();
        ticker.postDelayed(animate[0], 3_600);
      }).start();
    };
    ticker.postDelayed(animate[0], 3_600);
    note(target, "Le immagini cambiano automaticamente e mostrano i tre passaggi sul tuo telefono.")
        .setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
  }

  /**
   * The first brand match wins and each set has three images; unmatched devices get the generic
   * set.
   */
  static int[] brandPermissionPhotos() {
    if (is("samsung")) return new int[] {R.drawable.guide_samsung_1, R.drawable.guide_samsung_2, R.drawable.guide_samsung_3};
    if (is("oneplus", "oppo", "realme")) return new int[] {R.drawable.guide_oneplus_1, R.drawable.guide_oneplus_2, R.drawable.guide_oneplus_3};
    if (is("xiaomi", "redmi", "poco")) return new int[] {R.drawable.guide_xiaomi_1, R.drawable.guide_xiaomi_2, R.drawable.guide_xiaomi_3};
    if (is("huawei", "honor")) return new int[] {R.drawable.guide_huawei_1, R.drawable.guide_huawei_2, R.drawable.guide_huawei_3};
    if (is("motorola", "lenovo")) return new int[] {R.drawable.guide_motorola_1, R.drawable.guide_motorola_2, R.drawable.guide_motorola_3};
    return new int[] {R.drawable.guide_android_1, R.drawable.guide_android_2, R.drawable.guide_android_3};
  }

  /**
   * Advances only when the user was sent to a prompt or to settings from the permissions step and
   * every group is now granted. All blocked flags are cleared first so a later visit starts fresh.
   */
  private boolean continueAfterPermissions() {
    if (step == PERMISSIONS && awaitingPermissions && permissionsOk(this)) {
      awaitingPermissions = false;
      for (Group group : groups()) block(group.label, false);
      next();
      return true;
    }
    return false;
  }

  /**
   * Reads only the fields of the step on screen; null references from other steps are skipped.
   */
  private void saveDraft() {
    if (name != null) drafts.putString("name", name.getText().toString());
    if (code != null) drafts.putString("code", code.getText().toString());
    if (phone != null) drafts.putString("phone", phone.getText().toString());
    if (phone2 != null) drafts.putString("phone2", phone2.getText().toString());
    if (consent != null) drafts.putBoolean("consent", consent.isChecked());
  }

  @Override protected void onSaveInstanceState(Bundle out) {
    saveDraft();
    out.putBoolean("awaitingPermissions", awaitingPermissions);
    out.putInt("wizardStep", step);
    out.putBundle("wizardDrafts", drafts);
    super.onSaveInstanceState(out);
  }

  /**
   * A language change made elsewhere rebuilds the activity. From the permissions step onward the
   * step is redrawn, or advanced, because settings may have changed while the user was away.
   */
  @Override protected void onResume() {
    super.onResume();
    if (!renderedLanguage.equals(L10n.language(this))) {
      recreate();
      return;
    }
    if (step >= PERMISSIONS && !continueAfterPermissions()) {
      render();
    }
  }

  /**
   * Stops spoken guidance and the intro overlay whenever the screen leaves the foreground.
   */
  @Override protected void onPause() {
    if (guideVoice != null) guideVoice.stop();
    if (introduction != null) {
      introduction.stop();
      introduction = null;
    }
    super.onPause();
  }

  /**
   * Releases the voice, pending callbacks and the SMS receiver; an unregister failure is ignored.
   */
  @Override protected void onDestroy() {
    if (guideVoice != null) guideVoice.close();
    ticker.removeCallbacksAndMessages(null);
    if (smsReceiver != null) {
      try { unregisterReceiver(smsReceiver); } catch (RuntimeException ignored) {}
      smsReceiver = null;
    }
    super.onDestroy();
  }

  private void toast(String text) { Toast.makeText(this, L10n.text(this, text), Toast.LENGTH_LONG).show(); }

  /**
   * Runs only while the portal intro is needed. It sends the user to the first unmet step,
   * activates when the portal allows a start, or otherwise marks and shows the intro once, unless
   * the intro is already visible.
   */
  private void portalReview() {
    if (!PortalSetup.needsIntro(this)) return;
    int missing = firstIncomplete(this);
    if (missing != DONE) {
      step = missing;
      render();
    } else if (PortalSetup.shouldStart(this)) {
      activate();
    } else if (!SetupGuideControl.introVisible()) {
      PortalSetup.markIntro(this);
      introduction = IntroOverlay.showForSetup(this);
    }
  }

  @Override public void portalActivate() {
    activate();
  }

  /**
   * Only meaningful on the consent step, where next() was paused by PortalSetup.register.
   */
  @Override public void portalNext() {
    if (step == CONSENT) next();
  }
}
