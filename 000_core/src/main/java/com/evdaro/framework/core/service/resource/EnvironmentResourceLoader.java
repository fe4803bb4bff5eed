/*
 * SPI extension point whose load method returns an EnvironmentResource.
 */
package com.evdaro.framework.core.service.resource;

import com.evdaro.common.microkernel.extension.SPI;

@SPI
public interface EnvironmentResourceLoader {

    EnvironmentResource load();
}
