/*
 * Wires CallVolumePolicy to Android: the inner port keeps the pending snapshot in shared
 * preferences under three keys, reads and writes the voice-call stream through AudioManager, and
 * asks TelecomManager whether a call is live. The public methods only delegate; beforeAlarmDial
 * runs the policy in pre-dial mode, and only when LocalVoiceSupport reports support.
 */
package it.vola.soccorsisilenziosi;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.telecom.TelecomManager;

/**
 * Thin Android adapter around the fail-closed {@link CallVolumePolicy}.
 *
 * <p>It intentionally preserves a pending reduction when hardware, interval,
 * read-back, persistence or permission checks do not prove the expected state.
 */
public final class CallVolumeController {
    private static final String PENDING = "simCallVolumePending";
    private static final String PREVIOUS = "simCallVolumePrevious";
    private static final String APPLIED = "simCallVolumeApplied";

    private final CallVolumePolicy policy;

    /**
     * Falls back to the given context when no application context is returned; the port keeps this
     * context for its whole life.
     */
    public CallVolumeController(Context ctx) {
        Context app = ctx.getApplicationContext();
        policy = new CallVolumePolicy(new AndroidPort(app != null ? app : ctx));
    }

    public boolean hasPending() {
        return policy.hasPending();
    }

    /** Lowers the call volume before an alarm call when local voice is supported. */
    public void beforeAlarmDial() {
        boolean supported = LocalVoiceSupport.supported();
        if (supported) policy.begin(supported);
    }

    /** Reduces the volume of an active call. */
    public String begin() {
        // Runs the policy in active-call mode, so it declines when no call is in progress.
        return policy.begin();
    }

    public String restoreIfOwned() {
        return policy.restoreIfOwned();
    }

    private static final class AndroidPort implements CallVolumePolicy.Port {
        private final Context ctx;
        private final SharedPreferences prefs;
        private final AudioManager am;
        private final TelecomManager tm;

        AndroidPort(Context ctx) {
            this.ctx = ctx;
            prefs = Prefs.get(ctx);
            am = ctx.getSystemService(AudioManager.class);
            tm = ctx.getSystemService(TelecomManager.class);
        }

        @Override public boolean onMainThread() {
            return Looper.myLooper() == Looper.getMainLooper();
        }

        @Override public boolean hasPending() {
            try {
                return prefs.getBoolean(PENDING, false);
            } catch (ClassCastException malformed) {
                // Unknown state is safer to treat as owned than to discard it.
                return prefs.contains(PENDING);
            }
        }

        /**
         * Null means no reduction is owned. A missing previous or applied value reads as -1, and a
         * wrongly typed entry yields (-1, -1); both fail Snapshot.valid, so the policy drops that
         * state instead of acting on it.
         */
        @Override public CallVolumePolicy.Snapshot load() {
            try {
                if (!prefs.getBoolean(PENDING, false)) return null;
                return new CallVolumePolicy.Snapshot(
                        prefs.getInt(PREVIOUS, -1), prefs.getInt(APPLIED, -1));
            } catch (ClassCastException malformed) {
                return new CallVolumePolicy.Snapshot(-1, -1);
            }
        }

        /**
         * All three keys go in one synchronous commit; a false result makes the policy leave the
         * volume untouched.
         */
        @Override public boolean save(CallVolumePolicy.Snapshot s) {
            return prefs.edit()
                    .putInt(PREVIOUS, s.previous)
                    .putInt(APPLIED, s.applied)
                    .putBoolean(PENDING, true)
                    .commit();
        }

        @Override public boolean clear() {
            return prefs.edit()
                    .remove(PENDING)
                    .remove(PREVIOUS)
                    .remove(APPLIED)
                    .commit();
        }

        /**
         * Each audio call goes through manager(), so a missing AudioManager surfaces as an
         * IllegalStateException that the policy catches and reports while keeping its state.
         */
        @Override public int minimum() { return manager().getStreamMinVolume(AudioManager.STREAM_VOICE_CALL); }
        @Override public int maximum() { return manager().getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL); }
        @Override public int current() { return manager().getStreamVolume(AudioManager.STREAM_VOICE_CALL); }
        /**
         * Flags of 0 change the volume without showing the system volume UI.
         */
        @Override public void set(int v) { manager().setStreamVolume(AudioManager.STREAM_VOICE_CALL, v, 0); }

        /**
         * Throws rather than returning false when telecom is missing or READ_PHONE_STATE is
         * revoked, so restoring does not proceed as if no call were active.
         */
        @Override public boolean inCall() {
            if (tm == null) throw new IllegalStateException("Servizio telefonico non disponibile");
            if (ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Permesso stato telefonico revocato");
            }
            return tm.isInCall();
        }

        private AudioManager manager() {
            if (am == null) throw new IllegalStateException("Servizio audio non disponibile");
            return am;
        }
    }
}
