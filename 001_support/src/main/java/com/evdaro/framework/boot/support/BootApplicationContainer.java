/*
 * Service-provider contract for a boot runtime. CommonWebApplication and the import selector each
 * pick the first loaded provider whose support() is true, then use its configuration class,
 * listeners, initializers, run and exit.
 */
package com.evdaro.framework.boot.support;

import com.evdaro.common.microkernel.extension.SPI;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;

@SPI("default")
public interface BootApplicationContainer {

    boolean support();

    Class<?> configurationClass();

    void addListeners(ApplicationListener<?>... listeners);

    void addInitializers(ApplicationContextInitializer<?>... initializers);

    ConfigurableApplicationContext run(Object[] source, String[] args);

    int exit(ApplicationContext context, Object... args);

}
