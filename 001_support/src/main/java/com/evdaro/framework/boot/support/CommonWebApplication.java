/*
 * Starts the application on whichever BootApplicationContainer provider reports support. The
 * constructor picks the container and stores the instance in a static field so that the static
 * exit can reach it. run copies each command-line option into a system property, sets a marker
 * property, and then delegates to the container with the stored sources.
 */
package com.evdaro.framework.boot.support;

import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.framework.core.common.utils.Joiners;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;

public class CommonWebApplication {
    /**
     * Holds the most recently constructed instance; exit reads it, so an instance must be
     * constructed before exit is called.
     */
    private static volatile CommonWebApplication application = null;
    private final BootApplicationContainer container;
    private final Object[] sources;

    public CommonWebApplication(Object[] sources) {
        this.sources = sources;
        this.container = selectApplicationContainer();
        application = this;
    }

    public CommonWebApplication(Object source) {
        this(new Object[]{source});
    }

    /**
     * Returns the first provider in loader order whose support() is true; if none is found it
     * throws, so construction fails.
     */
    private BootApplicationContainer selectApplicationContainer() {
        for (BootApplicationContainer item : ServiceLoader.load(BootApplicationContainer.class)) {
            if (item.support()) {
                return item;
            }
        }
        throw new IllegalStateException("not found boot container, exit!");
    }


    public ConfigurableApplicationContext run(String[] args) {
        initApplicationArguments(args);
        System.setProperty("container.sprintboot", "true");
        return container.run(this.sources, args);
    }

    public void initApplicationArguments(String[] args) {
        DefaultBootApplicationArguments applicationArguments = new DefaultBootApplicationArguments(args);
        for (String name : applicationArguments.getOptionNames()) {
            // The key keeps the leading dashes, so option port becomes property "--port", and
            // repeated values are joined with Joiners.JOINER_COMMA.
            System.setProperty("--" + name,
                    Joiners.JOINER_COMMA.join(applicationArguments.getOptionValues(name)));
        }
    }

    public void addListeners(ApplicationListener<?>... listeners) {
        container.addListeners(listeners);
    }

    public void addInitializers(ApplicationContextInitializer<?>... initializers) {
        container.addInitializers(initializers);
    }

    public static int exit(ApplicationContext context, Object... args) {
        // Uses the container of whichever instance was constructed last.
        return application.container.exit(context, args);
    }

    public static ConfigurableApplicationContext run(Object source, String... args) {
        return run(new Object[]{source}, args);
    }

    public static void main(String[] args) throws Exception {
        // Starts with no sources, so the container's run receives an empty array.
        run(new Object[0], args);
    }

    public static ConfigurableApplicationContext run(Object[] sources, String[] args) {
        return new CommonWebApplication(sources).run(args);
    }
}
