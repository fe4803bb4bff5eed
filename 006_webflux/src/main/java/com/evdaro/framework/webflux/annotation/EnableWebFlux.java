/*
 * Annotation to place on a configuration class; it imports CommonWebFluxConfiguration, which in
 * turn pulls in the WebFlux configuration classes.
 */
package com.evdaro.framework.webflux.annotation;

import com.evdaro.framework.webflux.config.CommonWebFluxConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 在配置类中增加此注解, 自动引入{@link WebFluxConfiguration}相关配置类.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import(CommonWebFluxConfiguration.class)
public @interface EnableWebFlux {
    /**
     * Read by CommonWebFluxConfiguration.setImportMetadata into its requestTrim field; false
     * unless set.
     */
    boolean requestTrim() default false;
}
