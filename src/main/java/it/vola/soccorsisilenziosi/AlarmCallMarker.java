/*
 * prepare stores a random nonce, the normalized number and readings of both clocks in preferences,
 * then returns call options carrying the nonce in the outgoing-call extras. inspect reads that
 * record and classifies a Telecom call as the alarm call, a candidate still missing details, or
 * ordinary, each with an Italian reason. All three static entry points hold the class lock. A
 * runtime failure leaves prepare's options empty or inspect's result ordinary.
 */
package it.vola.soccorsisilenziosi;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telecom.Call;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.UUID;

/** Identifies an outgoing call requested by this application's stealth alarm
 * by a random nonce and the expected destination number stored when the call
 * is prepared. */
public final class AlarmCallMarker {
    /**
     * Key under which the nonce travels inside the call's extras.
     */
    private static final String NONCE = "it.vola.soccorsisilenziosi.ALARM_CALL_NONCE";
    /**
     * Preference keys of the pending request. Both uptime and wall-clock readings are kept so
     * AlarmCallPolicy can judge its age from both clocks.
     */
    private static final String PENDING_NONCE = "alarmCallNonce";
    private static final String PENDING_NUMBER = "alarmCallNumber";
    private static final String PENDING_ELAPSED = "alarmCallIssuedElapsed";
    private static final String PENDING_WALL = "alarmCallIssuedWall";

    private AlarmCallMarker() { }

    /** Stores a fresh nonce for the requested number and returns call options
     * carrying it. If the nonce cannot be stored, the returned options are
     * empty and the call is handled as an ordinary one. */
    public static synchronized Bundle prepare(Context context, String number) {
        Bundle result = new Bundle();
        String target = AlarmCallPolicy.normalizeNumber(number);
        // An empty number also erases any older pending request, so that request cannot match a
        // later call.
        if (target.isEmpty()) {
            clearPending(context);
            return result;
        }
        try {
            String nonce = UUID.randomUUID().toString();
            // commit is synchronous, so the nonce is handed out only after it has been stored; on
            // false the options stay empty.
            boolean stored = Prefs.get(context).edit()
                    .putString(PENDING_NONCE, nonce)
                    .putString(PENDING_NUMBER, target)
                    .putLong(PENDING_ELAPSED, SystemClock.elapsedRealtime())
                    .putLong(PENDING_WALL, System.currentTimeMillis())
                    .commit();
            if (!stored) {
                clearPending(context);
                return result;
            }
            Bundle outgoing = new Bundle();
            outgoing.putString(NONCE, nonce);
            // The nonce is nested under the outgoing-call extras key; nonceFromIntent looks both
            // there and at the top level of the intent extras.
            result.putBundle("android.telecom.extra.OUTGOING_CALL_EXTRAS", outgoing);
        } catch (RuntimeException ignored) {
            clearPending(context);
        }
        return result;
    }

    public static synchronized Inspection inspect(Context context, Call call) {
        try {
            SharedPreferences prefs = Prefs.get(context);
            String nonce = prefs.getString(PENDING_NONCE, null);
            String expected = prefs.getString(PENDING_NUMBER, null);
            long issuedElapsed = prefs.getLong(PENDING_ELAPSED, -1L);
            long issuedWall = prefs.getLong(PENDING_WALL, -1L);
            long nowElapsed = SystemClock.elapsedRealtime();
            long nowWall = System.currentTimeMillis();
            // Without a recent pending request, no call is treated as an alarm or a candidate.
            if (!AlarmCallPolicy.requestRecent(nonce, expected, issuedElapsed,
                    issuedWall, nowElapsed, nowWall))
                return new Inspection(false, false,
                        "Nessuna richiesta locale recente da identificare");
            if (call == null)
                return new Inspection(false, false, "Chiamata non disponibile");

            Call.Details details = call.getDetails();
            // Ringing or incoming calls are always ordinary, even while an alarm request is
            // pending.
            if (call.getState() == Call.STATE_RINGING
                    || (details != null && details.getCallDirection()
                    == Call.Details.DIRECTION_INCOMING))
                return new Inspection(false, false,
                        "Chiamata in arrivo: gestione ordinaria");

            // Missing details keep the call a candidate so a later inspection can decide.
            if (details == null) return new Inspection(false, true,
                    "Dettagli della chiamata non ancora disponibili");

            Uri handle = details.getHandle();
            // A handle with a scheme other than tel is ordinary; a null handle continues with an
            // unknown number.
            if (handle != null && !"tel".equalsIgnoreCase(handle.getScheme()))
                return new Inspection(false, false,
                        "Chiamata non telefonica: gestione ordinaria");

            String received = nonceFromIntent(details.getIntentExtras());
            // A nonce that is present must be the one stored for this request.
            if (received != null && !received.isEmpty()
                    && !nonce.equals(received))
                return new Inspection(false, false,
                        "Identificatore della chiamata diverso dalla richiesta locale");

            String calledNumber = handle == null ? ""
                    : AlarmCallPolicy.normalizeNumber(handle.getSchemeSpecificPart());
            // A handle whose number normalizes to empty cannot be checked and is treated as
            // ordinary.
            if (handle != null && calledNumber.isEmpty())
                return new Inspection(false, false,
                        "Numero della chiamata non verificabile");
            boolean sameNumber = equivalentNumber(context, expected, calledNumber);
            // An empty called number is not a mismatch, but it leaves sameNumber false, so the
            // call can at most stay a candidate.
            if (!calledNumber.isEmpty() && !sameNumber)
                return new Inspection(false, false,
                        "Numero della chiamata diverso dalla richiesta locale");
            boolean outgoing = details.getCallDirection()
                    == Call.Details.DIRECTION_OUTGOING;
            // A match needs the same number plus AlarmCallPolicy's check of nonce, direction and
            // age.
            boolean matched = sameNumber && AlarmCallPolicy.authenticRecent(
                    nonce, issuedElapsed, issuedWall, received, outgoing,
                    nowElapsed, nowWall);
            if (matched)
                return new Inspection(true, false,
                        "Allarme identificato con metadati della richiesta locale");
            // The reason names what is still awaited, tested in the order nonce, direction, then
            // number; the result is always a candidate.
            String reason = received == null || received.isEmpty()
                    ? "Identificatore locale non ancora ricevuto"
                    : !outgoing ? "Direzione della chiamata non ancora disponibile"
                    : "Numero della chiamata non ancora disponibile";
            return new Inspection(false, true, reason);
        } catch (RuntimeException ex) {
            return new Inspection(false, false,
                    "Metadati della chiamata non verificabili: "
                            + ex.getClass().getSimpleName());
        }
    }

    private static boolean equivalentNumber(Context context, String expected,
                                            String actual) {
        String left = AlarmCallPolicy.normalizeNumber(expected);
        String right = AlarmCallPolicy.normalizeNumber(actual);
        // Empty numbers never match, not even each other.
        if (left.isEmpty() || right.isEmpty()) return false;
        if (left.equals(right)) return true;
        // From Android 12, numbers that differ in form are compared using the SIM's two-letter
        // country code. Without a valid code, they count as different.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                TelephonyManager tm = context.getSystemService(TelephonyManager.class);
                String iso = tm == null ? null : tm.getSimCountryIso();
                if (iso != null && iso.matches("[a-zA-Z]{2}"))
                    return PhoneNumberUtils.areSamePhoneNumber(
                            left, right, iso.toLowerCase(Locale.ROOT));
            } catch (RuntimeException ignored) { }
        }
        return false;
    }

    private static String nonceFromIntent(Bundle extras) {
        if (extras == null) return null;
        // A top-level nonce wins over the nested one.
        if (extras.containsKey(NONCE)) return extras.getString(NONCE);
        Bundle outgoing = extras.getBundle("android.telecom.extra.OUTGOING_CALL_EXTRAS");
        return outgoing == null ? null : outgoing.getString(NONCE);
    }

    /** Forgets the pending alarm-call request. */
    public static synchronized void clearPending(Context context) {
        try {
            // commit is synchronous, so the request is gone before the lock is released; failures
            // are ignored.
            Prefs.get(context).edit()
                    .remove(PENDING_NONCE).remove(PENDING_NUMBER)
                    .remove(PENDING_ELAPSED).remove(PENDING_WALL)
                    .commit();
        } catch (RuntimeException ignored) { }
    }

    /**
     * Result of inspect. matched and candidate are never both true, and reason is a user-facing
     * Italian explanation.
     */
    public static final class Inspection {
        public final boolean matched;
        /**
         * True when the observed call could still be the alarm call but a
         * detail needed to confirm it is not available yet.
         */
        public final boolean candidate;
        public final String reason;

        private Inspection(boolean matched, boolean candidate, String reason) {
            this.matched = matched;
            this.candidate = candidate;
            this.reason = reason;
        }
    }
}
