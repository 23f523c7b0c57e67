/*
 * Runs a user-started test that plays a bundled voice clip into a call the user placed by hand,
 * through LocalVoiceBridge. The constructor adds its controls to the given layout. It also adds a
 * button that asks for the default dialer role when that role is available but not held. Pressing
 * the test button checks the current call with privateCall, asks for confirmation, and then start
 * tracks that call, registers a callback, polls every 200 ms and connects the bridge. ready copies
 * the clip to a temporary file and hands it to the probe. call and bridge hold the running trial,
 * and finish is the one path that clears them and restores the controls.
 */
package it.vola.soccorsisilenziosi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.telecom.Call;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

/** Verifies local audio injection on a call manually placed to a real private phone. */
final class PrivateCallTrial implements LocalVoiceBridge.Listener {
    private final Activity activity;
    private final Button test;
    private final TextView status;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The call under test. It is null whenever no trial is running.
     */
    private Call call;
    /**
     * Set from start until finish. start returns early while it is set, so only one trial runs at
     * a time. Status callbacks compare against it to drop late updates.
     */
    private LocalVoiceBridge bridge;
    /**
     * Any state change rechecks the tracked call, and verifyCall ends the trial itself if the call
     * no longer matches. Destruction of the tracked call also ends it.
     */
    private final Call.Callback changes = new Call.Callback() {
        @Override public void onStateChanged(Call changed, int newState) { verifyCall(); }
        @Override public void onCallDestroyed(Call destroyed) {
            if (destroyed == call) finish("Chiamata terminata.");
        }
    };
    /**
     * Reschedules itself every 200 ms only while verifyCall returns true. A failed check stops the
     * loop, and finish also removes any pending run.
     */
    private final Runnable monitor = new Runnable() {
        @Override public void run() { if (verifyCall()) main.postDelayed(this, 200); }
    };

    PrivateCallTrial(Activity activity, LinearLayout controls) {
        this.activity = activity;
        RoleManager roleManager = activity.getSystemService(RoleManager.class);
        // The role button appears only when a RoleManager exists and the dialer role is available
        // but not already held.
        if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_DIALER)
                && !roleManager.isRoleHeld(RoleManager.ROLE_DIALER)) {
            Button choose = new Button(activity);
            choose.setText("Scegli H24-24 come app Telefono");
            choose.setAllCaps(false);
            controls.addView(choose);
            choose.setOnClickListener(view -> {
                try {
                    // The outcome arrives at the host activity's onActivityResult with request
                    // code 610. This class has no handler for it.
                    activity.startActivityForResult(
                            roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER), 610);
                } catch (RuntimeException exception) {
                    Toast.makeText(activity, "Apri le app predefinite nelle impostazioni del telefono.",
                            Toast.LENGTH_LONG).show();
                }
            });
            // Hides the button once the window regains focus and the role is held, for example
            // after returning from the role dialog.
            choose.getViewTreeObserver().addOnWindowFocusChangeListener(focus -> {
                if (focus && roleManager.isRoleHeld(RoleManager.ROLE_DIALER))
                    choose.setVisibility(View.GONE);
            });
        }
        test = new Button(activity);
        test.setText("Prova su un secondo telefono");
        test.setAllCaps(false);
        controls.addView(test);
        status = new TextView(activity);
        // A polite live region makes screen readers announce each status change.
        status.setAccessibilityLiveRegion(TextView.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setText("Chiama manualmente un tuo secondo telefono. Dopo la risposta, torna qui per inviare la frase di prova.");
        controls.addView(status);
        test.setOnClickListener(view -> confirm());
    }

    /**
     * Returns the only eligible call, or null. QuietInCallService must be running and must hold
     * exactly one call. That call must be active, not marked quiet by the service, and outgoing.
     * It must not be an emergency call, a conference, or part of a conference.
     */
    private Call privateCall() {
        QuietInCallService service = QuietInCallService.instance();
        if (service == null) return null;
        List<Call> calls = service.callsSnapshot();
        if (calls.size() != 1) return null;
        Call candidate = calls.get(0);
        Call.Details details = candidate.getDetails();
        if (candidate.getState() != Call.STATE_ACTIVE || service.isQuiet(candidate)
                || details == null || details.getCallDirection() != Call.Details.DIRECTION_OUTGOING
                || details.hasProperty(Call.Details.PROPERTY_NETWORK_IDENTIFIED_EMERGENCY_CALL)
                || details.hasProperty(Call.Details.PROPERTY_CONFERENCE)
                || candidate.getParent() != null || !candidate.getChildren().isEmpty()) return null;
        String number = QuietInCallService.number(candidate);
        // The number may start with one plus sign and must then have 7 to 15 digits: "+391234567"
        // passes with 9 digits, while "12345" or any number with spaces fails.
        if (number == null || !number.matches("\\+?[0-9]{7,15}")) return null;
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        if (telephony == null) return null;
        try {
            // Numbers the system classifies as emergency numbers are also rejected. Any exception
            // from that check makes the call ineligible too.
            if (telephony.isEmergencyNumber(number)) return null;
        } catch (RuntimeException ignored) {
            return null;
        }
        return candidate;
    }

    private void confirm() {
        Call selected = privateCall();
        if (selected == null) {
            status.setText("Serve una sola chiamata in uscita già risposta su un tuo telefono privato. Seleziona H24-24 come app Telefono per consentire la verifica.");
            return;
        }
        // The call chosen here is passed to start, which checks it again through verifyCall,
        // because the call may have changed while the dialog was open.
        new AlertDialog.Builder(activity)
                .setTitle("Inviare la frase di prova?")
                .setMessage("La frase «Questa è una prova di voce in chiamata, H ventiquattro» verrà provata nella chiamata a " +
                        QuietInCallService.number(selected) + ".")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("Invia prova", (dialog, choice) -> start(selected)).show();
    }

    private void start(Call selected) {
        // Ignores a second confirmation while a trial is already running.
        if (bridge != null) return;
        call = selected;
        // If the call no longer matches, verifyCall has already run finish, which resets the
        // button and status.
        if (!verifyCall()) return;
        test.setEnabled(false);
        status.setText("Verifica del canale audio della chiamata…");
        // Callbacks are delivered on the main handler, the same thread as the polling runnable, so
        // both see call and bridge from one thread.
        call.registerCallback(changes, main);
        main.post(monitor);
        // The bridge is created last. Its ready or failed callback drives the rest of the trial.
        bridge = new LocalVoiceBridge(activity, "trial", this);
        bridge.connect();
    }

    /**
     * Compares by identity: the tracked call must still be the object privateCall returns. A
     * second call, a hang-up, or leaving the active state makes them differ, and the trial ends.
     */
    private boolean verifyCall() {
        if (call == null) return false;
        if (call != privateCall()) {
            finish("La chiamata di prova è cambiata.");
            return false;
        }
        return true;
    }

    @Override public void ready(IVoiceProbe probe, String transport) {
        if (!verifyCall()) return;
        // Captures the current bridge so status updates from this attempt are ignored after finish
        // has cleared or replaced it.
        LocalVoiceBridge attempt = bridge;
        File temporary = null;
        try {
            // ParcelFileDescriptor.open needs a File, so the asset is first copied into a
            // temporary file in the cache directory.
            temporary = File.createTempFile("voice-trial-", ".wav", activity.getCacheDir());
            try (InputStream input = activity.getAssets().open("call_voice_test_it.wav");
                 FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at the end of the asset.
                for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
            }
            ParcelFileDescriptor pcm = ParcelFileDescriptor.open(temporary, ParcelFileDescriptor.MODE_READ_ONLY);
            try {
                // Status codes: 3 ends the trial with the listen-for-both-readings message, 4 or
                // higher ends it with the probe's message, and lower values only update the status
                // text. Every update is posted to the main handler.
                probe.play(pcm, new IVoiceStatus.Stub() {
                    @Override public void update(int state, String message) {
                        main.post(() -> {
                            if (attempt != bridge) return;
                            if (state == 3) finish("Prova terminata. Verifica sul secondo telefono se si sono sentite entrambe le letture.");
                            else if (state >= 4) finish(message);
                            else status.setText(message);
                        });
                    }
                });
            } finally { pcm.close(); }
        } catch (Exception exception) {
            // Any failure in creating the file, copying the asset or calling play ends the trial,
            // and the status shows the exception message.
            finish("Prova interrotta: " + exception.getMessage());
        } finally {
            if (temporary != null) temporary.delete();
        }
    }

    @Override public void failed(String message) { finish(message); }

    /**
     * Ends a running trial. It does nothing when neither a call nor a bridge is set.
     */
    void close() {
        if (call != null || bridge != null) finish("Prova interrotta.");
    }

    /**
     * Teardown in this order: stop polling, unregister the callback, clear call, then clear bridge
     * before closing the old one, so status updates arriving during or after close fail the
     * attempt check. Finally it re-enables the button and shows the message. Calling it again is
     * harmless.
     */
    private void finish(String message) {
        main.removeCallbacks(monitor);
        if (call != null) call.unregisterCallback(changes);
        call = null;
        LocalVoiceBridge old = bridge;
        bridge = null;
        if (old != null) old.close();
        test.setEnabled(true);
        status.setText(message);
    }
}
