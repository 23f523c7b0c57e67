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
        android.app.Activity redirect = Robolectric.buildActivity(FamilyActivity.class).setup().get();
        Intent settings = shadowOf(redirect).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, settings).setup().visible().get();
        root = main.getWindow().getDecorView();
    }

    private void shown(String what, String text) {
        Flow.await(what, () -> {
            root.getViewTreeObserver().dispatchOnGlobalLayout();
            return Screens.all(root).contains(text);
        });
    }

    private static android.app.AlertDialog dialog() {
        return (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
    }

    @Test public void anInviteIsAcceptedAndTheMemberShowsItsLastPosition() throws Exception {
        shown("the family section", FamilyText.t(app, "noMembers"));
        Screens.tap(root, "Crea invito");
        android.app.AlertDialog invite = dialog();
        Screens.fields(invite.getWindow().getDecorView()).get(0).setText("Maria");
        invite.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Flow.await("the invitation code", () -> dialog() != invite);
        String text = Screens.all(dialog().getWindow().getDecorView());
        java.util.regex.Matcher code = java.util.regex.Pattern.compile("[A-Z]{4}-[A-Z]{4}").matcher(text);
        assertTrue(text, code.find());

        Stubs.Peer luca = new Stubs.Peer();
        String pairing = luca.rpc("h24_family_v1", "accept", new org.json.JSONObject().put("name", "Luca")
                .put("code", code.group()).put("consent", true)).getString("pairing");
        luca.rpc("h24_family_v1", "publish", new org.json.JSONObject().put("pairing", pairing)
                .put("lat", 45.46).put("lng", 9.19).put("accuracy", 12.0).put("time", System.currentTimeMillis() / 1000));
        dialog().dismiss();
        Screens.tap(root, "Aggiorna");
        shown("the member", "Luca");
        assertTrue(Screens.all(root).contains(FamilyText.t(app, "ago")));
        // Disconnecting the member, after a confirmation.
        Screens.tap(root, "Scollega");
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shown("no member", FamilyText.t(app, "noMembers"));
        assertEquals(0, luca.rpc("h24_family_v1", "status", new org.json.JSONObject()).getString("viewer").length());
    }

    @Test public void anEnteredInvitationStartsSharingPositions() throws Exception {
        Stubs.Peer mamma = new Stubs.Peer();
        String code = mamma.rpc("h24_family_v1", "invite", new org.json.JSONObject().put("name", "Mamma")).getString("code");
        shown("the family section", FamilyText.t(app, "noMembers"));
        Screens.tap(root, "Inserisci invito");
        android.app.AlertDialog join = dialog();
        java.util.List<android.widget.EditText> typed = Screens.fields(join.getWindow().getDecorView());
        typed.get(0).setText("Maria");
        typed.get(1).setText(code.substring(0, 4) + "-" + code.substring(4));
        join.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Flow.await("the preview", () -> dialog() != join);
        assertTrue(Screens.all(dialog().getWindow().getDecorView()).contains("Mamma"));
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Flow.await("the pairing", () -> !app.getSharedPreferences("h24-family", 0).getString("pairing", "").isEmpty());
        Intent sharing;
        do sharing = shadowOf(app).getNextStartedService();
        while (sharing != null && !FamilyLocationService.class.getName().equals(sharing.getComponent().getClassName()));
        assertTrue("the sharing service is started", sharing != null);
        Robolectric.buildService(FamilyLocationService.class, sharing).create().startCommand(0, 1);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(41.9);
        here.setLongitude(12.5);
        here.setAccuracy(8f);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(android.location.LocationManager.class))
                .simulateLocation(here);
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
        assertFalse(FamilyLocationService.state(app).contains("pairing"));
        Flow.await("the end of sharing", () -> {
            try {
                return !FamilyLocationService.state(app).contains("revoke")
                        && mamma.rpc("h24_family_v1", "status", new org.json.JSONObject()).getJSONArray("members").length() == 0;
            } catch (Exception e) {
                return false;
            }
        });
    }
}
