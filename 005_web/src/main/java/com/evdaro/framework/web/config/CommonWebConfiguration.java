/*
 * Central web configuration, reached through @EnableWebMvc or through the annotation-driven XML
 * element. Its two flags come either from the setters, which the XML parser's property values use,
 * or from the importing class's @EnableWebMvc attributes in setImportMetadata. The two @Bean
 * methods hand those flags to the request-trim configurer and the message converter configurer.
 * The nested selector adds six further configuration classes for converters, JSON handling,
 * metrics and message converters.
 */
package com.evdaro.framework.web.config;

import com.evdaro.framework.web.annotation.EnableWebMvc;
import com.evdaro.framework.web.support.json.JacksonResponseConfiguration;
import com.evdaro.framework.web.support.json.RequestBodyTrimCommonWebConfigurer;

import javax.annotation.Nonnull;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportAware;
import org.springframework.context.annotation.ImportSelector;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.type.AnnotationMetadata;

/**
 * Uses class-based proxies and exposes the current proxy through AopContext, so a bean can reach
 * its own advised methods via that proxy.
 */
@EnableAspectJAutoProxy(exposeProxy = true, proxyTargetClass = true)
@Import(CommonWebConfiguration.CommonWebConfigurationImportSelector.class)
public class CommonWebConfiguration implements ImportAware {

    private boolean requestTrim;

    private boolean reorderXmlToEnd;

    public void setRequestTrim(boolean requestTrim) {
        this.requestTrim = requestTrim;
    }

    public void setReorderXmlToEnd(boolean reorderXmlToEnd) {
        this.reorderXmlToEnd = reorderXmlToEnd;
    }

    @Override
    public void setImportMetadata(AnnotationMetadata annotationMetadata) {

        // Reads the annotation from the class that imported this one. fromMap yields null when the
        // annotation is absent, and that case is rejected just below.
        AnnotationAttributes enableWebMvc = AnnotationAttributes.fromMap(annotationMetadata.getAnnotationAttributes(EnableWebMvc.class.getName(), false));
        if (enableWebMvc == null) {
            throw new IllegalArgumentException("@EnableWebMvc is not present on importing class " + annotationMetadata.getClassName());
        }

        this.requestTrim = enableWebMvc.getBoolean("requestTrim");
        this.reorderXmlToEnd = enableWebMvc.getBoolean("reorderXmlToEnd");
    }

    /**
     * The bean methods read the flags when they are invoked, so the setters or setImportMetadata
     * must have set the flags before then.
     */
    @Bean
    public RequestBodyTrimCommonWebConfigurer requestBodyTrimCommonWebConfigurer() {
        RequestBodyTrimCommonWebConfigurer configurer = new RequestBodyTrimCommonWebConfigurer();
        configurer.setRequestTrim(this.requestTrim);
        return configurer;
    }

    @Bean
    public WebMvcMessageConverterConfigurer webMvcMessageConverterConfigurer() {
        WebMvcMessageConverterConfigurer configurer = new WebMvcMessageConverterConfigurer();
        configurer.setReorderXmlToEnd(this.reorderXmlToEnd);
        return configurer;
    }

    static class CommonWebConfigurationImportSelector implements ImportSelector {
        @Nonnull
        @Override
        public String[] selectImports(@Nonnull AnnotationMetadata importingClassMetadata) {
            // The list is fixed and does not depend on the importing class metadata.
            return new String[] {
                    WebMvcConfiguration.class.getName(),
                    JacksonResponseConfiguration.class.getName(),
                    JsonResponseBodyWebConfiguration.class.getName(),
                    ConverterWebConfiguration.class.getName(),
                    MetricsWebConfiguration.class.getName(),
                    HttpMessageConverterWebConfiguration.class.getName()
            };
        }
    }
}
