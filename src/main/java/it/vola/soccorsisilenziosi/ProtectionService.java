/*
 * Keeps an offline speech recognizer listening to the microphone in a foreground service. It waits
 * for a configured spoken code, optionally checks the speaker against an enrolled voice profile,
 * and analyses what follows for danger. When danger is confirmed it sends alarm SMS, starts
 * repeating position SMS and places calls to up to two recipients. A fall check driven by the
 * accelerometer can raise the same alarm. The recognition loop runs on a worker thread and posts
 * location, dispatch and notification work to a main-thread handler, while sensor callbacks run on
 * their own HandlerThread. Each asynchronous step carries the session generation it started under
 * and stops once session.current or session.canSend rejects it; onDestroy sets stopping first so
 * every loop and callback exits.
 */
package it.vola.soccorsisilenziosi;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.vosk.Model;

public class ProtectionService extends Service {
    /**
     * Intent actions read by onStartCommand and command. ENROLL and PRACTICE start local training
     * sessions that skip the licence check, STOP_ALARM cancels alarm work, and FALL_OK answers a
     * pending fall check.
     */
    public static final String ENROLL = "it.vola.soccorsisilenziosi.ENROLL";
    public static final String PRACTICE = "it.vola.soccorsisilenziosi.PRACTICE";
    public static final String RESUME = "it.vola.soccorsisilenziosi.RESUME";
    public static final String STOP_ALARM = "it.vola.soccorsisilenziosi.STOP_ALARM";
    public static final String FALL_OK = "it.vola.soccorsisilenziosi.FALL_OK";
    /**
     * Static so other components can read the listening state. lastAudioAt is the elapsedRealtime
     * of the last frame the worker accepted; the watchdog uses it to detect a stalled microphone.
     * microphoneLevel is a 0..100 meter refreshed at most every 500 ms.
     */
    public static volatile boolean running = false;
    public static volatile long lastAudioAt = 0;
    public static volatile int microphoneLevel = 0;
    /**
     * Package-private actions that enter or leave word standby. In word standby the service stays
     * LIVE but hands non-code speech to AssistantSession and shows wordNotice instead of the
     * discreet notice.
     */
    static final String WAIT_WORD = "it.vola.soccorsisilenziosi.WAIT_WORD";
    static final String LEAVE_WORD = "it.vola.soccorsisilenziosi.LEAVE_WORD";
    private static final String SILENT_CHANNEL = "protection_hidden";
    private static final String FALL_CHANNEL = "fall_check";
    /**
     * Notification ids: the foreground notice and wordNotice share id 1, healthNotice uses 2 and
     * the fall check uses 7, so each kind replaces only its own previous notice.
     */
    private static final int FALL_NOTIFICATION = 7;
    /**
     * Used only through prepareSpeech on the worker thread; it writes gain-adjusted samples into a
     * separate array so the raw buffer stays unchanged for the detector and the clip.
     */
    private final SpeechAgc agc = new SpeechAgc();
    private final FallDetector fall = new FallDetector();
    private SensorManager sensors;
    private Handler fallHandler;
    private HandlerThread fallThread;
    private boolean fallListening = false;
    /**
     * Written on the main thread, read by the worker loop to route spoken replies and by
     * onStartCommand to refuse word standby, hence volatile.
     */
    private volatile boolean fallPrompt = false;
    /**
     * elapsedRealtime deadline before which the worker drops frames, so the service's own spoken
     * fall prompt is not recognized as a reply. announce sets it 12 seconds ahead and the
     * utterance callbacks shorten it once speech ends.
     */
    private volatile long micIgnoreUntil = 0;
    private TextToSpeech speech;
    private boolean speechReady = false;
    private String pendingSpeech;
    /**
     * Runs on fallHandler's thread. Gyroscope samples only feed the detector; each accelerometer
     * sample yields a Result, and any outcome is posted to the main handler because fallSuspected,
     * fallResolved and fallAlarm touch main-thread state such as location and notifications.
     */
    private final SensorEventListener fallListener = new SensorEventListener() {
        @Override public void onSensorChanged(SensorEvent e) {
            if (e.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                fall.gyro(e.timestamp, e.values[0], e.values[1], e.values[2]);
                return;
            }
            FallDetector.Result r = fall.feed(
                    e.timestamp, e.values[0], e.values[1], e.values[2]);
            if (r == FallDetector.Result.SUSPECT) handler.post(() -> fallSuspected());
            else if (r == FallDetector.Result.RECOVERED) handler.post(() ->
                    fallResolved("Movimento ripreso dopo il possibile urto: nessun allarme"));
            else if (r == FallDetector.Result.FALL) handler.post(() ->
                    fallAlarm("Possibile caduta senza movimento successivo"));
        }
        @Override public void onAccuracyChanged(Sensor s, int accuracy) {}
    };
    /**
     * Holds the current mode and generation; its monitor also guards writes to dispatchToken so a
     * mode change and an alarm claim cannot interleave.
     */
    private final SessionState session = new SessionState();
    /**
     * Stamped on every mode change; listen compares it with the frame time to end training modes
     * after 5 minutes.
     */
    private volatile long modeStarted = 0;
    /**
     * Time of the last wake-lock grant. The worker re-acquires after 5 minutes, so the 10-minute
     * timeout set on each acquire never lapses while listening.
     */
    private volatile long lastWakeRenewal = 0;
    /**
     * Becomes true once command has chosen a mode, so later plain starts do not replace it with
     * the saved mode.
     */
    private boolean initialModeSet = false;
    /**
     * True only for a session begun with ENROLL. It is passed to WakePolicy.verifyVoice and makes
     * a finished practice record voiceTrainingCompleted even when voice is not required.
     */
    private volatile boolean enrollmentPractice = false;
    private LocationManager locations;
    private AddressResolver addresses;
    private PowerManager.WakeLock wake;
    private Thread worker;
    /**
     * Volatile because the watchdog and onDestroy stop it from the main thread while the worker
     * blocks in read.
     */
    private volatile AudioRecord recorder;
    private volatile boolean stopping = false;
    /**
     * Incremented on every open, failed start and release; a recording callback compares its
     * captured value with this one and ignores events from an older AudioRecord.
     */
    private volatile long recorderGeneration = 0L;
    /**
     * The watchdog waits 10 seconds after this time before treating silence as a stall, so a
     * freshly opened recorder has time to deliver audio.
     */
    private volatile long recorderOpenedAt = 0L;
    private CallVolumeController callVolume;
    /**
     * Created by the worker, read by the detector and saved by persistNoiseProfile, which
     * onDestroy can also call.
     */
    private volatile AmbientNoiseProfile noiseProfile;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PositionSchedule positionSchedule = new PositionSchedule();
    /**
     * Generation of the alarm that owns the position schedule, or -1. emitPosition sends only
     * while session.canSend accepts it, and the new-generation reset in listen keeps location
     * running when the generation matches.
     */
    private long locationToken = -1L;
    private List<RecipientPlan.Target> positionTargets = Collections.emptyList();
    private String positionName = "";
    private int positionAttempts = 0;
    private Runnable positionTick;
    /**
     * Count of PCM data bytes written after the 44-byte placeholder; closeClip uses it to fill the
     * WAV header sizes.
     */
    private long clipBytes = 0;
    private RandomAccessFile clip;
    /**
     * Decides from the clock and the telephony state whether the microphone must stay released
     * around a call attempt.
     */
    private final CallLifecycle callLifecycle = new CallLifecycle();
    private final CallSequence callSequence = new CallSequence();
    private Runnable callSequenceTick;
    /**
     * The pending runnable that waits for a position fix before the voice relay starts;
     * cancelCallSequence removes it.
     */
    private Runnable relayFixWait;
    /**
     * Each token is a generation or -1. dispatchPending is true while any of them still passes
     * session.canSend, which keeps the microphone released and fall detection off during an alarm.
     */
    private volatile long callSequenceSession = -1L;
    private volatile long dispatchToken = -1L;
    private volatile long relayToken = -1L;
    /**
     * Set by the recording callback when the system silences this client; frames read while it is
     * true are discarded without updating lastAudioAt.
     */
    private volatile boolean micSilenced = false;
    /**
     * Runs every 15 seconds on the main thread. A recovery attempt needs LIVE mode, no pending
     * dispatch, no call and a recorder open for at least 10 seconds. For example, with lastAudioAt
     * at 100 000 and now at 135 000, silentFor is 35 000, above 30 000, so the service warns once
     * and stops the current recorder; the worker loop then deals with whatever read returns. The
     * flag clears only after audio newer than 15 seconds arrives.
     */
    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            if (stopping || !running) return;
            LicenseClient.refresh(ProtectionService.this, false, null);
            // A lost licence stops the service inside licenseReady; a portal block does not, so the
            // watchdog keeps running for it.
            if (session.mode() == SessionState.Mode.LIVE && !licenseReady()) {
                handler.postDelayed(this, 15_000);
                return;
            }
            if (!permissionsReady()) { stopSelf(); return; }
            updateFallSensors();
            try {
                long now = SystemClock.elapsedRealtime();
                long silentFor = now - lastAudioAt;
                // Uses callLifecycle rather than raw telephony state so the window around a call
                // attempt also counts as a call.
                boolean inCall = callLifecycle.shouldPause(now, inCall());
                boolean restartExpected =
                        session.mode() == SessionState.Mode.LIVE &&
                                !dispatchPending() && !inCall &&
                                now - recorderOpenedAt >= 10_000;
                if (restartExpected && lastAudioAt > 0 && silentFor > 30_000 &&
                        !watchdogWarned) {
                    watchdogWarned = true;
                    Prefs.status(ProtectionService.this,
                            "Microfono senza nuovi dati: tentativo di ripristino");
                    healthNotice("Microfono interrotto: verifica lo stato nell’app.");
                    AudioRecord current = recorder;
                    if (current != null) { try { current.stop(); } catch (IllegalStateException ignored) {} }
                } else if (silentFor < 15_000) watchdogWarned = false;
            } catch (SecurityException security) {
                healthNotice("Permessi da verificare: apri l’app.");
            }
            // Reached on the normal path and after a SecurityException, so a permission problem
            // keeps the watchdog alive and repeats the health notice every 15 seconds.
            handler.postDelayed(this, 15_000);
        }
    };
    /**
     * Ensures only one warning and one recorder stop per silent spell.
     */
    private boolean watchdogWarned = false;
    /**
     * elapsedRealtime stamps that throttle the level meter to 500 ms, partial-result feedback to
     * 600 ms and noise-profile saves.
     */
    private long lastMeterAt = 0;
    private long lastPartialAt = 0;
    private long lastNoiseSaveAt = 0;
    /**
     * Registered on the main looper by startLocation. Stale fixes are ignored; a fresh one becomes
     * the shared location, is passed to the voice session and the address lookup, and, while the
     * position schedule runs, prompts emitPosition, which still lets the schedule decide whether
     * to send now.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override public void onLocationChanged(Location fresh) {
            if (!fresh(fresh)) return;
            location = fresh;
            AlarmVoiceSession.update(fresh);
            if (addresses != null) {
                addresses.request(fresh);
                AlarmVoiceSession.address(addresses.addressFor(fresh));
            }
            if (positionSchedule.active()) emitPosition(positionSchedule.id());
        }
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onProviderDisabled(String provider) {}
        @Override public void onStatusChanged(String provider, int status, Bundle extra) {}
    };
    /**
     * Latest fresh fix, written only on the main thread; startLocation drops it once it is no
     * longer fresh.
     */
    private volatile Location location;
    /**
     * Also clears wordFrameAt and saves the flag, so a sticky restart with no action can restore
     * standby from companionWordStandby.
     */
    private void setWordStandby(boolean wanted) {
        wordStandby = wanted;
        wordFrameAt = 0;
        Prefs.get(this).edit().putBoolean("companionWordStandby", wanted).apply();
    }
    /**
     * Static and volatile so other components and the worker see the current standby flag;
     * wordFrameAt is the time of the last frame heard while waiting for the word.
     */
    static volatile boolean wordStandby;
    static volatile long wordFrameAt;
    /**
     * Polls every 300 ms after requestCall places a call. While a call exists it begins the volume
     * change once: if this app holds the phone role and QuietInCallService manages the alarm call,
     * the call is only marked observed; if the role is held but not yet managed, it waits up to
     * 1.5 seconds first. When the observed call ends, it restores the volume and display. If no
     * call appears before volumeWaitUntil, it restores only what this controller owns.
     */
    private final Runnable volumeMonitor = new Runnable() {
        @Override public void run() {
            if (stopping || callVolume == null) return;
            try {
                if (inCall()) {
                    if (!volumeCallObserved) {
                        if (PhoneRole.held(ProtectionService.this)) {
                            if (QuietInCallService.managesAlarmCall()) {
                                volumeCallObserved = true;
                            } else {
                                long now = SystemClock.elapsedRealtime();
                                // Example: first seen at 10 000 ms, polls at 10 300 … 11 400 keep
                                // waiting; the poll at 11 500 or later falls through to
                                // callVolume.begin().
                                if (volumeFirstObservedAt == 0L) volumeFirstObservedAt = now;
                                // Give the selected call handler up to 1.5 seconds to take the call.
                                if (now - volumeFirstObservedAt < 1_500L) {
                                    handler.postDelayed(this, 300);
                                    return;
                                }
                            }
                        }
                        if (!volumeCallObserved) {
                            volumeCallObserved = true;
                            outboundStatus("callAudioStatus", callVolume.begin());
                        }
                    }
                    handler.postDelayed(this, 300);
                } else if (volumeCallObserved) {
                    volumeCallObserved = false;
                    if (callVolume.hasPending()) outboundStatus(
                            "callAudioStatus", callVolume.restoreIfOwned());
                    if (emergencyDisplay != null && emergencyDisplay.hasPending()) {
                        outboundStatus("callScreenStatus", emergencyDisplay.restoreIfIdle());
                    }
                } else if (SystemClock.elapsedRealtime() < volumeWaitUntil) {
                    // No call yet and still inside the 30-second window started in requestCall, so
                    // keep polling.
                    handler.postDelayed(this, 300);
                } else {
                    // No call was observed within the wait: restore only a volume this
                    // controller changed and only dismiss our own display state.
                    CallVolumeController controller = callVolume;
                    // Copied to a local so restoreIfOwned runs on one reference even if the field
                    // changes.
                    if (controller != null) controller.restoreIfOwned();
                    if (emergencyDisplay != null && emergencyDisplay.hasPending()) {
                        outboundStatus("callScreenStatus", emergencyDisplay.restoreIfIdle());
                    }
                }
            } catch (RuntimeException ignored) {
                // Stop this monitor; the telephony app remains responsible for the call.
                outboundStatus("callAudioStatus",
                        "Volume chiamata da verificare sul telefono");
            }
        }
    };

    /**
     * volumeCallObserved is true once the current call has been seen; volumeWaitUntil and
     * volumeFirstObservedAt are elapsedRealtime bounds that requestCall resets for each attempt.
     */
    private boolean volumeCallObserved;
    private long volumeWaitUntil;
    private long volumeFirstObservedAt;
    private EmergencyDisplayController emergencyDisplay;

    /**
     * Creates the low-importance channel on each call (recreating an existing channel is accepted
     * by the platform) and opens MainActivity with openSettings. Request code 42 keeps this
     * PendingIntent apart from the other notice intents.
     */
    private Notification wordNotice() {
        String channelId = "companion_word_listening";
        NotificationManager notices = getSystemService(NotificationManager.class);
        notices.createNotificationChannel(new NotificationChannel(channelId,
                L10n.literal(this, "H24-24"), NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 42,
                new Intent(this, MainActivity.class).putExtra("openSettings", true),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, channelId)
                .setSmallIcon(R.drawable.shield)
                .setContentTitle("H24-24")
                .setContentText(L10n.literal(this, "Apri per verificare lo stato del microfono"))
                .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
                .build();
    }

    /**
     * Holds the session lock so the mode change and the persisted mode stay consistent with
     * dispatch claims taken under the same lock.
     */
    private void enter(SessionState.Mode mode) {
        synchronized (session) {
            modeStarted = SystemClock.elapsedRealtime();
            session.enter(mode);
            publishMode();
        }
    }
    /**
     * Saves the mode name so a later start without an action can resume it through
     * ActivationFlow.initial.
     */
    private void publishMode() {
        modeStarted = SystemClock.elapsedRealtime();
        Prefs.get(this).edit().putString("sessionMode", session.mode().name()).apply();
    }

    /**
     * Applies one start intent to a running or starting service. Word actions are handled first
     * and return; training and resume actions clear standby; FALL_OK and STOP_ALARM return after
     * their cleanup; a RESUME during an active alarm changes nothing; training is refused during a
     * call; and a plain start restores the saved mode only once.
     */
    private void command(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (WAIT_WORD.equals(action)) {
            // A repeated WAIT_WORD after standby has already set a mode is ignored.
            if (wordStandby && initialModeSet) return;
            setWordStandby(true);
            enter(ActivationFlow.initial("", VoiceProfile.exists(this),
                    VoiceProfile.trained(this), true, Prefs.voiceRequired(this)));
            initialModeSet = true;
            if (running) {
                getSystemService(NotificationManager.class).notify(1, wordNotice());
                updateFallSensors();
            }
            return;
        }
        if (LEAVE_WORD.equals(action)) {
            if (!wordStandby) return;
            setWordStandby(false);
            // wordRestoreEnabled was stored in onStartCommand when standby began; false means
            // protection was not enabled before standby, so leaving it disables protection and
            // stops the service.
            if (!Prefs.get(this).getBoolean("wordRestoreEnabled", false)) {
                Prefs.get(this).edit().putBoolean("enabled", false).apply();
                Prefs.status(this, "Disattivata");
                stopSelf();
            } else {
                enter(SessionState.Mode.LIVE);
                updateFallSensors();
            }
            return;
        }
        if (RESUME.equals(action) || ENROLL.equals(action) || PRACTICE.equals(action))
            setWordStandby(false);
        if (FALL_OK.equals(action)) {
            fallOk();
            return;
        }
        // Clears the fall prompt, address, voice session, call sequence, location and dispatch
        // claim. LIVE is entered again so protection keeps listening; any other mode becomes
        // PAUSED. The sensor update is posted so it runs after this command finishes.
        if (STOP_ALARM.equals(action)) {
            if (fallPrompt) fallOk();
            if (addresses != null) addresses.clear();
            AlarmVoiceSession.end();
            cancelCallSequence();
            stopLocation();
            dispatchToken = -1L;
            callLifecycle.reset();
            enrollmentPractice = false;
            // Entering the mode again lets the worker see a new session state and reset its
            // recognizer and detector.
            enter(session.mode() == SessionState.Mode.LIVE ?
                    SessionState.Mode.LIVE : SessionState.Mode.PAUSED);
            Prefs.get(this).edit()
                    .putString("positionStatus",
                            "Allarme fermato: nessun nuovo invio posizione")
                    .putString("recognitionStatus",
                            "Allarme fermato; pronto per un nuovo codice se la protezione è attiva")
                    .apply();
            Prefs.status(this, "Allarme fermato. Una chiamata già avviata si chiude dalla schermata Telefono.");
            handler.post(this::updateFallSensors);
            return;
        }
        // A RESUME while LIVE with position sends running would otherwise cancel the alarm below,
        // so it only reports that sends are continuing.
        if (RESUME.equals(action) && session.mode() == SessionState.Mode.LIVE &&
                positionSchedule.active()) {
            Prefs.status(this,
                    "Protezione attiva • invii posizione ogni 30 secondi già in corso");
            return;
        }
        if (action != null && (ENROLL.equals(action) || PRACTICE.equals(action) ||
                RESUME.equals(action))) {
            // Training or resuming is refused during a phone call because the steps below cancel
            // calls and location.
            if (inCall()) {
                Prefs.status(this, "Telefonata in corso: attendi prima di iniziare la prova.");
                return;
            }
            cancelCallSequence();
            dispatchToken = -1L;
            callLifecycle.reset();
            stopLocation();
            AlarmVoiceSession.end();
            // Only ENROLL marks this as an enrollment practice; PRACTICE goes to ENROLL instead
            // when voice is required and no profile exists yet.
            enrollmentPractice = ENROLL.equals(action);
            if (ENROLL.equals(action)) enter(SessionState.Mode.ENROLL);
            else if (PRACTICE.equals(action)) enter(Prefs.voiceRequired(this) &&
                    !VoiceProfile.exists(this) ?
                    SessionState.Mode.ENROLL : SessionState.Mode.PRACTICE_CODE);
            else enter(ActivationFlow.initial("", VoiceProfile.exists(this),
                    VoiceProfile.trained(this), true, Prefs.voiceRequired(this)));
            initialModeSet = true;
            return;
        }
        // Plain or sticky starts pass false as the fourth argument, so ActivationFlow.initial can
        // resume the saved mode.
        if (!initialModeSet) {
            String saved = Prefs.get(this).getString("sessionMode", "");
            enter(ActivationFlow.initial(saved, VoiceProfile.exists(this),
                    VoiceProfile.trained(this), false, Prefs.voiceRequired(this)));
            initialModeSet = true;
        }
    }

    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Resets the static meter and creates the controllers that later steps use. A
     * positionTrackingActive flag left by an earlier process is cleared, because the position
     * schedule exists only in memory and cannot continue after a restart.
     */
    @Override public void onCreate() {
        super.onCreate();
        PortalLink.protectionStarted(this);
        microphoneLevel = 0;
        Prefs.useLocalPhone(this);
        locations = getSystemService(LocationManager.class);
        // Removes alarm clips older than 24 hours left by earlier runs.
        purgeOldClips(this);
        callVolume = new CallVolumeController(this);
        emergencyDisplay = new EmergencyDisplayController(this);
        CallEndReceiver.restore(this);
        addresses = new AddressResolver(this);
        AlarmVoiceSession.end();
        if (Prefs.get(this).getBoolean("positionTrackingActive", false)) {
            Prefs.get(this).edit()
                    .putBoolean("positionTrackingActive", false)
                    .putString("positionStatus", "Invii posizione interrotti: il servizio è stato riavviato. Un nuovo codice avvierà l’analisi; gli invii ripartiranno solo se viene rilevato pericolo.")
                    .apply();
        }
    }
    /**
     * Applies gates in order: stop or fall-OK while not running, guided setup, licence,
     * permissions, then word-standby rules. A running service only applies command. A new start
     * sets the mode, goes foreground, takes the wake lock and launches the worker. START_STICKY
     * lets the system restart the service with a null intent, which restores word standby from
     * preferences.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && STOP_ALARM.equals(intent.getAction()) && !running) {
            // A stop request while protection is off must not start the microphone or location.
            stopLocation();
            Prefs.status(this, "Allarme fermato • protezione non attiva");
            stopSelf();
            return START_NOT_STICKY;
        }
        // A FALL_OK while not running only clears the fall notice.
        if (intent != null && FALL_OK.equals(intent.getAction()) && !running) {
            cancelFallNotice();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Protection starts only after the guided setup has been completed.
        if (!Prefs.modeChosen(this)) {
            Prefs.status(this,
                    "Completa la configurazione guidata e premi Attiva protezione.");
            stopSelf();
            return START_NOT_STICKY;
        }
        // Voice enrollment and practice skip the licence check; they send no SMS or calls.
        boolean localRecordingPractice = intent != null && (
                ENROLL.equals(intent.getAction()) || PRACTICE.equals(intent.getAction()));
        // Refreshed before the check so licenseReady sees the latest state; a STOP_ALARM also
        // passes without a licence so an alarm can always be stopped.
        LicenseClient.refresh(this, false, null);
        if (!localRecordingPractice && !STOP_ALARM.equals(intent == null ?
                null : intent.getAction()) && !licenseReady()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // permissionsReady has already disabled protection and written the missing list; the
        // service only stops here.
        if (!permissionsReady()) { stopSelf(); return START_NOT_STICKY; }
        // A null intent yields an empty action, so the word checks below do nothing for sticky
        // restarts.
        String action = intent == null ? "" : intent.getAction();
        boolean wordCommand = WAIT_WORD.equals(action) || LEAVE_WORD.equals(action);
        if (wordCommand) {
            if (!running && LEAVE_WORD.equals(action)) {
                stopSelf();
                return START_NOT_STICKY;
            }
            // Word standby is refused while anything urgent or a training session is running;
            // START_STICKY keeps the running service as it is.
            if (running && (dispatchPending() || positionSchedule.active() || fallPrompt ||
                    AssistantInfo.unsafe(this) ||
                    session.mode() == SessionState.Mode.ENROLL ||
                    session.mode().name().startsWith("PRACTICE"))) {
                // Word standby is not entered while an alarm, position updates, a fall
                // check or a training session is in progress.
                return START_STICKY;
            }
            // WAIT_WORD needs finished setup, a non-blank code, device location turned on and,
            // when voice is required, an enrolled and trained profile; otherwise it is ignored and
            // a service that was not running stops.
            if (WAIT_WORD.equals(action) && !wordStandby) {
                if (!Prefs.wizardDone(this) || Prefs.get(this).getString("code", "").trim().isEmpty() ||
                        !getSystemService(LocationManager.class).isLocationEnabled() ||
                        (Prefs.voiceRequired(this) && (!VoiceProfile.exists(this) ||
                                !VoiceProfile.trained(this)))) {
                    if (!running) stopSelf();
                    return running ? START_STICKY : START_NOT_STICKY;
                }
                // Records whether protection was already enabled and running before standby, so
                // LEAVE_WORD knows whether to return to LIVE or disable; then forces enabled so
                // the checks below let the service start.
                Prefs.get(this).edit()
                        .putBoolean("wordRestoreEnabled",
                                running && Prefs.get(this).getBoolean("enabled", false))
                        .putBoolean("enabled", true)
                        .apply();
            }
        }
        // Already running: the foreground notice, wake lock and worker exist, so only the command
        // is applied.
        if (running) {
            command(intent);
            return START_STICKY;
        }
        // Null intent or no action with protection enabled means a system restart, so the saved
        // standby flag is restored before choosing the notice.
        if ((intent == null || intent.getAction() == null) &&
                Prefs.get(this).getBoolean("enabled", false)) {
            wordStandby = Prefs.get(this).getBoolean("companionWordStandby", false);
        }
        // Protection switched off in settings: nothing to start.
        if (!Prefs.get(this).getBoolean("enabled", false)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            // The mode is chosen before the worker starts, so the first frames already see the
            // right mode.
            command(intent);
            NotificationManager notices = getSystemService(NotificationManager.class);
            // Minimum-importance channel with no sound, vibration, lights or badge, hidden from
            // the lock screen, so the ongoing notice stays discreet.
            NotificationChannel channel = new NotificationChannel(
                    SILENT_CHANNEL, L10n.literal(this,"Protezione discreta"),
                    NotificationManager.IMPORTANCE_MIN);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.enableLights(false);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notices.createNotificationChannel(channel);
            PendingIntent open = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Request code 30 keeps the stop action's PendingIntent apart from the open intent and
            // from the fall check's FALL_OK intent (31).
            PendingIntent stop = PendingIntent.getService(this, 30,
                    new Intent(this, ProtectionService.class).setAction(STOP_ALARM),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notice = new Notification.Builder(this, SILENT_CHANNEL)
                    .setSmallIcon(R.drawable.shield)
                    .setContentTitle(L10n.literal(this,"H24-24"))
                    .setContentText(L10n.literal(this,"Apri per verificare lo stato del microfono"))
                    .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
                    .setVisibility(Notification.VISIBILITY_SECRET).setPriority(Notification.PRIORITY_MIN)
                    .setShowWhen(false)
                    .setLocalOnly(true)
                    .addAction(new Notification.Action.Builder(null,
                            L10n.literal(this,"Ferma allarme"), stop).build())
                    .build();
            // During word standby the discreet notice is replaced by the word notice under the
            // same id.
            if (wordStandby) notice = wordNotice();
            // From API 30 the foreground types must name both microphone and location for the
            // service to use them in the background.
            if (Build.VERSION.SDK_INT >= 30) startForeground(1, notice,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE |
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(1, notice);
            // Not reference-counted, so each renewal in listen only extends the timeout and one
            // release in onDestroy frees the lock; every acquire ends after 10 minutes if not
            // renewed.
            wake = getSystemService(PowerManager.class).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "SoccorsiSilenziosi:Listening");
            wake.setReferenceCounted(false);
            wake.acquire(10 * 60_000L);
            lastWakeRenewal = SystemClock.elapsedRealtime();
            // Set before the worker starts; onDestroy resets both, and every loop and callback
            // checks stopping to exit.
            running = true;
            stopping = false;
            Prefs.status(this, "Preparazione riconoscimento vocale…");
            worker = new Thread(this::listen, "offline-listener");
            worker.start();
            // The first watchdog run is 15 seconds out and fall sensors are checked after 3
            // seconds, when command has settled the mode.
            handler.postDelayed(watchdog, 15_000);
            handler.postDelayed(this::updateFallSensors, 3_000);
        } catch (Exception e) {
            Prefs.status(this, "Protezione non avviata: " + e.getClass().getSimpleName());
            stopSelf();
        }
        return START_STICKY;
    }

    /**
     * Has side effects. A blocked portal link only reports and returns false. A missing licence
     * also disables protection, cancels calls and location, clears the dispatch claim, pauses the
     * session, posts a health notice and stops the service, so callers treat false as the end of
     * alarm work.
     */
    private boolean licenseReady() {
        if (PortalLink.blocked(this)) {
            Prefs.status(this, "Allarmi automatici non disponibili. Verifica il collegamento nell’app. In emergenza chiama direttamente il 112.");
            return false;
        }
        if (LicenseClient.allowed(this)) return true;
        // Without a valid licence, disable protection and stop any pending alarm work.
        Prefs.get(this).edit().putBoolean("enabled", false).apply();
        Prefs.status(this, LicenseClient.status(this));
        cancelCallSequence();
        stopLocation();
        dispatchToken = -1L;
        enter(SessionState.Mode.PAUSED);
        healthNotice("Protezione H24-24 non disponibile: verifica la licenza nell’app.");
        stopSelf();
        return false;
    }

    /**
     * ProtectionPermissions.missing receives a checker that reports whether each permission is
     * granted. When any is missing, protection is disabled and the list is written to the status;
     * the caller is left to stop the service.
     */
    private boolean permissionsReady() {
        List<String> missing = ProtectionPermissions.missing(permission ->
                checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        if (missing.isEmpty()) return true;
        // Missing permissions disable protection instead of starting an incomplete service.
        Prefs.get(this).edit().putBoolean("enabled", false).apply();
        Prefs.status(this, "Permessi da concedere: " +
                TextUtils.join(", ", missing) + ". Apri le autorizzazioni di H24-24.");
        return false;
    }

    /**
     * Worker loop: opens the model and recorder, then reads 100 ms frames until stopping. Each
     * frame passes through call pauses, generation resets, training timeouts, read errors, the
     * assistant conversation, the fall reply, and finally code and danger recognition. Any
     * exception or native linkage error ends listening; the finally block releases every native
     * resource and posts stopSelf unless the service is already stopping.
     */
    private void listen() {
        Model model = null;
        WakeRecognizer recognizer = null;
        SpeakerEngine voiceEngine = null;
        // Voice embeddings collected during ENROLL; cleared on every generation change, so a
        // restarted enrollment begins at sample 1.
        ArrayList<float[]> enrollment = new ArrayList<>();
        // Keeps recent processed speech so codeAudio can cut out the samples of the spoken code by
        // word timing.
        AudioWindow codeWindow = new AudioWindow(240 * 1_000);
        // 1 600 samples at 16 kHz mono is 100 ms per read; speech receives the gain-adjusted copy
        // of the same frame.
        short[] buffer = new short[1_600];
        short[] speech = new short[1_600];
        try {
            // The same default is used by freshRecognizer, so the recognizer and Detector always
            // compare against one code.
            String code = Prefs.get(this).getString("code", "luna viola");
            CompanionAcoustics.restore(this);
            File modelFolder = installModel();
            // installModel may take time; a stop during it returns at once and the finally block
            // still posts cleanup.
            if (stopping) return;
            model = new Model(modelFolder.getAbsolutePath());
            recognizer = freshRecognizer(model);
            float[] profile = null;
            try {
                // An unreadable profile removes the voiceCode preference and leaves profile null,
                // which leads to NEED_ENROLL below unless enrollment is already running.
                if (Prefs.voiceRequired(this)) profile = VoiceProfile.load(this, code);
            } catch (Exception unreadableProfile) {
                Prefs.get(this).edit().remove("voiceCode").apply();
            }
            if (Prefs.voiceRequired(this) && profile == null && session.mode() != SessionState.Mode.ENROLL)
                enter(SessionState.Mode.NEED_ENROLL);
            noiseProfile = loadNoiseProfile();
            Detector audioDetector = new Detector(code, noiseProfile);
            recorder = openRecorder();
            // inCall here means the microphone is released for a dispatch or call. practiceToken
            // is the last generation processed; setting it to -1 forces the reset branch on the
            // next frame.
            boolean inCall = false;
            boolean ignoringOwnVoice = false;
            boolean companionAudio = false;
            int companionTurn = -1;
            int reopenFailures = 0;
            long practiceToken = -1;
            int audioFailures = 0;
            while (!stopping) {
                long frameTime = SystemClock.elapsedRealtime();
                // Example: lastWakeRenewal at 0 and a frame at 300 001 ms start a new 10-minute
                // grant, so the lock stays held as long as frames keep arriving. The lock on this
                // service object guards against onDestroy releasing the wake lock at the same
                // time.
                if (frameTime - lastWakeRenewal > 300_000) {
                    synchronized (this) {
                        if (!stopping && wake != null) {
                            // Starting a new 10-minute grant before the old deadline closes
                            // CPU-wake gaps.
                            wake.acquire(10 * 60_000L);
                            lastWakeRenewal = frameTime;
                        }
                    }
                }
                // While an alarm is being dispatched or a call is near, the microphone is released
                // so the call can use it. The first pass closes the clip, recorder and recognizer;
                // later passes only sleep 300 ms and poll again.
                boolean callLifecycleHeld = callLifecycle.shouldPause(frameTime, inCall());
                if (dispatchPending() || callLifecycleHeld) {
                    AssistantSession.emergency();
                    if (!inCall) {
                        closeClip();
                        releaseRecorder();
                        recognizer.close();
                        recognizer = null;
                        recognizer = freshRecognizer(model);
                        codeWindow.clear();
                        audioDetector.reset();
                        inCall = true;
                        Prefs.status(this,
                                "Microfono sospeso durante la richiesta o la telefonata; ripresa automatica alla fine");
                    }
                    Thread.sleep(300);
                    continue;
                }
                // Reopening after a pause retries every 300 ms; the tenth consecutive failure,
                // about 3 seconds, is rethrown and ends listening.
                if (inCall) {
                    try {
                        recorder = openRecorder();
                        reopenFailures = 0;
                        inCall = false;
                        practiceToken = -1;
                    } catch (IOException | IllegalStateException reopenFailure) {
                        if (++reopenFailures >= 10) throw reopenFailure;
                        Prefs.status(this, "Riavvio microfono dopo la chiamata…");
                        Thread.sleep(300);
                        continue;
                    }
                }
                // Generation and mode are read once per frame; everything below uses this snapshot
                // and rechecks session.current before acting.
                long generation = session.generation();
                SessionState.Mode mode = session.mode();
                // New generation: clear practice feedback, close the clip, reset detector,
                // recognizer, code window and enrollment. The posted check stops location only if
                // the session is still this generation and location does not belong to an alarm of
                // this generation.
                if (generation != practiceToken) {
                    practiceToken = generation;
                    Prefs.get(this).edit().remove("practiceHeard")
                            .putString("recognitionStatus", "").apply();
                    closeClip();
                    final long clearForGeneration = generation;
                    handler.post(() -> {
                        if (session.current(clearForGeneration) &&
                                locationToken != clearForGeneration) stopLocation();
                    });
                    audioDetector.reset();
                    recognizer.close();
                    recognizer = null; // Avoids a second close if creating the next recognizer fails.
                    recognizer = freshRecognizer(model);
                    codeWindow.clear();
                    enrollment.clear();
                    // PRACTICE_DANGER starts with the detector fed the code, so the practice
                    // danger phrase is analysed as if the code had just been spoken.
                    if (mode == SessionState.Mode.PRACTICE_DANGER) audioDetector.speech(code, frameTime);
                    if (mode == SessionState.Mode.ENROLL) {
                        Prefs.get(this).edit().putInt("enrollCount", 0).apply();
                        Prefs.status(this, "Registrazione voce: pronuncia il codice e fai una pausa (1 di 3)");
                    } else if (mode == SessionState.Mode.PRACTICE_CODE)
                        Prefs.status(this,
                                "Esercitazione senza invii: pronuncia il codice a memoria");
                    else if (mode == SessionState.Mode.PRACTICE_DANGER)
                        Prefs.status(this,
                                "Codice riconosciuto. Prosegui con una frase di pericolo prevista. Questa è un’esercitazione senza invii.");
                    else if (mode == SessionState.Mode.LIVE)
                        Prefs.status(this, "Attiva • in ascolto del codice e delle richieste di aiuto");
                    else if (mode == SessionState.Mode.NEED_PRACTICE)
                        Prefs.status(this, "Voce registrata: completa la prima esercitazione per attivare");
                    else if (mode == SessionState.Mode.NEED_ENROLL)
                        Prefs.status(this, "Registra la tua voce per attivare la protezione");
                    else if (mode == SessionState.Mode.PAUSED)
                        Prefs.status(this, "Protezione sospesa dopo una prova interrotta: apri e riprendi");
                }
                if (mode == SessionState.Mode.ENROLL ||
                        mode == SessionState.Mode.PRACTICE_CODE ||
                        mode == SessionState.Mode.PRACTICE_DANGER) {
                    // Training modes end after 5 minutes; PAUSED stops recognition and the health
                    // notice asks the user to resume.
                    if (frameTime - modeStarted > 5 * 60_000) {
                        enter(SessionState.Mode.PAUSED);
                        healthNotice("Prova interrotta. Apri l’app per riprendere la protezione.");
                        continue;
                    }
                }

                // Read mode 0 is READ_BLOCKING, so the call waits for a full frame; a stop from
                // another thread can end it early, and stopping is checked right after.
                int read = recorder.read(buffer, 0, buffer.length, 0);
                if (stopping) break;
                // A negative result is an error. Up to 3 consecutive errors reopen the recorder
                // after 1 second; the fourth throws. practiceToken -1 forces a full reset on the
                // next frame.
                if (read < 0) {
                    if (++audioFailures > 3) throw new IOException("Microfono non disponibile");
                    Prefs.status(this, "Ripristino microfono in corso…");
                    releaseRecorder();
                    Thread.sleep(1_000);
                    recorder = openRecorder();
                    practiceToken = -1;
                    continue;
                }
                if (read == 0) continue;
                // Silenced frames skip everything below, including lastAudioAt, so the watchdog
                // may treat a long silencing as a stall.
                if (micSilenced) continue;
                audioFailures = 0;
                lastAudioAt = frameTime;
                // In word standby, frames belong to the companion until the detector is armed by
                // the code or a help request.
                boolean waitingWord = wordStandby &&
                        mode == SessionState.Mode.LIVE && !audioDetector.armed();
                boolean companionOwnsAudio = waitingWord &&
                        (AssistantSession.wantsWords());
                int currentTurn = AssistantSession.turn();
                // The assistant conversation owns the microphone while it is active outside
                // standby or is speaking, but only when no fall check, armed detector, dispatch or
                // position sends are running. A fresh recognizer is created per turn so earlier
                // speech is not carried over; otherwise AssistantSession.emergency() is called and
                // the frame goes on to alarm processing.
                if ((AssistantSession.active() && !waitingWord) || AssistantSession.speaking()) {
                    if (!fallPrompt && !audioDetector.armed() && !dispatchPending() &&
                            !positionSchedule.active()) {
                        // The assistant conversation owns the microphone while nothing urgent runs.
                        if (!companionAudio || companionTurn != AssistantSession.turn()) {
                            recognizer.close();
                            recognizer = freshRecognizer(model);
                            codeWindow.clear();
                            companionAudio = true;
                            companionTurn = AssistantSession.turn();
                        }
                        // Raw frames go first to AssistantSession.stream; only when it does not
                        // take them is the local recognizer fed, and each final result is offered
                        // for the current turn.
                        if (!AssistantSession.speaking() &&
                                AssistantSession.wantsWords() &&
                                !AssistantSession.stream(companionTurn, buffer, read) &&
                                recognizer.acceptWaveForm(buffer, read))
                            AssistantSession.offer(companionTurn,
                                    new JSONObject(recognizer.getResult()).optString("text", ""));
                        continue;
                    }
                    AssistantSession.emergency();
                }
                // Leaving companion mode discards the conversation's recognizer state before code
                // listening resumes.
                if (companionAudio) {
                    companionAudio = false;
                    recognizer.close();
                    recognizer = freshRecognizer(model);
                    codeWindow.clear();
                }
                // Skip the service's own spoken prompt, then restart recognition cleanly.
                if (frameTime < micIgnoreUntil) {
                    // Frames during the spoken fall prompt are dropped; the recognizer is rebuilt
                    // on the first frame afterwards so partial words of the prompt do not merge
                    // with the reply.
                    ignoringOwnVoice = true;
                    continue;
                }
                if (ignoringOwnVoice) {
                    ignoringOwnVoice = false;
                    recognizer.close();
                    recognizer = null;
                    recognizer = freshRecognizer(model);
                    codeWindow.clear();
                }
                // Marks that word-standby listening is alive and streams the raw frame to the
                // companion when it wants words; the same frame is still checked for the code
                // below.
                if (waitingWord) {
                    wordFrameAt = frameTime;
                    if (companionOwnsAudio) AssistantSession.stream(currentTurn, buffer, read);
                }
                boolean sensitive = Prefs.sensitiveMicrophone(this);
                audioDetector.setSensitive(sensitive);
                // Automatic arming without the code applies only in LIVE, outside word standby and
                // when the autoAlarm setting is on.
                audioDetector.setAutomatic(mode == SessionState.Mode.LIVE &&
                        !wordStandby && Prefs.autoAlarm(this));
                // The meter is the RMS of normalized samples times 500, capped at 100. Example:
                // every sample at 3 277 gives about 0.1 RMS, so the level is 50; RMS 0.2 or more
                // reads 100.
                if (frameTime - lastMeterAt >= 500) {
                    lastMeterAt = frameTime;
                    double energy = 0;
                    for (int i = 0; i < read; i++) {
                        double normalized = buffer[i] / 32768.0;
                        energy += normalized * normalized;
                    }
                    microphoneLevel = (int) Math.min(100,
                            Math.round(Math.sqrt(energy / read) * 500));
                }
                // A mode change during this frame's work invalidates the snapshot, so the frame is
                // dropped.
                if (!session.current(generation)) continue;
                // These modes wait for user action and run no recognition; the meter above still
                // updates.
                if (mode == SessionState.Mode.NEED_ENROLL ||
                        mode == SessionState.Mode.NEED_PRACTICE ||
                        mode == SessionState.Mode.PAUSED ||
                        mode == SessionState.Mode.PRACTICE_DONE) continue;

                // Gain-adjusted speech feeds the recognizer and the code window; the raw buffer is
                // kept for the Detector and the clip.
                prepareSpeech(buffer, speech, read, sensitive);
                // The code window is filled only when voice verification applies, since only then
                // are its samples sliced for an embedding.
                if (WakePolicy.verifyVoice(mode, Prefs.voiceRequired(this), enrollmentPractice))
                    codeWindow.append(speech, read);
                // Raw audio is saved to the clip only while a LIVE analysis is armed; openClip in
                // acceptedCode creates the file.
                if (mode == SessionState.Mode.LIVE && audioDetector.armed())
                    writeClip(buffer, read);
                Detector.Event microphoneEvent =
                        audioDetector.audio(buffer, read, frameTime);
                // Saves the noise profile every 5 minutes while idle in LIVE and every 30 seconds
                // otherwise, so armed or training sessions keep recent calibration.
                if (frameTime - lastNoiseSaveAt >= (mode == SessionState.Mode.LIVE &&
                        !audioDetector.armed() ? 300_000 : 30_000))
                    persistNoiseProfile(false);
                // The analysis window ended without danger. The posted check stops location unless
                // position sends have started; recognition restarts from a clean state.
                if (microphoneEvent == Detector.Event.EXPIRED) {
                    Prefs.get(this).edit().putString("recognitionStatus",
                            "Analisi terminata: di nuovo in ascolto del codice").apply();
                    closeClip();
                    handler.post(() -> {
                        if (session.current(generation) && !positionSchedule.active()) {
                            stopLocation();
                            Prefs.get(this).edit().putString("positionStatus",
                                    "Analisi terminata senza allarme: nessuna chiamata o SMS richiesti")
                                    .apply();
                        }
                    });
                    recognizer.close();
                    recognizer = null;
                    recognizer = freshRecognizer(model);
                    codeWindow.clear();
                    // An expired danger practice returns to the code step so the user can try
                    // again.
                    if (mode == SessionState.Mode.PRACTICE_DANGER)
                        enter(SessionState.Mode.PRACTICE_CODE);
                    else Prefs.status(this, "Attiva • codice scaduto, in ascolto");
                    continue;
                }
                // Danger found in the audio itself rather than in recognized words.
                if (microphoneEvent == Detector.Event.DANGER) {
                    danger(audioDetector, audioDetector.reason(), generation);
                    recognizer.close();
                    recognizer = null;
                    recognizer = freshRecognizer(model);
                    codeWindow.clear();
                    continue;
                }
                // Adjusts CompanionAcoustics from the raw and processed frame before recognition.
                CompanionAcoustics.adapt(buffer, speech, read, sensitive);

                // feed returns true when a final result is ready.
                if (recognizer.feed(speech, read)) {
                    JSONObject result = new JSONObject(recognizer.result());
                    String text = result.optString("text", "");
                    // Non-code speech heard in word standby is passed to the companion; the code
                    // itself never is.
                    if (companionOwnsAudio && !Detector.hasCode(text, code) &&
                            !text.isEmpty() && session.current(generation))
                        AssistantSession.offer(currentTurn, text);
                    if (mode == SessionState.Mode.ENROLL ||
                            mode == SessionState.Mode.PRACTICE_CODE ||
                            mode == SessionState.Mode.PRACTICE_DANGER)
                        if (!text.isEmpty()) Prefs.get(this).edit().remove("practiceHeard").apply();
                    // Status is written only while not armed: code found, code found with voice
                    // check pending, or speech without the code.
                    if (!audioDetector.armed() && !text.isEmpty())
                        Prefs.get(this).edit().putString("recognitionStatus",
                                Detector.hasCode(text, code) ?
                                        (Prefs.voiceRequired(this) ?
                                                "Codice trovato: verifica della voce in corso" :
                                                "Codice trovato") :
                                        "Parlato ricevuto, ma codice non riconosciuto. Ripeti il codice configurato e fai una pausa.")
                                .apply();
                    // The generation changed while the frame was processed; the result is dropped
                    // and recognition restarts.
                    if (!session.current(generation)) {
                        recognizer.close();
                        recognizer = null;
                        recognizer = freshRecognizer(model);
                        codeWindow.clear();
                        continue;
                    }
                    // A pending fall check takes the next non-empty LIVE phrase first.
                    // FallDetector.reply gives positive for an all-clear, negative for a call for
                    // help and 0 when the phrase is neither, in which case the phrase goes on to
                    // normal processing.
                    if (fallPrompt && mode == SessionState.Mode.LIVE && !text.isEmpty()) {
                        int reply = FallDetector.reply(text);
                        if (reply != 0) {
                            if (reply > 0) handler.post(this::fallOk);
                            else handler.post(() -> fallAlarm("Possibile caduta con richiesta di aiuto"));
                            recognizer.close();
                            recognizer = null;
                            recognizer = freshRecognizer(model);
                            codeWindow.clear();
                            continue;
                        }
                    }
                    // Code listening covers enrollment, the code practice step and LIVE while not
                    // armed; other frames are analysed for danger.
                    boolean listeningForCode = mode == SessionState.Mode.ENROLL ||
                            mode == SessionState.Mode.PRACTICE_CODE ||
                            (mode == SessionState.Mode.LIVE && !audioDetector.armed());
                    if (!listeningForCode) {
                        if (mode == SessionState.Mode.LIVE &&
                                !audioDetector.armedByCode() &&
                                Detector.hasCode(text, code)) {
                            // In LIVE, a detector armed without the code is re-armed by a spoken
                            // code, so the analysis runs as code-armed, which later includes the
                            // code announcement in the alarm.
                            audioDetector.reset();
                            acceptedCode(audioDetector, text, code, frameTime, generation, false);
                        } else if (audioDetector.speech(text, frameTime) == Detector.Event.DANGER) {
                            danger(audioDetector, audioDetector.reason(), generation);
                        }
                    } else if (!Detector.hasCode(text, code)) {
                        // Without the code, LIVE speech can still arm the detector automatically;
                        // autoArmed only starts location and never sends.
                        if (mode == SessionState.Mode.LIVE && !text.isEmpty() &&
                                audioDetector.speech(text, frameTime) == Detector.Event.AUTO)
                            autoArmed(generation);
                    } else if (WakePolicy.verifyVoice(mode,
                            Prefs.voiceRequired(this), enrollmentPractice)) {
                        // The speaker engine is created only when first needed and closed in the
                        // finally block.
                        if (voiceEngine == null) voiceEngine = new SpeakerEngine(this);
                        // Extracts an embedding from the code's own samples; codeAudio returns an
                        // empty array when the words or timings cannot be matched.
                        float[] embedding = voiceEngine.extract(
                                codeAudio(result, codeWindow, code));
                        // Embedding extraction can be slow, so the generation is checked again
                        // before its result is used.
                        if (!session.current(generation)) {
                            recognizer.close();
                            recognizer = null;
                            recognizer = freshRecognizer(model); codeWindow.clear();
                            continue;
                        }
                        if (embedding == null) {
                            Prefs.status(this,
                                    "Codice rilevato, voce troppo breve o disturbata: ripeti chiaramente");
                            Prefs.get(this).edit().putString("recognitionStatus",
                                    "Codice riconosciuto; campione vocale insufficiente o poco affidabile")
                                    .apply();
                        } else if (mode == SessionState.Mode.ENROLL) {
                            // Each later sample must match the average of the earlier ones.
                            if (!enrollment.isEmpty() && SpeakerScore.cosine(
                                    SpeakerScore.mean(enrollment), embedding) < 0.82f) {
                                // Later samples must match the mean of earlier ones with cosine at
                                // least 0.82; for example with samples 1 and 2 accepted, a third
                                // scoring 0.79 against their mean is rejected and enrollCount
                                // stays 2.
                                Prefs.status(this,
                                        "Campione poco coerente: ripeti con la stessa voce, senza altre persone");
                            } else {
                                enrollment.add(embedding);
                                Prefs.get(this).edit().putInt("enrollCount", enrollment.size()).apply();
                                // The profile is the mean of three accepted embeddings. It is
                                // saved under the session lock and only if the generation is still
                                // current, so a stop or mode change during the last sample does
                                // not store a profile or advance to PRACTICE_CODE.
                                if (enrollment.size() == 3) {
                                    profile = SpeakerScore.mean(enrollment);
                                    synchronized (session) {
                                        if (session.current(generation)) {
                                            VoiceProfile.save(this, code, profile);
                                            TrainingReminder.started(this);
                                            session.enter(SessionState.Mode.PRACTICE_CODE);
                                            publishMode();
                                        }
                                    }
                                } else Prefs.status(this,
                                        "Campione acquisito. Ripeti il codice dopo una pausa (" +
                                                (enrollment.size() + 1) + " di 3)");
                            }
                        } else if (SpeakerScore.matches(profile, embedding)) {
                            // Code and voice both matched; true marks the status text as
                            // voice-verified.
                            acceptedCode(audioDetector, text, code, frameTime, generation, true);
                        } else {
                            // The status shows the cosine score with two decimals in the Italian
                            // format beside the fixed threshold text.
                            Prefs.status(this, String.format(Locale.ITALY,
                                    "Codice rilevato, voce non confermata (indice %.2f, soglia 0,82)",
                                    SpeakerScore.cosine(profile, embedding)));
                            Prefs.get(this).edit().putString("recognitionStatus",
                                    "Codice riconosciuto; la voce non coincide col profilo. " +
                                            "Riprova o registra nuovamente la tua voce.").apply();
                        }
                    } else {
                        // Voice checking is off for this mode, so the recognized code is accepted
                        // directly.
                        acceptedCode(audioDetector, text, code, frameTime, generation, false);
                    }
                    // The recognizer restarts after a voice check, an arming or a mode change so
                    // the next phrase starts clean; the code window is cleared after every final
                    // result.
                    if (WakePolicy.verifyVoice(mode, Prefs.voiceRequired(this), enrollmentPractice) ||
                            audioDetector.armed() || session.mode() != mode) {
                        recognizer.close();
                        recognizer = null;
                        recognizer = freshRecognizer(model);
                    }
                    codeWindow.clear();
                } else if (frameTime - lastPartialAt >= 600) {
                    // Partial results are read only in training modes, at most every 600 ms, to
                    // tell the user that speech is being heard.
                    if (mode != SessionState.Mode.ENROLL &&
                            mode != SessionState.Mode.PRACTICE_CODE &&
                            mode != SessionState.Mode.PRACTICE_DANGER) continue;
                    lastPartialAt = frameTime;
                    String partial = new JSONObject(recognizer.getPartialResult())
                            .optString("partial", "");
                    if (!partial.isEmpty())
                        Prefs.get(this).edit().remove("practiceHeard")
                                .putString("recognitionStatus",
                                        "Parlato rilevato: fai una breve pausa per confermare la frase")
                                .apply();
                }
            }
        } catch (Exception | LinkageError error) {
            // A failure during a stop is expected and not reported; otherwise the error class is
            // shown and a health notice asks to reactivate.
            if (!stopping) {
                Prefs.status(this, "Ascolto interrotto: " + error.getClass().getSimpleName() +
                        ". Riapri e riattiva.");
                healthNotice("Ascolto interrotto. Apri l’app per riattivare.");
            }
        } finally {
            // Native recognizer, model and speaker resources are released on every exit; stopSelf
            // is posted to the main thread and skipped when onDestroy already runs.
            closeClip();
            releaseRecorder();
            if (recognizer != null) recognizer.close();
            if (model != null) model.close();
            if (voiceEngine != null) voiceEngine.close();
            handler.post(() -> { if (!stopping) stopSelf(); });
        }
    }

    /**
     * Handles a recognized code for the given generation. In PRACTICE_CODE it only advances to
     * PRACTICE_DANGER. In LIVE it leaves word standby, arms the detector through speech(code),
     * opens a clip and starts location from the main thread without sending anything. The words
     * after the code are then analysed at once, so a danger phrase spoken in the same breath can
     * raise the alarm.
     */
    private void acceptedCode(Detector detector, String text, String code, long frameTime,
                              long generation, boolean voiceVerified) {
        if (!session.current(generation)) return;
        Prefs.get(this).edit()
                .putString("recognitionStatus", voiceVerified ? "CODICE E VOCE RICONOSCIUTI" :
                "CODICE RICONOSCIUTO — modalità come prima versione")
                .putLong("lastCodeRecognized", System.currentTimeMillis())
                .apply();
        // advance succeeds only for the current generation, and only then is the new mode saved.
        if (session.mode() == SessionState.Mode.PRACTICE_CODE) {
            if (session.advance(generation, SessionState.Mode.PRACTICE_DANGER)) publishMode();
            return;
        }
        // canSend rejects training modes and old generations, so only a live session arms the
        // alarm path.
        if (!session.canSend(generation)) return;
        if (wordStandby) {
            setWordStandby(false);
            AssistantSession.emergency();
            handler.post(this::updateFallSensors);
        }
        // speech(code) arms the detector; the 30-second analysis named in the status starts here.
        detector.speech(code, frameTime);
        openClip();
        handler.post(() -> {
            // A stop may be processed between posting this callback and running it.
            if (stopping || !session.canSend(generation)) return;
            startLocation();
            if (!positionSchedule.active()) {
                Prefs.get(this).edit().putString("positionStatus",
                        "Analisi in corso: posizione acquisita solo sul telefono, nessun " +
                                "invio prima del rilevamento di pericolo").apply();
            }
        });
        Prefs.status(this,
                "Codice riconosciuto • analisi audio (30 secondi). Le espressioni previste e gli altri segnali di pericolo possono avviare l’allarme.");
        // Detector.afterCode keeps only the words after the code, so the code itself is never
        // analysed as a danger cue.
        if (detector.speech(Detector.afterCode(text, code), frameTime) == Detector.Event.DANGER)
            danger(detector, detector.reason(), generation);
    }

    /**
     * Help was heard without the code. Nothing is sent; location starts from the main thread so a
     * fix is ready if the analysis later confirms danger.
     */
    private void autoArmed(long generation) {
        if (!session.canSend(generation)) return;
        Prefs.get(this).edit().putString("recognitionStatus",
                "Richiesta di aiuto riconosciuta senza codice: serve una seconda conferma")
                .apply();
        Prefs.status(this,
                "Richiesta di aiuto sentita • analisi in corso (30 secondi)");
        handler.post(() -> {
            if (stopping || !session.canSend(generation)) return;
            startLocation();
            if (!positionSchedule.active()) Prefs.get(this).edit()
                    .putString("positionStatus", "Analisi in corso: posizione acquisita solo sul " +
                            "telefono, nessun invio prima del rilevamento di pericolo").apply();
        });
    }

    /**
     * Reads the code on every call, so a changed code takes effect at the next recognizer reset.
     * 16 kHz matches openRecorder's sample rate.
     */
    private WakeRecognizer freshRecognizer(Model model) throws IOException {
        String code = Prefs.get(this).getString("code", "luna viola");
        WakeRecognizer created = new WakeRecognizer(model, 16_000f, code);
        created.setWords(true);
        return created;
    }

    /**
     * Finds the code's words as a consecutive run in the recognizer's word list after
     * normalization and returns the matching audio padded by 0.25 seconds on each side.
     */
    private float[] codeAudio(JSONObject result, AudioWindow window, String code)
            throws Exception {
        JSONArray words = result.optJSONArray("result");
        if (words == null) return new float[0];
        String[] expected = Detector.normalize(code).split(" ");
        // Tries every start position where all code words fit; the first full match wins.
        for (int start = 0; start + expected.length <= words.length(); start++) {
            boolean match = true;
            for (int offset = 0; offset < expected.length; offset++) {
                JSONObject word = words.getJSONObject(start + offset);
                String spoken = Detector.normalize(word.optString("word", ""));
                if (!expected[offset].equals(spoken)) { match = false; break; }
            }
            if (!match) continue;
            double spokenStart = words.getJSONObject(start).getDouble("start");
            double spokenEnd = words.getJSONObject(start + expected.length - 1).getDouble("end");
            // Missing, negative or reversed word times give an empty sample rather than a
            // misplaced slice.
            if (!Double.isFinite(spokenStart) || !Double.isFinite(spokenEnd) ||
                    spokenStart < 0 || spokenEnd <= spokenStart) return new float[0];
            // Word times are in seconds; the window is indexed in 16 kHz samples.
            long fromSample = Math.max(0L, (long) ((spokenStart - 0.25) * 16_000));
            // Example: start 1.20 s and end 2.00 s give fromSample (0.95 × 16 000) = 15 200 and
            // toSample 2.25 × 16 000 = 36 000, capped at the window's total sample count.
            long toSample = (long) ((spokenEnd + 0.25) * 16_000);
            return window.slice(fromSample,
                    Math.min(window.total(), toSample));
        }
        return new float[0];
    }

    /**
     * armedByCode is captured before reset clears it; it decides whether the alarm message
     * announces the code. A danger during PRACTICE_DANGER only completes the practice and sends
     * nothing.
     */
    private void danger(Detector detector, String reason, long generation) {
        boolean spokenCodeArmed = detector.armedByCode();
        detector.reset();
        closeClip();
        if (!session.current(generation)) return;
        if (session.mode() == SessionState.Mode.PRACTICE_DANGER) {
            if (session.advance(generation, SessionState.Mode.PRACTICE_DONE)) {
                publishMode();
                Prefs.status(this,
                        "Prova riuscita: codice e segnali di pericolo riconosciuti secondo la modalità scelta. Nessuna chiamata o SMS inviati. Premi Termina e riprendi.");
                // Computed before posting so the posted work records completion by the same rule
                // as this call.
                boolean protectionTraining = Prefs.voiceRequired(this) || enrollmentPractice;
                handler.post(() -> {
                    TrainingReminder.completed(this);
                    if (protectionTraining) Prefs.get(this).edit()
                            .putLong("voiceTrainingCompleted", System.currentTimeMillis()).apply();
                });
            }
            return;
        }
        // Only a generation that may still send reaches trigger.
        if (session.canSend(generation)) trigger(detector, reason, generation, spokenCodeArmed);
    }

    /**
     * Shares id 2, so each notice replaces the previous one; the channel is created on first use.
     * Posting is routed to the main thread because the worker also calls this.
     */
    private void healthNotice(String text) {
        Runnable show = () -> {
            try {
                NotificationManager notices = getSystemService(NotificationManager.class);
                if (notices.getNotificationChannel("protection") == null)
                    notices.createNotificationChannel(new NotificationChannel(
                            "protection", "H24-24",
                            NotificationManager.IMPORTANCE_LOW));
                PendingIntent open = PendingIntent.getActivity(this, 2,
                        new Intent(this, MainActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notices.notify(2, new Notification.Builder(this, "protection")
                        .setSmallIcon(R.drawable.shield)
                        .setContentTitle(L10n.literal(this,"Protezione da verificare"))
                        .setContentText(L10n.text(this, text))
                        .setVisibility(Notification.VISIBILITY_PRIVATE)
                        .setContentIntent(open).setAutoCancel(true).build());
            } catch (SecurityException ignored) {}
        };
        // Notifications are always posted from the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) show.run();
        else handler.post(show);
    }

    /**
     * Throws SecurityException when recording permission is gone, IOException when the recorder
     * does not initialize and rethrows start failures. The buffer is at least 6 400 bytes, 200 ms
     * of 16-bit mono audio at 16 kHz.
     */
    private AudioRecord openRecorder() throws IOException {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("Permesso microfono revocato");
        // The captured generation ties the recording callback to this instance; later opens or
        // releases change the field and silence its events.
        final long generation = ++recorderGeneration;
        micSilenced = false;
        int minimum = AudioRecord.getMinBufferSize(16_000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord opened = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minimum, 6_400));
        if (opened.getState() != AudioRecord.STATE_INITIALIZED) {
            opened.release();
            throw new IOException("Microfono non inizializzato");
        }
        // Runs on the main executor and reacts only to changes of the silenced state, so the
        // status and notice appear once per change.
        opened.registerAudioRecordingCallback(getMainExecutor(),
                new AudioManager.AudioRecordingCallback() {
            @Override public void onRecordingConfigChanged(
                    List<AudioRecordingConfiguration> configs) {
                if (stopping || generation != recorderGeneration) return;
                boolean silenced = false;
                for (AudioRecordingConfiguration config : configs)
                    if (config.isClientSilenced()) silenced = true;
                if (silenced != micSilenced) {
                    micSilenced = silenced;
                    if (silenced) healthNotice("Microfono occupato o disabilitato dal sistema.");
                    if (!stopping) Prefs.status(ProtectionService.this, silenced ?
                            "Ascolto sospeso dal sistema: microfono occupato" :
                            "Microfono disponibile • ascolto ripreso");
                }
            }
        });
        try {
            opened.startRecording();
            recorderOpenedAt = SystemClock.elapsedRealtime();
            return opened;
        } catch (RuntimeException e) {
            // Incremented so the callback already registered on the failed instance is ignored
            // after release.
            recorderGeneration++;
            // Release the instance so a retrying caller does not accumulate recorder handles.
            opened.release();
            throw e;
        }
    }

    /**
     * The generation is bumped before stopping so callbacks from the old recorder are ignored; the
     * field is cleared first so other threads no longer reach the released instance.
     */
    private void releaseRecorder() {
        recorderGeneration++;
        AudioRecord current = recorder;
        recorder = null;
        if (current != null) {
            try { current.stop(); } catch (Exception ignored) {}
            current.release();
        }
    }

    /**
     * A SecurityException from telecom is rethrown: the watchdog turns it into a health notice,
     * while in the worker it ends listening.
     */
    private boolean inCall() {
        try {
            return getSystemService(TelecomManager.class).isInCall();
        } catch (SecurityException missingPermission) {
            // A missing phone permission is passed on to the caller.
            throw missingPermission;
        }
    }

    /**
     * Only version 1 data is read, with a default baseline of 0.008 and no learned frames;
     * anything else, or unreadable preferences, starts a new profile.
     */
    private AmbientNoiseProfile loadNoiseProfile() {
        try {
            SharedPreferences stored = Prefs.get(this);
            if (stored.getInt("noiseProfileVersion", 0) == 1)
                return new AmbientNoiseProfile(stored.getFloat("noiseBaseline", 0.008f),
                        stored.getLong("noiseLearnedFrames", 0));
        } catch (RuntimeException corruptPreferences) {}
        return new AmbientNoiseProfile();
    }

    /**
     * Synchronized with onDestroy. While stopping, only the final save from onDestroy is written.
     * The status reports a saved calibration once 50 frames are learned.
     */
    private synchronized void persistNoiseProfile(boolean serviceEnding) {
        if (stopping && !serviceEnding || noiseProfile == null) return;
        AmbientNoiseProfile.Snapshot snapshot = noiseProfile.snapshot();
        lastNoiseSaveAt = SystemClock.elapsedRealtime();
        try { Prefs.get(this).edit()
                .putInt("noiseProfileVersion", 1)
                .putFloat("noiseBaseline", (float) snapshot.baseline)
                .putLong("noiseLearnedFrames", snapshot.learnedFrames)
                .putString("noiseProfileStatus", snapshot.learnedFrames >= 50 ?
                        "Rumore ambiente: calibrazione locale salvata" :
                        "Rumore ambiente: raccolta dei primi campioni utili")
                .apply(); }
        catch (RuntimeException ignored) {}
    }
    /**
     * True while a dispatch, an active call sequence or a voice relay belongs to a generation that
     * may still send.
     */
    private boolean dispatchPending() {
        return (dispatchToken >= 0 && session.canSend(dispatchToken)) ||
                (callSequence.active() && session.canSend(callSequenceSession)) ||
                (relayToken >= 0 && session.canSend(relayToken));
    }

    /**
     * Clears the claim only if it still belongs to this generation, so a newer alarm's claim
     * survives.
     */
    private void finishDispatch(long generation) {
        synchronized (session) {
            if (dispatchToken == generation) dispatchToken = -1L;
        }
    }

    /**
     * Claims the alarm under the session lock, which makes dispatchPending true and pauses the
     * worker's microphone, then posts the dispatch to the main thread. A posted run that finds the
     * service stopping or the generation invalid releases the claim.
     */
    private void trigger(Detector detector, String reason, long generation,
                         boolean includeCodeAnnouncement) {
        AssistantSession.emergency();
        synchronized(session) { 
            if (!session.canSend(generation)) return; 
            dispatchToken = generation; 
        }
        detector.reset();
        closeClip();
        handler.post(() -> {
            if (stopping || !session.canSend(generation)) {
                finishDispatch(generation);
                return;
            }
            Prefs.status(this,
                    "Pericolo rilevato dall’analisi • richiesta chiamata e SMS di allarme");
            startLocation();
            dispatch(reason, generation, includeCodeAnnouncement);
        });
    }

    /**
     * Shorter form that always includes the code announcement.
     */
    private void dispatch(String reason, long generation) {
        dispatch(reason, generation, true);
    }

    /**
     * Sends alarm SMS to each recipient, notifies the portal and licence server, starts position
     * sends, then the voice relay or calls. The finally block always releases the dispatch claim
     * and stops location unless position sends are running.
     */
    private void dispatch(String reason, long generation, boolean includeCodeAnnouncement) {
        if (!licenseReady()) { finishDispatch(generation); return; }
        if (stopping || !session.canSend(generation)) { finishDispatch(generation); return; }
        try {
            // RecipientPlan.create builds the targets from the two saved numbers; an empty plan
            // stops here and the finally block releases the claim.
            List<RecipientPlan.Target> targets = new ArrayList<>(
                    RecipientPlan.create(Prefs.get(this).getString("phone", ""),
                    Prefs.get(this).getString("phone2", "")));
            if (targets.isEmpty()) {
                outboundStatus("status", "Allarme non avviato: nessun destinatario configurato");
                return;
            }
            String name = Prefs.get(this).getString("name", "");
            Location fix = location;
            // Without a fresh fix the SMS says the position will follow in a later message, and
            // the position schedule starts in its no-fix state.
            boolean usable = fresh(fix);
            String positionText = usable ? positionText(fix) : L10n.literal(this,
                    "Posizione non ancora disponibile; ricerca in corso. " +
                            "Le coordinate seguiranno in un altro SMS quando rilevate.");
            String message = LocalizedMessages.alarm(
                    source -> L10n.literal(this, source),
                    name, reason, positionText, includeCodeAnnouncement);
            if (usable) outboundStatus("positionStatus",
                    "Posizione recente inclusa negli SMS di allarme (vedi esiti rete)");
            // SMS results arrive asynchronously; a send error is recorded per recipient and never
            // stops the loop or the calls.
            for (RecipientPlan.Target target : targets)
                sendSms(target, message, "alarm");
            String richAddress = usable && addresses != null ?
                     addresses.addressFor(fix) : "";
            PortalLink.alarmStarted(this, usable ? fix : null);
            LicenseClient.alarm(this, "start", usable ? fix : null, richAddress);
            // The licence may have changed during the network calls above; a failure here stops
            // before position sends and calls.
            if (!licenseReady()) return;
            // A location failure after the SMS is reported but does not stop the call sequence
            // below.
            try {
                beginPositionDelivery(generation, targets, name, usable);
            } catch (RuntimeException locationFailure) {
                try { stopLocation(); } catch (RuntimeException cleanupFailure) {}
                // The SMS alarm was already queued; a location failure does not stop the
                // call sequence below.
                outboundStatus("positionStatus",
                        "Aggiornamenti posizione non avviati: " +
                                locationFailure.getClass().getSimpleName());
            }
            AlarmVoiceSession.begin(name, usable ? fix : null);
            if (usable && addresses != null) AlarmVoiceSession.address(addresses.addressFor(fix));
            startVoiceThenCall(generation, RecipientPlan.callTargets(targets), name);
        } finally { finishDispatch(generation); if (!positionSchedule.active()) stopLocation(); }
    }

    /**
     * With the relay configured, relayToken keeps dispatchPending true until the relay reports
     * back, then the call sequence starts. Without it, calls start at once.
     */
    private void startVoiceThenCall(long generation, List<RecipientPlan.Target> targets,
            String person) {
        if (stopping || !session.canSend(generation) || targets.isEmpty()) return;
        if (!RemoteVoiceRelay.configured()) {
            outboundStatus("remoteVoiceStatus",
                    "Messaggio vocale automatico non attivo: solo chiamata silenziosa");
            startCallSequence(generation, targets);
            return;
        }
        // Cancels any earlier sequence or relay before claiming the relay for this generation.
        cancelCallSequence();
        relayToken = generation;
        RecipientPlan.Target first = targets.get(0);
        outboundStatus("remoteVoiceStatus",
                "Messaggio vocale: chiamata automatica al destinatario 1 in preparazione");
        // Wait up to 8 seconds for a fresh fix and up to 4 seconds for its address.
        final long windowStarted = SystemClock.elapsedRealtime();
        // Polled every 500 ms. Example: a fix at 3 s with no address keeps waiting until 4 s,
        // while a fix first seen at 6 s goes at once because the address deadline has passed; with
        // no fix at all the relay starts at 8 s without coordinates.
        final long fixDeadline = windowStarted + 8_000L;
        final long addressDeadline = windowStarted + 4_000L;
        relayFixWait = new Runnable() { @Override public void run() {
            if (stopping || relayToken != generation || !session.canSend(generation)) return;
            Location current = location;
            long now = SystemClock.elapsedRealtime();
            if (!fresh(current) && now < fixDeadline) { handler.postDelayed(this, 500); return; }
            String address = fresh(current) && addresses != null ?
                    addresses.addressFor(current) : "";
            // The extra address wait applies only when an address lookup is available.
            if (fresh(current) && address.isEmpty() && AddressResolver.available() &&
                    now < addressDeadline) {
                handler.postDelayed(this, 500); return;
            }
            relayFixWait = null;
            AlarmVoiceMessage.Fix messageFix = fresh(current) ?
                    new AlarmVoiceMessage.Fix(current.getLatitude(), current.getLongitude(),
                            current.getAccuracy(), current.getElapsedRealtimeNanos()) : null;
            RemoteVoiceRelay.start(first.number, person, messageFix, address,
                    (success, status) -> {
                // A newer relay or a cancel changed relayToken, so this late callback does
                // nothing.
                if (relayToken != generation) return;
                relayToken = -1L;
                if (stopping || !session.canSend(generation)) return;
                outboundStatus("remoteVoiceStatus", status);
                // The call sequence starts once the voice relay has finished.
                startCallSequence(generation, targets);
            });
        } };
        handler.post(relayFixWait);
    }

    /**
     * Starts a new sequence over the call targets; the returned id lets ticks from an older
     * sequence notice they are no longer current.
     */
    private void startCallSequence(long generation, List<RecipientPlan.Target> targets) {
        if (stopping || !session.canSend(generation)) return;
        cancelCallSequence();
        callSequenceSession = generation;
        final long sequence = callSequence.start(targets);
        callSequenceTick = () -> advanceCallSequence(sequence, generation);
        handler.post(callSequenceTick);
    }

    /**
     * Cancels the relay, pending fix wait, call sequence and tick together, and clears any pending
     * call marker, so no stale call is placed after a stop.
     */
    private void cancelCallSequence() {
        if (relayToken >= 0 || relayFixWait != null) {
            RemoteVoiceRelay.cancel();
            relayToken = -1L;
        }
        if (relayFixWait != null) { handler.removeCallbacks(relayFixWait); relayFixWait = null; }
        callSequence.cancel();
        callSequenceSession = -1L;
        if (callSequenceTick != null) {
            handler.removeCallbacks(callSequenceTick);
            callSequenceTick = null;
        }
        AlarmCallMarker.clearPending(this);
    }

    /**
     * Ticks every 300 ms while the sequence is active. poll gets the clock and call state and
     * returns a target only when a call is due.
     */
    private void advanceCallSequence(long sequence, long generation) {
        if (!callSequence.current(sequence)) return;
        if (stopping || !session.canSend(generation)) { cancelCallSequence(); return; }
        try {
            RecipientPlan.Target target = callSequence.poll(sequence,
                    SystemClock.elapsedRealtime(), inCall());
            if (target != null) requestCall(target, sequence, generation);
            // When the sequence ends, its session and pending marker are cleared so
            // dispatchPending no longer holds the microphone.
            if (callSequence.active() && callSequenceTick != null) handler.postDelayed(callSequenceTick, 300);
            else { callSequenceTick = null; callSequenceSession = -1L;
                AlarmCallMarker.clearPending(this); }
        } catch (RuntimeException e) {
            // Optional voice calling must never stop already queued SMS or background tracking.
            cancelCallSequence();
            outboundStatus("status", "Sequenza chiamate interrotta: " +
                    e.getClass().getSimpleName() + ". Gli SMS posizione restano indipendenti.");
        }
    }

    /**
     * Places one SIM call for the target. Status keys are written before and after each step so
     * the app shows how far the attempt got. Any runtime failure restores volume and display,
     * clears the marker and marks the attempt and sequence failed.
     */
    private void requestCall(RecipientPlan.Target target, long sequence, long generation) {
        if (!licenseReady()) return;
        if (stopping || !session.canSend(generation) || !callSequence.current(sequence)) return;
        long attempt = callLifecycle.beginAttempt(SystemClock.elapsedRealtime());
        // Slot 2 reports to voice2Status; every other slot reports to voiceStatus.
        String statusKey = target.slot == 2 ? "voice2Status" : "voiceStatus";
        try {
            outboundStatus(statusKey,
                    "Destinatario " + target.slot + ": richiesta chiamata SIM");
            if (checkSelfPermission(Manifest.permission.CALL_PHONE) !=
                    PackageManager.PERMISSION_GRANTED)
                throw new SecurityException("Permesso telefono revocato");
            // Clear the call evidence of the previous attempt.
            Prefs.get(this).edit()
                    .remove("callReceivedScreenOn")
                    .remove("callServiceReceivedAt")
                    .apply();
            outboundStatus("callUiStatus", PhoneRole.held(this)
                    ? "Attesa del servizio chiamate per questo allarme"
                    : "App Telefono diversa: la schermata non è gestita da H24-24");
            PowerManager power = getSystemService(PowerManager.class);
            outboundStatus("callScreenStatus", power != null && power.isInteractive()
                    ? "Alla richiesta: telefono già interattivo/acceso"
                    : "Alla richiesta: telefono non interattivo (display eventualmente always-on)");
            outboundStatus("callRouteStatus", "Uscita audio in attesa della chiamata");
            // The options carry the alarm marker and turn the speaker off. awaitLocalCall fails
            // the attempt if the local call service is not ready, and the sequence moves on.
            Bundle options = AlarmCallMarker.prepare(this, target.number);
            options.putBoolean("android.telecom.extra.START_CALL_WITH_SPEAKERPHONE", false);
            // This destination is skipped if the local call service is not ready.
            if (!callLifecycle.awaitLocalCall(attempt, SystemClock.elapsedRealtime())) {
                AlarmCallMarker.clearPending(this);
                callSequence.failed(sequence);
                return;
            }
            TelecomManager telecom = getSystemService(TelecomManager.class);
            outboundStatus("callScreenStatus", emergencyDisplay.begin(target.number));
            // Place the call on the default outgoing SIM when it can be read.
            try {
                // Without phone-state permission the default outgoing SIM is not read and telecom
                // picks the line.
                if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
                        PackageManager.PERMISSION_GRANTED) {
                    PhoneAccountHandle line =
                            telecom.getDefaultOutgoingPhoneAccount(PhoneAccount.SCHEME_TEL);
                    if (line != null)
                        options.putParcelable(
                                TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, line);
                }
            } catch (RuntimeException ignored) {}
            Uri telephoneUri = Uri.fromParts(PhoneAccount.SCHEME_TEL, target.number, null);
            // Volume preparation runs before placeCall so the call starts with the intended level.
            if (callVolume != null) callVolume.beforeAlarmDial();
            telecom.placeCall(telephoneUri, options);
            // Watch the call for up to 30 seconds so a changed volume is restored afterwards.
            volumeWaitUntil = SystemClock.elapsedRealtime() + 30_000;
            // Resets the monitor for this call; removing pending runs first keeps one monitor
            // loop.
            volumeCallObserved = false;
            volumeFirstObservedAt = 0L;
            handler.removeCallbacks(volumeMonitor);
            handler.post(volumeMonitor);
            outboundStatus(statusKey, "Destinatario " + target.slot +
                    ": chiamata SIM richiesta • " +
                    (PhoneRole.held(this) ? "app Telefono selezionata, conferma gestione in attesa"
                            : "schermata gestita dall’app Telefono attuale") +
                    (Prefs.get(this).getBoolean("localVoiceEnabled", LocalVoiceSupport.supported())
                            ? " • vocale alla risposta, collegamento da verificare"
                            : " • vocale locale non abilitato"));
            outboundStatus("status", "Chiamata richiesta al destinatario " + target.slot +
                    " • esito da verificare sul telefono destinatario");
        } catch (RuntimeException e) {
            if (callVolume != null) callVolume.restoreIfOwned();
            if (emergencyDisplay != null && emergencyDisplay.hasPending())
                outboundStatus("callScreenStatus", emergencyDisplay.restoreIfIdle());
            AlarmCallMarker.clearPending(this);
            callLifecycle.failed(attempt, SystemClock.elapsedRealtime());
            callSequence.failed(sequence);
            String failed = "Destinatario " + target.slot +
                    ": chiamata non avviata (" + e.getClass().getSimpleName() + ")";
            outboundStatus(statusKey, failed);
            outboundStatus("status", failed);
        }
    }

    /**
     * Status writes never throw, so a preferences failure cannot interrupt an alarm or a call.
     */
    private void outboundStatus(String key, String message) {
        try { Prefs.get(this).edit().putString(key, message).apply(); }
        catch (RuntimeException ignored) { /* status text is observability, not a call barrier */ }
    }

    /**
     * Starts the repeating position SMS for this alarm, resetting per-recipient results and the
     * attempt count to 1, since the alarm SMS counts as the first send. An active schedule that
     * already belongs to this generation is left unchanged.
     */
    private void beginPositionDelivery(long generation, List<RecipientPlan.Target> targets,
            String name, boolean usable) {
        if (stopping || !session.canSend(generation)) return;
        if (positionSchedule.active() && locationToken == generation) {
            // An active schedule for this alarm is left running.
            return;
        }
        locationToken = generation;
        positionTargets = new ArrayList<>(targets);
        positionName = name;
        positionAttempts = 1;
        long interval = positionSchedule.startAfterInitialMessage(
                SystemClock.elapsedRealtime(), usable);
        // Reset the per-recipient results for the new position rotation.
        for (RecipientPlan.Target target : targets)
            Prefs.get(this).edit()
                    .putString(RecipientPlan.smsPrefix("position", target.slot) + "Event",
                            UUID.randomUUID().toString())
                    .putString(RecipientPlan.smsPrefix("position", target.slot) + "Status",
                            usable ? "Primo invio insieme all’allarme: vedi esito SMS allarme" :
                                    "In attesa delle coordinate; vedi esito SMS allarme")
                    .apply();
        // positionNextAt is wall-clock time for display, 30 seconds after now; the actual timing
        // comes from positionSchedule.
        Prefs.get(this).edit()
                .putBoolean("positionTrackingActive", true)
                .putInt("positionAttempts", 1)
                .putLong("positionNextAt", System.currentTimeMillis() + PositionSchedule.INTERVAL)
                .putString("positionStatus", usable ?
                                "Allarme con coordinate richiesto • aggiornamenti ogni 30 secondi" :
                                "Allarme richiesto senza coordinate • ricerca posizione in corso, aggiornamenti ogni 30 secondi")
                .apply();
        schedulePosition(interval);
    }

    /**
     * Called by the scheduled tick and by each fresh fix. positionSchedule.take decides whether a
     * send is due now; when it is not, the method only reschedules. Without a licence it returns
     * at once.
     */
    private void emitPosition(long id) {
        if (!licenseReady()) return;
        if (!positionSchedule.current(id)) return;
        // The alarm generation can no longer send, so the schedule and location updates stop.
        if (stopping || !session.canSend(locationToken)) {
            stopLocation();
            return;
        }
        long now = SystemClock.elapsedRealtime();
        Location current = location;
        boolean usable = fresh(current);
        if (positionSchedule.take(id, now, usable)) {
            // Counts every position message after the alarm SMS; attempt 2 is the first
            // position-only message.
            positionAttempts++;
            String positionText = usable ? positionText(current) :
                    L10n.literal(this, "Posizione attuale non disponibile. " +
                            "Nessuna coordinata recente; ricerca in corso, prossimo " +
                            "aggiornamento tra circa 30 secondi.");
            String message = LocalizedMessages.position(
                    source -> L10n.literal(this, source), positionName,
                    positionAttempts, positionText);
            for (RecipientPlan.Target target : positionTargets) sendSms(target, message, "position");
            String richAddress = usable && addresses != null ?
                    addresses.addressFor(current) : "";
            PortalLink.alarmUpdated(this, usable ? current : null);
            LicenseClient.alarm(this, "position", usable ? current : null, richAddress);
            Prefs.get(this).edit()
                    .putInt("positionAttempts", positionAttempts)
                    .putLong("positionNextAt", System.currentTimeMillis() + PositionSchedule.INTERVAL)
                    .putString("positionStatus", "Invii posizione attivi ogni 30 secondi a " +
                            positionTargets.size() + " destinatari • ultimo aggiornamento " +
                            positionAttempts + (usable ? " con coordinate" : " senza posizione recente"))
                    .apply();
        }
        // Rescheduled after every call, so a fix arriving early does not lose the regular tick.
        schedulePosition(id);
    }

    /**
     * Only one position tick is ever pending; the delay is at least 1 ms so a zero delay cannot
     * spin.
     */
    private void schedulePosition(long id) {
        if (positionTick != null) handler.removeCallbacks(positionTick);
        positionTick = () -> emitPosition(id);
        handler.postDelayed(positionTick,
                Math.max(1, positionSchedule.delay(SystemClock.elapsedRealtime())));
    }

    /**
     * Uses the default SMS subscription when valid, otherwise the default manager. Each part gets
     * its own PendingIntent so SmsResultReceiver can count results per send. Any synchronous
     * failure is written to this recipient's status and swallowed, so other recipients and calls
     * continue.
     */
    private void sendSms(RecipientPlan.Target target, String message, String channel) {
        if (!licenseReady()) return;
        String statusPrefix = RecipientPlan.smsPrefix(channel, target.slot);
        try {
            String sendId = UUID.randomUUID().toString();
            Prefs.get(this).edit().putString(statusPrefix + "Event", sendId).apply();
            int subscription = SubscriptionManager.getDefaultSmsSubscriptionId();
            SmsManager sender;
            if (SubscriptionManager.isValidSubscriptionId(subscription)) {
                if (Build.VERSION.SDK_INT >= 31) sender = getSystemService(SmsManager.class)
                        .createForSubscriptionId(subscription);
                else sender = SmsManager.getSmsManagerForSubscriptionId(subscription);
            } else if (Build.VERSION.SDK_INT >= 31)
                sender = getSystemService(SmsManager.class);
            else sender = SmsManager.getDefault();
            if (sender == null) throw new IllegalStateException("Servizio SMS non disponibile");
            ArrayList<String> parts = sender.divideMessage(message);
            // Event, part count, error count and done set are stored before the send, so a result
            // that arrives at once finds the counters ready.
            ArrayList<PendingIntent> sentResults = new ArrayList<>();
            // Register the expected result count before the first asynchronous callback can
            // arrive.
            Prefs.get(this).edit()
                    .putString(statusPrefix + "Event", sendId)
                    .putInt(statusPrefix + "Parts", parts.size())
                    .putInt(statusPrefix + "Errors", 0)
                    .putStringSet(statusPrefix + "Done", new HashSet<>())
                    .apply();
            // The request code is the part index and the action includes the send id, so intents
            // of different sends and parts stay distinct.
            for (int part = 0; part < parts.size(); part++) {
                // A unique action per part keeps the pending intents distinct.
                Intent result = new Intent(this, SmsResultReceiver.class)
                        .setAction(getPackageName() + ".SMS_SENT." + sendId + "." + part)
                        .putExtra("event", sendId).putExtra("part", part)
                        .putExtra("channel", channel).putExtra("recipient", target.slot);
                sentResults.add(PendingIntent.getBroadcast(this, part, result,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            Prefs.get(this).edit()
                    .putString(statusPrefix + "Status",
                            "SMS richiesto • attesa esito della rete")
                    .apply();
            sender.sendMultipartTextMessage(target.number, null, parts, sentResults, null);
        } catch (Exception e) {
            // Do not let synchronous SMS errors skip the independent call sequence.
            outboundStatus(statusPrefix + "Status",
                    "SMS non inviato: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Combines the resolved address, coordinates, accuracy and the fix time formatted HH:mm:ss in
     * the device time zone.
     */
    private String positionText(Location fix) {
        String address = addresses == null ? "" : addresses.addressFor(fix);
        String time = new SimpleDateFormat("HH:mm:ss", Locale.ITALY)
                .format(new Date(fix.getTime()));
        return AddressText.sms(source -> L10n.literal(this, source),
                address, fix.getLatitude(), fix.getLongitude(),
                fix.getAccuracy(), time);
    }

    /**
     * Age is measured on the elapsed-realtime clock, which wall-clock changes do not affect;
     * LocationDelivery.fresh judges it together with whether the fix has accuracy.
     */
    private boolean fresh(Location candidate) {
        return candidate != null && LocationDelivery.fresh(
                SystemClock.elapsedRealtimeNanos() - candidate.getElapsedRealtimeNanos(),
                candidate.hasAccuracy());
    }

    /**
     * Starts updates from GPS and network every 2 seconds. The stored fix is kept only while fresh
     * and is replaced by a fresher last-known fix with smaller accuracy radius. Failures per
     * provider are ignored, so one missing provider does not stop the other.
     */
    private void startLocation() {
        if (stopping || locations == null) return;
        // A stored fix is only kept while it is still fresh.
        if (!fresh(location)) location = null;
        // Without fine or coarse permission no updates are requested and the shared fix is
        // cleared.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            location = null;
            outboundStatus("positionStatus", "Posizione non disponibile: autorizzazione revocata");
            return;
        }
        for (String provider : new String[]{LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER}) {
            try {
                Location last = locations.getLastKnownLocation(provider);
                if (fresh(last) && (location == null ||
                        last.getAccuracy() < location.getAccuracy())) location = last;
                // Request updates every 2 seconds from each provider.
                locations.requestLocationUpdates(
                        provider, 2_000, 0, locationListener, Looper.getMainLooper());
            } catch (RuntimeException ignored) {}
        }
        if (location != null && addresses != null) addresses.request(location);
    }

    /**
     * Stops the position schedule, its tick and location updates. The licence server gets an end
     * event and the status changes only when a schedule was actually active.
     */
    private void stopLocation() {
        PortalLink.alarmEnded();
        boolean wasActive = positionSchedule.active();
        positionSchedule.stop();
        if (positionTick != null) { handler.removeCallbacks(positionTick); positionTick = null; }
        try { locations.removeUpdates(locationListener); } catch (Exception ignored) {}
        Prefs.get(this).edit()
                .putBoolean("positionTrackingActive", false)
                .remove("positionNextAt")
                .apply();
        if (wasActive) Prefs.get(this).edit()
                .putString("positionStatus", "Invii posizione fermati")
                .apply();
        if (wasActive) LicenseClient.alarm(this, "end", null, "");
    }

    /**
     * Also selects the danger cues for the listening language before the model folder is returned.
     */
    private File installModel() throws IOException {
        String language = SpeechLanguage.listening(this);
        DangerCues.use(language);
        return ConversationMic.modelFolder(this, language);
    }

    /**
     * Deletes any clip file modified more than 24 hours ago; a missing folder returns null and
     * ends the purge.
     */
    static void purgeOldClips(Context context) {
        File folder = new File(context.getFilesDir(), "clips");
        File[] items = folder.listFiles();
        if (items == null) return;
        for (File item : items)
            if (System.currentTimeMillis() - item.lastModified() > 24 * 3_600_000L)
                item.delete();
    }


    /**
     * Opens a new WAV clip. Older clips are sorted oldest first and all but the newest four are
     * deleted, along with any older than 24 hours, so at most five remain with the new one. A
     * 44-byte placeholder is written and filled in by closeClip.
     */
    private void openClip() {
        try {
            File folder = new File(getFilesDir(), "clips");
            folder.mkdirs();
            File[] older = folder.listFiles();
            if (older != null) {
                Arrays.sort(older,
                        Comparator.comparingLong(File::lastModified));
                for (int index = 0; index < older.length; index++)
                    if (index < older.length - 4 ||
                            System.currentTimeMillis() - older[index].lastModified() > 24 * 3_600_000L)
                        older[index].delete();
            }
            // The file name uses the wall-clock time; on an I/O failure clip stays null and
            // writeClip does nothing.
            clip = new RandomAccessFile(new File(folder,
                    "event-" + System.currentTimeMillis() + ".wav"), "rw");
            clip.write(new byte[44]);
            clipBytes = 0;
        } catch (IOException ignored) {
            clip = null;
        }
    }

    private void writeClip(short[] audio, int shorts) {
        if (clip == null) return;
        try {
            byte[] bytes = new byte[shorts * 2];
            for (int index = 0; index < shorts; index++) {
                // 16-bit samples are written low byte first, as the WAV format expects.
                bytes[index * 2] = (byte) audio[index];
                bytes[index * 2 + 1] = (byte) (audio[index] >> 8);
            }
            clip.write(bytes);
            clipBytes += bytes.length;
        } catch (IOException ignored) {
            closeClip();
        }
    }

    /**
     * Writes the header for 16 kHz mono 16-bit PCM: byte rate 32 000, block align 2. The RIFF size
     * is data plus 36; for example one second of audio is 32 000 data bytes and a RIFF size of 32
     * 036.
     */
    private void closeClip() {
        if (clip == null) return;
        try {
            clip.seek(0);
            clip.writeBytes("RIFF");
            writeLittleEndian32(clipBytes + 36);
            clip.writeBytes("WAVEfmt ");
            writeLittleEndian32(16);
            writeLittleEndian16(1);
            writeLittleEndian16(1);
            writeLittleEndian32(16_000);
            writeLittleEndian32(16_000 * 2);
            writeLittleEndian16(2);
            writeLittleEndian16(16);
            clip.writeBytes("data");
            writeLittleEndian32(clipBytes);
        } catch (IOException ignored) {
            // A header that cannot be written leaves the clip as it is; the file is still closed.
        } finally {
            try { clip.close(); } catch (IOException ignored) {}
            clip = null;
        }
    }

    /**
     * Writes the low 32 bits of value, low byte first.
     */
    private void writeLittleEndian32(long value) throws IOException {
        for (int index = 0; index < 4; index++)
            clip.write((int) (value >> (index * 8)) & 0xff);
    }

    private void writeLittleEndian16(int value) throws IOException {
        clip.write(value & 0xff); clip.write((value >> 8) & 0xff);
    }

    /**
     * Wants sensors only in LIVE outside word standby while no alarm or position sends run. An
     * open fall check is closed when sensors are no longer wanted. Registering or unregistering
     * happens only when the wanted state changes.
     */
    private void updateFallSensors() {
        boolean want = !wordStandby && !stopping && running && Prefs.fallDetection(this) &&
                session.mode() == SessionState.Mode.LIVE &&
                !positionSchedule.active() && !dispatchPending();
        if (!want && fallPrompt) fallResolved("Controllo caduta interrotto");
        if (want == fallListening) return;
        try {
            if (sensors == null) sensors = getSystemService(SensorManager.class);
            if (sensors == null) return;
            if (want) {
                Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                if (accelerometer == null) {
                    outboundStatus("fallStatus", "Rilevamento cadute non disponibile su questo telefono");
                    return;
                }
                if (fallThread == null) {
                    fallThread = new HandlerThread("fall-sensor");
                    fallThread.start();
                    fallHandler = new Handler(fallThread.getLooper());
                }
                // Detector state is cleared on the sensor thread before new samples arrive, so an
                // old partial event cannot complete.
                fallHandler.post(fall::cancel);
                // 20 000 µs is a 50 Hz sampling period with up to 1 second of batching; callbacks
                // run on the fall thread.
                sensors.registerListener(fallListener, accelerometer, 20_000, 1_000_000, fallHandler);
                Sensor gyroscope = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                if (gyroscope != null) sensors.registerListener(fallListener, gyroscope,
                        20_000, 1_000_000, fallHandler);
                fallListening = true;
                outboundStatus("fallStatus", "Rilevamento cadute attivo");
            } else {
                sensors.unregisterListener(fallListener);
                fallListening = false;
                if (fallHandler != null) fallHandler.post(fall::cancel);
                outboundStatus("fallStatus", Prefs.fallDetection(this) ?
                        "Rilevamento cadute in pausa" : "Rilevamento cadute disattivato");
            }
        } catch (RuntimeException e) {
            // Optional sensor access must never take down the already running alarm service.
            fallListening = false;
            outboundStatus("fallStatus", "Rilevamento cadute non avviato: " +
                    e.getClass().getSimpleName());
        }
    }

    /**
     * Same conditions as updateFallSensors except the setting and running flags.
     */
    private boolean fallCanAlert() {
        return !wordStandby && !stopping && session.mode() == SessionState.Mode.LIVE &&
                !dispatchPending() && !positionSchedule.active();
    }

    /**
     * A suspected fall opens the fall prompt: location starts, the phone vibrates, a notice with a
     * Sto bene action is posted and the question is spoken. The answer arrives as speech in
     * listen, as FALL_OK, or as the detector's RECOVERED or FALL result.
     */
    private void fallSuspected() {
        if (!fallCanAlert()) {
            if (fallHandler != null) fallHandler.post(fall::cancel);
            return;
        }
        AssistantSession.emergency();
        fallPrompt = true;
        // When the listening language differs from the display language, the prompt asks for the
        // fixed phrase instead of any spoken answer.
        boolean primary = SpeechLanguage.listening(this).equals(L10n.language(this));
        Prefs.status(this, primary ?
                "Possibile caduta rilevata • rispondi a voce o tocca Sto bene entro 30 secondi" :
                "Possibile caduta rilevata • rispondi «sto bene» entro 30 secondi");
        startLocation();
        try {
            Vibrator vibrator = getSystemService(Vibrator.class);
            // Three 600 ms pulses separated by 300 ms, played once.
            if (vibrator != null && vibrator.hasVibrator()) vibrator.vibrate(
                    VibrationEffect.createWaveform(new long[]{0, 600, 300, 600, 300, 600}, -1));
        } catch (RuntimeException ignored) {}
        fallNotice();
        announce(L10n.literal(this, primary ?
                "Ho rilevato una possibile caduta. Se stai bene, dillo a voce oppure tocca Sto bene." :
                "Ho rilevato una possibile caduta. Se stai bene, di' sto bene oppure tocca Sto bene."));
    }

    /**
     * Clears the detector on its own thread, then closes the prompt without an alarm.
     */
    private void fallOk() {
        if (fallHandler != null) fallHandler.post(fall::cancel);
        fallResolved("Hai confermato di stare bene: nessun allarme");
    }

    /**
     * Does nothing without an open prompt, so late replies after an alarm or stop are harmless.
     */
    private void fallResolved(String reason) {
        if (!fallPrompt) return;
        fallPrompt = false;
        cancelFallNotice();
        silence();
        // Stop location unless an alarm is still using it.
        if (!positionSchedule.active() && !dispatchPending()) stopLocation();
        outboundStatus("fallStatus", reason);
        if (!stopping && session.mode() == SessionState.Mode.LIVE)
            Prefs.status(this, "Attiva • in ascolto del codice e delle richieste di aiuto");
    }

    /**
     * Sends the alarm for an unanswered or help-requesting fall. The prompt is closed first so a
     * second result cannot dispatch again. The claim is taken under the session lock and refused
     * when another dispatch is already pending.
     */
    private void fallAlarm(String reason) {
        if (!fallPrompt) return;
        fallPrompt = false;
        cancelFallNotice();
        silence();
        if (fallHandler != null) fallHandler.post(fall::cancel);
        long generation = session.generation();
        synchronized (session) {
            if (stopping || !session.canSend(generation) || dispatchPending()) return;
            dispatchToken = generation;
        }
        outboundStatus("fallStatus", "Nessuna risposta dopo la possibile caduta: allarme inviato");
        Prefs.status(this,
                "Possibile caduta senza risposta • richiesta chiamata e SMS di allarme");
        // Start location before dispatching so a current fix can be included.
        startLocation();
        // false leaves the code announcement out of the message, since no code was spoken.
        dispatch(reason, generation, false);
        // dispatch has already released its claim, so this normally switches sensors off because
        // position sends are active.
        updateFallSensors();
    }

    /**
     * High-importance alarm notice with the FALL_OK action (request code 31); it disappears after
     * 45 seconds. Notification failures are ignored so the fall check still runs.
     */
    private void fallNotice() {
        try {
            NotificationManager notices = getSystemService(NotificationManager.class);
            if (notices.getNotificationChannel(FALL_CHANNEL) == null) {
                NotificationChannel channel = new NotificationChannel(
                        FALL_CHANNEL, L10n.literal(this,"Controllo cadute"),
                        NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                notices.createNotificationChannel(channel);
            }
            PendingIntent reply = PendingIntent.getService(this, 31,
                    new Intent(this, ProtectionService.class).setAction(FALL_OK),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent open = PendingIntent.getActivity(this, 32,
                    new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notices.notify(FALL_NOTIFICATION, new Notification.Builder(this, FALL_CHANNEL)
                    .setSmallIcon(R.drawable.shield)
                    .setContentTitle(L10n.literal(this,"Possibile caduta"))
                    .setContentText(L10n.literal(this,
                            "Se stai bene tocca Sto bene. Altrimenti tra 30 secondi parte l’allarme."))
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setContentIntent(open)
                    .setAutoCancel(true).setTimeoutAfter(45_000)
                    .addAction(new Notification.Action.Builder(null,
                            L10n.literal(this,"Sto bene"), reply).build())
                    .build());
        } catch (RuntimeException ignored) {}
    }

    private void cancelFallNotice() {
        try { getSystemService(NotificationManager.class).cancel(FALL_NOTIFICATION); }
        catch (RuntimeException ignored) {}
    }


    /**
     * Blocks the microphone for 12 seconds before speaking. The engine is created lazily; the
     * question is kept pending and spoken only if the fall prompt is still open when
     * initialization ends. A failed initialization shuts the engine down and lifts the microphone
     * block.
     */
    private void announce(String question) {
        micIgnoreUntil = SystemClock.elapsedRealtime() + 12_000;
        if (speech != null && speechReady) {
            speakNow(question);
            return;
        }
        pendingSpeech = question;
        if (speech != null) return;
        try {
            speech = new TextToSpeech(this, status -> handler.post(() -> {
                speechReady = status == TextToSpeech.SUCCESS;
                String pending = pendingSpeech;
                pendingSpeech = null;
                if (!speechReady) {
                    if (speech != null) speech.shutdown();
                    speech = null;
                    micIgnoreUntil = 0;
                    return;
                }
                if (pending != null && fallPrompt) speakNow(pending);
                else micIgnoreUntil = 0;
            }));
        } catch (RuntimeException error) {
            speech = null;
            micIgnoreUntil = 0;
        }
    }

    /**
     * Speaks on the alarm audio stream. After the utterance the microphone stays blocked 1 more
     * second, after an error 500 ms; a rejected speak call lifts the block at once.
     */
    private void speakNow(String text) {
        try {
            speech.setLanguage(L10n.locale(this));
            speech.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) {}
                @Override public void onDone(String id) {
                    micIgnoreUntil = SystemClock.elapsedRealtime() + 1_000;
                }
                @Override public void onError(String id) {
                    micIgnoreUntil = SystemClock.elapsedRealtime() + 500;
                }
            });
            if (speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "fall-check") !=
                    TextToSpeech.SUCCESS) micIgnoreUntil = 0;
        } catch (RuntimeException error) { micIgnoreUntil = 0; }
    }

    /**
     * Drops any pending prompt and lifts the microphone block so the worker listens again
     * immediately.
     */
    private void silence() {
        pendingSpeech = null;
        micIgnoreUntil = 0;
        try { if (speech != null) speech.stop(); } catch (RuntimeException ignored) {}
    }

    /**
     * Order matters: stopping is set first so the worker and every callback exit. The noise
     * profile is saved before running clears. Stopping the recorder ends a blocking read and
     * interrupt ends a sleep, so the worker reaches its finally block. Synchronized with the wake
     * renewal in listen and with persistNoiseProfile.
     */
    @Override public synchronized void onDestroy() {
        stopping = true;
        wordStandby = false;
        wordFrameAt = 0;
        microphoneLevel = 0;
        try { if (sensors != null) sensors.unregisterListener(fallListener); }
        catch (RuntimeException ignored) {}
        fallListening = false;
        fallPrompt = false;
        cancelFallNotice();
        if (fallThread != null) { fallThread.quitSafely(); fallThread = null; fallHandler = null; }
        try { if (speech != null) speech.shutdown(); } catch (RuntimeException ignored) {}
        speech = null;
        if (addresses != null) addresses.close();
        AlarmVoiceSession.end();
        cancelCallSequence();
        persistNoiseProfile(true);
        session.enter(SessionState.Mode.PAUSED);
        dispatchToken = -1;
        callLifecycle.reset();
        running = false;
        // Removes every pending watchdog, position, call and fall callback on the main handler.
        handler.removeCallbacksAndMessages(null);
        CallEndReceiver.restore(this);
        stopLocation();
        AudioRecord current = recorder;
        if (current != null) try { current.stop(); } catch (Exception ignored) {}
        if (worker != null) worker.interrupt();
        if (wake != null && wake.isHeld()) wake.release();
        stopForeground(STOP_FOREGROUND_REMOVE);
        Prefs.get(this).edit().remove("practiceHeard").remove("micLevel").apply();
        PortalLink.protectionStopped();
        super.onDestroy();
    }

    /**
     * Delegates to the AGC, which writes samples frames into output and leaves source unchanged.
     */
    private void prepareSpeech(short[] source, short[] output, int samples, boolean sensitive) {
        agc.process(source, output, samples, sensitive);
    }
}
