package it.vola.soccorsisilenziosi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.function.Consumer;

/**
 * The companion's conversation, shared by CompanionActivity, GuideVoice and ProtectionService in
 * this process: its hold (a short lease renewed by the screen's heartbeat), its listen turns, a
 * raw-frame consumer per turn and the app's own voice. emergency() ends all of it at once.
 */
final class AssistantSession {
    /** Takes a raw 16 kHz frame; true when it consumed the frame. */
    interface FrameSink {
        boolean accept(short[] data, int count);
    }

    static final long LEASE_MS = 4_000L;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static long heldUntil;
    private static int turn;
    private static Consumer<String> listener;
    private static long listenUntil;
    private static FrameSink sink;
    private static int sinkTurn = -1;
    private static long speakingUntil;

    private AssistantSession() {
    }

    static synchronized void hold(Context context) {
        heldUntil = SystemClock.elapsedRealtime() + LEASE_MS;
    }

    static synchronized void release(Context context) {
        heldUntil = 0;
        endTurn();
    }

    static synchronized boolean active() {
        return SystemClock.elapsedRealtime() < heldUntil;
    }

    /** Opens a new turn; the first phrase offered for it reaches heard on the main thread. */
    static synchronized void listen(Consumer<String> heard, int timeoutMs) {
        turn++;
        listener = heard;
        listenUntil = SystemClock.elapsedRealtime() + timeoutMs;
        sink = null;
        sinkTurn = -1;
    }

    static synchronized int turn() {
        return turn;
    }

    static synchronized boolean wantsWords() {
        return listener != null && SystemClock.elapsedRealtime() < listenUntil;
    }

    static void offer(int forTurn, String text) {
        Consumer<String> heard;
        synchronized (AssistantSession.class) {
            if (forTurn != turn || text == null || text.trim().isEmpty() || !wantsWords()) return;
            heard = listener;
            listener = null;
        }
        String phrase = text.trim();
        MAIN.post(() -> heard.accept(phrase));
    }

    static synchronized void cancelFor(Context context) {
        endTurn();
    }

    static synchronized void attach(int forTurn, FrameSink consumer) {
        if (forTurn != turn) return;
        sink = consumer;
        sinkTurn = forTurn;
    }

    static boolean stream(int forTurn, short[] pcm, int count) {
        FrameSink consumer;
        synchronized (AssistantSession.class) {
            if (forTurn != sinkTurn || forTurn != turn) return false;
            consumer = sink;
        }
        return consumer != null && consumer.accept(pcm, count);
    }

    static synchronized void speakingFor(long ms) {
        speakingUntil = Math.max(speakingUntil, SystemClock.elapsedRealtime() + ms);
    }

    static synchronized boolean speaking() {
        return SystemClock.elapsedRealtime() < speakingUntil;
    }

    static synchronized void quiet() {
        speakingUntil = 0;
    }

    /** An alarm or a call: conversation, listening and speaking end now. */
    static synchronized void emergency() {
        heldUntil = 0;
        speakingUntil = 0;
        endTurn();
    }

    private static void endTurn() {
        turn++;
        listener = null;
        sink = null;
        sinkTurn = -1;
    }
}
