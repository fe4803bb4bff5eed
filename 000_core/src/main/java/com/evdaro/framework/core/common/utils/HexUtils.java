package com.evdaro.framework.core.common.utils;

import com.google.common.io.BaseEncoding;

public class HexUtils {

    /**
     * Decodes hex text of either case.
     */
    public static byte[] decodeHex(String hex) {
        // Base16 wants upper case. Odd length or non-hex characters throw
        // IllegalArgumentException.
        return BaseEncoding.base16().decode(hex.trim().toUpperCase());
    }
}
