/*
 * Parses a RIFF/WAVE stream chunk by chunk. It takes format, channel count, rate and bit depth
 * from the fmt chunk and skips unknown chunks. When it reaches the data chunk, it converts the
 * samples to 16 kHz mono 16-bit little-endian bytes. Only format 1 at 16 bits is accepted, and the
 * check runs when data is met, so a data chunk before fmt is rejected. The amount read is capped
 * at about two minutes of converted audio.
 */
package it.vola.soccorsisilenziosi;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** A RIFF/WAVE file read as 16 kHz mono 16-bit little-endian PCM, the call voice's format. */
final class WavData {
    static final int RATE = 16000;
    /** Two minutes at 16 kHz. */
    private static final int MAX_BYTES = 2 * 60 * RATE * 2;

    /**
     * Mono samples at RATE, two bytes per sample, low byte first.
     */
    final byte[] pcm;

    private WavData(byte[] pcm) {
        this.pcm = pcm;
    }

    static WavData read(InputStream input) throws IOException {
        DataInputStream in = new DataInputStream(input);
        byte[] head = new byte[12];
        in.readFully(head);
        if (!tag(head, 0, "RIFF") || !tag(head, 8, "WAVE")) throw new IOException("Non è un file WAV");
        int channels = 0, rate = 0, bits = 0, format = 0;
        while (true) {
            byte[] chunk = new byte[8];
            in.readFully(chunk);
            // Chunk sizes are unsigned 32-bit little-endian values, so they are read into a long.
            long size = le(chunk, 4, 4);
            if (tag(chunk, 0, "fmt ")) {
                byte[] fmt = new byte[(int) size];
                in.readFully(fmt);
                format = (int) le(fmt, 0, 2);
                channels = (int) le(fmt, 2, 2);
                rate = (int) le(fmt, 4, 4);
                bits = (int) le(fmt, 14, 2);
                // RIFF pads chunks to an even length, so an odd-sized fmt chunk is followed by one
                // pad byte.
                if ((size & 1) != 0) in.skipBytes(1);
            } else if (tag(chunk, 0, "data")) {
                if (format != 1 || bits != 16 || channels < 1 || rate <= 0)
                    throw new IOException("Formato WAV non supportato");
                // The cap scales two minutes at 16 kHz mono by the source's channels and rate; for
                // stereo at 44.1 kHz it is 3,840,000 × 2 × 44100 / 16000 = 21,168,000 bytes, plus
                // 4.
                return new WavData(convert(data(in, size, (long) MAX_BYTES * channels * rate / RATE + 4),
                        channels, rate));
            } else {
                // Unknown chunks are skipped together with their pad byte when the size is odd.
                in.skipBytes((int) (size + (size & 1)));
            }
        }
    }

    private static byte[] data(InputStream in, long size, long cap) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long left = size;
        int n;
        // Reads at most size bytes; if the stream ends early, the loop stops and keeps what was
        // read.
        while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
            out.write(buffer, 0, n);
            left -= n;
            // Fails as soon as the bytes collected pass the cap, before the whole chunk is
            // buffered.
            if (out.size() > cap) throw new IOException("File WAV troppo lungo");
        }
        return out.toByteArray();
    }

    /** Mixes down to mono and resamples linearly to 16 kHz. */
    private static byte[] convert(byte[] raw, int channels, int rate) throws IOException {
        // A trailing partial frame is dropped by the integer division.
        int frames = raw.length / (2 * channels);
        if (frames == 0) throw new IOException("File WAV vuoto");
        float[] mono = new float[frames];
        for (int f = 0; f < frames; f++) {
            int sum = 0;
            for (int c = 0; c < channels; c++) {
                int at = (f * channels + c) * 2;
                // The low byte is masked and the high byte keeps its sign through the shift,
                // giving a signed 16-bit sample.
                sum += (short) ((raw[at] & 0xff) | (raw[at + 1] << 8));
            }
            // Channels are averaged into one float per frame.
            mono[f] = sum / (float) channels;
        }
        // Output length scales by 16000 / rate; for example, 44100 frames at 44.1 kHz give 16000
        // frames.
        int outFrames = (int) ((long) frames * RATE / rate);
        if (outFrames == 0) throw new IOException("File WAV vuoto");
        byte[] pcm = new byte[outFrames * 2];
        for (int i = 0; i < outFrames; i++) {
            // Source position for output frame i; at 44.1 kHz, i = 1 gives 2.75625, which blends
            // frames 2 and 3 with weight 0.75625 on frame 3.
            double position = (double) i * rate / RATE;
            int index = (int) position;
            double fraction = position - index;
            // Past the last source frame, the last frame is used as its own neighbour.
            double next = index + 1 < frames ? mono[index + 1] : mono[index];
            int value = (int) Math.round(mono[index] + (next - mono[index]) * fraction);
            // The value is clamped to the 16-bit range before it is split into its low and high
            // byte.
            value = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
            pcm[2 * i] = (byte) value;
            pcm[2 * i + 1] = (byte) (value >> 8);
        }
        return pcm;
    }

    private static boolean tag(byte[] bytes, int offset, String name) {
        // Compares four bytes with the ASCII characters of the tag.
        for (int i = 0; i < 4; i++) if (bytes[offset + i] != name.charAt(i)) return false;
        return true;
    }

    private static long le(byte[] bytes, int offset, int length) {
        long value = 0;
        // Builds the value from the highest offset down, so the bytes 0x10, 0x27 give 0x2710 =
        // 10000.
        for (int i = length - 1; i >= 0; i--) value = (value << 8) | (bytes[offset + i] & 0xff);
        return value;
    }
}
