/*
 * Generates one AES key per alias and stores it Base64-encoded under "key-" plus the alias. It
 * uses that key to turn strings into Base64 GCM text and back. createKey must run for an alias
 * before encryptData or decryptData can work; until then getKey finds no entry and both return
 * null. Keys and outputs all pass through Base64 with NO_WRAP, so stored and returned strings
 * contain no line breaks. createKey and deleteKey are synchronized and write with commit, so the
 * change is saved when they return; the encrypt and decrypt paths read without locking.
 */
package com.pelnenix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps one secret key per alias and encrypts short strings (database passwords) with it.
 * <p/>
 * The keys are random 256-bit AES keys kept in the app's private preferences file
 * "pelnenix_key_store", one entry per alias; the platform AndroidKeyStore is not used, so the same
 * code runs wherever the app runs. Encrypted text is Base64 of a 12-byte random IV followed by the
 * AES/GCM cipher text, so a changed or foreign text fails to decrypt instead of giving garbage.
 * <p/>
 * No method throws: a failure is logged and gives null (or false).
 */
public class KeyStoreHelper {

    private static final String TAG = KeyStoreHelper.class.getSimpleName();

    private static final String PREFERENCES_NAME = "pelnenix_key_store";
    private static final String KEY_PREFIX = "key-";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * Changing this affects only keys created afterwards, because stored keys are rebuilt from
     * whatever bytes were saved.
     */
    private static final int KEY_SIZE_BITS = 256;
    /**
     * The IV fills the first IV_LENGTH bytes of every encrypted text, so encryptData and
     * decryptData must agree on this value to split the text correctly.
     */
    private static final int IV_LENGTH = 12;
    /**
     * The GCM authentication tag is 16 bytes; doFinal appends it to the cipher text and checks it
     * on decryption.
     */
    private static final int TAG_LENGTH_BITS = 128;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * One generator serves both keys and IVs. Every encryption draws a fresh IV, so the same
     * string encrypts to a different text each time.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public boolean isKeyExisting(String alias) {
        return alias != null && getPreferences().contains(KEY_PREFIX + alias);
    }

    /**
     * Makes a new key for the alias, replacing any key it had (text encrypted with the old key can
     * then no longer be read).
     */
    public synchronized void createKey(String alias) {
        if (alias == null) {
            return;
        }
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(KEY_SIZE_BITS, RANDOM);
            SecretKey key = generator.generateKey();
            // Putting a string under the same preference key replaces the alias's previous key.
            getPreferences().edit()
                    .putString(KEY_PREFIX + alias, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP))
                    .commit();
        } catch (GeneralSecurityException e) {
            CCLogger.error(TAG, "createKey", "cannot create key " + alias, e);
        }
    }

    public synchronized void deleteKey(String alias) {
        if (alias == null) {
            return;
        }
        getPreferences().edit().remove(KEY_PREFIX + alias).commit();
    }

    /**
     * @return the encrypted text, or null when the alias has no key or the data is null
     */
    public String encryptData(String alias, String data) {
        SecretKey key = getKey(alias);
        if (key == null || data == null) {
            CCLogger.warn(TAG, "encryptData", "no key or no data for " + alias);
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            byte[] cipherText = cipher.doFinal(data.getBytes(UTF_8));

            // The layout is the IV, then the cipher text with the tag at its end; e.g. a 5-byte
            // UTF-8 string gives 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
            byte[] result = new byte[iv.length + cipherText.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(cipherText, 0, result, iv.length, cipherText.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            CCLogger.error(TAG, "encryptData", "cannot encrypt with " + alias, e);
            return null;
        }
    }

    /**
     * @return the plain text, or null when the alias has no key or the text was not made by
     * encryptData with this alias's key
     */
    public String decryptData(String alias, String encryptedData) {
        SecretKey key = getKey(alias);
        if (key == null || encryptedData == null) {
            CCLogger.warn(TAG, "decryptData", "no key or no data for " + alias);
            return null;
        }
        try {
            byte[] bytes = Base64.decode(encryptedData, Base64.NO_WRAP);
            // Twelve bytes or fewer cannot hold even the IV plus any cipher text. Lengths from 13
            // up to 27 pass this check but have no room for the 16-byte tag, so they fail in
            // doFinal and return null below.
            if (bytes.length <= IV_LENGTH) {
                CCLogger.warn(TAG, "decryptData", "encrypted data too short for " + alias);
                return null;
            }
            byte[] iv = Arrays.copyOfRange(bytes, 0, IV_LENGTH);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            // Decrypts from offset 12 to the end. A wrong key or a changed byte makes the tag
            // check throw a GeneralSecurityException, which is turned into null below.
            byte[] plain = cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
            return new String(plain, UTF_8);
        } catch (IllegalArgumentException e) {
            // not Base64
            CCLogger.error(TAG, "decryptData", "cannot decrypt with " + alias, e);
            return null;
        } catch (GeneralSecurityException e) {
            CCLogger.error(TAG, "decryptData", "cannot decrypt with " + alias, e);
            return null;
        }
    }

    // ====================================
    // Private methods
    // ====================================

    private SecretKey getKey(String alias) {
        if (alias == null) {
            return null;
        }
        // A null result means createKey has never run for this alias or deleteKey has removed its
        // key.
        String encoded = getPreferences().getString(KEY_PREFIX + alias, null);
        if (encoded == null) {
            return null;
        }
        // The stored bytes are wrapped as an AES key as they are; their length is whatever
        // createKey wrote.
        return new SecretKeySpec(Base64.decode(encoded, Base64.NO_WRAP), "AES");
    }

    private SharedPreferences getPreferences() {
        return ApplicationDelegate.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
