/*
 * Chooses the starting session mode from the previous mode name, whether a voice profile exists
 * and is trained, and whether activation was explicit. The four-argument form always requires
 * voice.
 */
package it.vola.soccorsisilenziosi;

public final class ActivationFlow {
    public static SessionState.Mode initial(String old, boolean profile,
                                            boolean trained, boolean explicit) {
        return initial(old, profile, trained, explicit, true);
    }

    public static SessionState.Mode initial(String old, boolean profile,
                                            boolean trained, boolean explicit,
                                            boolean requireVoice) {
        // A non-explicit start after practice, enrolment or pause stays paused, whatever the other
        // flags say. For example, old "PRACTICE_2" with explicit false gives PAUSED. old must be
        // non-null whenever explicit is false.
        if (!explicit && canBePaused(old)) return SessionState.Mode.PAUSED;
        if (!requireVoice) return SessionState.Mode.LIVE;
        if (!profile) return SessionState.Mode.NEED_ENROLL;
        return trained ? SessionState.Mode.LIVE : SessionState.Mode.NEED_PRACTICE;
    }

    private static boolean canBePaused(String mode) {
        return mode.startsWith("PRACTICE") || mode.equals("ENROLL")
                || mode.equals("PAUSED");
    }
}
