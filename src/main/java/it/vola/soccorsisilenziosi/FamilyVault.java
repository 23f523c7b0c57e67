/*
 * Keeps one JSON object per Slot as an AES-256-GCM encrypted file in no-backup storage, each slot
 * with its own Android Keystore key under an alias built from the slot name. write encrypts with
 * the slot key, creating the key if absent, and replaces the file through AtomicFile. read
 * decrypts the file and returns an empty object when nothing has been written. A stored blob is a
 * 12-byte IV followed by the ciphertext and its 16-byte tag. clear removes both the file and the
 * key.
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

final class FamilyVault {
    enum Slot { AUTH, PORTAL }

    private static String alias(Slot slot) { return "h24.family.v1." + slot.name(); }

    private static AtomicFile file(Context context, Slot slot) {
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "family-" + slot.name() + ".bin"));
    }

    private static KeyStore store() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store;
    }

    /**
     * With create false a missing alias throws instead of generating a key, so read never makes a
     * fresh key that could not open an existing file.
     */
    private static SecretKey key(Slot slot, boolean create) throws Exception {
        KeyStore store = store();
        String name = alias(slot);
        if (store.containsAlias(name)) return (SecretKey) store.getKey(name, null);
        if (!create) throw new IOException("missing key");
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(name,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return generator.generateKey();
    }

    static synchronized boolean present(Context context, Slot slot) {
        return file(context, slot).getBaseFile().isFile();
    }

    static synchronized void prepare(Context context, Slot slot) throws Exception { key(slot, true); }

    static synchronized JSONObject read(Context context, Slot slot) throws Exception {
        AtomicFile stored = file(context, slot);
        // The slot counts as written if either the base file or its .bak sibling exists; otherwise
        // an empty object stands for an unwritten slot.
        if (!stored.getBaseFile().exists() && !new File(stored.getBaseFile().getPath() + ".bak").exists())
            return new JSONObject();
        return decrypt(stored.readFully(), key(slot, false));
    }

    static JSONObject decrypt(byte[] blob, SecretKey key) throws Exception {
        // 29 bytes is the smallest possible blob: a 12-byte IV, a 16-byte tag and at least one
        // byte of ciphertext. The upper bound leaves room above the 100,000-byte plaintext limit
        // in encrypt.
        if (blob.length < 29 || blob.length > 110_000) throw new IOException("invalid private file");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is read from the first 12 bytes, where encrypt puts it. GCM checks the tag in
        // doFinal, so an altered blob or the wrong key throws instead of returning data.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, blob, 0, 12));
        byte[] plain = null;
        try {
            plain = cipher.doFinal(blob, 12, blob.length - 12);
            return new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } finally {
            // The decrypted bytes are zeroed even when JSON parsing fails.
            if (plain != null) Arrays.fill(plain, (byte) 0);
        }
    }

    static synchronized void write(Context context, Slot slot, JSONObject value) throws Exception {
        byte[] blob = encrypt(value, key(slot, true));
        AtomicFile stored = file(context, slot);
        FileOutputStream output = null;
        try {
            output = stored.startWrite();
            output.write(blob);
            stored.finishWrite(output);
        } catch (Exception failure) {
            // failWrite discards the partial new file, leaving the previous contents in place, and
            // the failure is rethrown to the caller.
            if (output != null) stored.failWrite(output);
            throw failure;
        }
    }

    static byte[] encrypt(JSONObject value, SecretKey key) throws Exception {
        byte[] plain = value.toString().getBytes(StandardCharsets.UTF_8);
        try {
            if (plain.length > 100_000) throw new IOException("private file too large");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the provider picks one. Its length is checked because decrypt
            // assumes exactly 12 bytes.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = cipher.getIV();
            if (iv.length != 12) throw new IOException("invalid IV");
            // The output size covers ciphertext plus tag; for example "{}" is 2 bytes, giving 2 +
            // 16 = 18, so the blob is 30 bytes.
            byte[] blob = new byte[12 + cipher.getOutputSize(plain.length)];
            System.arraycopy(iv, 0, blob, 0, 12);
            cipher.doFinal(plain, 0, plain.length, blob, 12);
            return blob;
        } finally { Arrays.fill(plain, (byte) 0); }
    }

    static synchronized void clear(Context context, Slot slot) {
        // The file is deleted first. Keystore errors are ignored, so clear never throws.
        file(context, slot).delete();
        try {
            KeyStore store = store();
            if (store.containsAlias(alias(slot))) store.deleteEntry(alias(slot));
        } catch (Exception ignored) { }
    }

    private FamilyVault() { }
}
