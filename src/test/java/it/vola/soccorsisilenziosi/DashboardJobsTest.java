/*
 * Robolectric tests of the MainActivity dashboard after completeSetup. They cover suspend and
 * resume, the settings switches written to preferences, the contact shortcuts and the mute, stop
 * alarm, the screens opened from settings, and the call voice screen. open() clears the started
 * services, so the resume test sees only starts caused by its own taps.
 */
package it.vola.soccorsisilenziosi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The dashboard: protection on and off, stop alarm, the switches, the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {
    private Application app;
    private MainActivity main;
    private View root;

    @Before public void open() {
        Stubs.start();
        app = RuntimeEnvironment.getApplication();
        OnboardingJobsTest.completeSetup(app);
        shadowOf(app).clearStartedServices();
        // Launched with the launcher intent, as when the user opens the app.
        main = Robolectric.buildActivity(MainActivity.class, Screens.launcher(app)).setup().get();
        root = main.getWindow().getDecorView();
    }

    @Test public void protectionIsSuspendedAndResumed() {
        Screens.tap(root, "Sospendi protezione");
        assertFalse(Prefs.get(app).getBoolean("enabled", true));
        assertEquals("Disattivata", Prefs.get(app).getString("status", ""));
        Screens.tap(root, "Riprendi la protezione");
        assertTrue(Prefs.get(app).getBoolean("enabled", false));
        Intent started;
        // Scans the started services in order until one has the RESUME action; other service
        // starts may come before it.
        do started = shadowOf(app).getNextStartedService();
        while (started != null && !ProtectionService.RESUME.equals(started.getAction()));
        assertTrue("the service is asked to resume", started != null);
    }

    @Test public void theSwitchesWriteWhatTheServiceReads() {
        Screens.tap(root, "Impostazioni");
        Screens.tap(root, "Protezione e allarmi  +");
        // The secret word is shown, and hidden on request.
        assertTrue(Screens.all(root).contains("luna viola"));
        Screens.tap(root, "Nascondi");
        assertFalse(Screens.all(root).contains("luna viola"));
        assertTrue(Screens.all(root).contains("•••••••"));
        // Each tap flips a switch; both end up off.
        Screens.tap(root, "Allarme anche senza codice");
        Screens.tap(root, "Rilevamento cadute");
        assertFalse(Prefs.autoAlarm(app));
        assertFalse(Prefs.fallDetection(app));
        Screens.tap(root, "Assistente vocale  +");
        Screens.tap(root, "Guida vocale");
        assertTrue(SetupGuideControl.enabled(app));
    }

    @Test public void contactShortcutsAndTheMute() {
        Screens.tap(root, "Impostazioni");
        Screens.tap(root, "Contatti  +");
        Screens.byDescription(root, "Apri tastiera telefono").performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The '+' of the number is encoded as %2B in the URI.
        assertEquals("tel:%2B393331234567", dial.getData().toString());
        Screens.byDescription(root, "Apri messaggio").performClick();
        assertEquals("smsto:%2B393331234567", shadowOf(main).getNextStartedActivity().getData().toString());
        Screens.tap(root, "Assistente vocale  +");
        Screens.tap(root, "Silenzia la voce di Amico H24");
        assertTrue(GuideVoice.muted(app));
    }

    @Test public void stopAlarmEndsThePositionSendsWhenNothingRuns() {
        // Tracking is flagged as active while nothing runs, so stop alarm must clear the flag
        // itself.
        Prefs.get(app).edit().putBoolean("positionTrackingActive", true).commit();
        Screens.tap(root, "Ferma allarme e invii posizione");
        assertFalse(Prefs.get(app).getBoolean("positionTrackingActive", true));
        assertEquals("Invii posizione non attivi", Prefs.get(app).getString("positionStatus", ""));
    }

    @Test public void helpPrivacyPermissionsAndLicenceScreensOpen() {
        Screens.tap(root, "Impostazioni");
        Screens.tap(root, "Privacy");
        assertOpens(PrivacyActivity.class, "Privacy");
        // Sections marked "+" must be expanded before their entries can be tapped.
        Screens.tap(root, "Avanzate  +");
        Screens.tap(root, "Autorizzazioni guidate");
        assertOpens(PermissionsActivity.class, "Autorizzazioni guidate");
        Screens.tap(root, "Gestione del servizio");
        assertOpens(LicenseActivity.class, "Gestione del servizio");
        Screens.tap(root, "Configurazione e prove  +");
        Screens.tap(root, "Come funziona  +");
        Screens.tap(root, "Domande frequenti");
        assertOpens(HelpActivity.class, "Domande frequenti");
    }

    @Test public void theCallVoiceScreenSetsTheVoiceAndOffersItsTrial() {
        Screens.tap(root, "Impostazioni");
        Screens.tap(root, "Messaggio vocale in chiamata");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(VoiceSetupActivity.class.getName(), next.getComponent().getClassName());
        // The setup screen is built from the intent the dashboard started.
        VoiceSetupActivity setup = Robolectric.buildActivity(VoiceSetupActivity.class, next).setup().get();
        View screen = setup.getWindow().getDecorView();
        Screens.tap(screen, "Messaggio vocale nella chiamata d’allarme");
        // The tap reaches the switch's change listener, which writes the preference.
        assertTrue(Prefs.get(app).getBoolean("localVoiceEnabled", false));
        Screens.tap(screen, "Prova su un secondo telefono");
        // No answered call to a private phone yet: the trial says what it needs.
        assertTrue(Screens.all(screen).contains("Serve una sola chiamata in uscita già risposta"));
    }

    /**
     * Takes the next started intent, checks its target class, builds that activity and checks that
     * the expected text is shown.
     */
    private void assertOpens(Class<? extends android.app.Activity> type, String text) {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        android.app.Activity screen = Robolectric.buildActivity(type, next).setup().get();
        String shown = Screens.all(screen.getWindow().getDecorView());
        assertTrue(shown, shown.contains(text));
    }
}
