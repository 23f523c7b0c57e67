/*
 * Keeps one JSON object per Slot, encrypted with AES-256-GCM under its own Android Keystore key
 * and stored through AtomicFile in the no-backup files directory. write serializes, encrypts with
 * a fresh IV and commits atomically; read decrypts, and returns an empty object when no file
 * exists. Each stored blob is a 12-byte IV followed by the ciphertext and its 16-byte tag. Keys
 * are created only by write or prepare, never by read. The file and key methods are synchronized
 * on the class, so reads, writes and clears of any slot never interleave.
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

import org.json.JSONObject;

final class AssistantVault {
    enum Slot { AUTH, SITUATION, VOICE, ARCHIVE }

    private static String alias(Slot slot) {
        return "h24.companion.v1." + slot.name();
    }

    private static AtomicFile file(Context context, Slot slot) {
        File base = new File(context.getNoBackupFilesDir(), "companion-" + slot.name() + ".bin");
        return new AtomicFile(base);
    }

    private static KeyStore store() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded before aliases can be queried; it takes no
        // stream or password.
        store.load(null);
        return store;
    }

    /**
     * Returns the slot's existing key; otherwise, when create is false it throws, and when true it
     * generates a 256-bit AES key inside AndroidKeyStore, restricted to GCM with no padding.
     */
    private static SecretKey key(Slot slot, boolean create) throws Exception {
        KeyStore store = store();
        String name = alias(slot);
        if (store.containsAlias(name))
            return (SecretKey) store.getKey(name, null);
        if (!create)
            throw new IOException("missing key");
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(name,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    synchronized static boolean present(Context context, Slot slot) {
        // Only the base file is checked here, whereas read also treats a ".bak" sibling as
        // existing data.
        return file(context, slot).getBaseFile().isFile();
    }

    synchronized static void prepare(Context context, Slot slot) throws Exception {
        key(slot, true);
    }

    synchronized static JSONObject read(Context context, Slot slot) throws Exception {
        AtomicFile atomicFile = file(context, slot);
        File base = atomicFile.getBaseFile();
        // AtomicFile may hold the data in the ".bak" sibling, and readFully reads from it, so both
        // must be missing before the slot counts as empty.
        if (!base.exists() && !new File(base.getPath() + ".bak").exists())
            return new JSONObject();
        byte[] blob = atomicFile.readFully();
        // A missing key raises IOException instead of creating a new key, which could never
        // decrypt the stored blob.
        return decrypt(blob, key(slot, false));
    }

    static JSONObject decrypt(byte[] blob, SecretKey secret) throws Exception {
        // 29 bytes is the minimum of a 12-byte IV, a 16-byte tag and one byte of ciphertext;
        // encrypt caps plaintext at 100000 bytes, so its largest blob is 100028, below this 110000
        // limit.
        if (blob.length < 29 || blob.length > 110000)
            throw new IOException("invalid private file");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secret,
                new GCMParameterSpec(128, blob, 0, 12));
        // doFinal checks the GCM tag over all bytes after the IV and throws on a wrong key or
        // changed data, before any JSON is parsed.
        byte[] plain = cipher.doFinal(blob, 12, blob.length - 12);
        try {
            return new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } finally {
            // The plaintext buffer is zeroed whether parsing succeeds or throws.
            java.util.Arrays.fill(plain, (byte) 0);
        }
    }

    synchronized static void write(Context context, Slot slot, JSONObject value) throws Exception {
        // Encrypting before the file is opened means an encryption failure leaves the previous
        // file untouched.
        byte[] output = encrypt(value, key(slot, true));
        AtomicFile atomicFile = file(context, slot);
        FileOutputStream stream = null;
        try {
            stream = atomicFile.startWrite();
            stream.write(output);
            atomicFile.finishWrite(stream);
        } catch (Exception error) {
            // failWrite discards the partial write, so the last committed contents stay readable;
            // the error is then rethrown.
            if (stream != null)
                atomicFile.failWrite(stream);
            throw error;
        }
    }

    static byte[] encrypt(JSONObject value, SecretKey secret) throws Exception {
        byte[] plain = value.toString().getBytes(StandardCharsets.UTF_8);
        try {
            if (plain.length > 100000)
                throw new IOException("private file too large");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the provider generates a new one for each encryption.
            cipher.init(Cipher.ENCRYPT_MODE, secret);
            byte[] iv = cipher.getIV();
            if (iv.length != 12)
                throw new IOException("invalid IV");
            // getOutputSize includes the 16-byte tag: a 100-byte plaintext gives 116 bytes, plus
            // 12 for the IV, for 128 in total.
            byte[] output = new byte[12 + cipher.getOutputSize(plain.length)];
            System.arraycopy(iv, 0, output, 0, 12);
            cipher.doFinal(plain, 0, plain.length, output, 12);
            return output;
        } finally {
            java.util.Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * Deletes the file and then the key; keystore errors are swallowed, so clear never throws, and
     * a later read returns an empty object.
     */
    synchronized static void clear(Context context, Slot slot) {
        file(context, slot).delete();
        try {
            KeyStore store = store();
            if (store.containsAlias(alias(slot)))
                store.deleteEntry(alias(slot));
        } catch (Exception ignored) {}
    }

    private AssistantVault() { }
}
