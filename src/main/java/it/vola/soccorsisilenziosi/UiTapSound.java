/*
 * Plays a short click, built once at class load by makeTick, on every tap routed through UiKit.
 * play() returns silently unless the preference is on, AssistantInfo.unsafe is false, the ringer
 * is in normal mode, the system stream volume is above zero, and at least 70 ms have passed since
 * the last played tap. The lastTap timestamp is static, so the gap is shared across all views.
 * Each click uses its own AudioTrack, released shortly after it starts.
 */
package it.vola.soccorsisilenziosi;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/** Rate-limited typewriter tap shared by every button press. */
final class UiTapSound {
    /**
     * Preference key for the tap sound, also written by UiKit's switch. A missing value means
     * enabled.
     */
    static final String PREFERENCE = "tapSound";
    private static final int RATE = 24_000;
    private static final byte[] TYPEWRITER_TICK = makeTick();
    private static final float TAP_VOLUME = 0.18f;
    /**
     * Starts at -1000 so the first tap always passes the 70 ms gap, because elapsedRealtime is
     * never negative.
     */
    private static long lastTap = -1_000L;

    static boolean enabled(Context context) {
        return Prefs.get(context).getBoolean(PREFERENCE, true);
    }

    /** Play the locally generated typewriter key sample when allowed. */
    static void play(Context context) {
        if (!enabled(context) || AssistantInfo.unsafe(context)) return;
        AudioManager audio = context.getSystemService(AudioManager.class);
        if (audio == null || audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL
            || audio.getStreamVolume(AudioManager.STREAM_SYSTEM) == 0) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // lastTap only moves when a tap plays. With taps at 1000, 1050 and 1080 ms, the second is
        // dropped (50 ms) and the third plays (80 ms after 1000).
        if (now - lastTap < 70) return;
        lastTap = now;
        try {
            // Static mode with a buffer exactly the clip's size, so the whole clip is written once
            // before play().
            AudioTrack tick = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
                .setAudioFormat(new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build())
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(TYPEWRITER_TICK.length)
                .build();
            // A short write releases the track and plays nothing.
            if (tick.write(TYPEWRITER_TICK, 0, TYPEWRITER_TICK.length) != TYPEWRITER_TICK.length) {
                tick.release();
                return;
            }
            tick.setVolume(TAP_VOLUME);
            tick.play();
            // Stops and releases the track on the main looper after 90 ms, longer than the 42 ms
            // clip, whatever thread called play().
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    tick.stop();
                } catch (RuntimeException ignored) {
                    // The track may already be stopped.
                }
                tick.release();
            }, 90);
        } catch (RuntimeException ignored) {
            // Tap sound is optional and must never affect the action itself.
        }
    }

    /**
     * Produces 42 ms at 24 kHz, which is 1008 mono 16-bit samples or 2016 bytes. Noise comes from
     * a linear congruential generator with a fixed seed, so the clip is the same on every run. The
     * noise is smoothed and mixed with a decaying 1850 Hz tone. A second decaying 1120 Hz tone
     * starts at sample 155, about 6.5 ms, and the first 9 samples add a falling step. Each sample
     * is clamped to [-1, 1] and scaled by 15500, inside the short range. The low byte is written
     * first, giving the little-endian order AudioTrack expects.
     */
    private static byte[] makeTick() {
        int samples = 42 * RATE / 1_000;
        byte[] pcm = new byte[samples * 2];
        int state = 0x2468ACE;
        double shaped = 0;
        for (int i = 0; i < samples; i++) {
            state = state * 1_103_515_245 + 12_345;
            double noise = ((state >>> 16) & 0x7fff) / 16_384.0 - 1.0;
            shaped = shaped * 0.28 + noise * 0.72;
            double t = i / (double) RATE;
            double mechanicalImpact = Math.exp(-t * 155.0)
                * (shaped * 0.68 + Math.sin(2.0 * Math.PI * 1_850.0 * t) * 0.32);
            double reset = i >= 155
                ? Math.exp(-(t - 155.0 / RATE) * 260.0)
                    * Math.sin(2.0 * Math.PI * 1_120.0 * (t - 155.0 / RATE)) * 0.20
                : 0.0;
            double fade = i < 9 ? 1.0 - i / 9.0 : 0.0;
            double value = Math.max(-1.0, Math.min(1.0, mechanicalImpact + reset + fade * 0.45));
            short sample = (short) (value * 15_500);
            pcm[i * 2] = (byte) sample;
            pcm[i * 2 + 1] = (byte) (sample >>> 8);
        }
        return pcm;
    }
}
