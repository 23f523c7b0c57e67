/*
 * Downloads one language's Vosk model archive on a background thread and unpacks it into a
 * temporary folder. That folder becomes the installed model only after a ready marker is written
 * and the folder is renamed. start() claims the single running slot under the class lock; the
 * thread later clears the slot or records the failure. state() reads running and failed under that
 * lock, while percent and errorValue are volatile so other threads can poll them.
 */
package it.vola.soccorsisilenziosi;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * Offline speech-recognition (Vosk) models per language, downloaded once from the Vosk model site
 * and unpacked under the app's files. One download runs at a time.
 */
final class SpeechModels {
    enum State { IDLE, RUNNING, FAILED }

    /**
     * Holds the archive name on the model site and a size that megabytes() returns as text.
     */
    static final class Model {
        final String name;
        final int size;

        Model(String name, int size) {
            this.name = name;
            this.size = size;
        }

        String megabytes() {
            return String.valueOf(size);
        }
    }

    static final String SITE = "https://alphacephei.com/vosk/models/";
    private static final String READY = "ready";
    /**
     * Keyed by language code; available() answers from these keys alone, whether or not a model is
     * installed.
     */
    private static final Map<String, Model> MODELS = Map.of(
            "it", new Model("vosk-model-small-it-0.22", 48),
            "en", new Model("vosk-model-small-en-us-0.15", 40),
            "fr", new Model("vosk-model-small-fr-0.22", 41),
            "de", new Model("vosk-model-small-de-0.15", 45),
            "es", new Model("vosk-model-small-es-0.42", 39),
            "pt", new Model("vosk-model-small-pt-0.3", 31),
            "pl", new Model("vosk-model-small-pl-0.22", 50),
            "uk", new Model("vosk-model-small-uk-v3-small", 133),
            "ru", new Model("vosk-model-small-ru-0.22", 45),
            "zh", new Model("vosk-model-small-cn-0.22", 42));

    private static String running;
    private static String failed;
    private static volatile int percent;
    private static volatile String errorValue = "";

    private SpeechModels() {
    }

    static Model model(String language) {
        return MODELS.get(language);
    }

    static boolean available(String language) {
        return MODELS.containsKey(language);
    }

    /** The unpacked model folder of a language (it may not be installed yet). */
    static File folder(Context context, String language) {
        return new File(context.getNoBackupFilesDir(), "vosk/" + language);
    }

    static boolean installed(Context context, String language) {
        // Installed means the ready marker exists, and download() writes it only after a full
        // unpack.
        return new File(folder(context, language), READY).isFile();
    }

    static synchronized State state(String language) {
        // running holds at most one language, so any other language reads IDLE during that
        // download.
        if (language.equals(running)) return State.RUNNING;
        if (language.equals(failed)) return State.FAILED;
        return State.IDLE;
    }

    static int percent() {
        return percent;
    }

    static String error() {
        // A template with a {m} slot; errorValue() returns the detail of the last failed download,
        // such as HTTP 404 or an exception name.
        return "Scaricamento non riuscito: {m}. Controlla la connessione e riprova.";
    }

    static String errorValue() {
        return errorValue;
    }

    static void start(Context context, String language) {
        Context app = context.getApplicationContext();
        Model model = model(language);
        synchronized (SpeechModels.class) {
            // Returns without notice while any language is downloading, for an unknown language,
            // or once the model is installed.
            if (running != null || model == null || installed(app, language)) return;
            running = language;
            if (language.equals(failed)) failed = null;
            percent = 0;
        }
        new Thread(() -> {
            String problem = null;
            try {
                download(app, language, model);
            } catch (Exception e) {
                // An HTTP error keeps its message, such as HTTP 503; other exceptions are reduced
                // to their class name.
                problem = e instanceof HttpFailure ? e.getMessage() : e.getClass().getSimpleName();
            }
            synchronized (SpeechModels.class) {
                running = null;
                if (problem != null) {
                    failed = language;
                    errorValue = problem;
                }
            }
        }, "speech-model").start();
    }

    private static void download(Context app, String language, Model model) throws Exception {
        File target = folder(app, language);
        File temporary = new File(target.getParentFile(), language + ".part");
        // Leftovers of an interrupted download and any earlier install are removed first.
        delete(temporary);
        delete(target);
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(SITE + model.name + ".zip").openConnection();
        try {
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(30_000);
            int status = connection.getResponseCode();
            if (status != 200) throw new HttpFailure("HTTP " + status);
            // This is -1 when the server sends no length; progress then stays at 0 until the
            // install sets 100.
            long length = connection.getContentLengthLong();
            try (InputStream raw = connection.getInputStream();
                 ZipInputStream zip = new ZipInputStream(new Counting(raw, length))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    // The archive holds one top folder named after the model; it is dropped.
                    String name = entry.getName();
                    int slash = name.indexOf('/');
                    // For vosk-model-small-it-0.22/am/final.mdl the file lands at am/final.mdl;
                    // top-level names and the top folder entry itself are skipped.
                    if (slash < 0 || slash == name.length() - 1) continue;
                    File file = new File(temporary, name.substring(slash + 1));
                    // An entry whose path resolves outside the temporary folder, as with ../,
                    // fails the whole download.
                    if (!file.getCanonicalPath().startsWith(temporary.getCanonicalPath() + File.separator))
                        throw new IOException("bad entry");
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        zip.transferTo(out);
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
        // The marker is written last and the folder is renamed into place, so installed() turns
        // true only for a fully unpacked folder. A failed create or rename throws.
        if (!new File(temporary, READY).createNewFile() || !temporary.renameTo(target))
            throw new IOException("install");
        percent = 100;
    }

    private static void delete(File file) {
        // listFiles is null for a plain or missing file, so recursion stops there, and deleting a
        // missing path does nothing.
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    private static final class HttpFailure extends IOException {
        HttpFailure(String message) {
            super(message);
        }
    }

    /** Reports the share of the archive read so far. */
    private static final class Counting extends java.io.FilterInputStream {
        private final long length;
        private long read;

        /**
         * Counts compressed bytes as they come from the connection, since it wraps the raw stream
         * beneath the zip reader.
         */
        Counting(InputStream in, long length) {
            super(in);
            this.length = length;
        }

        @Override public int read() throws IOException {
            int b = super.read();
            if (b >= 0) count(1);
            return b;
        }

        @Override public int read(byte[] buffer, int offset, int count) throws IOException {
            int n = super.read(buffer, offset, count);
            if (n > 0) count(n);
            return n;
        }

        private void count(int n) {
            read += n;
            // With a length of 48,000,000 and 12,000,000 bytes read, percent is 25; the cap keeps
            // it at 99, so 100 appears only after the install.
            if (length > 0) percent = (int) Math.min(99, read * 100 / length);
        }
    }
}
