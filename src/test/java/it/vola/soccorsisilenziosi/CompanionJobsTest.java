/*
 * Drives CompanionActivity through its UI with Robolectric. The tests cover typed questions before
 * and after linking online, web search, spoken questions, diagnostics and unlinking, the
 * remembered situation, the voice choice, and the guide's shortcuts. Each test opens a fresh
 * activity through show(); link() confirms the dialog and waits for the active label. Online
 * results arrive asynchronously, so Flow.await polls the screen until the expected text appears.
 */
package it.vola.soccorsisilenziosi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The companion, Amico H24: typed questions offline and online, search, the link, the language. */
@RunWith(RobolectricTestRunner.class)
public class CompanionJobsTest {
    private Application app;
    private CompanionActivity companion;
    private View root;

    @Before public void open() {
        Stubs.start();
        app = RuntimeEnvironment.getApplication();
    }

    private void show() {
        // The activity is created, started and resumed, then given window focus; root is the decor
        // view that all screen searches use.
        companion = Robolectric.buildActivity(CompanionActivity.class).setup().windowFocusChanged(true).get();
        root = companion.getWindow().getDecorView();
    }

    private void ask(String question) {
        // The question field is the first text field on screen.
        Screens.fields(root).get(0).setText(question);
        // Labels go through CompanionLanguage.t, so the same lookup still works when the dialogue
        // language changes.
        Screens.tap(root, CompanionLanguage.t(companion, "Invia domanda"));
    }

    private void link() {
        Screens.tap(root, CompanionLanguage.t(companion, "Attiva dialogo online"));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The link counts as made only once the button reads as active.
        Flow.await("the link", () -> Screens.all(root).contains(CompanionLanguage.t(companion, "Dialogo online · Attivo")));
    }

    @Test public void aTypedQuestionIsAnsweredOfflineThenOnline() {
        show();
        ask("raccontami qualcosa");
        String offline = Screens.all(root);
        assertTrue(offline, offline.contains("Tu: raccontami qualcosa"));
        // Only the online answer echoes the question with "Hai chiesto".
        assertFalse(offline.contains("Hai chiesto"));
        link();
        ask("raccontami qualcosa");
        Flow.await("the online answer", () -> Screens.all(root).contains("Hai chiesto: «raccontami qualcosa»"));
    }

    @Test public void aWebSearchShowsItsSources() {
        show();
        link();
        // The first tap opens the search form; the second tap hits the form's confirm button.
        Screens.tap(root, "Cerca su Internet");
        // The form's terms come first on screen; its confirm button is the first "Cerca su Internet".
        Screens.fields(root).get(0).setText("orari farmacie roma");
        Screens.tap(root, "Cerca su Internet");
        Flow.await("the sources", () -> Screens.all(root).contains("web.example.org"));
        String screen = Screens.all(root);
        assertTrue(screen, screen.contains("Risultati per «orari farmacie roma»"));
        assertTrue(screen.contains("Ricerca effettuata il"));
    }

    @Test public void answersComeInTheDialogueLanguage() {
        // English is stored before the activity is built, so the labels are English from the
        // start.
        Prefs.get(app).edit().putString("assistantLanguage", "en").commit();
        show();
        String screen = Screens.all(root);
        assertTrue(screen, screen.contains("Send question") && screen.contains("Voice assistant"));
        // Registers an English male local voice with the phone's text-to-speech, so the sample has
        // a voice to speak with.
        Voice.phoneVoice(app, "en-us-x-male-local", java.util.Locale.US);
        Screens.tap(root, "Voice and memory  +");
        Screens.tap(root, "Listen to a sample");
        String spoken = Voice.heard();
        assertTrue(spoken, spoken.startsWith("Hi, I’m here."));
        link();
        ask("tell me something");
        Flow.await("the online answer", () -> Screens.all(root).contains("You asked: «tell me something»"));
    }

    @Test public void aSpokenQuestionIsHeardAndAnswered() {
        // The microphone permission is granted, so the listen can start.
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        Voice.install();
        show();
        Screens.tap(root, "Voce e memoria  +");
        // Voice adaptation is turned on before speaking; the assertion at the end checks the
        // stored measures.
        Screens.tap(root, "Adatta l’ascolto alla mia voce");
        Screens.tap(root, "Parla con H24");
        Flow.await("the microphone", () -> Screens.all(root).contains("Ti ascolto"));
        Voice.say("come stai");
        Flow.await("the heard question", () -> Screens.all(root).contains("Tu: come stai"));
        // Voice adaptation keeps the measures of the user's turn, encrypted.
        assertTrue(AssistantVault.present(app, AssistantVault.Slot.VOICE));
    }

    @Test public void theLinkIsCheckedAndDropped() {
        show();
        link();
        Screens.tap(root, "Dialogo online · Attivo");
        // Item 0 runs the diagnostics, and item 1 below drops the link.
        org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Flow.await("the diagnostics", () -> Screens.all(root).contains("Chat · Server configurato"));
        Screens.tap(root, "Dialogo online · Attivo");
        org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertFalse(AssistantClient.linked(app));
        // After unlinking, the button to activate the link comes back.
        assertTrue(Screens.all(root).contains("Attiva dialogo online"));
    }

    @Test public void theSituationIsRememberedSentAndCleared() {
        show();
        Screens.tap(root, "Voce e memoria  +");
        Screens.tap(root, "Ricorda la mia situazione");
        link();
        ask("ricorda che sono in treno verso Milano");
        // The memory stores the situation behind a fixed prefix.
        Flow.await("the remembered situation", () -> AssistantMemory.situation(app).equals("Situazione riferita: sono in treno verso Milano"));
        ask("cosa mi consigli");
        Flow.await("the answer that uses it", () -> Screens.all(root).contains("Ricordo che Situazione riferita: sono in treno verso Milano"));
        Screens.tap(root, "Leggi o modifica il ricordo");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The clearing is applied on the main looper, which is idled before the check.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("", AssistantMemory.situation(app));
    }

    @Test public void theVoiceIsChosenAndItsSamplePlays() {
        // An Italian female voice is installed, so choosing "Donna" has a voice to select.
        Voice.phoneVoice(app, "it-it-x-female-local", java.util.Locale.ITALY);
        show();
        Screens.tap(root, "Donna");
        assertEquals("female", CompanionLanguage.voice(app));
        Screens.tap(root, "Voce e memoria  +");
        Screens.tap(root, "Ascolta un esempio");
        // Robolectric's MediaPlayer cannot decode the raw sample, so the guide says its phrase instead.
        String spoken = Voice.heard();
        assertTrue(spoken, spoken.startsWith("Ciao, sono qui."));
    }

    @Test public void theGuideTheStatusAndTheShortcuts() {
        show();
        Screens.tap(root, "Guida all’app  +");
        Screens.tap(root, "Leggi cosa è attivo");
        String status = Screens.all(root);
        assertTrue(status, status.contains("Microfono da autorizzare"));
        Screens.tap(root, "Guida visiva");
        Screens.tap(root, "SMS");
        String guide = Screens.all(root);
        assertTrue(guide, guide.contains("1/3 · Apri le autorizzazioni di H24-24."));
        // The label can appear more than once, so the last match is pressed.
        Screens.tapLast(root, "Modifica contatti");
        android.content.Intent contacts = org.robolectric.Shadows.shadowOf(companion).getNextStartedActivity();
        assertEquals(SetupWizardActivity.class.getName(), contacts.getComponent().getClassName());
        // The wizard opens at step 4.
        assertEquals(4, contacts.getIntExtra("step", -1));
        Screens.tap(root, "Esercita la parola");
        assertEquals(TrainingActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(companion).getNextStartedActivity().getComponent().getClassName());
        // Opening the training screen also finishes the companion.
        assertTrue(companion.isFinishing());
    }
}
