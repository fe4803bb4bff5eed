/*
 * Runs one full encryption or decryption in a single doFinal over the whole input, using the
 * transformation that a CipherAlgorithm supplies.
 */
package com.evdaro.framework.core.common.utils.crypto;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;

public class CipherUtils {

    public static byte[] encrypt(CipherAlgorithm algorithm, Key key, byte[] data) {
        return run(Cipher.ENCRYPT_MODE, algorithm, key, data);
    }

    /**
     * Throws IllegalArgumentException when the data was not made with the matching key.
     */
    public static byte[] decrypt(CipherAlgorithm algorithm, Key key, byte[] data) {
        return run(Cipher.DECRYPT_MODE, algorithm, key, data);
    }

    private static byte[] run(int mode, CipherAlgorithm algorithm, Key key, byte[] data) {
        try {
            // Gets a new Cipher on each call, so concurrent calls share no cipher state.
            Cipher cipher = Cipher.getInstance(algorithm.getTransformation());
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // Every security failure, bad key or bad padding included, is rethrown unchecked and
            // keeps its message.
            throw new IllegalArgumentException("cipher failed: " + e.getMessage(), e);
        }
    }
}
