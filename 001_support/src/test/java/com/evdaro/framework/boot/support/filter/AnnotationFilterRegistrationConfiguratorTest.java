/*
 * Checks that running every FilterRegistrationConfigurator found by java.util.ServiceLoader over
 * one shared list yields a registration only for the WFilter carrying @WebFilter, with each
 * annotation attribute copied across. Marked and Unmarked are both published through AutoService,
 * so the only difference between them is the annotation.
 */
package com.evdaro.framework.boot.support.filter;

import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.framework.web.filter.WFilter;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.ServiceLoader;

import javax.servlet.DispatcherType;
import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AnnotationFilterRegistrationConfiguratorTest {

    @Test
    void onlyFiltersMarkedWithWebFilterAreRegisteredAsMarked() {
        List<FilterRegistrationDynamic> filters = new ArrayList<>();
        // found the way CommonWebApplicationInitializer finds it
        for (FilterRegistrationConfigurator configurator : ServiceLoader.load(FilterRegistrationConfigurator.class)) {
            configurator.addFilterRegistration(filters);
        }
        // Exactly one entry means Unmarked was skipped; any other @WebFilter-marked WFilter on the
        // test classpath would change this count.
        assertEquals(1, filters.size());
        FilterRegistrationDynamic dynamic = filters.get(0);
        assertTrue(dynamic.getFilter() instanceof Marked);
        assertEquals("marked", dynamic.getFilterName());
        // Patterns keep the order given in the annotation.
        assertArrayEquals(new String[]{"/a/*", "/b"}, dynamic.getUrlPatterns());
        assertEquals(EnumSet.of(DispatcherType.REQUEST, DispatcherType.ASYNC), dynamic.getDispatcherTypes());
        assertTrue(dynamic.isAsyncSupported());
        // Order 5 comes from the annotation, not from a default.
        assertEquals(5, dynamic.getOrder());
    }

    @AutoService(spi = WFilter.class, name = "marked")
    @WebFilter(filterName = "marked", urlPatterns = {"/a/*", "/b"}, dispatcherTypes = {DispatcherType.REQUEST, DispatcherType.ASYNC},
            asyncSupported = true, order = 5)
    public static class Marked implements WFilter {
        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) {
        }
    }

    @AutoService(spi = WFilter.class, name = "unmarked")
    public static class Unmarked implements WFilter {
        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) {
        }
    }
}
