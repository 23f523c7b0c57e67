/*
 * Plays a synthesized Italian voice message into an answered alarm call and then shuts itself
 * down. start checks eligibility, starts a 100 ms monitor and a 200 s overall timeout, then opens
 * the LocalVoiceBridge and creates TextToSpeech. Once both the remote probe and the voice are
 * ready, prepare synthesizes the text into a WAV in the cache, and deliver hands that file to the
 * remote for playback. Callbacks are posted to the main looper and check closed and the current
 * utterance id, so events from an abandoned attempt do nothing. Every stop path goes through
 * finish, which writes the status to prefs, closes, and runs ended.
 */
package it.vola.soccorsisilenziosi;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Gestisce sintesi, lettura in chiamata e uscita pulita dal dialogo locale. */
final class AlarmVoiceController implements AutoCloseable {
    private final Context context;
    private final BooleanSupplier callEligible;
    private final Runnable ended;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Alarm session seen at construction. An empty value never matches, because session ids are
     * random UUIDs, so eligible is false from the start.
     */
    private final String sessionId;

    private LocalVoiceBridge bridge;
    private IVoiceProbe remote;
    private TextToSpeech tts;
    private File wav;
    /**
     * Position baked into the current WAV; deliver checks it again, since it can go stale during
     * synthesis.
     */
    private AlarmVoiceMessage.Fix spokenFix;
    private boolean closed;
    private boolean voiceReady;
    private boolean synthesizing;
    /**
     * Set after a fix went stale before delivery, so the repeated synthesis leaves the position
     * out.
     */
    private boolean withoutPosition;
    /**
     * Id of the current synthesis. It is cleared on close, so late TTS or playback callbacks no
     * longer match.
     */
    private String utterance = "";

    AlarmVoiceController(Context context, BooleanSupplier callEligible, Runnable ended) {
        this.context = context;
        this.callEligible = callEligible;
        this.ended = ended;
        AlarmVoiceSession.Snapshot snapshot = AlarmVoiceSession.snapshot();
        sessionId = snapshot != null ? snapshot.id : "";
    }

    void start() {
        if (!eligible()) {
            finish("Messaggio vocale non avviato: chiamata o allarme non più attivi.");
            return;
        }
        status("Risposta rilevata: preparazione del messaggio vocale.");
        main.post(monitor);
        // Hard limit of 200 s on the whole voice attempt; close clears it along with the monitor
        // through removeCallbacksAndMessages.
        main.postDelayed(() -> finish(
                "Tempo del messaggio vocale scaduto; chiamata lasciata aperta."),
                200_000L);
        bridge = new LocalVoiceBridge(context, "alarm", new LocalVoiceBridge.Listener() {
            // Both this callback and the TTS init listener call prepare. prepare returns early
            // until voiceReady and remote are both set, so whichever arrives second starts
            // synthesis.
            public void ready(IVoiceProbe probe, String id) {
                if (!closed) {
                    remote = probe;
                    prepare();
                }
            }
            public void failed(String reason) {
                finish("Vocale non disponibile: " + reason
                        + ". Chiamata e SMS proseguono.");
            }
        });
        bridge.connect();
        // If anything closed the controller while connecting, TextToSpeech is not created.
        if (closed) return;
        try {
            // Init runs on the main looper. By the time the posted block runs, the tts field has
            // been assigned.
            tts = new TextToSpeech(context, initStatus -> main.post(() -> {
                if (closed) return;
                try {
                    voiceReady = initStatus == TextToSpeech.SUCCESS
                            && LocalVoiceSupport.chooseItalian(tts);
                    if (!voiceReady) {
                        finish("Voce italiana offline non disponibile; chiamata lasciata aperta.");
                        return;
                    }
                    prepare();
                } catch (Exception exception) {
                    finish("Preparazione voce non riuscita: "
                            + exception.getClass().getSimpleName());
                }
            }));
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                public void onStart(String id) {
                }
                public void onDone(String id) {
                    main.post(() -> {
                        // Progress callbacks are moved to the main looper. Only the current
                        // utterance advances to delivery.
                        if (!closed && id.equals(utterance)) deliver();
                    });
                }
                public void onError(String id) {
                    main.post(() -> {
                        if (!closed && id.equals(utterance)) {
                            finish("Creazione del vocale non riuscita; chiamata lasciata aperta.");
                        }
                    });
                }
            });
        } catch (Exception exception) {
            finish("Voce non disponibile: " + exception.getClass().getSimpleName());
        }
    }

    /**
     * Requires all four: not closed, same alarm session, local voice enabled in prefs (default
     * true), and the call still eligible according to the caller.
     */
    private boolean eligible() {
        return !closed && AlarmVoiceSession.current(sessionId)
                && Prefs.get(context).getBoolean("localVoiceEnabled", true)
                && callEligible.getAsBoolean();
    }

    private final Runnable monitor = new Runnable() {
        public void run() {
            if (closed) return;
            if (!eligible()) {
                finish("Messaggio vocale fermato; la chiamata resta gestita dal telefono.");
                return;
            }
            // Rechecks eligibility every 100 ms for as long as the controller is open.
            main.postDelayed(this, 100L);
        }
    };

    private void prepare() {
        // The synthesizing flag stops a second readiness event from starting a second synthesis;
        // deliver clears it only to re-synthesize without a position.
        if (closed || !voiceReady || remote == null || synthesizing) return;
        if (!eligible()) {
            finish("Messaggio vocale annullato prima della lettura.");
            return;
        }
        AlarmVoiceSession.Snapshot snapshot = AlarmVoiceSession.snapshot();
        if (snapshot == null || !sessionId.equals(snapshot.id)) {
            finish("Sessione di allarme cambiata.");
            return;
        }
        try {
            // The fix is dropped if it is unusable, and the address is spoken only when a fix is
            // kept.
            spokenFix = withoutPosition ? null : snapshot.fix;
            if (!AlarmVoiceMessage.usable(spokenFix, SystemClock.elapsedRealtimeNanos())) {
                spokenFix = null;
            }
            String spoken = AlarmVoiceMessage.text(snapshot.name, spokenFix,
                    spokenFix == null ? "" : snapshot.address,
                    SystemClock.elapsedRealtimeNanos());
            // Each synthesis gets a fresh id and file name, so a callback from an earlier file
            // cannot trigger delivery.
            utterance = UUID.randomUUID().toString();
            wav = new File(context.getCacheDir(), "alarm-voice-" + utterance + ".wav");
            synthesizing = true;
            if (tts.synthesizeToFile(spoken, new Bundle(), wav, utterance)
                    != TextToSpeech.SUCCESS) {
                finish("Il motore vocale non ha accettato il messaggio.");
            }
        } catch (Exception exception) {
            finish("Preparazione vocale non riuscita: " + exception.getMessage());
        }
    }

    private void deliver() {
        if (!eligible()) {
            finish("Messaggio vocale annullato prima dell’invio.");
            return;
        }
        // The fix expired during synthesis: the old file is discarded and the message rebuilt with
        // the no-position wording.
        if (spokenFix != null
                && !AlarmVoiceMessage.usable(spokenFix,
                        SystemClock.elapsedRealtimeNanos())) {
            deleteFile();
            withoutPosition = true;
            synthesizing = false;
            prepare();
            return;
        }
        // Captured so that status updates from an earlier playback are ignored once utterance
        // changes.
        final String expected = utterance;
        IVoiceStatus status = new IVoiceStatus.Stub() {
            public void update(int state, String message) {
                main.post(() -> {
                    if (closed || !expected.equals(utterance)) return;
                    // States 3 and above end the attempt with the remote's message; lower states
                    // only update the status text.
                    if (state >= 3) finish(message);
                    else status(message);
                });
            }
        };
        try (ParcelFileDescriptor input = ParcelFileDescriptor.open(wav,
                ParcelFileDescriptor.MODE_READ_ONLY)) {
            remote.play(input, status);
            deleteFile();
            status("Invio del messaggio nella chiamata: due letture.");
        } catch (Exception exception) {
            finish("Invio vocale non riuscito: " + exception.getClass().getSimpleName()
                    + ". Chiamata lasciata aperta.");
        }
    }

    private void status(String value) {
        Prefs.get(context).edit()
                .putString("localVoiceStatus", value).apply();
    }

    private void deleteFile() {
        if (wav != null) {
            //noinspection ResultOfMethodCallIgnored
            wav.delete();
            wav = null;
        }
    }

    /**
     * Runs ended at most once, because closed is set by close and checked first.
     */
    private void finish(String value) {
        if (closed) return;
        status(value);
        close();
        ended.run();
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        utterance = "";
        main.removeCallbacksAndMessages(null);
        if (bridge != null) bridge.close();
        remote = null;
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        deleteFile();
    }
}
