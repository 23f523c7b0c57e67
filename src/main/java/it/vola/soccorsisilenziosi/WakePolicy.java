/*
 * Decides whether a heard code must also match the enrolled voice: always during enrolment, in
 * live use and code practice when voice is required, and in code practice during enrolment
 * practice; never in danger practice.
 */
package it.vola.soccorsisilenziosi;

/** When a heard code must also match the enrolled voice. */
final class WakePolicy {
    private WakePolicy() {
    }

    static boolean verifyVoice(SessionState.Mode mode, boolean voiceRequired,
            boolean enrollmentPractice) {
        if (mode == SessionState.Mode.ENROLL) return true;
        if ((mode == SessionState.Mode.LIVE || mode == SessionState.Mode.PRACTICE_CODE)
                && voiceRequired) return true;
        return mode == SessionState.Mode.PRACTICE_CODE && enrollmentPractice;
    }
}
