// Small working replacement for the maker's microkernel library.
package com.evdaro.common.microkernel.extension.factory.support;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.springframework.context.ApplicationContext;

/**
 * Keeps the Spring contexts the application hands in, so extensions can be given their beans.
 */
public class SpringServiceFactory {

    private static final Set<ApplicationContext> CONTEXTS = new CopyOnWriteArraySet<>();

    public static void addApplicationContext(ApplicationContext context) {
        CONTEXTS.add(context);
    }

    /**
     * The single bean of that type in the first context that holds one, else null.
     */
    public static <T> T getBean(Class<T> type) {
        for (ApplicationContext context : CONTEXTS) {
            Map<String, T> beans = context.getBeansOfType(type);
            if (beans.size() == 1) {
                return beans.values().iterator().next();
            }
        }
        return null;
    }
}
