/*
 * Dispatches token decryption to the ContainerTokenCipher named by the server.tokenCipher setting,
 * with rsa as the default, so the choice is made from the environment resource on every call.
 */
package com.evdaro.framework.context.support.resource;

import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.framework.core.common.utils.EnvUtils;
import com.evdaro.framework.core.service.resource.ContainerPlain;
import com.evdaro.framework.core.service.resource.ContainerTokenCipher;
import com.evdaro.framework.core.service.resource.EnvironmentResource;

@AutoService(spi = ContainerTokenCipher.class, name = "*")
public class AdaptiveContainerTokenCipher implements ContainerTokenCipher {
    private final ServiceLoader<ContainerTokenCipher> target;

    public AdaptiveContainerTokenCipher() {
        this.target = ServiceLoader.load(ContainerTokenCipher.class);
    }

    /**
     * The target is looked up on each call and not cached, so a changed setting takes effect on
     * the next decryption; what an unknown name does is up to the service loader.
     */
    private ContainerTokenCipher getTarget() {
        EnvironmentResource envResource = EnvUtils.getEnvironmentResource();
        return target.get(envResource.getString("server.tokenCipher",
                "rsa"));
    }

    @Override
    public ContainerPlain decryptAccessToken(String accessToken) {
        return getTarget().decryptAccessToken(accessToken);
    }
}
