/*
 * Keeps an alarm call's audio on the earpiece or a wired headset through Telecom, using
 * CallEndpoint on Android 14 and later and CallAudioState routes before that. Each update and
 * Telecom callback stores the new state and calls drive. drive reads the current output and the
 * available earpiece and wired outputs, feeds them to AlarmRoutePolicy, asks Telecom for any route
 * the policy requests, then reschedules itself on the main handler. close stops routing for good.
 * A text status is kept for display and saved to preferences when it changes.
 */
package it.vola.soccorsisilenziosi;

import android.os.Build;
import android.os.Handler;
import android.os.OutcomeReceiver;
import android.os.SystemClock;
import android.telecom.CallAudioState;
import android.telecom.CallEndpoint;
import android.telecom.CallEndpointException;
import android.telecom.InCallService;

import java.util.ArrayList;
import java.util.List;

/** Owns per-call audio routing for the stealth-alarm call: asks Telecom to move
 * the call audio to the earpiece or a wired headset and reports the outcome. */
public final class AlarmAudioRouter {
    private final InCallService service;
    private final Handler main;
    /** Runs when Telecom confirms a call output different from the last
     * confirmed one. */
    private final Runnable confirmedRouteChanged;

    /**
     * Receives each observation and returns route-change requests; its enabled, confirmed and
     * exhausted states steer drive and diagnostic.
     */
    private final AlarmRoutePolicy policy = new AlarmRoutePolicy();
    private boolean closed;
    private boolean hasAlarm;
    private boolean hasOrdinary;
    /**
     * Last outputs reported by Telecom, copied into a new list. It is only filled on Android 14
     * and later.
     */
    private List<CallEndpoint> endpoints = new ArrayList<>();
    private CallEndpoint currentEndpoint;
    private CallAudioState legacyState;
    /**
     * Id of the output last confirmed, in "endpoint:" or "route:" form. It makes
     * confirmedRouteChanged run once per new output.
     */
    private String confirmedId;
    /**
     * A single Runnable instance, so removeCallbacks can cancel any pending check before another
     * is posted.
     */
    private final Runnable tick = this::drive;
    /**
     * Last status written to preferences, used to skip unchanged writes.
     */
    private String lastPublished = "";

    private String actualLabel = "non ancora comunicata";
    private String lastError = "";

    public AlarmAudioRouter(InCallService service, Handler main,
                            Runnable confirmedRouteChanged) {
        this.service = service;
        this.main = main;
        this.confirmedRouteChanged = confirmedRouteChanged;
    }

    public void update(boolean hasAlarm, boolean hasOrdinary) {
        if (closed) return;
        if (hasAlarm && !this.hasAlarm) {
            // A new alarm starts without the previous alarm's error.
            lastError = "";
        }
        this.hasAlarm = hasAlarm;
        this.hasOrdinary = hasOrdinary;
        policy.update(hasAlarm, hasOrdinary);
        // While the policy is disabled, pending checks are cancelled and the confirmation is
        // forgotten, so a later alarm reports its own confirmation.
        if (!policy.enabled()) {
            main.removeCallbacks(tick);
            confirmedId = null;
            return;
        }
        drive();
    }

    public void onCallAudioStateChanged(CallAudioState state) {
        if (closed) return;
        legacyState = state;
        drive();
    }

    public void onAvailableCallEndpointsChanged(List<CallEndpoint> available) {
        // Endpoint callbacks are ignored below Android 14, where drive reads CallAudioState
        // instead.
        if (closed || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            return;
        endpoints = available == null
                ? new ArrayList<>() : new ArrayList<>(available);
        drive();
    }

    public void onCallEndpointChanged(CallEndpoint endpoint) {
        if (closed || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            return;
        currentEndpoint = endpoint;
        drive();
    }

    public void close() {
        // Permanent: every entry point and both Telecom outcome callbacks check closed and do
        // nothing afterwards.
        closed = true;
        policy.close();
        main.removeCallbacks(tick);
        endpoints.clear();
        confirmedId = null;
    }

    private void drive() {
        if (closed) return;
        // Cancelling first leaves at most the one delay that schedule posts.
        main.removeCallbacks(tick);
        if (!policy.enabled()) return;
        String actual;
        String earpiece = null;
        String wired = null;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // A direct read wins over the last callback value; a null read keeps the callback
                // value.
                CallEndpoint observed = service.getCurrentCallEndpoint();
                if (observed != null) currentEndpoint = observed;
                actual = endpointId(currentEndpoint);
                actualLabel = endpointLabel(currentEndpoint);
                // Only the first earpiece and the first wired headset in the list are used.
                for (CallEndpoint endpoint : endpoints) {
                    if (endpoint == null) continue;
                    if (endpoint.getEndpointType()
                            == CallEndpoint.TYPE_EARPIECE && earpiece == null) {
                        earpiece = endpointId(endpoint);
                    } else if (endpoint.getEndpointType()
                            == CallEndpoint.TYPE_WIRED_HEADSET && wired == null) {
                        wired = endpointId(endpoint);
                    }
                }
            } else {
                CallAudioState observed = service.getCallAudioState();
                if (observed != null) legacyState = observed;
                actual = legacyState == null
                        ? null : routeId(legacyState.getRoute());
                actualLabel = legacyState == null
                        ? "non ancora comunicata" : routeLabel(legacyState.getRoute());
                if (legacyState != null) {
                    // Supported outputs come from the route bitmask. For example, a mask with
                    // earpiece and speaker yields an earpiece id but no wired id.
                    int supported = legacyState.getSupportedRouteMask();
                    if ((supported & CallAudioState.ROUTE_EARPIECE) != 0)
                        earpiece = routeId(CallAudioState.ROUTE_EARPIECE);
                    if ((supported & CallAudioState.ROUTE_WIRED_HEADSET) != 0)
                        wired = routeId(CallAudioState.ROUTE_WIRED_HEADSET);
                }
            }
        } catch (RuntimeException ex) {
            // Telecom getters can throw; report the route as unverifiable.
            lastError = "Uscita non verificabile ("
                    + ex.getClass().getSimpleName() + ")";
            // No tick is rescheduled here, so routing resumes only at the next update or Telecom
            // callback.
            return;
        }

        AlarmRoutePolicy.Request request = policy.observe(
                SystemClock.elapsedRealtime(), actual, earpiece, wired);
        if (policy.confirmed()) {
            // Repeated drives on the same confirmed output do not run the callback again.
            if (!actual.equals(confirmedId)) {
                confirmedId = actual;
                lastError = "";
                confirmedRouteChanged.run();
            }
        } else {
            confirmedId = null;
        }

        if (request != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // The request names an output by id, so it is matched back to the current
                    // list. If the output is gone, the attempt is reported as failed.
                    CallEndpoint target = null;
                    for (CallEndpoint endpoint : endpoints) {
                        if (endpoint != null && request.target.equals(endpointId(endpoint))) {
                            target = endpoint;
                            break;
                        }
                    }
                    if (target == null) {
                        fail(request.token, "Uscita richiesta non più disponibile");
                        return;
                    }
                    final AlarmRoutePolicy.Request issued = request;
                    // Telecom delivers the outcome through the main handler.
                    service.requestCallEndpointChange(
                            target, command -> main.post(command),
                            new OutcomeReceiver<Void, CallEndpointException>() {
                                @Override public void onResult(Void result) {
                                    // A new drive starts only if policy.accepted returns true for
                                    // this request's token.
                                    if (!closed && policy.accepted(issued.token))
                                        drive();
                                }

                                @Override public void onError(
                                        CallEndpointException error) {
                                    fail(issued.token, "Cambio uscita non riuscito"
                                            + " (codice " + error.getCode() + ")");
                                }
                            });
                } else {
                    // The legacy call has no outcome callback; success shows up only when a later
                    // CallAudioState reports the new route.
                    service.setAudioRoute(request.target.equals(
                            routeId(CallAudioState.ROUTE_EARPIECE))
                            ? CallAudioState.ROUTE_EARPIECE
                            : CallAudioState.ROUTE_WIRED_HEADSET);
                }
            } catch (RuntimeException ex) {
                fail(request.token, "Cambio uscita non riuscito ("
                        + ex.getClass().getSimpleName() + ")");
                return;
            }
        }
        // Reached with or without a request: the status is published and the next check is armed.
        schedule();
    }

    private void fail(long token, String error) {
        // The error is recorded only when the policy takes the failure for this token, so a
        // failure it rejects leaves the status unchanged.
        if (!closed && policy.failed(token, SystemClock.elapsedRealtime())) {
            lastError = error;
            schedule();
        }
    }

    private void schedule() {
        publish();
        main.removeCallbacks(tick);
        // A negative delay from the policy means no further check is scheduled.
        long delay = policy.nextDelay(SystemClock.elapsedRealtime());
        if (!closed && delay >= 0) main.postDelayed(tick, delay);
    }

    private void publish() {
        String value = diagnostic();
        if (!value.equals(lastPublished)) {
            lastPublished = value;
            // The key holds the same text as diagnostic, and apply writes it in the background.
            Prefs.get(service).edit().putString("callRouteStatus", value).apply();
        }
    }

    /** True while an alarm call is waiting for Telecom to confirm the preferred
     * route and further attempts are still possible. */
    public boolean isResolvingRoute() {
        return policy.enabled() && policy.preferred() != null
                && !policy.confirmed() && !policy.exhausted();
    }

    public String diagnostic() {
        // Cases are tested in priority order: inactive, suspended by another call, confirmed, no
        // preferred output, attempts exhausted, and finally waiting with the last error if there
        // is one.
        if (closed || !hasAlarm) return "Gestione uscita chiamata non attiva";
        if (hasOrdinary) return "Gestione uscita sospesa: altra telefonata in corso";
        if (policy.confirmed())
            return "Uscita confermata: " + actualLabel
                    + ". Il minimo telefonico può essere udibile.";
        if (policy.preferred() == null)
            return "Auricolare o cuffia cablata non disponibili; uscita attuale: " + actualLabel;
        if (policy.exhausted())
            return "Cambio uscita non confermato dopo " + policy.attempts()
                    + " tentativi; uscita attuale: " + actualLabel;
        return (lastError.isEmpty() ? "Cambio verso auricolare/cuffia cablata in attesa"
                : lastError) + "; uscita attuale: " + actualLabel;
    }

    private static String endpointId(CallEndpoint endpoint) {
        // The prefixes keep endpoint ids and legacy route ids distinct, so the two kinds never
        // compare equal.
        return endpoint == null ? null : "endpoint:" + endpoint.getIdentifier();
    }

    private static String endpointLabel(CallEndpoint endpoint) {
        if (endpoint == null) return "non ancora comunicata";
        int type = endpoint.getEndpointType();
        if (type == CallEndpoint.TYPE_EARPIECE) return "auricolare telefonico";
        if (type == CallEndpoint.TYPE_BLUETOOTH) return "Bluetooth";
        if (type == CallEndpoint.TYPE_WIRED_HEADSET) return "cuffia cablata";
        if (type == CallEndpoint.TYPE_SPEAKER) return "vivavoce";
        if (type == CallEndpoint.TYPE_STREAMING) return "dispositivo di streaming";
        return "uscita del sistema";
    }

    private static String routeId(int route) {
        return "route:" + route;
    }

    private static String routeLabel(int route) {
        if (route == CallAudioState.ROUTE_EARPIECE) return "auricolare telefonico";
        if (route == CallAudioState.ROUTE_BLUETOOTH) return "Bluetooth";
        if (route == CallAudioState.ROUTE_WIRED_HEADSET) return "cuffia cablata";
        if (route == CallAudioState.ROUTE_SPEAKER) return "vivavoce";
        return "uscita del sistema";
    }

}
