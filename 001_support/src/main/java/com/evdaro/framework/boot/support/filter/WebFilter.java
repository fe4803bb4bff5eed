/*
 * Runtime class annotation that describes how a WFilter is registered; only filterName has no
 * default.
 */
package com.evdaro.framework.boot.support.filter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.servlet.DispatcherType;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WebFilter {

    String filterName();

    String[] urlPatterns() default "/*";

    DispatcherType[] dispatcherTypes() default {DispatcherType.REQUEST};

    boolean asyncSupported() default false;

    /**
     * Lower values are registered first, and equal values keep the order in which providers added
     * them.
     */
    int order() default 0;
}
