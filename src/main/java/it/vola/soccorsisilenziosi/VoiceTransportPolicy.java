package it.vola.soccorsisilenziosi;

/** When the local voice may be written into the call uplink. */
final class VoiceTransportPolicy {
    /** Two passes of the message, the route wait and the gap; under AlarmVoiceController's 200 s. */
    static final long LIMIT_MS = 150_000L;

    private VoiceTransportPolicy() {
    }

    /** The transport is written for Android 12 (API 31 and 32). */
    static boolean supportedSdk(int sdkInt) {
        return sdkInt == 31 || sdkInt == 32;
    }

    static boolean canWrite(boolean canceled, boolean inCall, boolean routedToTelephony,
            long elapsedMs) {
        return !canceled && inCall && routedToTelephony && elapsedMs >= 0 && elapsedMs <= LIMIT_MS;
    }
}
