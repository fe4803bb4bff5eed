/*
 * SPI whose default implementation registers the container and returns it to callers such as
 * EnvUtils.
 */
package com.evdaro.framework.core.service;

import com.evdaro.common.microkernel.extension.SPI;
import com.evdaro.framework.core.domain.ApplicationContainer;

/**
 * Owns the process's one application container.
 */
@SPI("default")
public interface ServiceManager {

    void registerContainer();

    ApplicationContainer getContainer();
}
