/*
 * Imports the Spring configuration class of the first BootApplicationContainer provider whose
 * support() is true, so importing this configuration pulls in the matching boot runtime.
 */
package com.evdaro.framework.boot.support;

import com.evdaro.common.microkernel.extension.ServiceLoader;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportSelector;
import org.springframework.core.type.AnnotationMetadata;

@Import(CommonWebApplicationConfiguration.CommonWebApplicationConfigurationImportSelector.class)
public class CommonWebApplicationConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(CommonWebApplicationConfiguration.class);

    public static class CommonWebApplicationConfigurationImportSelector implements ImportSelector {
        @Override
        @Nonnull
        public String[] selectImports(@Nonnull AnnotationMetadata importingClassMetadata) {
            // Applies the same first-supporting-provider rule that CommonWebApplication uses to
            // choose its container.
            for (BootApplicationContainer item : ServiceLoader.load(BootApplicationContainer.class)) {
                if (item.support()) {
                    logger.info("chose springboot :{} to run", item.getClass());
                    return new String[]{item.configurationClass().getName()};
                }
            }
            // When no provider supports the environment, nothing is imported; CommonWebApplication
            // throws in the same case.
            return new String[0];
        }
    }
}
