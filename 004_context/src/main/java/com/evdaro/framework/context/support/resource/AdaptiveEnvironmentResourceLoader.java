/*
 * Picks and caches the process-wide EnvironmentResource. The loader name comes from
 * container.environment.loader in the classpath file app-env.properties. The default value, auto,
 * picks the Spring-backed loader when Spring environment setup succeeds and the mock loader
 * otherwise.
 */
package com.evdaro.framework.context.support.resource;

import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.framework.core.common.io.ResourceReader;
import com.evdaro.framework.core.common.utils.SpringEnvironmentUtils;
import com.evdaro.framework.core.service.resource.EnvironmentResource;
import com.evdaro.framework.core.service.resource.EnvironmentResourceLoader;

import java.util.Objects;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

@AutoService(spi = EnvironmentResourceLoader.class, name = "*")
class AdaptiveEnvironmentResourceLoader implements EnvironmentResourceLoader {
    private final ResourceReader resourceReader;
    private final ServiceLoader<EnvironmentResourceLoader> serviceLoader;

    public AdaptiveEnvironmentResourceLoader() {
        this.serviceLoader = ServiceLoader.load(EnvironmentResourceLoader.class);
        final Resource resource = new ClassPathResource("app-env.properties");
        this.resourceReader = new ResourceReader(resource, true);
    }

    @Override
    public synchronized EnvironmentResource load() {

        if (environmentResource != null) {
            return environmentResource;
        }
        String loadername = resourceReader.getParameter("container.environment.loader", "auto");
        if (Objects.equals(loadername, "auto")) {
            if (environmentResource == null) {
                if (SpringEnvironmentUtils.init()) {
                    environmentResource = serviceLoader.get("springenvironment").load();
                } else {
                    environmentResource = serviceLoader.get("mockenvironment").load();
                }
            }
        } else {
            // Any other name is looked up directly; for example, mockenvironment forces the local
            // resource even when Spring is present.
            environmentResource = serviceLoader.get(loadername).load();
        }
        if (environmentResource == null) {
            throw new IllegalStateException("not found environment resource loader");
        }
        return environmentResource;
    }

    private volatile EnvironmentResource environmentResource = null;


}
