/*
 * Servlet container start-up hook that wires the framework into the ServletContext once per class
 * loader. It links any Spring web context already attached to SpringServiceFactory, then registers
 * a ServiceWatcher as both a listener and a filter. It also adds a forced UTF-8 encoding filter.
 * Only after these two built-in filters does it add the filters contributed by
 * FilterRegistrationConfigurator providers, in ascending order value.
 */
package com.evdaro.framework.boot.support;

import com.google.common.base.Charsets;
import com.evdaro.common.microkernel.extension.factory.support.SpringServiceFactory;
import com.evdaro.framework.boot.support.filter.FilterRegistrationConfigurator;
import com.evdaro.framework.boot.support.filter.FilterRegistrationDynamic;
import com.evdaro.framework.core.common.utils.Safes;
import com.evdaro.framework.web.service.ServiceWatcher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.filter.CharacterEncodingFilter;

public class CommonWebApplicationInitializer implements ServletContainerInitializer {

    /**
     * Static, so a later onStartup call in the same class loader, for example for another
     * ServletContext, does nothing.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean(false);

    public static boolean isStarted() {
        return STARTED.get();
    }

    /**
     * Uses java.util.ServiceLoader, unlike the framework loader used elsewhere; it is created per
     * instance and iterated in registerFilters.
     */
    private final ServiceLoader<FilterRegistrationConfigurator> configuratorServiceLoader = ServiceLoader.load(FilterRegistrationConfigurator.class);

    @Override
    public void onStartup(Set<Class<?>> c, ServletContext ctx) throws ServletException {
        if (STARTED.compareAndSet(false, true)) {

            // 初始化ServiceFactory
            initSpringServiceFactory(ctx);
            // 设置 service watcher
            ServiceWatcher serviceWatcher = new ServiceWatcher();
            // The same ServiceWatcher object is also added as a filter below, so its listener and
            // filter callbacks run on one instance.
            ctx.addListener(serviceWatcher);

            // 设置编码方式 Filter
            CharacterEncodingFilter characterEncodingFilter = new CharacterEncodingFilter();
            characterEncodingFilter.setEncoding(Charsets.UTF_8.displayName());
            // Forcing makes the filter apply UTF-8 even when a request already names an encoding,
            // and to responses too.
            characterEncodingFilter.setForceEncoding(true);
            FilterRegistration.Dynamic encodingFilter =
                    ctx.addFilter(BootConstants.CHARACTER_ENCODING_FILTER_NAME, characterEncodingFilter);
            encodingFilter.setAsyncSupported(true);
            // All five dispatcher types, together with async support, let the filter run on async,
            // error, forward and include dispatches as well; false puts the mapping ahead of the
            // filters declared in the deployment descriptor.
            encodingFilter.addMappingForUrlPatterns(
                    EnumSet.of(DispatcherType.REQUEST, DispatcherType.ASYNC, DispatcherType.ERROR,
                            DispatcherType.FORWARD, DispatcherType.INCLUDE),
                    false,
                    BootConstants.CHARACTER_ENCODING_FILTER_URL_PATTERNS
            );

            // 设置serviceWatcher Filter
            FilterRegistration.Dynamic serviceWatcherFilter =
                    ctx.addFilter(BootConstants.SERVICE_WATCHER_FILTER_NAME, serviceWatcher);
            serviceWatcherFilter.setAsyncSupported(true);
            serviceWatcherFilter.addMappingForUrlPatterns(
                    EnumSet.of(DispatcherType.REQUEST, DispatcherType.ASYNC, DispatcherType.ERROR,
                            DispatcherType.FORWARD, DispatcherType.INCLUDE),
                    false,
                    BootConstants.SERVICE_WATCHER_FILTER_URL_PATTERNS
            );
            // 注册filter 器
            registerFilters(ctx);
        }
    }

    /**
     * Links the Spring context only if one is already attached to the ServletContext at start-up;
     * otherwise SpringServiceFactory is left unchanged.
     */
    private void initSpringServiceFactory(ServletContext servletContext) {
        WebApplicationContext webApplicationContext = WebApplicationContextUtils.findWebApplicationContext(servletContext);
        if (webApplicationContext != null) {
            SpringServiceFactory.addApplicationContext(webApplicationContext);
        }
    }

    private void registerFilters(ServletContext ctx) {
        List<FilterRegistrationDynamic> filterRegistrationDynamics = new ArrayList<>();
        // 初始化filter
        for (FilterRegistrationConfigurator configurator : configuratorServiceLoader) {
            configurator.addFilterRegistration(filterRegistrationDynamics);
        }
        // List.sort is stable: with orders 5, -1, 5 the -1 entry goes first and the two 5 entries
        // keep the order their providers added them in.
        filterRegistrationDynamics.sort(Comparator.comparing(FilterRegistrationDynamic::getOrder));
        for (FilterRegistrationDynamic filterRegistrationDynamic : filterRegistrationDynamics) {
            // Falls back to the filter's simple class name when no name is given; a name that is
            // taken already, as by two unnamed filters of the same class, gets the filter's place.
            String filterName = Safes.ifEmptyThen(filterRegistrationDynamic.getFilterName(),
                    filterRegistrationDynamic.getFilter().getClass().getSimpleName());
            FilterRegistration.Dynamic dynamic = ctx.addFilter(filterName, filterRegistrationDynamic.getFilter());
            if (dynamic == null) {
                // The suffix is the filter's index in the sorted list, so a clashing name x at
                // index 3 is registered as "x#3".
                dynamic = ctx.addFilter(filterName + "#" + filterRegistrationDynamics.indexOf(filterRegistrationDynamic),
                        filterRegistrationDynamic.getFilter());
            }

            // The async flag, dispatcher types and URL patterns come from the contributed
            // registration, and the mapping again goes ahead of descriptor-declared filters.
            dynamic.setAsyncSupported(filterRegistrationDynamic.isAsyncSupported());
            dynamic.addMappingForUrlPatterns(filterRegistrationDynamic.getDispatcherTypes(), false,
                    filterRegistrationDynamic.getUrlPatterns());
        }
    }
}
