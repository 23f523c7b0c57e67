/*
 * Runs the family section of MainActivity against the backend started by Stubs.start, while
 * Stubs.Peer plays the other phone by calling that backend's RPCs directly. Setup first completes
 * onboarding, then opens FamilyActivity only to catch the intent it starts, and builds
 * MainActivity from that intent. Invitations, pairings and positions travel on background threads,
 * so each step waits with Flow.await or shown before it reads the screen or the latest dialog.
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

/** Family location sharing against the stub backend; the other phone is a plain client of it. */
@RunWith(RobolectricTestRunner.class)
public class FamilyJobsTest {
    private Application app;
    private MainActivity main;
    private View root;

    @Before public void open() {
        Stubs.start();
        app = RuntimeEnvironment.getApplication();
        OnboardingJobsTest.completeSetup(app);
        // FamilyActivity is used only for its redirect; the intent it starts is replayed into
        // MainActivity below.
        android.app.Activity redirect = Robolectric.buildActivity(FamilyActivity.class).setup().get();
        Intent settings = shadowOf(redirect).getNextStartedActivity();
        // visible() attaches the window, which is needed for the global-layout dispatch that shown
        // performs on each poll.
        main = Robolectric.buildActivity(MainActivity.class, settings).setup().visible().get();
        root = main.getWindow().getDecorView();
    }

    /**
     * Each poll dispatches OnGlobalLayout before searching the text, so views refreshed by layout
     * listeners are up to date. Flow fails after 15 seconds if the text never appears.
     */
    private void shown(String what, String text) {
        Flow.await(what, () -> {
            root.getViewTreeObserver().dispatchOnGlobalLayout();
            return Screens.all(root).contains(text);
        });
    }

    /**
     * Returns null before any dialog has been shown. Tests detect a new dialog by comparing
     * identities with the one they already hold.
     */
    private static android.app.AlertDialog dialog() {
        return (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
    }

    @Test public void anInviteIsAcceptedAndTheMemberShowsItsLastPosition() throws Exception {
        shown("the family section", FamilyText.t(app, "noMembers"));
        Screens.tap(root, "Crea invito");
        android.app.AlertDialog invite = dialog();
        Screens.fields(invite.getWindow().getDecorView()).get(0).setText("Maria");
        invite.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the invite form replaces it with a new dialog that shows the code, so waiting
        // for a different dialog waits for the backend's answer.
        Flow.await("the invitation code", () -> dialog() != invite);
        String text = Screens.all(dialog().getWindow().getDecorView());
        // The code is shown as four capital letters, a dash and four more capital letters, and the
        // peer accepts it in that dashed form.
        java.util.regex.Matcher code = java.util.regex.Pattern.compile("[A-Z]{4}-[A-Z]{4}").matcher(text);
        assertTrue(text, code.find());

        Stubs.Peer luca = new Stubs.Peer();
        // accept returns the pairing id, which the peer then needs in order to publish positions
        // into that pairing.
        String pairing = luca.accept("Luca", code.group());
        luca.publish(pairing, 45.46, 9.19);
        dialog().dismiss();
        // The member list is not pushed: Aggiorna reloads it, and only then does the published
        // position show its relative age.
        Screens.tap(root, "Aggiorna");
        shown("the member", "Luca");
        assertTrue(Screens.all(root).contains(FamilyText.t(app, "ago")));
        // Disconnecting the member, after a confirmation.
        Screens.tap(root, "Scollega");
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shown("no member", FamilyText.t(app, "noMembers"));
        // After the confirmed disconnect, the backend reports an empty viewer for the peer.
        assertEquals(0, luca.rpc("h24_family_v1", "status", new org.json.JSONObject()).getString("viewer").length());
    }

    @Test public void anEnteredInvitationStartsSharingPositions() throws Exception {
        Stubs.Peer mamma = new Stubs.Peer();
        // The invite RPC returns the code without a dash, so the typing step inserts one after the
        // fourth character to match what a user would type.
        String code = mamma.rpc("h24_family_v1", "invite", new org.json.JSONObject().put("name", "Mamma")).getString("code");
        shown("the family section", FamilyText.t(app, "noMembers"));
        Screens.tap(root, "Inserisci invito");
        android.app.AlertDialog join = dialog();
        java.util.List<android.widget.EditText> typed = Screens.fields(join.getWindow().getDecorView());
        typed.get(0).setText("Maria");
        typed.get(1).setText(code.substring(0, 4) + "-" + code.substring(4));
        join.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the form opens a preview naming the inviter, and sharing starts only after
        // the preview's positive button.
        Flow.await("the preview", () -> dialog() != join);
        assertTrue(Screens.all(dialog().getWindow().getDecorView()).contains("Mamma"));
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Pairing is complete once the h24-family preferences hold a non-empty pairing.
        Flow.await("the pairing", () -> !app.getSharedPreferences("h24-family", 0).getString("pairing", "").isEmpty());
        Intent sharing;
        // Started services are drained until FamilyLocationService is found, skipping any others.
        // The loop stops with null when none are left.
        do sharing = shadowOf(app).getNextStartedService();
        while (sharing != null && !FamilyLocationService.class.getName().equals(sharing.getComponent().getClassName()));
        assertTrue("the sharing service is started", sharing != null);
        // Robolectric does not run started services, so the service is built from the captured
        // intent and its start command is run by hand.
        Robolectric.buildService(FamilyLocationService.class, sharing).create().startCommand(0, 1);
        // The GPS fix uses latitude 41.9, longitude 12.5 and accuracy 8. The backend then sees
        // latitude 41.9 at the peer, which is how the wait below recognises the published point.
        Stubs.gps(app, 41.9, 12.5, 8f);
        Flow.await("the published position", () -> {
            try {
                org.json.JSONObject member = mamma.rpc("h24_family_v1", "status", new org.json.JSONObject())
                        .getJSONArray("members").getJSONObject(0);
                return !member.isNull("point") && member.getJSONObject("point").getDouble("lat") == 41.9;
            } catch (Exception e) {
                return false;
            }
        });
        // Stopping the sharing ends it here at once and then on the backend (the revoke).
        shown("the sharing", "Interrompi condivisione");
        Screens.tap(root, "Interrompi condivisione");
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The pairing is removed from local state as soon as the main looper idles, before the
        // backend has heard anything.
        assertFalse(FamilyLocationService.state(app).contains("pairing"));
        Flow.await("the end of sharing", () -> {
            try {
                // The pending revoke remains in state until the backend confirms it, and then the
                // peer sees no members.
                return !FamilyLocationService.state(app).contains("revoke")
                        && mamma.rpc("h24_family_v1", "status", new org.json.JSONObject()).getJSONArray("members").length() == 0;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test public void aChildsExitAlertAndRouteReachTheParent() throws Exception {
        // The lock screen is reported as secure before the managed invite is created.
        shadowOf(app.getSystemService(android.app.KeyguardManager.class)).setIsDeviceSecure(true);
        shown("the family section", FamilyText.t(app, "noMembers"));
        Screens.tap(root, "Crea invito");
        android.app.AlertDialog invite = dialog();
        View form = invite.getWindow().getDecorView();
        Screens.fields(form).get(0).setText("Mamma");
        // Tapping the managed option reveals the second and third fields, which take the same
        // six-digit value twice.
        Screens.tap(form, FamilyText.t(app, "managed"));
        Screens.fields(form).get(1).setText("123456");
        Screens.fields(form).get(2).setText("123456");
        invite.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Flow.await("the invitation code", () -> dialog() != invite);
        java.util.regex.Matcher code = java.util.regex.Pattern.compile("[A-Z]{4}-[A-Z]{4}")
                .matcher(Screens.all(dialog().getWindow().getDecorView()));
        assertTrue(code.find());
        dialog().dismiss();

        Stubs.Peer child = new Stubs.Peer();
        String pairing = child.accept("Giulia", code.group());
        child.publish(pairing, 45.0, 9.0);
        // The child allows the route on the backend. The parent's switch below then turns it on
        // for that pairing.
        child.rpc("h24_family_route", "allow", new org.json.JSONObject().put("pairing", pairing));
        Screens.tap(root, "Aggiorna");
        shown("the child", "Giulia");

        // The exit alert: a 1 km zone around the child's position.
        Flow.await("the zone switch", () -> {
            android.widget.TextView toggle = Screens.find(root, FamilyText.t(app, "exitAlert"));
            return toggle != null && toggle.isEnabled();
        });
        Screens.tap(root, FamilyText.t(app, "exitAlert"));
        // The fourth item of the radius list is chosen, and the label then reads 1000 m.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        shown("the zone", FamilyText.t(app, "exitAlert") + " · 1000 m");
        // A move of 0.1 degrees of latitude from 45.0 to 45.1 is about 11 km, well outside the
        // 1000 m zone.
        child.publish(pairing, 45.1, 9.0);
        // The job is created directly and given a shadow-made JobParameters, instead of waiting
        // for the scheduler.
        FamilyExitJob exits = Robolectric.buildService(FamilyExitJob.class).create().get();
        exits.onStartJob(org.robolectric.shadow.api.Shadow.newInstanceOf(android.app.job.JobParameters.class));
        android.app.NotificationManager notices = app.getSystemService(android.app.NotificationManager.class);
        // The alert is a notification on the private_contact_exits channel whose text begins with
        // the child's name and a separator.
        Flow.await("the exit alert", () -> shadowOf(notices).getAllNotifications().stream().anyMatch(n ->
                "private_contact_exits".equals(n.getChannelId())
                        && n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString().startsWith("Giulia · ")));

        // The route: the child allowed it; the parent turns it on and opens the points.
        Screens.tap(root, FamilyText.t(app, "route"));
        Flow.await("the route dialog", () -> dialog() != null && dialog().isShowing());
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The switch's effect is checked on the backend: the child's sender status must report
        // enabled.
        Flow.await("the route on", () -> {
            try {
                return child.rpc("h24_family_route", "sender", new org.json.JSONObject().put("pairing", pairing)).getBoolean("enabled");
            } catch (Exception e) {
                return false;
            }
        });
        child.publish(pairing, 45.2, 9.1);
        android.app.AlertDialog before = dialog();
        // While the panel reloads after the new point, a tap is refused, so the wait taps again on
        // each poll until a different dialog is showing.
        Flow.await("the route dialog", () -> {
            if (dialog() != before && dialog().isShowing()) return true;
            Screens.tap(root, FamilyText.t(app, "route")); // refused while the panel reloads
            return false;
        });
        android.app.AlertDialog route = dialog();
        // The neutral button of the route dialog opens the list of recorded points.
        route.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        Flow.await("the recorded points", () -> dialog() != route);
        String points = Screens.all(dialog().getWindow().getDecorView());
        assertTrue(points, points.contains(FamilyText.t(app, "choosePoint")));
    }
}
