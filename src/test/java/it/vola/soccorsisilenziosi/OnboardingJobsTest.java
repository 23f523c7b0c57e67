/*
 * Walks SetupWizardActivity screen by screen, typing into fields and tapping Avanti, and reads the
 * current screen from the wizardStep preference after each tap. completeSetup is static so that
 * other tests, FamilyJobsTest among them, can reuse it to reach a configured app. It starts from
 * PortalLinkTest.registerProfile and waits for the portal's answer, then covers the voice code,
 * contacts, permissions, the SMS test and the summary. Stubs.start runs before each test.
 */
package it.vola.soccorsisilenziosi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Onboarding: a new install goes through the wizard as a user does, up to "Attiva protezione". */
@RunWith(RobolectricTestRunner.class)
public class OnboardingJobsTest {
    /**
     * Granted all at once right before the permissions screen, so the Avanti tap there advances
     * without runtime prompts.
     */
    static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS,
            Manifest.permission.POST_NOTIFICATIONS};
    private Application app;

    @Before public void start() {
        Stubs.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Returns -1 when no step has been saved yet.
     */
    private static int step(Application app) {
        return Prefs.get(app).getInt("wizardStep", -1);
    }

    /** Types into the wizard's field with this id and taps Avanti. */
    private static void enter(SetupWizardActivity wizard, int id, String text) {
        ((EditText) wizard.findViewById(id)).setText(text);
        Screens.tap(wizard.getWindow().getDecorView(), "Avanti");
    }

    /** From a new install to the dashboard; the wizard it went through is returned. */
    static SetupWizardActivity completeSetup(Application app) {
        SetupWizardActivity wizard = PortalLinkTest.registerProfile(app, "12/05/1980");
        View root = wizard.getWindow().getDecorView();
        // The step stays at CONSENT until the portal answers, and then it must have moved to CODE.
        Flow.await("the portal's answer", () -> step(app) != SetupWizardActivity.CONSENT);
        assertEquals(SetupWizardActivity.CODE, step(app));
        // A phrase that asks for help is refused with a toast and the step does not change, so the
        // next entry still targets the voice-code field.
        enter(wizard, R.id.voice_code, "aiutatemi");
        assertEquals("Il codice non deve essere una richiesta di aiuto: scegli parole insolite.",
                ShadowToast.getTextOfLatestToast());
        enter(wizard, R.id.voice_code, "luna viola");
        assertEquals(SetupWizardActivity.CONTACTS, step(app));
        ((EditText) wizard.findViewById(R.id.secondary_phone)).setText("+39 333 7654321");
        // A primary number containing letters keeps the wizard on CONTACTS.
        enter(wizard, R.id.primary_phone, "12ab");
        assertEquals(SetupWizardActivity.CONTACTS, step(app));
        ((EditText) wizard.findViewById(R.id.secondary_phone)).setText("0039 333 1234567");
        enter(wizard, R.id.primary_phone, "+39 333 1234567");
        assertEquals("a repeated number is refused", SetupWizardActivity.CONTACTS, step(app));
        ((EditText) wizard.findViewById(R.id.secondary_phone)).setText("+39 333 7654321");
        enter(wizard, R.id.primary_phone, "+39 333 1234567");
        System.out.println("after contacts: " + step(app) + "\n" + Screens.all(root));
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Location must be switched on as well as permitted for this Avanti to reach ALWAYS.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        Screens.tap(root, "Avanti");
        assertEquals(SetupWizardActivity.ALWAYS, step(app));
        Screens.tap(root, "Avanti");
        assertEquals(SetupWizardActivity.SMS, step(app));
        Screens.tap(root, "Invia SMS di prova");
        assertTrue(Screens.all(root).contains("Invio in corso"));
        // The radio accepts the test SMS: its sent-receipt is the wizard's own PendingIntent.
        try {
            // FLAG_NO_CREATE returns only the PendingIntent the wizard created with request code
            // 77. Sending it with RESULT_OK plays the radio's delivery confirmation. If the wizard
            // never created it, getBroadcast returns null and the send fails.
            android.app.PendingIntent.getBroadcast(app, 77,
                    new Intent("it.vola.soccorsisilenziosi.WIZARD_SMS_SENT").setPackage(app.getPackageName()),
                    android.app.PendingIntent.FLAG_NO_CREATE | android.app.PendingIntent.FLAG_IMMUTABLE)
                    .send(app, android.app.Activity.RESULT_OK, null);
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        Flow.await("the SMS result", () -> Prefs.get(app).getBoolean("smsTestOk", false));
        // The tested number is stored in normalised form, the primary contact without spaces.
        assertEquals("+393331234567", Prefs.get(app).getString("smsTestNumber", ""));
        // At most four more Avanti taps are made, stopping as soon as DONE is reached, so the
        // number of screens in between can vary up to four.
        for (int i = 0; i < 4 && step(app) != SetupWizardActivity.DONE; i++) Screens.tap(root, "Avanti");
        assertEquals(SetupWizardActivity.DONE, step(app));
        String summary = Screens.all(root);
        assertTrue(summary, summary.contains("Destinatario 2: +393337654321"));
        // The portal intro plays once; entering the app activates the protection.
        Screens.tap(root, "Entra nell’app");
        // Two seconds of main-looper time let the delayed steps after entering the app run before
        // the caller inspects the result.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        return wizard;
    }

    @Test public void aNewInstallIsGuidedToActivation() {
        SetupWizardActivity wizard = completeSetup(app);
        assertTrue(Prefs.get(app).getBoolean("enabled", false));
        // After activation, the first service started carries the RESUME action and the next
        // activity is MainActivity.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ProtectionService.RESUME, service.getAction());
        assertEquals(MainActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(wizard.isFinishing());
        assertFalse("the onboarding is over", PortalSetup.needsIntro(app));
    }

    @Test public void theDialerRoleIsRequestedAndThePhoneIsPinned() {
        android.app.role.RoleManager roles = app.getSystemService(android.app.role.RoleManager.class);
        shadowOf(roles).addAvailableRole(android.app.role.RoleManager.ROLE_DIALER);
        // The step extra opens the wizard directly on the ROLE screen, skipping the earlier
        // screens.
        SetupWizardActivity wizard = Robolectric.buildActivity(SetupWizardActivity.class,
                new Intent(app, SetupWizardActivity.class).putExtra("step", SetupWizardActivity.ROLE)).setup().get();
        Screens.tap(wizard.getWindow().getDecorView(), "Scegli H24-24 come Telefono");
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(wizard).getNextStartedActivityForResult();
        assertEquals(android.app.role.RoleManager.ROLE_DIALER,
                request.intent.getStringExtra("android.intent.extra.ROLE_NAME"));
        // The role is marked held before the result is delivered, so the wizard finds it held when
        // it handles RESULT_OK and then records phonePinned.
        shadowOf(roles).addHeldRole(android.app.role.RoleManager.ROLE_DIALER);
        shadowOf(wizard).receiveResult(request.intent, android.app.Activity.RESULT_OK, null);
        assertTrue(Prefs.get(app).getBoolean("phonePinned", false));
        assertTrue(Screens.all(wizard.getWindow().getDecorView()).contains("H24-24 è l’app Telefono"));
    }
}
