/*
 * Stores one speaker embedding on disk, encrypted with AES-GCM under a key kept in the Android
 * keystore. The file holds a one-byte IV length, the IV, and then the ciphertext of a JSON object
 * with the code, the model name and the embedding values. exists() ties the file to the currently
 * stored code, load() decrypts and checks it, and save() writes it atomically and then records the
 * code. trained() also requires a completion timestamp, which save() resets to 0.
 */
package it.vola.soccorsisilenziosi;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** Encrypted speaker embedding. */
public final class VoiceProfile {
    private static final String ALIAS = "soccorsi.voice.v1";

    /**
     * The no-backup directory keeps the file out of automatic backups. AtomicFile means a failed
     * write leaves the previous file in place.
     */
    private static AtomicFile file(Context context) {
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "voice-profile.enc"));
    }

    /**
     * Reads voiceTrainingCompleted and falls back to trainingCompleted only when the first key is
     * absent. After save() stores 0, trained() is false until something sets a positive value.
     */
    public static boolean trained(Context context) {
        return exists(context) && Prefs.get(context).getLong(
            "voiceTrainingCompleted",
            Prefs.get(context).getLong("trainingCompleted", 0)) > 0;
    }

    /**
     * The file counts only while the code saved with it matches the current code preference.
     * Changing the code therefore hides the profile without deleting it.
     */
    public static boolean exists(Context context) {
        return file(context).getBaseFile().isFile()
            && Prefs.get(context).getString("voiceCode", "")
                .equals(Prefs.get(context).getString("code", "luna viola"));
    }

    /**
     * Creates a 256-bit AES key for GCM without padding on first use, and afterwards returns the
     * stored key under the same alias.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
            return generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }

    /**
     * Returns null when no matching profile exists or when the stored code or model differs. It
     * throws when the file is truncated, malformed or fails decryption.
     */
    public static float[] load(Context context, String code) throws Exception {
        if (!exists(context)) return null;
        byte[] raw = file(context).readFully();
        // 30 bytes is the floor: 1 length byte, a 12-byte IV, a 16-byte GCM tag and at least 1
        // byte of ciphertext.
        if (raw.length < 30) throw new IOException("Profilo incompleto");
        int ivLength = raw[0] & 0xff;
        if (ivLength != 12) throw new IOException("Profilo non valido");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag is checked in doFinal, which throws if the file or key does not match.
        cipher.init(Cipher.DECRYPT_MODE, key(),
            new GCMParameterSpec(128, Arrays.copyOfRange(raw, 1, 13)));
        JSONObject object = new JSONObject(new String(
            cipher.doFinal(Arrays.copyOfRange(raw, 13, raw.length)),
            StandardCharsets.UTF_8));
        if (!code.equals(object.getString("code"))
                || !"wespeaker-resnet34-v1".equals(object.getString("model"))) return null;
        JSONArray rawEmbedding = object.getJSONArray("embedding");
        if (rawEmbedding.length() != SpeakerEngine.SIZE) {
            throw new IOException("Dimensione profilo errata");
        }
        float[] embedding = new float[rawEmbedding.length()];
        for (int i = 0; i < embedding.length; i++) {
            embedding[i] = (float) rawEmbedding.getDouble(i);
        }
        // The embedding must have a self-similarity of at least 0.99 as computed by
        // SpeakerScore.cosine, the same check save() applies.
        if (SpeakerScore.cosine(embedding, embedding) < 0.99) {
            throw new IOException("Profilo non valido");
        }
        return embedding;
    }

    public static void save(Context context, String code, float[] embedding) throws Exception {
        if (embedding.length != SpeakerEngine.SIZE
                || SpeakerScore.cosine(embedding, embedding) < 0.99) {
            throw new IOException("Profilo non valido");
        }
        JSONArray array = new JSONArray();
        for (float value : embedding) array.put(value);
        JSONObject object = new JSONObject()
            .put("code", code)
            .put("model", "wespeaker-resnet34-v1")
            .put("embedding", array);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // In encrypt mode no IV is supplied, so the cipher generates one, and it is read back with
        // getIV for the header.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] encrypted = cipher.doFinal(object.toString().getBytes(StandardCharsets.UTF_8));
        AtomicFile target = file(context);
        FileOutputStream stream = null;
        try {
            stream = target.startWrite();
            // write(int) stores only the low byte, so the length must fit in one byte. load()
            // accepts only 12.
            stream.write(cipher.getIV().length);
            stream.write(cipher.getIV());
            stream.write(encrypted);
            target.finishWrite(stream);
        } catch (Exception error) {
            // failWrite discards the partial write, the old file stays, and the error is rethrown,
            // so the preferences below are not changed.
            if (stream != null) target.failWrite(stream);
            throw error;
        }
        // The code is recorded only after the file is committed. The completion time is set to 0,
        // so trained() is false for the new profile until it is set again.
        Prefs.get(context).edit()
            .putString("voiceCode", code)
            .putLong("voiceTrainingCompleted", 0)
            .apply();
    }
}
