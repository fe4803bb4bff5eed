/*
 * Turns each WFilter service that carries a WebFilter annotation into a FilterRegistrationDynamic,
 * copying name, URL patterns, dispatcher types, async flag and order from the annotation. Filters
 * without the annotation are skipped.
 */
package com.evdaro.framework.boot.support.filter;

import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.framework.web.filter.WFilter;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

@AutoService(spi = FilterRegistrationConfigurator.class, name = "annotation")
public class AnnotationFilterRegistrationConfigurator implements FilterRegistrationConfigurator {

    /**
     * This is the framework's ServiceLoader, not java.util's, and it is iterated on each
     * addFilterRegistration call.
     */
    private final ServiceLoader<WFilter> loader = ServiceLoader.load(WFilter.class);

    @Override
    public void addFilterRegistration(List<FilterRegistrationDynamic> filters) {
        for (WFilter filter : loader) {
            WebFilter annotation = filter.getClass().getAnnotation(WebFilter.class);
            if (annotation == null) {
                continue;
            }
            FilterRegistrationDynamic dynamic = new FilterRegistrationDynamic();
            dynamic.setFilter(filter);
            // An empty name makes CommonWebApplicationInitializer fall back to the filter's simple
            // class name.
            dynamic.setFilterName(annotation.filterName());
            dynamic.setUrlPatterns(annotation.urlPatterns());
            // EnumSet.copyOf on a collection needs at least one element, so an empty
            // dispatcherTypes array throws IllegalArgumentException here.
            dynamic.setDispatcherTypes(EnumSet.copyOf(Arrays.asList(annotation.dispatcherTypes())));
            dynamic.setAsyncSupported(annotation.asyncSupported());
            dynamic.setOrder(annotation.order());
            filters.add(dynamic);
        }
    }
}
