/*
 * Names AES with its transformation and wraps raw bytes as a key for it.
 */
package com.evdaro.framework.core.common.utils.crypto;

import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

public enum SymmetricAlgorithm implements CipherAlgorithm {

    AES("AES", "AES/ECB/PKCS5Padding");

    private final String name;
    private final String transformation;

    SymmetricAlgorithm(String name, String transformation) {
        this.name = name;
        this.transformation = transformation;
    }

    public Key getKey(byte[] key) {
        // Key length is not checked here: AES needs 16, 24 or 32 bytes, and other lengths fail
        // later in CipherUtils.
        return new SecretKeySpec(key, name);
    }

    @Override
    public String getTransformation() {
        return transformation;
    }
}
