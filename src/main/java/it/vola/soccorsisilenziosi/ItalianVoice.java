/*
 * Installs the female and male Italian voice files into no-backup storage and reports whether an
 * install is complete. install groups callers by voice key and runs prepare on one background
 * thread. It then reports a single success flag to every waiting callback on the main thread.
 * prepare holds an in-process lock and a per-voice file lock, and it returns at once when the
 * marker's recorded file lengths still match. Otherwise it copies each file from APK assets or
 * downloads it, and it writes the marker last, because installed and later prepare calls rely on
 * that marker.
 */
package it.vola.soccorsisilenziosi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

/** Installs and verifies the on-device Italian neural voices. */
final class ItalianVoice {
    /**
     * Marker file whose properties map each installed file to its byte length; it is created only
     * after every file has been committed.
     */
    private static final String READY = "ready-verified-v2";
    /**
     * A single worker thread, so installs started through install run one after another.
     */
    private static final ExecutorService download = Executors.newSingleThreadExecutor();
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Maps a voice key to the callbacks waiting for its current install; a key being present means
     * an install is running. Entries are removed on the main thread when the install ends.
     */
    private static final Map<String, List<Consumer<Boolean>>> installing = new HashMap<>();
    /**
     * Caches the bundled result per key for the life of the process.
     */
    private static final Map<String, Boolean> packaged = new HashMap<>();
    /**
     * Lets only one thread in this process extract or download at a time, including callers that
     * use prepare directly.
     */
    private static final Object extractionLock = new Object();

    private ItalianVoice() {
    }

    static File directory(Context context, String key) {
        // Example: key "female" resolves to the no-backup directory plus piper-it-v1/female.
        return new File(context.getNoBackupFilesDir(), "piper-it-v1/" + key);
    }

    /**
     * Returns true when the current marker exists. For voices not shipped in the APK, a plain
     * "ready" file also counts. This checks existence only; file lengths are compared in verified.
     */
    static boolean installed(Context context, String key) {
        File directory = directory(context, key);
        return new File(directory, READY).isFile()
                || (!bundled(context, key) && new File(directory, "ready").isFile());
    }

    static boolean downloading(String key) {
        return installing.containsKey(key);
    }

    /**
     * A voice counts as bundled when its asset folder lists voice.onnx; an IOException caches
     * false. The method is synchronized because several threads share the HashMap cache.
     */
    static synchronized boolean bundled(Context context, String key) {
        Boolean cached = packaged.get(key);
        if (cached != null) {
            return cached;
        }
        boolean available = false;
        try {
            for (String name : context.getAssets().list("companion/voices/" + key)) {
                if ("voice.onnx".equals(name)) {
                    available = true;
                    break;
                }
            }
        } catch (IOException ignored) {
        }
        packaged.put(key, available);
        return available;
    }

    /**
     * Requests for the same key are merged: while an install runs, a later call only adds its
     * callback, and every callback gets the same result. The application context is captured so
     * the background task does not hold the caller's context. Any exception from prepare is
     * reported as false.
     */
    static void install(Context context, String key, Consumer<Boolean> callback) {
        List<Consumer<Boolean>> callbacks = installing.get(key);
        if (callbacks != null) {
            callbacks.add(callback);
            return;
        }
        callbacks = new ArrayList<>();
        callbacks.add(callback);
        installing.put(key, callbacks);
        Context app = context.getApplicationContext();
        download.execute(() -> {
            boolean success = false;
            try {
                prepare(app, key);
                success = true;
            } catch (Exception ignored) {
            }
            boolean ready = success;
            main.post(() -> {
                // remove returns the whole list, so every callback added until now is notified,
                // and a later install call starts a new run.
                for (Consumer<Boolean> listener : installing.remove(key)) {
                    listener.accept(ready);
                }
            });
        });
    }

    /**
     * Blocks the caller until the files are present and verified, or throws; the service calls it
     * directly as well as through install.
     */
    static void prepare(Context app, String key) throws Exception {
        synchronized (extractionLock) {
            prepareLocked(app, key);
        }
    }

    private static void prepareLocked(Context app, String key) throws Exception {
        // Rejects any other key before it is used in a path or a property lookup.
        if (!"female".equals(key) && !"male".equals(key)) {
            throw new IOException("Unknown voice");
        }
        File directory = directory(app, key);
        // mkdirs returns false if another thread created the folder first, so isDirectory is
        // checked again before failing.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Voice directory unavailable");
        }
        // The file lock serializes installs across processes.
        try (RandomAccessFile lockFile = new RandomAccessFile(
                     new File(directory, "install.lock"), "rw");
             FileLock lock = lockFile.getChannel().lock()) {
            // The properties asset supplies the phoneme file list and, per key, the voice name,
            // revision and SHA-256.
            Properties versions = new Properties();
            try (InputStream in = app.getAssets()
                    .open("companion/italian-voices.properties")) {
                versions.load(in);
            }
            List<String> files = new ArrayList<>();
            files.add("voice.onnx");
            files.add("tokens.txt");
            // Example: phonemes=a,b adds espeak-ng-data/a and espeak-ng-data/b. A missing phonemes
            // property makes split throw, so the install fails.
            for (String name : versions.getProperty("phonemes").split(",")) {
                files.add("espeak-ng-data/" + name);
            }
            File marker = new File(directory, READY);
            if (verified(directory, marker, files)) {
                return;
            }
            // The stale marker is deleted before any file is rewritten. Otherwise a crash during
            // repair could leave a marker vouching for partial files.
            if (marker.exists() && !marker.delete()) {
                throw new IOException("Cannot repair the cached voice");
            }
            String voice = versions.getProperty(key);
            String base = "https://huggingface.co/csukuangfj/vits-piper-" + voice
                    + "/resolve/" + versions.getProperty(key + ".revision") + "/";
            // Prefer the copy bundled in the APK; otherwise download the pinned revision.
            boolean local = bundled(app, key);
            Properties versionsOut = new Properties();
            for (String file : files) {
                // Only the model uses a different remote name (the voice name plus .onnx) and only
                // the model is hash-checked. The size caps are 70 MB for the model, 100 KB for
                // tokens and 8 MB for each phoneme file.
                boolean model = file.equals("voice.onnx");
                String url = model ? voice + ".onnx" : file;
                long maxBytes = model ? 70_000_000L : (file.equals("tokens.txt") ? 100_000L : 8_000_000L);
                installFile(app, key, directory, file, base + url, maxBytes,
                        model ? versions.getProperty(key + ".sha256") : null, local);
                // Record each file's length for later verification.
                versionsOut.setProperty(file,
                        Long.toString(new File(directory, file).length()));
            }
            // The marker is written to a .part file and then renamed, so a half-written marker is
            // never read as verified.
            File pending = new File(directory, READY + ".part");
            try (FileOutputStream out = new FileOutputStream(pending)) {
                versionsOut.store(out, null);
            }
            if (!pending.renameTo(marker)) {
                throw new IOException("Cannot mark the cached voice as verified");
            }
        }
    }

    /**
     * Returns true only if every listed file exists, is non-empty and has exactly the length
     * recorded in the marker. A file missing from the marker gives a null property and forces a
     * reinstall. IllegalArgumentException covers malformed escapes in the marker.
     */
    private static boolean verified(File directory, File marker, List<String> files) {
        if (!marker.isFile()) {
            return false;
        }
        Properties expected = new Properties();
        try (FileInputStream in = new FileInputStream(marker)) {
            expected.load(in);
            for (String file : files) {
                File candidate = new File(directory, file);
                long size = candidate.length();
                if (size <= 0 || !candidate.isFile()
                        || !Long.toString(size).equals(expected.getProperty(file))) {
                    return false;
                }
            }
            return true;
        } catch (IOException | IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Streams one file from assets or HTTPS into a .part file next to the target, enforcing
     * maxBytes and the optional SHA-256, then renames it over the target. When local is true, url
     * is not used.
     */
    private static void installFile(Context app, String key, File directory, String name, String url,
            long maxBytes, String expectedHash, boolean local) throws Exception {
        File target = new File(directory, name);
        File parent = target.getParentFile();
        // The parent folder matters for espeak-ng-data entries, which live in a subfolder.
        if (!parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("Voice directory unavailable");
        }
        File temporary = new File(parent, target.getName() + ".part");
        HttpsURLConnection connection = null;
        try {
            InputStream stream;
            if (local) {
                stream = app.getAssets().open("companion/voices/" + key + "/" + name);
            } else {
                connection = (HttpsURLConnection)
                        new URL(url).openConnection();
                connection.setConnectTimeout(12_000);
                connection.setReadTimeout(30_000);
                stream = connection.getInputStream();
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream in = new BufferedInputStream(stream);
                 FileOutputStream out = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    // The cap is checked per chunk before writing, so an oversized source stops as
                    // soon as the running total passes it.
                    if (total > maxBytes) {
                        throw new IOException("Voice resource too large");
                    }
                    out.write(buffer, 0, read);
                    if (expectedHash != null) {
                        digest.update(buffer, 0, read);
                    }
                }
            }
            // Empty content fails for every file, and the hash is compared as lowercase hex.
            if (total == 0 || (expectedHash != null
                    && !hex(digest.digest()).equals(expectedHash))) {
                throw new IOException("Incomplete voice resource");
            }
            // Atomic publication prevents engine startup from reading a partial file.
            if (!temporary.renameTo(target)) {
                throw new IOException("Cannot commit voice resource");
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // A failed copy or hash must not corrupt the next installation.
            if (temporary.exists()) {
                temporary.delete();
            }
        }
    }

    /**
     * Produces two lowercase hex digits per byte, high nibble first; for example, byte 0xAB
     * becomes "ab". The mask after the shift stops negative bytes from sign-extending.
     */
    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) {
            text.append(Character.forDigit((value >> 4) & 15, 16));
            text.append(Character.forDigit(value & 15, 16));
        }
        return text.toString();
    }
}
