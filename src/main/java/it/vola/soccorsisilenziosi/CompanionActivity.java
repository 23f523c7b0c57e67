/*
 * Runs the companion conversation screen, where a question is typed or heard and then answered.
 * Each question first passes local checks: a pending search or standby confirmation, the secret
 * word, setup-guide topics and web-search wording. Only then is it answered offline or by the
 * online assistant on one background thread. Results come back through the main handler and are
 * dropped unless the request counter, the foreground flag and the AssistantInfo.unsafe check still
 * match. The counters flow, listenGeneration, request and memoryGeneration go stale whenever
 * endFlow or stopInteraction runs, which cancels older callbacks. A one-second heartbeat polls
 * voice, standby and model-download state while the screen is in the foreground.
 */
package it.vola.soccorsisilenziosi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanionActivity extends Activity {
    /**
     * UI updates from the worker thread and every timed callback (heartbeat, mic timeouts,
     * provider retry) go through this handler, so onPause can drop all of them at once with
     * removeCallbacksAndMessages(null).
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs chat, search, registration and diagnostics in order. onDestroy shuts
     * it down with shutdownNow.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final CompanionDialogue dialogue = new CompanionDialogue();
    /**
     * Recent exchanges as {role, content} pairs, sent as history with each online chat. The list
     * is trimmed to six entries (three exchanges) after every reply and emptied by
     * stopInteraction.
     */
    private final ArrayDeque<String[]> turns = new ArrayDeque<>();
    private TextView state;
    private TextView protectionNotice;
    private Button leaveStandby;
    private Button maleVoice;
    private Button femaleVoice;
    private Button online;
    private Button talk;
    private TextView answer;
    private TextView transcript;
    private EditText input;
    private LinearLayout sources;
    private GuideVoice voice;
    private ConversationMic mic;
    /**
     * Incremented by endFlow. Speech-completion callbacks capture it and continue only if it is
     * unchanged, so a tap that ends the flow also stops any automatic re-listening.
     */
    private int flow;
    private boolean inConversation;
    private EditText searchTerms;
    /**
     * Search kind that goes with searchTerms. It is set by offerSearch and read by confirmSearch,
     * which may upgrade it to "news".
     */
    private String searchMode = "";
    /**
     * True only while a standby confirmation is pending. submit then treats a "yes" or the standby
     * button label as acceptance.
     */
    private boolean standbyOffer;
    /**
     * elapsedRealtime of the last standby start request, or 0 when there is none.
     * updateStandbyNotice uses it to tell a start still in progress (under 15 s) from one that
     * failed.
     */
    private long standbyRequestedAt;
    private boolean listening;
    /**
     * Set when the user accepts a speech-model download. The heartbeat then polls the download and
     * calls listen once the model is installed.
     */
    private boolean waitingModel;
    /**
     * True while registerNetwork runs. It blocks a second connectInternet and switches the online
     * button label to the in-progress text.
     */
    private boolean linking;
    private AlertDialog networkDialog;
    /**
     * True while an online request or diagnostics is running. submit, listen, showGuide,
     * offerSearch and confirmSearch all refuse to start while it is set.
     */
    private boolean busy;
    /**
     * Records that microphone permission was just granted, so listening can start even if the
     * result arrives before onResume sets foreground.
     */
    private boolean micAfterGrant;
    /**
     * Both are volatile because the cancellation suppliers passed to AssistantClient.chat and
     * search read them from the worker thread.
     */
    private volatile boolean foreground;
    private volatile int request;
    /**
     * Bumped whenever the memory switch changes or the memory is edited or cleared. A reply saves
     * its memory field only if this value is the same as when the request started, so a late reply
     * cannot overwrite the user's change.
     */
    private int memoryGeneration;
    /**
     * Voice-measurement sample for the current listening turn, or null when
     * "assistantRememberVoice" is off. stopListening discards it.
     */
    private CompanionAcoustics.Sample sample;
    private Button voiceDownload;
    private SpeechRecognizer phoneRecognizer;
    /**
     * Incremented on every listen start and on stopListening. Recognizer, mic and timeout
     * callbacks compare their captured value with it and ignore themselves when it differs.
     */
    private int listenGeneration;
    /**
     * The single pending mic timeout. It is replaced before a new one is posted so that only one
     * can fire.
     */
    private Runnable timeout;
    /**
     * Delayed resubmission after a short "service busy" failure. stopInteraction removes it and
     * clears the buttons it left.
     */
    private Runnable providerRetry;
    /**
     * Voice being prepared on first use. While it is non-null the state line shows FIRST_VOICE
     * until the heartbeat or the preference listener clears it.
     */
    private String preparingVoice;
    private static final String FIRST_VOICE =
            "Preparazione della voce per il primo utilizzo\u2026";
    /**
     * Previous setup-guide topic, passed to CompanionSetup.request so that follow-up questions can
     * refer back to it. It is reset to MENU on stopInteraction.
     */
    private CompanionSetup.Topic lastTopic =
            CompanionSetup.Topic.MENU;

    /**
     * Reacts only to "assistantVoiceStatus" while the screen is in the foreground and built.
     * Either of the two final statuses, local voice ready or voice unavailable, ends first-use
     * preparation. Only the unavailable status is also shown on the state line.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener voiceStatusChanged =
            (prefs, key) -> {
                if (!foreground || !"assistantVoiceStatus".equals(key) || state == null) return;
                String status = prefs.getString(key, "");
                if (status.equals(translate("Voce locale del telefono")))
                    finishPreparation();
                if (status.equals(translate("Voce non disponibile. Puoi leggere la risposta."))) {
                    finishPreparation();
                    state.setText(status);
                }
    };

    /**
     * Reposts itself every 1000 ms. It stops because it returns without reposting once foreground
     * is false, and because onPause removes all callbacks. onResume calls it directly to start a
     * new chain.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            if (!foreground) return;
            // Preparation ends when nothing is left to say or the voice has been installed.
            if (
                preparingVoice != null
                && (!voice.hasPendingSpeech()
                    || ItalianVoice.installed(CompanionActivity.this, preparingVoice))
            ) finishPreparation();
            // A disabled download button means a voice download is still in progress, so its label
            // is refreshed on every tick.
            if (voiceDownload != null && !voiceDownload.isEnabled()) {
                CompanionLanguage.refreshVoiceDownload(voiceDownload);
            }
            // While AssistantInfo.unsafe reports true, any conversation is torn down on every tick
            // and the pause message about calls or alarms stays on screen.
            if (AssistantInfo.unsafe(CompanionActivity.this)) {
                stopInteraction();
                state.setText(translate("Il dialogo è in pausa durante la chiamata o l\u2019allarme."));
            } else {
                // Renewed on every tick while the screen is usable. stopInteraction and the memory
                // switch call AssistantSession.release or hold as well.
                AssistantSession.hold(CompanionActivity.this);
                updateStandbyNotice();
                if (waitingModel) {
                    String language = CompanionLanguage.code(CompanionActivity.this);
                    if (SpeechModels.installed(CompanionActivity.this, language)) {
                        waitingModel = false;
                        listen();
                    } else if (SpeechModels.state(language) == SpeechModels.State.FAILED
                            || SpeechModels.state(language) == SpeechModels.State.IDLE) {
                        waitingModel = false;
                        state.setText(translate("Download non riuscito. Puoi riprovare o scrivere."));
                    } else state.setText(
                            translate("Scarico la lingua") + " \u00b7 "
                            + SpeechModels.percent() + "%"
                    );
                }
            }
            main.postDelayed(this, 1000);
        }
    };

    /**
     * Wraps the base context with L10n before any resources load, so the whole screen uses the
     * app's chosen language.
     */
    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(L10n.wrap(base));
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // FLAG_SECURE blocks screenshots and screen recording of the conversation.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // GuideVoice calls updateConversationScreen when its speech state changes, so the
        // keep-screen-on flag follows the speaking state.
        voice = new GuideVoice(this, this::updateConversationScreen);
        CompanionAcoustics.restore(this);
        LinearLayout root = UiKit.screen(this);
        BrandMark.add(root, 80);
        UiKit.text(root, translate("Il tuo amico H24"), 25);
        state = UiKit.text(root, idleState(), 14);
        protectionNotice = UiKit.text(
                root,
                translate("Qui l\u2019allarme vocale è in pausa. "
                    + "Chiudi il dialogo per riprendere la protezione che avevi attivato."),
                14);
        leaveStandby = UiKit.button(
                root, translate("Esci dall\u2019attesa"), this::leaveStandby);
        leaveStandby.setVisibility(View.GONE);
        // Turning the assistant voice off or on first ends the current flow. Turning it on then
        // speaks the greeting.
        Switch enable = choice(root, "Assistente vocale", "assistantVoice", true);
        enable.setOnCheckedChangeListener((button, on) -> {
            Prefs.get(this).edit().putBoolean("assistantVoice", on).apply();
            endFlow();
            if (on) voice.say(greeting());
        });
        UiKit.text(root, translate("Scegli la voce"), 16);
        // The two gender buttons start with empty labels. refreshVoiceLabel fills them and puts a
        // check mark on the selected one.
        maleVoice = UiKit.button(root, "", () -> selectVoice("male"), true, false);
        femaleVoice = UiKit.button(root, "", () -> selectVoice("female"), true, false);
        refreshVoiceLabel();
        online = UiKit.button(root, "", this::connectionAction);
        updateOnlineButton();
        LinearLayout panel = UiKit.card(root);
        answer = UiKit.text(panel, greeting(), 18);
        answer.setTextIsSelectable(true);
        // Save state is disabled so conversation text is not restored into the views after
        // recreation.
        answer.setSaveEnabled(false);
        sources = new LinearLayout(this);
        sources.setOrientation(LinearLayout.VERTICAL);
        panel.addView(sources);
        talk = UiKit.button(root, translate("Parla con H24"), this::listen, true, false);
        transcript = UiKit.text(root, "", 14);
        transcript.setTextIsSelectable(true);
        transcript.setSaveEnabled(false);
        input = UiKit.field(root, translate("Scrivi una domanda"), "");
        protectEntry(input);
        input.setSingleLine(false);
        input.setMaxLines(5);
        // Typed questions are capped at 2000 characters. The online path also clips each stored
        // turn to 1,200 characters.
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2000)});
        // A typed question is not a spoken turn, so the answer will not re-open the microphone.
        UiKit.button(root, translate("Invia domanda"), () -> {
            inConversation = false;
            submit(input.getText().toString());
        }, true, false);
        UiKit.button(
                root, translate("Cerca su Internet"),
                () -> offerSearch(input.getText().toString(), "web"));
        LinearLayout speech = UiKit.section(root, translate("Voce e memoria"), false);
        UiKit.button(
                speech,
                translate("Lingua del dialogo") + " \u00b7 "
                + L10n.nativeName(CompanionLanguage.code(this)),
                this::pickLanguage);
        UiKit.button(speech, translate("Ascolta un esempio"), () -> {
            endFlow();
            previewSelectedVoice();
        });
        voiceDownload = CompanionLanguage.addVoiceDownload(speech);
        // Turning continuous listening off ends the flow right away, so a pending automatic
        // re-listen after speech is cancelled.
        Switch continuous = choice(
                speech, "Ascolta di nuovo dopo la risposta",
                "assistantContinuous", true);
        continuous.setOnCheckedChangeListener((button, on) -> {
            Prefs.get(this).edit().putBoolean("assistantContinuous", on).apply();
            if (!on) endFlow();
        });
        UiKit.text(speech, translate("La memoria conserva sul telefono un breve riassunto "
                + "della situazione che racconti. Quando è attiva il riassunto accompagna "
                + "le domande online."), 14);
        Switch situation = choice(speech, "Ricorda la mia situazione", "assistantRememberSituation", false);
        situation.setOnCheckedChangeListener((button, on) -> {
            // The generation is bumped before the vault is cleared, so a reply already in flight
            // cannot write a summary back after memory is turned off. Turning it off also drops
            // the local dialogue and conversation state.
            ++memoryGeneration;
            Prefs.get(this).edit().putBoolean("assistantRememberSituation", on).apply();
            if (!on) {
                AssistantVault.clear(this, AssistantVault.Slot.SITUATION);
                dialogue.clear();
                stopInteraction();
                AssistantSession.hold(this);
            }
            state.setText(idleState());
        });
        UiKit.button(speech, translate("Leggi o modifica il ricordo"), this::editMemory);
        UiKit.text(speech, translate("Nei tuoi turni di parola il telefono può imparare "
                + "altezza, timbro e livello della tua voce. Conserva solo le misure e le "
                + "usa per adattare l\u2019ascolto."), 14);
        // Turning voice adaptation off erases the stored acoustic measurements through
        // CompanionAcoustics.erase.
        Switch voiceTone = choice(speech, "Adatta l\u2019ascolto alla mia voce", "assistantRememberVoice", false);
        voiceTone.setOnCheckedChangeListener((button, on) -> {
            endFlow();
            Prefs.get(this).edit().putBoolean("assistantRememberVoice", on).apply();
            if (!on) CompanionAcoustics.erase(this);
        });
        UiKit.button(speech, translate("Verifica collegamento e audio"), this::diagnostics);
        LinearLayout setup = UiKit.section(root, translate("Guida all\u2019app"), false);
        UiKit.button(setup, translate("Guida visiva"),
                () -> showGuide(CompanionSetup.Topic.MENU));
        UiKit.button(setup, translate("Leggi cosa è attivo"), () -> {
            endFlow();
            respond(localStatus());
        });
        UiKit.button(setup, translate("Apri autorizzazioni"), () -> startActivity(
                new Intent(this, PermissionsActivity.class)));
        UiKit.button(setup, translate("Modifica contatti"), () -> startActivity(
                new Intent(this, SetupWizardActivity.class)
                        .putExtra(SetupWizardActivity.EXTRA_STEP, SetupWizardActivity.CONTACTS)));
        // Ends the conversation and closes this screen before training starts, so listening here
        // does not run alongside the training screen.
        UiKit.button(setup, translate("Esercita la parola"), () -> {
            stopInteraction();
            startActivity(new Intent(this, TrainingActivity.class)
                    .putExtra("enroll", false)
                    .putExtra("autoStart", true));
            finish();
        });
        UiKit.button(root, translate("Privacy e dati"), () -> startActivity(new Intent(this, PrivacyActivity.class)));
        UiKit.button(root, translate("Torna alla protezione"), this::finish);
    }

    /**
     * Disables saved state, autofill and personalised keyboard learning for fields that may hold
     * private text, such as questions, search words and the memory.
     */
    private static void protectEntry(EditText field) {
        field.setSaveEnabled(false);
        field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        field.setImeOptions(field.getImeOptions() | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
    }

    /**
     * Builds a switch whose initial state comes from the preference pref, defaulting to fallback.
     * Callers attach their own listeners to persist changes.
     */
    private Switch choice(LinearLayout root, String key, String pref, boolean fallback) {
        Switch value = new Switch(this);
        UiKit.choice(value);
        value.setText(translate(key));
        value.setChecked(Prefs.get(this).getBoolean(pref, fallback));
        root.addView(value);
        return value;
    }

    private String greeting() {
        return translate("Ciao") + " " + AssistantInfo.name(this)
                + translate("sono qui. Di cosa vuoi parlare?");
    }

    /**
     * Shows "linked" or "local guide" depending on AssistantClient.linked, and adds the mute label
     * when GuideVoice.muted is true.
     */
    private String idleState() {
        String status = translate(
                AssistantClient.linked(this)
                        ? "Assistente collegato" : "Guida locale");
        boolean muted = GuideVoice.muted(this);
        return muted
                ? status + " \u00b7 " + getString(R.string.assistant_output_mute_label)
                        + " (" + translate("Attivo") + ")"
                : status;
    }

    /**
     * Label priority is linked, then linking in progress, then the offer to activate. It can be
     * called before onCreate creates the button.
     */
    private void updateOnlineButton() {
        if (online == null) return;
        online.setText(translate(AssistantClient.linked(this)
                ? "Dialogo online \u00b7 Attivo"
                : linking ? "Collegamento in corso\u2026"
                : "Attiva dialogo online"));
    }

    /**
     * After a new language is chosen the activity is recreated, so every translated label is
     * rebuilt. stopInteraction runs first so no request or mic outlives the old instance.
     */
    private void pickLanguage() {
        endFlow();
        CompanionLanguage.pick(this, true, () -> {
            stopInteraction();
            recreate();
        });
    }

    /**
     * Saves the choice, updates the check marks and download button, then plays a sample of the
     * new voice.
     */
    private void selectVoice(String gender) {
        endFlow();
        Prefs.get(this).edit().putString("assistantVoiceChoice", gender).apply();
        refreshVoiceLabel();
        CompanionLanguage.refreshVoiceDownload(voiceDownload);
        previewSelectedVoice();
    }

    /**
     * When previewVoice returns an empty string, the answer area shows a text label naming the
     * selected voice instead.
     */
    private void previewSelectedVoice() {
        String spoken = CompanionLanguage.previewVoice(this, voice);
        answer.setText(spoken.isEmpty()
                ? translate("Ascolta un esempio") + " \u00b7 "
                + translate("male".equals(CompanionLanguage.voice(this))
                        ? "Uomo" : "Donna")
                : spoken);
    }

    private void refreshVoiceLabel() {
        if (maleVoice == null || femaleVoice == null) return;
        boolean male = "male".equals(CompanionLanguage.voice(this));
        maleVoice.setText((male ? "\u2713 " : "") + translate("Uomo"));
        femaleVoice.setText((male ? "" : "\u2713 ") + translate("Donna"));
    }

    /**
     * The answer text always updates, but speech and the state line update only in the foreground.
     * Later callbacks may still call this after onPause.
     */
    private void respond(String text) {
        answer.setText(text);
        if (!foreground) return;
        // Captured so the completion callback can tell whether endFlow ran while the text was
        // being spoken.
        int expected = flow;
        String unavailable =
                CompanionLanguage.unavailableReason(this, voice);
        state.setText(unavailable.isEmpty() ? idleState() : unavailable);
        // In a spoken conversation with continuous listening on, listen() restarts after the reply
        // is spoken. It does so only if no endFlow happened, the screen is in the foreground,
        // nothing is busy and the mic is not already open. Example: tapping "Ascolta un esempio"
        // mid-reply bumps flow, so the callback skips listening.
        if (inConversation && Prefs.get(this).getBoolean(
                "assistantContinuous", true)) voice.say(text, () -> {
            if (
                expected == flow && foreground && inConversation
                && !busy && !listening && Prefs.get(this).getBoolean(
                        "assistantContinuous", true)
            ) listen();
        });
        else voice.say(text);
        String selectedVoice = CompanionLanguage.voice(this);
        // In Italian, a bundled voice that is not installed yet is prepared on first use. The
        // state line shows FIRST_VOICE until the heartbeat or the preference listener sees it
        // ready.
        if (voice.hasPendingSpeech()
                && "it".equals(CompanionLanguage.code(this))
                && !ItalianVoice.installed(this, selectedVoice)
                && ItalianVoice.bundled(this, selectedVoice)) {
            preparingVoice = selectedVoice;
            state.setText(translate(FIRST_VOICE));
        }
    }

    /**
     * During word standby this returns the standby notice. Outside Italian it builds a permission
     * summary for the microphone, SMS and location. In Italian it uses AssistantInfo.summary.
     */
    private String localStatus() {
        if (ProtectionService.wordStandby) {
            updateStandbyNotice();
            return protectionNotice.getText().toString();
        }
        if (!"it".equals(CompanionLanguage.code(this))) {
            return translate("Allarme vocale in pausa durante il dialogo.")
                    + "\n" + translate("Microfono") + " \u00b7 "
                    + translate(AssistantInfo.grant(this, "android.permission.RECORD_AUDIO")
                            ? "Autorizzato" : "Da autorizzare")
                    + "\n" + "SMS" + " \u00b7 "
                    + translate(AssistantInfo.grant(this, "android.permission.SEND_SMS")
                            ? "Autorizzato" : "Da autorizzare")
                    + "\n" + translate("Posizione") + " \u00b7 "
                    + translate(AssistantInfo.grant(this, "android.permission.ACCESS_FINE_LOCATION")
                            ? "Autorizzato" : "Da autorizzare");
        }
        return AssistantInfo.summary(this);
    }

    /**
     * The local CompanionDialogue answers only in Italian. Other languages get a prompt to link
     * the assistant.
     */
    private String offline(String question) {
        return "it".equals(CompanionLanguage.code(this))
                ? dialogue.reply(
                        question,
                        AssistantInfo.name(this),
                        AssistantInfo.summary(this),
                        AssistantInfo.device())
                : translate("Per il dialogo libero collega l\u2019assistente. "
                        + "Puoi già controllare le funzioni nella guida all\u2019app.");
    }

    /**
     * Blank input, a running request, background state and the unsafe state are all ignored. The
     * checks below run in a fixed order: a pending search confirmation, a pending standby offer, a
     * standby request, the secret word, a setup-guide request, then web-search wording. Only what
     * passes all of them reaches submitOnline.
     */
    private void submit(String raw) {
        String question = raw.trim();
        if (question.isEmpty() || busy || !foreground
                || AssistantInfo.unsafe(this)) return;
        finishPreparation();
        stopListening();
        voice.stop();
        input.setText("");
        // searchTerms non-null means a search form is waiting. A yes, or either search button
        // label, confirms it. This must be checked before searchTerms is cleared just below.
        if (
            searchTerms != null
            && (CompanionActions.yes(question)
                || question.equalsIgnoreCase(translate("Cerca su Internet"))
                || question.equalsIgnoreCase(translate("Ultime notizie")))
        ) {
            confirmSearch();
            return;
        }
        searchTerms = null;
        transcript.setText(translate("Tu") + ": " + question);
        sources.removeAllViews();
        // A pending standby offer accepts a yes or the "Metti in attesa" label. Any other input
        // withdraws the offer.
        if (
            standbyOffer
            && (CompanionActions.yes(question)
                || question.equalsIgnoreCase(translate("Metti in attesa")))
        ) {
            standbyOffer = false;
            startStandby();
            return;
        }
        standbyOffer = false;
        // CompanionActions.offerStandby recognises a standby request. A spoken request gets a
        // spoken confirmation once standby starts.
        if (CompanionActions.offerStandby(question)) {
            startStandby(inConversation);
            return;
        }
        // When Detector.hasCode finds the stored code in the question, the code returns here, so
        // the secret word is never shown in the transcript or sent online.
        String code = Prefs.get(this).getString("code", "");
        if (!code.isEmpty() && Detector.hasCode(question, code)) {
            transcript.setText("");
            inConversation = false;
            answer.setText(translate("La parola segreta si pronuncia "
                    + "ad alta voce durante l\u2019attesa."));
            return;
        }
        // A non-null topic opens the matching setup guide. lastTopic lets follow-up questions
        // resolve against the previous guide.
        CompanionSetup.Topic topic =
                CompanionSetup.request(question, lastTopic);
        if (topic != null) {
            showGuide(topic);
            return;
        }
        lastTopic = CompanionSetup.topic(question);
        // Search-like questions only open an editable form here. Nothing is sent until
        // confirmSearch runs.
        String kind = CompanionActions.webKind(question);
        if (!kind.isEmpty()) {
            offerSearch(question, kind);
            return;
        }
        submitOnline(question, "");
    }

    private void submitOnline(String question, String kind) {
        submitOnline(question, kind, true);
    }

    /**
     * allowProviderWait is false only for the automatic retry, so a second short-retry failure is
     * not retried again.
     */
    private void submitOnline(
            String question, String kind, boolean allowProviderWait
    ) {
        // When not linked, the reply is local and inConversation is cleared so the mic does not
        // re-open. A search gets only the activation prompt. Its connect button passes an empty
        // question, so the search is not resubmitted as a chat after linking.
        if (!AssistantClient.linked(this)) {
            inConversation = false;
            respond(kind.isEmpty()
                    ? offline(question)
                    : translate("Attiva dialogo online"));
            if (AssistantClient.configured()) UiKit.button(
                    sources, translate("Attiva dialogo online"),
                    () -> connectInternet(
                            kind.isEmpty() ? question : ""));
            return;
        }
        // put with plain String values is not expected to throw. Wrapping the checked
        // JSONException keeps the loop simple.
        JSONArray previous = new JSONArray();
        for (String[] turn : turns) {
            JSONObject item = new JSONObject();
            try {
                item.put("role", turn[0]);
                item.put("content", turn[1]);
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
            previous.put(item);
        }
        // ++request makes every older request stale. memory and connection snapshot the memory
        // generation and link version, so the result can later be checked against changes made
        // while it was running.
        setBusy(true);
        int current = ++request;
        int memory = memoryGeneration;
        int connection = AssistantClient.version();
        answer.setText(translate("Un attimo, sto pensando\u2026"));
        state.setText(translate("Assistente collegato"));
        network.execute(() -> {
            try {
                // The supplier lets AssistantClient stop waiting once the screen leaves the
                // foreground or a newer request starts.
                JSONObject result = kind.isEmpty()
                        ? AssistantClient.chat(
                                getApplicationContext(),
                                question,
                                previous,
                                () -> foreground && current == request)
                        : AssistantClient.search(
                                getApplicationContext(),
                                question,
                                kind,
                                () -> foreground && current == request);
                main.post(() -> {
                    // Stale or backgrounded results are dropped without clearing busy, because
                    // whatever made them stale has already reset it. A changed link version only
                    // clears busy and drops the result.
                    if (!live(current)) return;
                    setBusy(false);
                    if (!AssistantClient.current(this, connection)) return;
                    String spoken = FootballReply.forDisplay(this, result);
                    // The reply's memory field is stored only if memory is still enabled, no edit
                    // or toggle happened during the request, and the text passes copiesMessage. A
                    // failed save only shows a state message.
                    if (
                        memory == memoryGeneration
                        && Prefs.get(this).getBoolean(
                        "assistantRememberSituation", false
                        ) && result.has("memory") && !result.isNull("memory")
                    ) {
                        String remembered =
                                result.optString("memory", "").trim();
                        if (!remembered.isEmpty()
                                && !copiesMessage(remembered, question)) try {
                            AssistantMemory.saveSituation(this, remembered);
                        } catch (Exception error) {
                            state.setText(translate(
                                    "Memoria privata non disponibile."
                            ));
                        }
                    }
                    // Both sides are clipped to 1,200 characters. The loop keeps the last six
                    // entries, the three exchanges sent as history next time.
                    turns.addLast(new String[] {
                            "user", AssistantClient.clip(question, 1_200)
                    });
                    turns.addLast(new String[] {
                            "assistant", AssistantClient.clip(spoken, 1_200)
                    });
                    while (turns.size() > 6) turns.removeFirst();
                    // Sources are added before speaking, so link buttons appear together with the
                    // answer.
                    showSources(result);
                    respond(spoken);
                    revealAnswer();
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (!live(current)) return;
                    updateOnlineButton();
                    // Only the first attempt waits for a short retry, and only while the link
                    // version is unchanged.
                    if (
                        allowProviderWait
                        && error instanceof AssistantClient.Failure
                        && ((AssistantClient.Failure) error).shortRetry()
                        && AssistantClient.current(this, connection)
                    ) {
                        // The wait is at least one second. Example: retrySeconds 0 waits 1 s,
                        // retrySeconds 5 waits 5 s with a cancel button, and retrySeconds 12 is
                        // over 8, so the question is answered offline straight away.
                        long seconds = Math.max(
                                1, ((AssistantClient.Failure) error).retrySeconds);
                        if (seconds > 8) {
                            setBusy(false);
                            sources.removeAllViews();
                            respond(offline(question));
                            revealAnswer();
                            return;
                        }
                        answer.setText(translate(
                                "Servizio occupato. Riprendo la domanda tra %d s."
                        ).replace("%d", Long.toString(seconds)));
                        sources.removeAllViews();
                        UiKit.button(
                                sources, translate("Annulla"), () -> {
                                    stopInteraction();
                                    sources.removeAllViews();
                                    answer.setText(greeting());
                                });
                        // busy stays set during the wait, so no other request can start. The retry
                        // clears the field first, then resubmits without allowing another wait.
                        providerRetry = () -> {
                            providerRetry = null;
                            if (!live(current)) return;
                            setBusy(false);
                            sources.removeAllViews();
                            if (AssistantClient.current(this, connection))
                                submitOnline(question, kind, false);
                        };
                        main.postDelayed(
                                providerRetry, seconds * 1_000L);
                        return;
                    }
                    // A rate-limit failure with no short retry still gets a local answer rather
                    // than an error message.
                    if (
                        error instanceof AssistantClient.Failure
                        && ((AssistantClient.Failure) error).status == 429
                    ) {
                        setBusy(false);
                        sources.removeAllViews();
                        respond(offline(question));
                        revealAnswer();
                        return;
                    }
                    // Any other failure ends the spoken conversation and shows the message chosen
                    // by problem().
                    setBusy(false);
                    inConversation = false;
                    respond(problem(error));
                    revealAnswer();
                    if (
                        error instanceof AssistantClient.Failure
                        && ((AssistantClient.Failure) error).status == 429
                    ) {
                        input.setText(question);
                        input.setSelection(input.length());
                    }
                });
            }
        });
    }

    /**
     * Rejects a proposed memory that just repeats the question. That means equal texts, or one
     * containing the other when the contained text is over 24 characters, or any text with a
     * quotation mark. Example: question "ho freddo" and memory "Ho freddo" gives true; a
     * 10-character question inside a longer memory gives false.
     */
    static boolean copiesMessage(String remembered, String question) {
        String asked = question.trim().toLowerCase(Locale.ROOT);
        String saved = remembered.trim().toLowerCase(Locale.ROOT);
        return saved.equals(asked)
                || asked.length() > 24 && saved.contains(asked)
                || saved.length() > 24 && asked.contains(saved)
                || saved.contains("\u00ab") || saved.contains("\u201c")
                || saved.contains("\"");
    }

    /**
     * 401 means the link expired. 429 is split into daily quota exhausted, a busy message with
     * seconds when retrySeconds > 0, and a generic busy message. Everything else gets the generic
     * connection message.
     */
    private String problem(Exception error) {
        if (error instanceof AssistantClient.Failure) {
            AssistantClient.Failure failure = (AssistantClient.Failure) error;
            if (failure.status == 401) return translate(
                    "Collegamento scaduto. Tocca Attiva dialogo online.");
            if (failure.status == 429) {
                if ("daily_quota_exhausted".equals(failure.code)) return translate(
                        "Le risposte online disponibili per oggi sono terminate.");
                if (failure.retrySeconds > 0) return translate(
                        "Servizio occupato. Puoi riprovare tra %d s.")
                        .replace("%d", Long.toString(failure.retrySeconds));
                return translate("Servizio occupato. Riprova più tardi.");
            }
        }
        return translate("Il servizio non ha risposto. Controlla Internet e riprova. La guida all\u2019app è disponibile.");
    }

    /**
     * A result counts only if no newer request started, the screen is in the foreground and not
     * finishing, and AssistantInfo.unsafe is false.
     */
    private boolean live(int expected) {
        return expected == request && foreground && !isFinishing()
                && !AssistantInfo.unsafe(this);
    }

    /**
     * Parse failures in either timestamp are ignored, so a bad date removes only that line or
     * suffix and not the source buttons.
     */
    private void showSources(JSONObject result) {
        JSONObject facts = result.optJSONObject("liveFacts");
        JSONArray links = result.optJSONArray("sources");
        if (facts != null && facts.optBoolean("searched")
                && !facts.optString("checkedAt").isEmpty()) try {
            long instant = Instant.parse(facts.getString("checkedAt")).toEpochMilli();
            UiKit.text(sources, translate("Ricerca effettuata il") + " "
                    + L10n.dateTime(this, instant), 13);
        } catch (Exception ignore) {
        }
        if (links == null) return;
        // At most five sources are shown. Entries that are not objects are skipped.
        for (int i = 0; i < Math.min(links.length(), 5); i++) {
            JSONObject source = links.optJSONObject(i);
            if (source == null) continue;
            Uri uri = Uri.parse(source.optString("url"));
            // Only https links with a host and no user-info part become buttons. Every other URL
            // is skipped.
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getHost() == null
                    || uri.getUserInfo() != null) continue;
            String title = source.optString("title").trim();
            String label = title.isEmpty()
                    ? uri.getHost() : AssistantClient.clip(title, 110)
                            + " \u00b7 " + uri.getHost().replaceFirst("^www[.]", "");
            String published = source.optString("published", "");
            if (!published.isEmpty()) try {
                label += " \u00b7 " + L10n.date(
                        this, Instant.parse(published).toEpochMilli());
            } catch (RuntimeException ignore) {
            }
            // If no app can open the link, its address is put in the selectable answer text.
            UiKit.button(sources, label, () -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException error) {
                    answer.setText(uri.toString());
                }
            });
        }
    }

    /**
     * Tapping while listening stops the mic. Otherwise the checks go in order: voice enabled,
     * screen usable, permission, standby language, recognizer availability, model installed. Only
     * then does a turn start, on the shared protection stream or a separate ConversationMic.
     */
    private void listen() {
        if (listening) {
            endFlow();
            return;
        }
        if (!AssistantInfo.enabled(this)) {
            answer.setText(translate("Attiva Assistente vocale per parlare. Puoi continuare a scrivere con la voce disattivata."));
            return;
        }
        if (!foreground || busy || AssistantInfo.unsafe(this)) return;
        AssistantSession.hold(this);
        // Request code 70 is matched in onRequestPermissionsResult, which restarts listen() after
        // a grant.
        if (!AssistantInfo.grant(this, Manifest.permission.RECORD_AUDIO)) {
            requestPermissions(
                    new String[] {Manifest.permission.RECORD_AUDIO}, 70);
            return;
        }
        String language = CompanionLanguage.code(this);
        // During word standby only the protection's listening language can be used by voice.
        if (
            ProtectionService.wordStandby
            && !language.equals(SpeechLanguage.listening(this))
        ) {
            answer.setText(translate("Per parlare in questa lingua "
                    + "durante l\u2019attesa, usa la lingua di ascolto "
                + "della protezione. Puoi sempre scrivere."
            ));
            return;
        }
        // A non-Italian language with no downloadable model falls back to the platform on-device
        // recognizer.
        if (!language.equals("it")
                && !SpeechModels.available(language)) {
            listenWithPhone(language);
            return;
        }
        // If a model exists but is not installed, downloading is offered. Accepting sets
        // waitingModel so the heartbeat starts listening when the download finishes.
        if (!language.equals("it")
                && !SpeechModels.installed(this, language)) {
            new AlertDialog.Builder(this)
                    .setTitle(translate("Lingua del dialogo")
                            + " \u00b7 " + L10n.nativeName(language))
                    .setMessage(translate("Scarica il modello per capire la voce direttamente sul telefono. Puoi già scrivere nella lingua scelta."))
                    .setNegativeButton(translate("Annulla"), null)
                    .setPositiveButton(translate("Scarica"), (dialog, which) -> {
                        waitingModel = true;
                        SpeechModels.start(this, language);
                    })
                    .show();
            return;
        }
        voice.stop();
        listening = true;
        inConversation = true;
        updateConversationScreen();
        // The new generation invalidates callbacks from any earlier turn.
        int generation = ++listenGeneration;
        // When the protection service is already listening in the same language, its audio is
        // shared ("sharedVosk") and no separate mic is opened.
        boolean protectedVoice = ProtectionService.running;
        boolean sharedVosk = protectedVoice
                && language.equals(SpeechLanguage.listening(this));
        talk.setText(translate("Smetti di ascoltare"));
        state.setText(translate(sharedVosk ? "Ti ascolto" : "Preparo il microfono\u2026"));
        // A new sample is made only when voice adaptation is on. The heard callback accepts it
        // before submitting the text.
        sample = Prefs.get(this).getBoolean(
                "assistantRememberVoice", false
        ) ? new CompanionAcoustics.Sample() : null;
        CompanionAcoustics.Sample currentSample = sample;
        // Session timeout is 25,000 ms on the shared stream and 90,000 ms when a mic must first
        // start.
        AssistantSession.listen(
                heard -> {
                    if (!foreground || !listening
                            || generation != listenGeneration) return;
                    try {
                        CompanionAcoustics.accept(this, currentSample);
                    } catch (Exception error) {
                        state.setText(translate("Memoria privata non disponibile."));
                    }
                    submit(heard);
                },
                sharedVosk ? 25_000 : 90_000);
        int turn = AssistantSession.turn();
        // Shared stream: a 25 s no-phrase timeout right away. Separate mic: a 90 s startup
        // timeout, replaced by 25 s when the mic reports ready.
        scheduleMicTimeout(generation, !sharedVosk);
        // On the shared stream, frames only feed the voice sample, and the consumer returns false.
        // With a separate mic, frames are forwarded to it and it returns true.
        // AssistantSession.attach reads that result.
        if (sharedVosk) {
            if (currentSample != null) AssistantSession.attach(
                    turn, (data, bytes) -> {
                        currentSample.add(data, bytes);
                        return false;
                    });
        } else {
            // The first callback runs when the mic is ready. The second runs on mic failure and
            // ends the flow with an unavailable message, but only for the current generation.
            mic = new ConversationMic(
                    this, language, turn, protectedVoice, currentSample, () -> {
                        if (
                            generation == listenGeneration && foreground
                            && listening
                        ) {
                            state.setText(translate("Ti ascolto"));
                            scheduleMicTimeout(generation, false);
                        }
                    },
                    () -> {
                        if (generation == listenGeneration) {
                            endFlow();
                            answer.setText(translate(
                                    "Microfono non disponibile. "
                                    + "Riprova o scrivi la domanda."));
                        }
                    });
            ConversationMic active = mic;
            // When protection is running, the mic gets its frames from the session instead of
            // opening the microphone itself.
            if (protectedVoice) AssistantSession.attach(
                    turn, (data, bytes) -> {
                        active.frame(data, bytes);
                        return true;
                    });
            active.start();
        }
    }

    /**
     * Only one timeout is pending at a time. starting selects 90 s and the "mic unavailable" text.
     * Otherwise it is 25 s with the "no phrase received" text. The timeout fires only if this
     * generation is still listening.
     */
    private void scheduleMicTimeout(int generation, boolean starting) {
        if (timeout != null) main.removeCallbacks(timeout);
        timeout = () -> {
            if (generation == listenGeneration && listening) {
                endFlow();
                answer.setText(translate(
                        starting
                                ? "Microfono non disponibile. "
                                        + "Riprova o scrivi la domanda."
                                : "Non ho ricevuto una frase. "
                                        + "Puoi riprovare con calma."));
            }
        };
        main.postDelayed(timeout, starting ? 90_000 : 25_000);
    }

    /**
     * Requires Android 12 (S) or later, an on-device recognizer, and ProtectionService.running
     * false. Otherwise the user is told to type.
     */
    private void listenWithPhone(String language) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ProtectionService.running
                || !SpeechRecognizer.isOnDeviceRecognitionAvailable(this)) {
            answer.setText(translate("Per questa lingua puoi scrivere la domanda."));
            return;
        }
        // Incremented before the try, so even a failed start leaves older callbacks stale.
        int generation = ++listenGeneration;
        try {
            voice.stop();
            listening = true;
            inConversation = true;
            updateConversationScreen();
            talk.setText(translate("Smetti di ascoltare"));
            state.setText(translate("Ti ascolto"));
            phoneRecognizer = SpeechRecognizer
                    .createOnDeviceSpeechRecognizer(this);
            phoneRecognizer.setRecognitionListener(new RecognitionListener() {
                @Override public void onBeginningOfSpeech() {
                }

                @Override public void onReadyForSpeech(Bundle params) {
                }

                @Override public void onRmsChanged(float rmsdB) {
                }

                @Override public void onBufferReceived(byte[] buffer) {
                }

                @Override public void onEndOfSpeech() {
                }

                @Override public void onEvent(int type, Bundle params) {
                }

                @Override public void onPartialResults(Bundle partial) {
                }

                @Override
                public void onError(int error) {
                    if (generation == listenGeneration) {
                        endFlow();
                        answer.setText(translate("Per questa lingua puoi scrivere la domanda."));
                    }
                }

                @Override
                public void onResults(Bundle results) {
                    if (
                        generation != listenGeneration || !foreground
                        || !listening
                        || AssistantInfo.unsafe(CompanionActivity.this)
                    ) return;
                    ArrayList<String> heard = results == null
                            ? null : results.getStringArrayList(
                            SpeechRecognizer.RESULTS_RECOGNITION);
                    // Only the first hypothesis is used. A missing or blank result takes the error
                    // path.
                    if (heard == null || heard.isEmpty()
                            || heard.get(0).trim().isEmpty()) {
                        onError(0);
                        return;
                    }
                    submit(heard.get(0));
                }
            });
            // Free-form model in the chosen language, preferring offline recognition.
            Intent recognition = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(
                            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
                    .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
            phoneRecognizer.startListening(recognition);
            // Assigned directly rather than through scheduleMicTimeout. A 25 s wait for a result
            // ends the flow for this generation.
            timeout = () -> {
                if (generation == listenGeneration) {
                    endFlow();
                    answer.setText(translate("Non ho ricevuto una frase. Puoi riprovare con calma."));
                }
            };
            main.postDelayed(timeout, 25_000);
        } catch (RuntimeException error) {
            endFlow();
            answer.setText(translate("Per questa lingua puoi scrivere la domanda."));
        }
    }

    /**
     * Bumping the generation first makes callbacks that arrive during teardown ignore themselves.
     * The view null checks let it run before the views exist.
     */
    private void stopListening() {
        ++listenGeneration;
        listening = false;
        updateConversationScreen();
        if (phoneRecognizer != null) {
            try {
                phoneRecognizer.cancel();
                phoneRecognizer.destroy();
            } catch (RuntimeException ignore) {
            }
            phoneRecognizer = null;
        }
        AssistantSession.cancelFor(this);
        if (sample != null) sample.discard();
        sample = null;
        if (mic != null) {
            mic.close();
            mic = null;
        }
        if (timeout != null) main.removeCallbacks(timeout);
        timeout = null;
        if (talk != null) talk.setText(translate("Parla con H24"));
        if (state != null) state.setText(idleState());
    }

    /**
     * Ends the spoken flow: stops listening and speech, and makes pending speech callbacks and the
     * model wait stale. Conversation history and pending offers are left alone.
     */
    private void endFlow() {
        finishPreparation();
        ++flow;
        inConversation = false;
        waitingModel = false;
        stopListening();
        voice.stop();
    }

    /**
     * Ends everything that endFlow does, plus the pending retry, offers, history, local dialogue,
     * guide topic and online request. ++request makes in-flight worker results stale before busy
     * is cleared. It finishes by releasing the session.
     */
    private void stopInteraction() {
        if (providerRetry != null) {
            main.removeCallbacks(providerRetry);
            providerRetry = null;
            if (sources != null) sources.removeAllViews();
        }
        searchTerms = null;
        standbyOffer = false;
        turns.clear();
        dialogue.clear();
        lastTopic = CompanionSetup.Topic.MENU;
        ++request;
        setBusy(false);
        endFlow();
        AssistantSession.release(this);
    }

    /**
     * When linked, the menu offers diagnostics or forgetting the link, which also resets the
     * conversation and screen.
     */
    private void connectionAction() {
        if (!AssistantClient.linked(this)) {
            connectInternet("");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(translate("Dialogo online \u00b7 Attivo"))
                .setItems(
                        new String[] {
                                translate("Verifica collegamento e audio"),
                                translate("Disattiva assistente Internet")
                        },
                        (dialog, which) -> {
                            if (which == 0) {
                                diagnostics();
                                return;
                            }
                            stopInteraction();
                            AssistantClient.forget(this);
                            answer.setText(greeting());
                            transcript.setText("");
                            sources.removeAllViews();
                            state.setText(idleState());
                            updateOnlineButton();
                            if (foreground) AssistantSession.hold(this);
                        })
                .show();
    }

    /**
     * Refuses while linking, in the background, already linked, or while the consent dialog is
     * showing. The dialog explains what is sent, and only its positive button starts registration.
     */
    private void connectInternet(String question) {
        if (
            linking || !foreground || AssistantClient.linked(this)
            || networkDialog != null && networkDialog.isShowing()
        ) return;
        if (!AssistantClient.configured()) {
            answer.setText(translate("Il collegamento online non è ancora configurato."));
            return;
        }
        networkDialog = new AlertDialog.Builder(this)
                .setTitle(translate("Attiva dialogo online"))
                .setMessage(translate("Per rispondere, H24-24 invia tramite Supabase a Z.ai il testo della domanda, fino a tre scambi precedenti di questa conversazione e l\u2019eventuale nota che hai scelto di condividere. L\u2019audio resta sul telefono. Puoi disattivare il dialogo online in qualsiasi momento."))
                .setNegativeButton(translate("Annulla"), null)
                .setPositiveButton(translate("Acconsento e collego"),
                        (dialog, which) -> registerNetwork(question))
                .show();
    }

    /**
     * Captures request so a result arriving after any newer request or stopInteraction does not
     * overwrite the answer.
     */
    private void registerNetwork(String question) {
        if (!foreground || AssistantInfo.unsafe(this)) return;
        linking = true;
        updateOnlineButton();
        state.setText(translate("Collegamento in corso\u2026"));
        int connection = AssistantClient.version();
        int expected = request;
        network.execute(() -> {
            Exception failure = null;
            try {
                AssistantClient.register(getApplicationContext(), connection);
            } catch (Exception error) {
                failure = error;
            }
            Exception result = failure;
            main.post(() -> {
                // linking is cleared before the foreground check, so returning to the screen never
                // leaves it stuck.
                linking = false;
                if (!foreground || isFinishing()) return;
                updateOnlineButton();
                state.setText(idleState());
                if (!live(expected)) return;
                // On success, a question that was waiting is resubmitted through submit, so it
                // passes all the local checks again.
                if (result != null) answer.setText(problem(result));
                else if (!question.isEmpty()) submit(question);
                else respond(greeting());
            });
        });
    }

    /**
     * Resets the search, standby and listening state, then fills the sources area with the guide.
     * MENU lists one button per topic, and each button calls back into this method.
     */
    private void showGuide(CompanionSetup.Topic topic) {
        if (!foreground || busy || AssistantInfo.unsafe(this)) return;
        searchTerms = null;
        standbyOffer = false;
        stopListening();
        voice.stop();
        inConversation = false;
        sources.removeAllViews();
        lastTopic = topic;
        revealAnswer();
        if (topic == CompanionSetup.Topic.MENU) {
            CompanionGuidePreview.add(sources, topic);
            respond(translate("Scegli cosa configurare."));
            for (CompanionSetup.Topic item :
                    CompanionSetup.Topic.values()) {
                if (item == CompanionSetup.Topic.MENU) continue;
                UiKit.button(sources, translate(guideLabel(item)),
                        () -> showGuide(item));
            }
            return;
        }
        if (topic == CompanionSetup.Topic.SMS) {
            respond(translate("Guida visiva SMS"));
            // labels holds three entries indexed by image position, so brandPermissionPhotos must
            // return at most three images. Each image gets a "n/total" caption, also used as its
            // content description.
            int[] images = SetupWizardActivity
                    .brandPermissionPhotos();
            String[] labels = {
                    "Apri le autorizzazioni di H24-24.",
                    "Controlla le opzioni disponibili sul telefono.",
                    "Seleziona SMS e scegli Consenti."
            };
            for (int i = 0; i < images.length; i++) {
                String message = (i + 1) + "/" + images.length
                        + " \u00b7 " + translate(labels[i]);
                ImageView photo = new ImageView(this);
                photo.setAdjustViewBounds(true);
                photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                photo.setImageResource(images[i]);
                photo.setContentDescription(message);
                sources.addView(photo, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                UiKit.text(sources, message, 15);
            }
        } else {
            respond(translate(guideLabel(topic)));
            CompanionGuidePreview.add(sources, topic);
        }
        // Setup wizard page that covers the chosen topic.
        int step = switch (topic) {
            case LANGUAGE -> SetupWizardActivity.LANGUAGE;
            case WORD -> SetupWizardActivity.CODE;
            case CONTACTS -> SetupWizardActivity.CONTACTS;
            case LOCATION -> SetupWizardActivity.LOCATION;
            case SMS -> SetupWizardActivity.SMS;
            default -> SetupWizardActivity.PERMISSIONS;
        };
        UiKit.button(sources,
                translate("Apri la schermata guidata."),
                () -> startActivity(
                        new Intent(this, SetupWizardActivity.class)
                                .putExtra(SetupWizardActivity.EXTRA_STEP, step)));
    }

    /**
     * Italian keys for each topic's label, passed through translate. MENU and any unlisted topic
     * fall back to the visual guide label.
     */
    private static String guideLabel(CompanionSetup.Topic topic) {
        return switch (topic) {
            case CONTACTS -> "Modifica contatti";
            case LOCATION -> "Posizione";
            case LANGUAGE -> "Lingua";
            case SMS -> "SMS";
            case WORD -> "Parola personale";
            case MIC -> "Microfono";
            case PERMISSIONS -> "Autorizzazioni";
            default -> "Guida visiva";
        };
    }

    /**
     * Hides the keyboard, then after layout finds the nearest ScrollView ancestor. It converts the
     * answer's bounds into that scroller's coordinates and scrolls so the answer starts 12 dp
     * below the top, never scrolling above 0.
     */
    private void revealAnswer() {
        InputMethodManager manager =
                getSystemService(InputMethodManager.class);
        if (manager != null) {
            manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
        answer.post(() -> {
            android.view.ViewParent parent = answer.getParent();
            while (parent != null && !(parent instanceof ScrollView)) {
                parent = parent.getParent();
            }
            if (!(parent instanceof ScrollView)) return;
            ScrollView scroller = (ScrollView) parent;
            android.graphics.Rect bounds = new android.graphics.Rect(
                    0, 0, answer.getWidth(), answer.getHeight());
            scroller.offsetDescendantRectToMyCoords(answer, bounds);
            scroller.smoothScrollTo(
                    0,
                    Math.max(
                            0,
                            bounds.top - UiKit.dp(this, 12)));
        });
    }

    /**
     * inConversation is captured before endFlow clears it, so a spoken request still gets a spoken
     * confirmation.
     */
    private void offerSearch(String question, String kind) {
        if (busy || !foreground || AssistantInfo.unsafe(this)) return;
        boolean spoken = inConversation;
        searchTerms = null;
        standbyOffer = false;
        endFlow();
        sources.removeAllViews();
        answer.setText(translate("Controlla le parole da inviare ai servizi di ricerca. Puoi modificarle prima di cercare."));
        if (!AssistantClient.linked(this)) {
            UiKit.button(
                    sources, translate("Attiva dialogo online"),
                    () -> connectInternet(question));
            revealAnswer();
            return;
        }
        // The pre-filled words come from CompanionActions.terms and are capped at 160 characters.
        // Holding the field in searchTerms makes a later "yes" in submit confirm it.
        EditText words = UiKit.field(
                sources, translate("Parole da cercare"),
                CompanionActions.terms(question));
        protectEntry(words);
        words.setFilters(new InputFilter[] {new InputFilter.LengthFilter(160)});
        searchTerms = words;
        searchMode = kind;
        UiKit.button(
                sources,
                translate("news".equals(kind)
                        ? "Ultime notizie" : "Cerca su Internet"),
                this::confirmSearch);
        revealAnswer();
        if (spoken) listenForConfirmation(translate("Cerca su Internet"));
    }

    /**
     * An empty field is allowed only for news, and is sent as the translated "Ultime notizie". The
     * secret word is refused here as in submit. Text that webKind reports as news overrides the
     * stored kind.
     */
    private void confirmSearch() {
        EditText terms = searchTerms;
        String kind = searchMode;
        if (
            terms == null || !foreground || busy || AssistantInfo.unsafe(this)
        ) return;
        String text = terms.getText().toString().trim();
        if (text.isEmpty() && !"news".equals(kind)) {
            terms.setError(translate("Parole da cercare"));
            return;
        }
        String secret = Prefs.get(this).getString("code", "");
        if (!secret.isEmpty() && Detector.hasCode(text, secret)) {
            terms.setError(translate(
                    "La parola segreta si pronuncia ad alta voce durante l\u2019attesa."));
            return;
        }
        String actual = "news".equals(CompanionActions.webKind(text))
                ? "news" : kind;
        searchTerms = null;
        stopListening();
        voice.stop();
        sources.removeAllViews();
        submitOnline(text.isEmpty() ? translate("Ultime notizie") : text, actual);
    }

    /**
     * Example: a start requested 5 s ago with the service not yet active shows the startup text.
     * At 16 s and still inactive it shows "Microfono da verificare". Once active, with a word
     * frame under 15 s old, it shows the waiting text. The leave button appears only while active.
     */
    private void updateStandbyNotice() {
        if (protectionNotice == null) return;
        boolean active = ProtectionService.wordStandby && ProtectionService.running;
        boolean starting = standbyRequestedAt > 0
                && SystemClock.elapsedRealtime() - standbyRequestedAt < 15_000;
        boolean failed = standbyRequestedAt > 0 && !starting && !active;
        boolean heard = active && ProtectionService.wordFrameAt > 0
                && SystemClock.elapsedRealtime() - ProtectionService.wordFrameAt < 15_000;
        String text = heard
                ? "In attesa della parola segreta"
                : starting ? "Avvio dell\u2019ascolto della parola segreta\u2026"
                : active || failed ? "Microfono da verificare"
                : "Qui l\u2019allarme vocale è in pausa. "
                        + "Chiudi il dialogo per riprendere la protezione che avevi attivato.";
        protectionNotice.setText(translate(text));
        leaveStandby.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    private void offerStandby() {
        boolean spoken = inConversation;
        searchTerms = null;
        endFlow();
        sources.removeAllViews();
        transcript.setText("");
        if (ProtectionService.running && ProtectionService.wordStandby) {
            updateStandbyNotice();
            answer.setText(protectionNotice.getText());
            revealAnswer();
            return;
        }
        standbyRequestedAt = 0;
        standbyOffer = true;
        answer.setText(translate("Il telefono aspetterà la tua parola segreta. Puoi continuare a parlare. Pronunciala in una pausa della voce di Amico H24. Fino al codice, le frasi di aiuto e le cadute da sole non avviano l\u2019allarme."));
        UiKit.button(
                sources, translate("Metti in attesa"), this::startStandby, true, false);
        UiKit.button(sources, translate("Annulla"), () -> {
            standbyOffer = false;
            sources.removeAllViews();
            answer.setText(greeting());
        });
        revealAnswer();
        if (spoken) listenForConfirmation("");
    }

    /**
     * Speaks "Confermi?", optionally after prefix. Afterwards it listens only if the flow is
     * unchanged, the screen is usable, and a search or standby offer is still pending.
     */
    private void listenForConfirmation(String prefix) {
        int turn = flow;
        String confirmation = translate("Confermi?");
        voice.say(
                prefix.isEmpty() ? confirmation : prefix + ". " + confirmation,
                () -> {
                    if (
                        turn == flow && foreground && !busy && !listening
                        && !AssistantInfo.unsafe(this)
                        && (standbyOffer || searchTerms != null)
                    ) listen();
                });
    }

    private void startStandby() {
        startStandby(false);
    }

    /**
     * Preconditions, in order: setup wizard and mode done with no missing protection permissions,
     * licence allowed, location on, and a trained voice profile when Prefs.voiceRequired. Each
     * failure shows a button to fix it.
     */
    private void startStandby(boolean spoken) {
        if (!foreground || AssistantInfo.unsafe(this)) return;
        standbyOffer = false;
        endFlow();
        sources.removeAllViews();
        if (!Prefs.wizardDone(this) || !Prefs.modeChosen(this)
                || !ProtectionPermissions.missing(
                        permission -> AssistantInfo.grant(this, permission)).isEmpty()) {
            answer.setText(translate("Completa la configurazione della protezione"));
            UiKit.button(
                    sources, translate("Apri la schermata guidata."),
                    () -> startActivity(
                            new Intent(this, SetupWizardActivity.class)));
            return;
        }
        if (!LicenseClient.allowed(this)) {
            answer.setText(L10n.text(this, LicenseClient.status(this)));
            UiKit.button(sources, L10n.text(this, "Gestione del servizio"),
                    () -> startActivity(new Intent(this, LicenseActivity.class)));
            return;
        }
        if (!getSystemService(LocationManager.class).isLocationEnabled()) {
            answer.setText(translate("Accendi la localizzazione"));
            UiKit.button(
                    sources, translate("Accendi la localizzazione"),
                    () -> startActivity(new Intent(
                            Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
            return;
        }
        if (Prefs.voiceRequired(this)
                && (!VoiceProfile.exists(this)
                        || !VoiceProfile.trained(this))) {
            answer.setText(translate(
                    "Completa la configurazione della protezione"
            ));
            UiKit.button(
                    sources, translate("Esercita la parola"),
                    () -> startActivity(
                            new Intent(this, TrainingActivity.class)
                                    .putExtra(
                                            "enroll",
                                            !VoiceProfile.exists(this)
                                    )));
            return;
        }
        // Starting the foreground service can throw. In that case standbyRequestedAt is reset, so
        // the notice does not report a start in progress.
        try {
            startForegroundService(
                    new Intent(this, ProtectionService.class)
                            .setAction("it.vola.soccorsisilenziosi.WAIT_WORD"));
            standbyRequestedAt = SystemClock.elapsedRealtime();
            String message = translate(
                    "Preallerta attiva. Continuo a parlare con te e aspetto la tua parola segreta."
            );
            // A spoken request gets a spoken reply and keeps the conversation going. A tapped one
            // only shows the text.
            if (spoken) {
                inConversation = true;
                respond(message);
            } else answer.setText(message);
            updateStandbyNotice();
        } catch (RuntimeException unavailable) {
            standbyRequestedAt = 0;
            answer.setText(translate("Microfono non disponibile. Riprova o scrivi la domanda."));
        }
    }

    /**
     * Acts only during word standby. It sends LEAVE_WORD to the service and clears the start
     * timestamp.
     */
    private void leaveStandby() {
        if (!foreground || AssistantInfo.unsafe(this) || !ProtectionService.wordStandby)
            return;
        endFlow();
        standbyRequestedAt = 0;
        startService(new Intent(this, ProtectionService.class)
                .setAction("it.vola.soccorsisilenziosi.LEAVE_WORD"));
        answer.setText(greeting());
    }

    /**
     * Requires memory to be on. The field is limited to 300 characters. Both Cancella and Salva
     * bump memoryGeneration, so a reply already in flight cannot replace the user's choice.
     */
    private void editMemory() {
        endFlow();
        if (!Prefs.get(this).getBoolean("assistantRememberSituation", false)) {
            answer.setText(translate("Attiva prima la memoria della situazione."));
            return;
        }
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        EditText value = UiKit.field(
                form, translate("Il tuo ricordo"), AssistantMemory.situation(this));
        protectEntry(value);
        value.setFilters(new InputFilter[] {new InputFilter.LengthFilter(300)});
        new AlertDialog.Builder(this)
                .setTitle(translate("Il tuo ricordo"))
                .setView(form)
                .setNegativeButton(translate("Annulla"), null)
                .setNeutralButton(translate("Cancella"),
                        (dialog, which) -> {
                            ++memoryGeneration;
                            AssistantVault.clear(this, AssistantVault.Slot.SITUATION);
                        })
                .setPositiveButton(translate("Salva"), (dialog, which) -> {
                    try {
                        ++memoryGeneration;
                        AssistantMemory.saveSituation(this, value.getText().toString());
                    } catch (Exception error) {
                        state.setText(translate("Memoria privata non disponibile."));
                    }
                })
                .show();
    }

    /**
     * Uses the request counter and busy like an online request, so stopInteraction discards its
     * result. Any missing key in the health response leaves chat false and reports "Non
     * verificato".
     */
    private void diagnostics() {
        if (busy) return;
        endFlow();
        int current = ++request;
        setBusy(true);
        state.setText(translate("Verifica in corso\u2026"));
        network.execute(() -> {
            boolean chat = false;
            if (AssistantClient.linked(this)) try {
                chat = AssistantClient.health().getJSONObject("services")
                        .getJSONObject("chat").optBoolean("configured");
            } catch (Exception ignore) {
            }
            String result = translate("Collegamento") + " \u00b7 "
                    + translate(AssistantClient.linked(this)
                            ? "Attivo" : "Da collegare")
                    + "\nChat \u00b7 "
                    + translate(chat ? "Server configurato" : "Non verificato");
            main.post(() -> {
                if (!live(current)) return;
                setBusy(false);
                state.setText(idleState());
                answer.setText(result + "\n" + translate("Audio del telefono") + " \u00b7 "
                        + translate(voice.allowed() ? "Attivo" : "Disattivato o silenzioso")
                        + "\n" + Prefs.get(this)
                        .getString("assistantVoiceStatus", ""));
            });
        });
    }

    @Override public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] results
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // The permission result can arrive while foreground is still false. micAfterGrant lets
        // onResume's call to listenAfterGrant start listening in that case.
        if (requestCode == 70) {
            if (AssistantInfo.grant(
                    this, Manifest.permission.RECORD_AUDIO
            )) {
                micAfterGrant = true;
                main.post(this::listenAfterGrant);
            } else answer.setText(translate(
                    "Microfono non disponibile. Riprova o scrivi la domanda."
            ));
        }
    }

    /**
     * Clears the flag before listening, so the post and onResume cannot both start a turn.
     */
    private void listenAfterGrant() {
        if (foreground && micAfterGrant) {
            micAfterGrant = false;
            listen();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        // The listener is registered only while the screen is visible. heartbeat.run() starts a
        // new one-second chain.
        Prefs.get(this).registerOnSharedPreferenceChangeListener(voiceStatusChanged);
        CompanionLanguage.refreshVoiceDownload(voiceDownload);
        updateOnlineButton();
        if (state != null) state.setText(idleState());
        heartbeat.run();
        listenAfterGrant();
    }

    @Override protected void onPause() {
        // foreground goes false before cleanup, so callbacks still queued see the screen as gone.
        // removeCallbacksAndMessages also drops the heartbeat, timeouts and pending worker
        // results.
        foreground = false;
        Prefs.get(this).unregisterOnSharedPreferenceChangeListener(voiceStatusChanged);
        if (networkDialog != null) networkDialog.dismiss();
        main.removeCallbacksAndMessages(null);
        stopInteraction();
        super.onPause();
    }

    /**
     * Each change to busy re-evaluates the keep-screen-on flag.
     */
    private void setBusy(boolean value) {
        busy = value;
        updateConversationScreen();
    }

    /**
     * Resets the state line only if it still shows the preparation message, so another status set
     * meanwhile stays on screen.
     */
    private void finishPreparation() {
        if (preparingVoice == null) return;
        preparingVoice = null;
        if (state != null && translate(FIRST_VOICE).contentEquals(state.getText()))
            state.setText(idleState());
    }

    // Keeps the screen on while listening, thinking or speaking.
    private void updateConversationScreen() {
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Kept on only in the foreground while listening, busy or speaking, and never while
        // AssistantInfo.unsafe is true. The window is changed only when the flag differs, and the
        // mask leaves other flags alone.
        boolean enabled = foreground
                && (listening || busy || voice != null && voice.hasPendingSpeech())
                && !AssistantInfo.unsafe(this);
        boolean set = (getWindow().getAttributes().flags & keepOn) != 0;
        if (enabled != set) getWindow().setFlags(
                enabled ? keepOn : 0, keepOn);
    }

    /**
     * Every user-facing string is written as an Italian key and looked up through
     * CompanionLanguage.t for the current language.
     */
    private String translate(String italian) {
        return CompanionLanguage.t(this, italian);
    }

    @Override protected void onDestroy() {
        foreground = false;
        stopInteraction();
        voice.close();
        // shutdownNow interrupts any running network task. Its results would be dropped anyway,
        // because stopInteraction has already made the request stale.
        network.shutdownNow();
        dialogue.clear();
        super.onDestroy();
    }
}
