/*
 * Describes RSA by its key algorithm name, cipher transformation and key size; CipherUtils reads
 * only the transformation, and getKeyPair uses the other two.
 */
package com.evdaro.framework.core.common.utils.crypto;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

public enum AsymmetricAlgorithm implements CipherAlgorithm {

    RSA("RSA", "RSA/ECB/PKCS1Padding", 2048);

    private final String name;
    private final String transformation;
    private final int keySize;

    AsymmetricAlgorithm(String name, String transformation, int keySize) {
        this.name = name;
        this.transformation = transformation;
        this.keySize = keySize;
    }

    /**
     * A new key pair on every call.
     */
    public KeyPair getKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(name);
            // Each call builds a fresh generator, so every pair is new, independent and 2048 bits
            // for RSA.
            generator.initialize(keySize);
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            // An algorithm the JVM lacks becomes an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getTransformation() {
        return transformation;
    }
}
