/*
 * Keeps string values in the app's "private" SharedPreferences file, encrypted with an AES-GCM key
 * held in the Android keystore. put stores the IV and ciphertext as two Base64 parts joined by a
 * colon, and get splits, decrypts and deletes any entry it cannot read. key() creates the key on
 * first use and returns that keystore entry afterwards.
 */
package com.daldevia.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class SecurePrefs {
    private static final String ALIAS = "daldevia-private-v1";
    private final Context context;
    public SecurePrefs(Context context) { this.context = context.getApplicationContext(); }

    /**
     * Static synchronized, so two instances cannot both find the alias missing and generate
     * competing keys.
     */
    private static synchronized SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) return ((SecretKey) store.getKey(ALIAS, null));
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    public synchronized void put(String key, String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher generates one, and getIV must be read from this same
        // cipher instance.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        String stored = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(cipher.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP);
        // commit writes synchronously, so a failed write becomes an exception instead of passing
        // silently.
        if (!context.getSharedPreferences("private", Context.MODE_PRIVATE).edit().putString(key, stored).commit()) throw new IOException("secure_store_failed");
    }
    public synchronized String get(String key) {
        try {
            String stored = context.getSharedPreferences("private", Context.MODE_PRIVATE).getString(key, null);
            if (stored == null) return null;
            // Base64 never contains a colon, so splitting at the first colon separates the IV from
            // the ciphertext.
            String[] parts = stored.split(":", 2);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The tag is 128 bits. A tampered value, a malformed entry or a key that has changed
            // fails here, and the catch below deletes the entry and returns null.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), "UTF-8");
        } catch (Exception ignored) { remove(key); return null; }
    }
    /**
     * apply writes asynchronously, unlike the commit in put.
     */
    public synchronized void remove(String key) { context.getSharedPreferences("private", Context.MODE_PRIVATE).edit().remove(key).apply(); }
}
