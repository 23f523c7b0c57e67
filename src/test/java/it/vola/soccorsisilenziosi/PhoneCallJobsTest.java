/*
 * Drives the app's call handling the way Telecom would, inside Robolectric. `bindAsTelecom`
 * creates and binds QuietInCallService and attaches its phone listener. `call()` builds the
 * ParcelableCall objects that the shadow service adds. The tests then advance the main looper so
 * the service can post its notices or start the call screen. Each test opens CallActivity from the
 * intent the service produced and checks its text and controls. `start()` runs before each test to
 * reset the stubs and grant the permissions OnboardingJobsTest lists.
 */
package it.vola.soccorsisilenziosi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.telecom.Call;
import android.telecom.ParcelableCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone app's calls: QuietInCallService with its notices, and the in-call screen. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCallJobsTest {
    private Application app;

    /**
     * Runs before every test, so each one begins with fresh stubs and the onboarding permissions
     * already granted.
     */
    @Before public void start() {
        Stubs.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(OnboardingJobsTest.PERMISSIONS);
    }

    /**
     * Builds a call with hold and mute capabilities, an allowed tel: handle, empty lists and
     * bundles for the remaining fields, and the current time as creation time. State and direction
     * take Call constants, e.g. STATE_RINGING with DIRECTION_INCOMING for a ringing incoming call.
     */
    static ParcelableCall call(String id, int state, String number, int direction) {
        return new ParcelableCall.ParcelableCallBuilder().setId(id).setState(state)
                .setHandle(Uri.fromParts("tel", number, null)).setHandlePresentation(android.telecom.TelecomManager.PRESENTATION_ALLOWED).setCallDirection(direction)
                .setCapabilities(Call.Details.CAPABILITY_HOLD | Call.Details.CAPABILITY_MUTE)
                .setCannedSmsResponses(new java.util.ArrayList<>()).setChildCallIds(new java.util.ArrayList<>())
                .setConferenceableCallIds(new java.util.ArrayList<>()).setExtras(new android.os.Bundle())
                .setIntentExtras(new android.os.Bundle()).setDisconnectCause(new android.telecom.DisconnectCause(0))
                .setCreationTimeMillis(System.currentTimeMillis()).createParcelableCall();
    }

    /**
     * Lets the static helpers reach the application without the instance field.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Telecom binds the app's InCallService and listens to its Phone, as it does on a device. */
    static QuietInCallService bindAsTelecom() {
        QuietInCallService service = Robolectric.buildService(QuietInCallService.class,
                new Intent("android.telecom.InCallService")).create().bind().get();
        android.telecom.Phone phone = service.getPhone();
        // If binding left the service without a Phone, one is built by reflection around a shadow
        // InCallAdapter and stored in the service's mPhone field. This way the listener below has
        // a Phone to attach to.
        if (phone == null) {
            android.telecom.InCallAdapter adapter = org.robolectric.shadow.api.Shadow.newInstanceOf(android.telecom.InCallAdapter.class);
            phone = org.robolectric.util.ReflectionHelpers.callConstructor(android.telecom.Phone.class,
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.telecom.InCallAdapter.class, adapter),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, app().getPackageName()),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, 34));
            org.robolectric.util.ReflectionHelpers.setField(service, "mPhone", phone);
        }
        // Registers the service's own phone listener, so calls added to this Phone reach the
        // service's callbacks as they would from Telecom.
        phone.addListener(org.robolectric.util.ReflectionHelpers.getField(service, "mPhoneListener"));
        return service;
    }

    /**
     * Returns the first posted notification on the given channel; if there is none, the test fails
     * with the channel named.
     */
    private static Notification notice(String channel) {
        for (Notification n : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications())
            if (channel.equals(n.getChannelId())) return n;
        throw new AssertionError("no notice on " + channel);
    }

    @Test public void anIncomingCallIsNotifiedAndAnsweredOnTheCallScreen() throws Exception {
        QuietInCallService service = bindAsTelecom();
        shadowOf(service).addCall(call("tc1", Call.STATE_RINGING, "+393331112222", Call.Details.DIRECTION_INCOMING));
        // Three seconds of main-looper time let the service's posted work run, including posting
        // the incoming-call notice.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        Notification incoming = notice("incoming_calls");
        assertEquals("Chiamata in arrivo", incoming.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Rispondi", incoming.actions[0].title.toString());
        // The Rispondi action wraps an intent with action ANSWER. Opening CallActivity with it is
        // what tapping the action does.
        Intent answer = shadowOf(incoming.actions[0].actionIntent).getSavedIntent();
        assertEquals("ANSWER", answer.getAction());
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, answer).setup().get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(Screens.all(screen.getWindow().getDecorView()).contains("Chiamata in arrivo"));
    }

    @Test public void anOutgoingCallGetsItsScreenAndControls() {
        QuietInCallService service = bindAsTelecom();
        shadowOf(service).addCall(call("tc2", Call.STATE_DIALING, "+393334445555", Call.Details.DIRECTION_OUTGOING));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        // For an outgoing call the service must open the call screen by itself. The next started
        // activity is taken as that screen's intent.
        Intent open = shadowOf(app()).getNextStartedActivity();
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, open).setup().get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        View root = screen.getWindow().getDecorView();
        String shown = Screens.all(root);
        assertTrue(shown, shown.contains("+393334445555") && shown.contains("Chiamata in uscita"));
        assertEquals("Telefonata", notice("phone_call_controls").extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Tapping the speaker control must switch the service's audio route to the speaker.
        Screens.byDescription(root, "Vivavoce").performClick();
        assertEquals(android.telecom.CallAudioState.ROUTE_SPEAKER, service.getCallAudioState().getRoute());
    }
}
