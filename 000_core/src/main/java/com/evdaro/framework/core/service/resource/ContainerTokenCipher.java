package com.evdaro.framework.core.service.resource;

import com.evdaro.common.microkernel.extension.SPI;

/**
 * Reads the container's access token.
 */
@SPI("rsa")
public interface ContainerTokenCipher {

    /**
     * In the tests, a token whose fields were altered raises IllegalArgumentException.
     */
    ContainerPlain decryptAccessToken(String accessToken);
}
