/*
 * Serves a media player bytes from a read-only mapping of a SharedMemory region. The mapping is
 * made in the constructor and released by close(), which also closes the region. After close,
 * getSize reports 0 and readAt returns -1 (end of data).
 */
package it.vola.soccorsisilenziosi;

import android.media.MediaDataSource;
import android.os.SharedMemory;
import android.system.ErrnoException;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/** Bounded read-only data source over a mapped SharedMemory region. */
final class VoiceAudioSource extends MediaDataSource {
    private final SharedMemory memory;
    private ByteBuffer wave;

    VoiceAudioSource(SharedMemory memory) throws ErrnoException {
        this.memory = memory;
        this.wave = memory.mapReadOnly();
    }

    @Override
    public synchronized long getSize() {
        return wave == null ? 0 : wave.capacity();
    }

    @Override
    public synchronized int readAt(long position, byte[] buffer, int offset, int size) {
        if (size == 0) return 0;
        if (wave == null || position < 0 || position >= wave.capacity()) return -1;
        // Reads are cut at the end of the mapping. For example, with capacity 1000, position 900
        // and size 512, 100 bytes are copied.
        int count = Math.min(size, wave.capacity() - (int) position);
        ((Buffer) wave).position((int) position);
        wave.get(buffer, offset, count);
        return count;
    }

    @Override
    public synchronized void close() {
        if (wave != null) {
            SharedMemory.unmap(wave);
            wave = null;
            memory.close();
        }
    }
}
