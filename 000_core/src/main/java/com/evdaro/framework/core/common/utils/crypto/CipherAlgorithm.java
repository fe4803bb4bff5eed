package com.evdaro.framework.core.common.utils.crypto;

/**
 * An algorithm that {@link CipherUtils} can run.
 */
public interface CipherAlgorithm {

    /**
     * A JCA "algorithm/mode/padding" string, passed to Cipher.getInstance.
     */
    String getTransformation();
}
