/*
 * Speaks assistant and guide text aloud, one chunk at a time. begin splits the text into a queue,
 * and next takes each chunk in turn. A chunk goes to the bundled or installed Italian voice, whose
 * audio a MediaPlayer plays, or else to the device TextToSpeech engine; its completion calls next
 * again until the queue is empty and the done callback runs. Every async callback carries the
 * generation and chunk serial it started with and is dropped once stop or a later chunk changes
 * them. A static owner lets one instance speak at a time, and a repeating guard stops output
 * whenever allowed turns false.
 */
package it.vola.soccorsisilenziosi;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SharedMemory;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.system.ErrnoException;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

final class GuideVoice {
    /**
     * Longest chunk split produces, in chars; longer text is cut near a sentence end at or below
     * this length.
     */
    static final int CHUNK_LIMIT = 210;
    /**
     * Weak set of live instances, so stopAll can reach them without keeping collected instances
     * alive; close also removes its instance explicitly.
     */
    private final static Set<GuideVoice> ALL =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Instance currently speaking: begin and previewSample stop any other owner first, and stop
     * clears it and quiets the session only when this instance holds it.
     */
    private static GuideVoice owner;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context appContext;
    private final Runnable speechChanged;
    private final AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
    private final ArrayDeque<String> chunks = new ArrayDeque<>();
    private final ItalianVoiceClient nativeVoice;
    private final Runnable releaseIdleVoice;
    private String current = "";
    private final Runnable watchdog = this::unavailable;
    /**
     * Runs 250 ms after each chunk starts and then every 900 ms while a chunk is current. It stops
     * everything once allowed turns false, for example when the music volume drops to zero, and
     * refreshes the session's speaking window only while sound has actually started.
     */
    private final Runnable guard = new Runnable() {
        @Override public void run() {
            if (current.isEmpty()) return;
            if (!allowed()) { stop(); return; }
            if (outputActive) AssistantSession.speakingFor(3_000);
            main.postDelayed(this, 900);
        }
    };
    /**
     * Done callback of the text being spoken; cleared by stop or just before it runs.
     */
    private Runnable finished;
    private Runnable prepareTimeout;
    private MediaPlayer player;
    private VoiceAudioSource source;
    private TextToSpeech tts;
    private int ttsInit;
    private boolean ttsReady;
    private boolean skipPack;
    private boolean closed;
    // Monotonic identity used to reject callbacks from stopped or replaced audio.
    private volatile int generation;
    /**
     * Bumped for each chunk and each preview, so a late reply for an earlier chunk of the same
     * text fails isCurrent.
     */
    private int chunkSerial;
    /**
     * True from speakLocal until the chunk ends or stops; the engine-init callback uses it to
     * decide between speaking and shutting the fresh engine down.
     */
    private boolean phonePending;
    /**
     * Set only after a player or utterance has actually started, and cleared when the player is
     * released or the next chunk begins.
     */
    private boolean outputActive;
    /**
     * Chooses which enabled setting voiceEnabled consults.
     */
    private boolean conversation;

    GuideVoice(Context context, Runnable speechChanged) {
        conversation = context instanceof CompanionActivity;
        appContext = context.getApplicationContext();
        this.speechChanged = speechChanged;
        nativeVoice = new ItalianVoiceClient(appContext);
        // Idle release of the native voice, posted 15 s after speech ends and cancelled while a
        // native phrase is requested.
        releaseIdleVoice = nativeVoice::close;
        ALL.add(this);
    }

    GuideVoice(Context context) { this(context, null); }

    /**
     * Stays true during the 650 ms between the last chunk and the done callback, because finished
     * is cleared only when that callback runs.
     */
    boolean hasPendingSpeech() { return !current.isEmpty() || finished != null; }

    private void notifySpeechChanged() {
        if (speechChanged != null) speechChanged.run();
    }

    void say(String text) { say(text, null); }

    void sayLocal(String text) { begin(text, null); }

    void say(String text, Runnable done) { begin(text, done); }

    private void begin(String text, Runnable done) {
        // stop runs first, so any earlier text and its callbacks are dropped even when this text
        // is then refused.
        stop();
        if (closed) return;
        if (text == null || text.trim().isEmpty()) return;
        // While muted, done still runs at once if the voice feature is enabled and safe, so a
        // waiting flow continues silently; when allowed is false for another reason, done never
        // runs.
        if (muted(appContext)) {
            if (done != null && voiceEnabled() && !AssistantInfo.unsafe(appContext)) done.run();
            return;
        }
        if (!allowed()) return;
        if (owner != null && owner != this) owner.stop();
        owner = this;
        finished = done;
        skipPack = false;
        String cleaned = text.trim();
        // With the bundled Italian voice, a long text gets a short first sentence.
        boolean it = "it".equals(CompanionLanguage.code(appContext))
                && ItalianVoice.bundled(appContext, CompanionLanguage.voice(appContext));
        // Example: a 300-char text with a period at index 60 followed by a space yields a 61-char
        // first chunk, and the trimmed rest goes to split. Only punctuation at indexes 48 to 119
        // counts, and i + 1 stays in range because the length exceeds 130.
        if (it && cleaned.length() > 130) {
            for (int i = 48; i < 120; i++) {
                if (".!?".indexOf(cleaned.charAt(i)) >= 0 &&
                        Character.isWhitespace(cleaned.charAt(i + 1))) {
                    chunks.add(cleaned.substring(0, i + 1));
                    cleaned = cleaned.substring(i + 1).trim();
                    break;
                }
            }
        }
        chunks.addAll(split(cleaned));
        // Uses the generation just bumped by stop, so callbacks from the older text carry a
        // smaller number.
        next(generation);
    }

    /**
     * Cuts just after the last sentence end or newline followed by whitespace, searching index 209
     * down to 45. Failing that, it cuts at the last space at or before index 210, and failing
     * that, hard at 210, or at 209 so a surrogate pair stays whole. Example: 500 chars whose last
     * qualifying period is at 150 give a 151-char piece, then the trimmed rest is split again.
     */
    static java.util.List<String> split(String text) {
        java.util.List<String> out = new java.util.ArrayList<>();
        String s = text;
        while (s.length() > CHUNK_LIMIT) {
            int cut = -1;
            for (int i = CHUNK_LIMIT - 1; i >= 45; i--) {
                if (".!?\n".indexOf(s.charAt(i)) >= 0 &&
                        Character.isWhitespace(s.charAt(i + 1))) {
                    cut = i + 1;
                    break;
                }
            }
            if (cut < 0) cut = s.lastIndexOf(' ', CHUNK_LIMIT);
            // Covers both no space at all and a space at index 0, which would give an empty piece.
            if (cut < 1) {
                cut = Character.isHighSurrogate(s.charAt(CHUNK_LIMIT - 1))
                        ? CHUNK_LIMIT - 1 : CHUNK_LIMIT;
            }
            out.add(s.substring(0, cut).trim());
            s = s.substring(cut).trim();
        }
        if (!s.isEmpty()) out.add(s);
        return out;
    }

    private void next(int id) {
        if (id != generation || closed) return;
        if (!allowed()) {
            stop();
            return;
        }
        // The new serial makes callbacks for the previous chunk stale even though the generation
        // is unchanged.
        chunkSerial++;
        phonePending = false;
        outputActive = false;
        main.removeCallbacks(watchdog);
        current = chunks.pollFirst();
        // Queue exhausted: the native voice is released after 15 s idle, and done runs 650 ms
        // later only if no stop intervened and output is still allowed.
        if (current == null) {
            current = "";
            scheduleVoiceRelease();
            AssistantSession.speakingFor(550);
            Runnable done = finished;
            main.removeCallbacks(guard);
            if (done != null) {
                main.postDelayed(() -> {
                    if (id != generation) return;
                    finished = null;
                    if (allowed()) done.run();
                    notifySpeechChanged();
                }, 650);
            }
            notifySpeechChanged();
            return;
        }
        notifySpeechChanged();
        startGuard();
        String voice = CompanionLanguage.voice(appContext);
        // skipPack is set by fallback, so once the native voice fails the rest of this text uses
        // the device engine; begin resets it.
        boolean nativeVoice = !skipPack && "it".equals(CompanionLanguage.code(appContext))
                && (ItalianVoice.bundled(appContext, voice) ||
                ItalianVoice.installed(appContext, voice));
        if (!nativeVoice) {
            speakLocal(id);
            return;
        }
        int serial = chunkSerial;
        // Cancelled so the native client is not closed by the idle release while this phrase is
        // being generated.
        main.removeCallbacks(releaseIdleVoice);
        Log.i("H24Voice", "requesting native phrase");
        this.nativeVoice.generate(voice, current, audio -> {
            // A reply for a stale chunk, or one arriving after output was disallowed, still owns
            // its shared memory and must close it. stop runs only when the chunk is still current,
            // meaning the cause was allowed().
            if (!isCurrent(id, serial) || !allowed()) {
                if (audio != null) audio.close();
                if (isCurrent(id, serial)) stop();
                return;
            }
            if (audio == null) fallback(id, serial);
            else playAudio(id, serial, audio, 0);
        });
    }

    private boolean isCurrent(int id, int serial) {
        // stop empties current, so after it every pending check here fails.
        return !closed && id == generation && serial == chunkSerial && !current.isEmpty();
    }

    private void startGuard() {
        main.removeCallbacks(guard);
        main.postDelayed(guard, 250);
    }

    private void armWatchdog(long ms) {
        main.removeCallbacks(watchdog);
        main.postDelayed(watchdog, ms);
    }

    private void scheduleVoiceRelease() {
        // Closes the idle native voice after 15 seconds.
        main.removeCallbacks(releaseIdleVoice);
        main.postDelayed(releaseIdleVoice, 15_000);
    }

    private void fallback(int id, int serial) {
        if (!isCurrent(id, serial)) return;
        Log.w("H24Voice", "switching to device voice");
        // Released before switching, so the old player's listeners can no longer match player.
        releasePlayer();
        if (!allowed()) { stop(); return; }
        skipPack = true;
        speakLocal(id);
    }

    void previewSample(int rawResource, String fallbackText) {
        stop();
        if (closed || fallbackText == null || fallbackText.trim().isEmpty() || !allowed()) return;
        if (owner != null && owner != this) owner.stop();
        owner = this;
        // The text is kept in current so that a failed sample is spoken by the device engine
        // instead; after the sample completes, next finds an empty queue and ends normally.
        current = fallbackText;
        startGuard();
        notifySpeechChanged();
        playAudio(generation, ++chunkSerial, null, rawResource);
    }

    private void playAudio(int id, int serial, SharedMemory audio, int rawResource) {
        // The previous player and its audio source are closed and player is reset, so listeners of
        // the old player fail their identity checks.
        releasePlayer();
        try {
            // Once wrapped, the shared memory belongs to source and is closed by releasePlayer.
            if (audio != null) source = new VoiceAudioSource(audio);
            MediaPlayer next = new MediaPlayer();
            player = next;
            next.setAudioAttributes(attrs);
            next.setOnPreparedListener(ready -> {
                if (player != ready || !isCurrent(id, serial)) return;
                clearPrepareTimeout();
                if (!allowed()) { stop(); return; }
                try {
                    // Example: a 3,000 ms clip arms the watchdog for 7,500 ms; any clip up to
                    // 1,500 ms gets the 6,000 ms minimum.
                    armWatchdog(Math.max(6_000, ready.getDuration() + 4_500L));
                    outputActive = true;
                    AssistantSession.speakingFor(3_000);
                    ready.start();
                    Log.i("H24Voice", "player started, duration=" + ready.getDuration() + "ms");
                } catch (RuntimeException e) {
                    fallback(id, serial);
                }
            });
            next.setOnCompletionListener(done -> {
                if (player == done && isCurrent(id, serial)) {
                    Log.i("H24Voice", "player completed");
                    releasePlayer();
                    next(id);
                }
            });
            next.setOnErrorListener((failed, what, extra) -> {
                if (player == failed) {
                    Log.e("H24Voice", "player error " + what + "/" + extra);
                    fallback(id, serial);
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            if (source != null) {
                next.setDataSource(source);
            } else {
                try (android.content.res.AssetFileDescriptor fd =
                             appContext.getResources().openRawResourceFd(rawResource)) {
                    next.setDataSource(fd.getFileDescriptor(),
                            fd.getStartOffset(), fd.getLength());
                }
            }
            // If preparation has not finished 4.5 s later and this player is still the current
            // one, the chunk moves to the device engine.
            prepareTimeout = () -> {
                if (player == next) fallback(id, serial);
            };
            main.postDelayed(prepareTimeout, 4_500);
            next.prepareAsync();
        } catch (IOException | ErrnoException | RuntimeException e) {
            Log.e("H24Voice", "player setup failed: " + e.getClass().getSimpleName());
            // Closes the shared memory here only when it was never wrapped; a wrapped one is
            // closed by releasePlayer inside fallback.
            if (audio != null && source == null) audio.close();
            fallback(id, serial);
        }
    }

    private void clearPrepareTimeout() {
        if (prepareTimeout != null) {
            main.removeCallbacks(prepareTimeout);
            prepareTimeout = null;
        }
    }

    private void releasePlayer() {
        clearPrepareTimeout();
        MediaPlayer old = player;
        // Cleared before release so a callback racing with release fails the player identity
        // check.
        player = null;
        if (old != null) try { old.release(); } catch (RuntimeException ignored) {}
        if (source != null) {
            source.close();
            source = null;
        }
        outputActive = false;
    }

    private void speakLocal(int id) {
        if (id != generation || current.isEmpty() || !allowed()) return;
        // Marks a device utterance as wanted. The 8.5 s watchdog covers engine init and the start
        // of speech, and onStart later re-arms it.
        phonePending = true;
        armWatchdog(8_500);
        if (ttsReady) {
            playLocal(id);
        } else if (tts == null) {
            // The init number lets the callback ignore itself if releaseTts ran or a newer engine
            // was created meanwhile.
            int init = ++ttsInit;
            try {
                tts = new TextToSpeech(appContext, status -> main.post(() -> {
                    if (closed || tts == null || init != ttsInit) return;
                    if (status != TextToSpeech.SUCCESS) {
                        if (phonePending) unavailable();
                        else releaseTts();
                    } else {
                        ttsReady = true;
                        // Uses the current generation, since the chunk that triggered init may
                        // have been replaced while the engine started.
                        if (phonePending && !current.isEmpty() && allowed()) playLocal(generation);
                    }
                }));
            } catch (RuntimeException e) { unavailable(); }
        }
    }

    private void releaseTts() {
        // Bumping ttsInit disowns any init callback still pending for the old engine.
        ttsInit++;
        TextToSpeech old = tts;
        tts = null;
        ttsReady = false;
        if (old != null) try { old.shutdown(); } catch (RuntimeException ignored) {}
    }

    /**
     * Prefers the best offline voice from selectLocalVoice. Otherwise it sets the language and
     * accepts only a non-network voice of that language or, when no voice is reported, a locale
     * offering the embeddedTts feature; setLanguage returns a negative code for missing or
     * unsupported data.
     */
    private boolean configureLocalVoice(String code, boolean female) {
        Voice selected = selectLocalVoice(tts.getVoices(), code, female);
        if (selected == null || tts.setVoice(selected) != TextToSpeech.SUCCESS) {
            Locale locale = Locale.forLanguageTag(code);
            int result = tts.setLanguage(locale);
            if (result < 0) return false;
            selected = tts.getVoice();
            if (selected != null) {
                if (selected.isNetworkConnectionRequired() ||
                        !code.equals(selected.getLocale().getLanguage())) return false;
            } else {
                Set<String> features = tts.getFeatures(locale);
                if (features == null || !features.contains("embeddedTts")) return false;
            }
        }
        tts.setSpeechRate(0.96f);
        float pitch = female ? 1.06f : 0.94f;
        // A rank of 2 or more means the voice name already matches the wanted gender, so pitch
        // stays neutral.
        if (selected != null && voiceRank(selected, female) >= 2) pitch = 1.0f;
        tts.setPitch(pitch);
        tts.setAudioAttributes(attrs);
        return true;
    }

    private void playLocal(int id) {
        if (!phonePending || !allowed()) return;
        try {
            if (!configureLocalVoice(CompanionLanguage.code(appContext),
                    "female".equals(CompanionLanguage.voice(appContext)))) {
                unavailable();
                return;
            }
            int serial = chunkSerial;
            // Example: generation 7 and chunk 12 give h24-7-12, so progress events from any
            // earlier utterance are ignored.
            String utterance = "h24-" + id + "-" + serial;
            // Listener callbacks may arrive off the main thread and are posted back to it before
            // touching state.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String started) { main.post(() -> {
                        if (isCurrent(id, serial) && utterance.equals(started)) {
                            outputActive = true;
                            AssistantSession.speakingFor(3_000);
                            // Example: 100 chars give 29,000 ms, while anything under 24 chars
                            // gets the 10,000 ms floor.
                            armWatchdog(Math.max(10_000, current.length() * 250L + 4_000));
                        }
                    }); }
                @Override public void onDone(String done) { main.post(() -> {
                        if (isCurrent(id, serial) && utterance.equals(done)) next(id);
                    }); }
                @Override public void onError(String failed) { main.post(() -> {
                        if (isCurrent(id, serial) && utterance.equals(failed)) unavailable();
                    }); }
            });
            Bundle params = new Bundle();
            params.putString("embeddedTts", "true");
            AssistantSession.speakingFor(3_000);
            status("Voce locale del telefono");
            // QUEUE_FLUSH drops anything the engine still had queued; a non-SUCCESS return means
            // the request was not accepted.
            if (tts.speak(current, TextToSpeech.QUEUE_FLUSH, params, utterance) != TextToSpeech.SUCCESS) {
                unavailable();
            }
        } catch (RuntimeException e) {
            unavailable();
        }
    }

    /**
     * Keeps voices of the requested language that need no network and are not marked notInstalled,
     * and returns the one compareVoices ranks highest; null when none qualify or candidates is
     * null.
     */
    static Voice selectLocalVoice(Set<Voice> candidates, String code, boolean female) {
        if (candidates == null) return null;
        Voice selected = null;
        for (Voice voice : candidates) {
            if (!code.equals(voice.getLocale().getLanguage()) ||
                    voice.isNetworkConnectionRequired()) continue;
            Set<String> features = voice.getFeatures();
            if (features != null && features.contains("notInstalled")) continue;
            // Strictly greater, so on a full tie the first voice seen stays.
            if (selected == null || compareVoices(voice, selected, female) > 0) selected = voice;
        }
        return selected;
    }

    @android.annotation.TargetApi(21)
    private static int compareVoices(Voice left, Voice right, boolean female) {
        int rank = Integer.compare(voiceRank(left, female), voiceRank(right, female));
        if (rank != 0) return rank;
        int quality = Integer.compare(left.getQuality(), right.getQuality());
        return quality != 0 ? quality : right.getName().compareTo(left.getName());
    }

    @android.annotation.TargetApi(21)
    private static int voiceRank(Voice voice, boolean female) {
        Set<String> tokens = new HashSet<>(Arrays.asList(
                voice.getName().toLowerCase(Locale.ROOT).split("[^a-z0-9]+")));
        if (tokens.contains(female ? "paola" : "riccardo")) return 3;
        if (tokens.contains(female ? "female" : "male")) return 2;
        if (tokens.contains(female ? "male" : "female") ||
                tokens.contains(female ? "riccardo" : "paola")) return 0;
        // Names without a gender hint rank in between.
        return 1;
    }

    static boolean muted(Context context) {
        return Prefs.get(context).getBoolean("assistantOutputMuted", false);
    }

    static void setMuted(Context context, boolean muted) {
        Prefs.get(context).edit().putBoolean("assistantOutputMuted", muted).apply();
        // Muting also silences every live instance at once.
        if (muted) stopAll();
    }

    boolean allowed() {
        AudioManager audio = appContext.getSystemService(AudioManager.class);
        // A zero music-stream volume also counts as not allowed, matching the media usage set in
        // attrs.
        return !muted(appContext) && voiceEnabled() && !AssistantInfo.unsafe(appContext)
                && audio != null && audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0;
    }

    /**
     * Reached from the watchdog and every device-engine failure. It stops, discards the engine so
     * the next attempt builds a new one, and stores a translated message under
     * assistantVoiceStatus.
     */
    private void unavailable() {
        Log.w("H24Voice", "audio unavailable");
        stop();
        releaseTts();
        status("Voce non disponibile. Puoi leggere la risposta.");
    }

    private void status(String message) {
        Prefs.get(appContext).edit().putString("assistantVoiceStatus",
                CompanionLanguage.t(appContext, message)).apply();
    }

    void stop() {
        // Incrementing generation first makes every pending callback and delayed done stale.
        generation++;
        releasePlayer();
        nativeVoice.cancelPending();
        // Starts the 15 s idle countdown; next cancels it again when a native phrase is requested.
        scheduleVoiceRelease();
        phonePending = false;
        main.removeCallbacks(watchdog);
        finished = null;
        current = "";
        chunks.clear();
        main.removeCallbacks(guard);
        if (tts != null) try { tts.stop(); } catch (RuntimeException ignored) {}
        if (owner == this) {
            owner = null;
            AssistantSession.quiet();
        }
        notifySpeechChanged();
    }

    void close() {
        stop();
        // With closed set, begin and next do nothing, and the native voice is closed now rather
        // than after the idle delay.
        closed = true;
        main.removeCallbacks(releaseIdleVoice);
        nativeVoice.close();
        releaseTts();
        ALL.remove(this);
    }

    static void stopAll() {
        // Iterates a copy of the set.
        for (GuideVoice voice : ALL.toArray(new GuideVoice[0])) voice.stop();
    }

    private boolean voiceEnabled() {
        // While the intro is visible, all speech is disallowed.
        if (SetupGuideControl.introVisible()) return false;
        return conversation ? AssistantInfo.enabled(appContext)
                : SetupGuideControl.enabled(appContext);
    }
}
