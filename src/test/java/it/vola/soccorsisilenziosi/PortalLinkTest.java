/*
 * Exercises the portal gate through the real setup flow. `registerProfile` opens MainActivity from
 * the launcher and follows it to SetupWizardActivity at step 5. `fill()` ticks consent, types the
 * three tagged fields and taps Avanti, which sends the profile to the portal stub. The portal's
 * answer arrives asynchronously, so tests poll the PortalLink and Prefs preferences with
 * `Flow.await`. `Stubs.start` runs before each test, and the blocking test turns `operatorBlocks`
 * off again in a finally block.
 */
package it.vola.soccorsisilenziosi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The portal gate: nothing is usable until the portal accepts a profile. */
@RunWith(RobolectricTestRunner.class)
public class PortalLinkTest {
    private Application app;

    /**
     * Runs before every test to reset the stubs.
     */
    @Before public void start() {
        Stubs.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** A new install, opened from the launcher, lands on the consent step; it registers a profile. */
    static SetupWizardActivity registerProfile(Application app, String birth) {
        // A new install must redirect at once, so the next started activity has to be the wizard.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Screens.launcher(app)).setup().get();
        Intent wizard = shadowOf(main).getNextStartedActivity();
        assertEquals(SetupWizardActivity.class.getName(), wizard.getComponent().getClassName());
        assertEquals(5, wizard.getIntExtra("step", -1));
        ActivityController<SetupWizardActivity> controller =
                Robolectric.buildActivity(SetupWizardActivity.class, wizard).setup().windowFocusChanged(true);
        SetupWizardActivity activity = controller.get();
        fill(activity, "Maria", "Rossi", birth);
        return activity;
    }

    /**
     * The same helper serves a retry on an already open wizard, since it refills every field and
     * taps Avanti again.
     */
    static void fill(SetupWizardActivity activity, String first, String last, String birth) {
        android.view.View root = activity.getWindow().getDecorView();
        ((CheckBox) activity.findViewById(R.id.consent_checkbox)).setChecked(true);
        ((EditText) root.findViewWithTag("h24.first")).setText(first);
        ((EditText) root.findViewWithTag("h24.last")).setText(last);
        ((EditText) root.findViewWithTag("h24.birth")).setText(birth);
        Screens.tap(root, "Avanti");
    }

    @Test public void aRefusedProfileStaysOnConsentAndAnAcceptedOneMovesOn() {
        // A birth date the portal refuses must produce the refusal toast. The saved wizard step
        // stays at CONSENT and the app is not enrolled.
        SetupWizardActivity wizard = registerProfile(app, "01/01/1850");
        Flow.await("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Profilo non confermato dal server"));
        assertEquals(SetupWizardActivity.CONSENT, Prefs.get(app).getInt("wizardStep", -1));
        assertFalse(PortalLink.prefs(app).getBoolean("enrolled", false));

        // Retry on the same screen with accepted data. Acceptance and the step change land
        // separately, so they are awaited in turn.
        fill(wizard, "Maria", "Rossi", "12/05/1980");
        Flow.await("the portal's answer", () -> PortalLink.prefs(app).getBoolean("profileAccepted", false));
        Flow.await("the next step", () -> Prefs.get(app).getInt("wizardStep", -1) != SetupWizardActivity.CONSENT);
        assertTrue(Prefs.get(app).getBoolean("consentV25", false));
        assertEquals("Maria Rossi", Prefs.get(app).getString("name", ""));
    }

    @Test public void anAccountTheOperatorBlockedSendsNoAlarm() throws Exception {
        registerProfile(app, "12/05/1980");
        Flow.await("the portal's answer", () -> PortalLink.prefs(app).getBoolean("profileAccepted", false));
        // The block is switched on before `entered()`, so the portal's reply marks the account
        // blocked.
        Stubs.operatorBlocks(true);
        try {
            PortalLink.entered(app);
            Flow.await("the blocked state", () -> PortalLink.accountBlocked(app));
            // Protection is marked configured and enabled with a recipient, so the block is the
            // only thing that stops it. `commit` writes synchronously, so the service sees these
            // values when it starts below.
            Prefs.get(app).edit().putBoolean("configured", true).putBoolean("enabled", true)
                    .putString("phone", "+393331234567").commit();
            // A RESUME start on a blocked account must refuse: it writes the unavailable status,
            // leaves `running` false and sends no SMS.
            Robolectric.buildService(ProtectionService.class,
                    new Intent(ProtectionService.RESUME).setClass(app, ProtectionService.class))
                    .create().startCommand(0, 1);
            assertTrue(Prefs.get(app).getString("status", "").startsWith("Allarmi automatici non disponibili"));
            assertFalse(ProtectionService.running);
            assertNull(shadowOf(android.telephony.SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        } finally {
            // Restores the stub even when an assertion fails, so later tests are not blocked.
            Stubs.operatorBlocks(false);
        }
    }
}
