/*
 * Keeps one optional voice profile of pitch, brightness, level and a turn count, held in memory
 * and persisted through AssistantVault only while the assistantRememberVoice preference is on. A
 * Sample cuts incoming audio into 960-value blocks, measures each with an autocorrelation pitch
 * search and averages them once five blocks have measured; accept blends that into the stored
 * profile, restore reloads it and erase removes it. adapt then uses the profile to raise a
 * recognition buffer by 12% when quiet input resembles it.
 */
package it.vola.soccorsisilenziosi;

import android.content.Context;

import java.util.Arrays;

import org.json.JSONObject;

/** Optional protected acoustic-speaker profile that never stores source audio. */
final class CompanionAcoustics {
    static synchronized void restore(Context context) {
        if (!Prefs.get(context).getBoolean("assistantRememberVoice", false)) {
            active = null;
            return;
        }
        // Any read or parse failure, or an empty stored object, leaves no active profile.
        try {
            JSONObject profile = AssistantVault.read(context, AssistantVault.Slot.VOICE);
            active = profile.length() == 0 ? null : new Profile(
                    profile.getDouble("hz"), profile.getDouble("brightness"),
                    profile.getDouble("level"), profile.getInt("turns"));
        } catch (Exception malformedOrLocked) { active = null; }
    }

    static synchronized void accept(Context context, Sample sample) throws Exception {
        if (sample == null || !Prefs.get(context).getBoolean("assistantRememberVoice", false)) return;
        Profile measured = sample.result();
        if (measured == null) return;
        Profile current = active;
        // Running average with the old profile weighted by at most 9: pitch 200 after 3 turns plus
        // a measured 240 gives (600 + 240) / 4 = 210; from 9 turns on each new sample counts for a
        // tenth. Turns stop at 1000.
        Profile merged = current == null ? measured : new Profile(
                (current.pitch * Math.min(9, current.turns) + measured.pitch)
                        / (Math.min(9, current.turns) + 1),
                (current.brightness * Math.min(9, current.turns) + measured.brightness)
                        / (Math.min(9, current.turns) + 1),
                (current.level * Math.min(9, current.turns) + measured.level)
                        / (Math.min(9, current.turns) + 1),
                Math.min(1000, current == null ? 1 : current.turns + 1));
        // Written before active is replaced, so a failed write throws to the caller and leaves the
        // in-memory profile as it was.
        AssistantVault.write(context, AssistantVault.Slot.VOICE, new JSONObject()
                .put("hz", merged.pitch).put("brightness", merged.brightness)
                .put("level", merged.level).put("turns", merged.turns));
        active = merged;
    }

    static synchronized void erase(Context context) {
        active = null;
        AssistantVault.clear(context, AssistantVault.Slot.VOICE);
    }

    static Profile profile() { return active; }

    static void adapt(short[] original, short[] recognition, int frames,
                      boolean sensitive) {
        // Read once so a concurrent erase or accept cannot change the profile mid-call.
        Profile profile = active;
        // Slightly boosts quiet input whose level, brightness and pitch match the stored profile.
        if (!sensitive || profile == null || frames < 2 || profile.turns < 1) return;
        double power = 0;
        double deltaPower = 0;
        int peak = 0;
        int crossings = 0;
        for (int i = 0; i < frames; i++) {
            double x = original[i];
            power += x * x;
            // The peak comes from the recognition buffer, the one that gets scaled.
            peak = Math.max(peak, Math.abs(recognition[i]));
            if (i > 0) {
                double delta = x - original[i - 1];
                deltaPower += delta * delta;
                if ((x >= 0) != (original[i - 1] >= 0)) crossings++;
            }
        }
        double level = Math.sqrt(power / frames) / 32768.0;
        // With a stored level of 0.05 the window is 0.004 up to 0.06. Capping the peak at 26500
        // keeps the scaled result at or below 29680, inside the short range.
        if (level < 0.004 || level >= Math.min(0.12, profile.level * 1.2)
                || Math.abs(Math.sqrt(deltaPower / Math.max(1.0, power)) - profile.brightness) > 0.36
                || peak > 26_500) return;
        // Example: 100 sign changes over 800 frames give 1000, compared with 0.42 times the stored
        // pitch.
        double estimate = crossings * 8000.0 / frames;
        if (estimate < profile.pitch * 0.42) return;
        for (int i = 0; i < frames; i++)
            recognition[i] = (short) Math.round(recognition[i] * 1.12);
    }

    static final class Profile { final double pitch, brightness, level; final int turns;
        Profile(double pitch, double brightness, double level, int turns) {
            this.pitch = pitch; this.brightness = brightness; this.level = level; this.turns = turns; } }

    static final class Sample {
        private final short[] block = new short[960];
        private int filled, count;
        private double pitch, brightness, level;

        synchronized void add(short[] input, int frames) {
            for (int offset = 0; offset < frames;) {
                // Example: with 900 already filled and 100 new frames, 60 complete the block,
                // which is measured and zeroed, and 40 start the next.
                int copy = Math.min(block.length - filled, frames - offset);
                System.arraycopy(input, offset, block, filled, copy);
                filled += copy;
                offset += copy;
                if (filled == block.length) { measure(block); Arrays.fill(block, (short) 0); filled = 0; }
            }
        }
        /**
         * Drops only the partial block; measurements already summed stay counted.
         */
        synchronized void discard() { Arrays.fill(block, (short) 0); filled = 0; }

        private void measure(short[] frameBuffer) {
            int n = frameBuffer.length;
            double mean = 0, power = 0, deltaPower = 0;
            for (int i = 0; i < n; i++) mean += frameBuffer[i]; mean /= n;
            for (int i = 0; i < n; i++) {
                double value = frameBuffer[i] - mean; power += value * value;
                if (i > 0) { double delta = frameBuffer[i] - frameBuffer[i - 1]; deltaPower += delta * delta; }
            }
            double rms = Math.sqrt(power / n) / 32768.0;
            // Very quiet or very loud blocks add nothing.
            if (rms < 0.006 || rms > 0.67) return;
            double[] half = new double[n / 2];
            for (int i = 0; i < half.length; i++)
                half[i] = frameBuffer[i * 2] * 0.5 + frameBuffer[i * 2 + 1] * 0.5 - mean;
            // Lags 16 to 123 are searched, since half holds 480 values.
            int lag = 0, maximum = Math.min(123, half.length / 2);
            double best = 0, previous = -2, beforePrevious = -2;
            for (int candidateLag = 16; candidateLag <= maximum; candidateLag++) {
                double corr = 0, norm1 = 0, norm2 = 0;
                for (int i = candidateLag; i < half.length; i++) {
                    double a = half[i], b = half[i - candidateLag];
                    corr += a * b; norm1 += a * a; norm2 += b * b;
                }
                double value = corr / Math.sqrt(Math.max(1.0, norm1 * norm2));
                // Accepts the previous lag as a peak when it is a local maximum above 0.74 and at
                // least 0.06 better than the best so far; requiring a lag above 17 means both
                // earlier values are real rather than the -2 start.
                if (candidateLag > 17 && previous >= beforePrevious && previous > value
                        && previous > 0.74 && previous > best + 0.06) {
                    lag = candidateLag - 1; best = previous;
                }
                beforePrevious = previous; previous = value;
            }
            if (lag == 0) return;
            // Example: a lag of 40 adds a pitch of 200.
            count++; pitch += 8000.0 / lag;
            brightness += Math.sqrt(deltaPower / Math.max(1.0, power));
            level += rms;
        }

        synchronized Profile result() {
            // Fewer than five measured blocks gives no result; a result counts as one turn.
            return count < 5 ? null : new Profile(pitch / count, brightness / count,
                    level / count, 1);
        }
    }

    private static volatile Profile active;
    private CompanionAcoustics() {}
}
