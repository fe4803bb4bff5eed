/*
 * Imported through @EnableWebFlux, this configuration turns on AspectJ auto-proxying and uses its
 * nested selector to add WebFluxConfiguration and CommonWebFluxConfigurer. Spring calls
 * setImportMetadata with the importing class's metadata, and the requestTrim flag of
 * @EnableWebFlux is copied from there.
 */
package com.evdaro.framework.webflux.config;

import com.evdaro.framework.webflux.annotation.EnableWebFlux;

import javax.annotation.Nonnull;

import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportAware;
import org.springframework.context.annotation.ImportSelector;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.type.AnnotationMetadata;

/**
 * Class-based proxies are forced, and the current proxy is exposed through AopContext for code
 * that must call itself through the proxy.
 */
@EnableAspectJAutoProxy(exposeProxy = true, proxyTargetClass = true)
@Import(CommonWebFluxConfiguration.CommonWebFluxConfigurationImportSelector.class)
public class CommonWebFluxConfiguration implements ImportAware {

    private boolean requestTrim;

    /**
     * 引入WebFlux相关配置类
     */
    public static class CommonWebFluxConfigurationImportSelector implements ImportSelector {

        @Override
        @Nonnull
        public String[] selectImports(@Nonnull AnnotationMetadata importingClassMetadata) {
            // Returns the same two class names whatever the importing metadata holds.
            return new String[]{WebFluxConfiguration.class.getName(), CommonWebFluxConfigurer.class.getName()};
        }
    }

    @Override
    public void setImportMetadata(@Nonnull AnnotationMetadata annotationMetadata) {
        AnnotationAttributes enableWebFlux = AnnotationAttributes.fromMap(annotationMetadata
                .getAnnotationAttributes(EnableWebFlux.class.getName(), false));
        // fromMap returns null when the annotation is absent, so importing this class without
        // @EnableWebFlux fails here.
        if (enableWebFlux == null) {
            throw new IllegalArgumentException(
                    "@EnableWebMvc is not present on importing class " + annotationMetadata.getClassName());
        }
        this.requestTrim = enableWebFlux.getBoolean("requestTrim");
    }

    public void setRequestTrim(boolean requestTrim) {
        this.requestTrim = requestTrim;
    }

}
