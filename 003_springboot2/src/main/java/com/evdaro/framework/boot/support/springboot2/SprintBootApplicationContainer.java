/*
 * Spring Boot 2 container, registered through AutoService under the name "springboot2". Listeners
 * and initializers gathered by addListeners and addInitializers are applied in run, so they must
 * be added before run is called. run starts a SpringApplication from the caller's sources plus
 * SpringBoot2CommonWebApplicationInitializer. support decides by reflection whether the
 * SpringApplication on the classpath is the v2 API.
 */
package com.evdaro.framework.boot.support.springboot2;

import com.google.common.collect.Lists;
import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.framework.boot.support.BootApplicationContainer;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * SpringBoot2容器实现
 */
@AutoService(spi = BootApplicationContainer.class, name = "springboot2")
public class SprintBootApplicationContainer implements BootApplicationContainer {

    /**
     * The lists only grow; they are never cleared, so each later run reuses everything added so
     * far.
     */
    private final List<ApplicationContextInitializer<?>> initializers = new ArrayList<>();
    private final List<ApplicationListener<?>> listeners = new ArrayList<>();

    @Override
    public boolean support() {
        // The method decides at the first one-argument public constructor it meets. An Object[]
        // parameter (v1) gives false, and a Class[] parameter (v2) gives true. A non-array
        // parameter makes getComponentType return null, which throws. getConstructors gives no set
        // order, and if there is no one-argument constructor the result is true.
        final Constructor<?>[] constructors = SpringApplication.class.getConstructors();
        for (Constructor<?> constructor : constructors) {
            if (constructor.getParameterCount() != 1) {
                continue;
            }
            final Class<?>[] parameterTypes = constructor.getParameterTypes();
            final Class<?> componentType = parameterTypes[0].getComponentType();
            // SpringBoot v1 的构造参数为 Object[]，v2 为 Class[]
            if (componentType == Object.class) {
                return false;
            }
            if (componentType == Class.class) {
                return true;
            }
            throw new IllegalArgumentException("Just support SpringBoot v1 or SpringBoot v2");
        }
        return true;
    }

    @Override
    public Class<?> configurationClass() {
        return SpringBoot2CommonWebApplicationInitializer.class;
    }

    @Override
    public void addListeners(ApplicationListener<?>... listeners) {
        this.listeners.addAll(Arrays.asList(listeners));
    }

    @Override
    public void addInitializers(ApplicationContextInitializer<?>... initializers) {
        this.initializers.addAll(Arrays.asList(initializers));
    }

    @Override
    public ConfigurableApplicationContext run(Object[] sources, String[] args) {
        // Example: sources {App.class} becomes {App.class,
        // SpringBoot2CommonWebApplicationInitializer.class}. Every source must be a Class, or
        // toArray throws ArrayStoreException.
        final List<Object> sourceList = Lists.newArrayList(sources);
        sourceList.add(this.configurationClass());
        final Class[] parameters = sourceList.toArray(new Class[0]);

        final SpringApplication application = new SpringApplication(parameters);
        if (!listeners.isEmpty()) {
            application.addListeners(this.listeners.toArray(new ApplicationListener[0]));
        }
        if (!initializers.isEmpty()) {
            application.addInitializers(this.initializers.toArray(new ApplicationContextInitializer[0]));
        }
        return application.run(args);
    }

    /**
     * The code returned is the one SpringApplication.exit works out from the context and the given
     * generators.
     */
    @Override
    public int exit(ApplicationContext context, Object... args) {
        // Each element of args must be an ExitCodeGenerator; they are copied into an
        // ExitCodeGenerator[], since the varargs array itself is an Object[].
        return SpringApplication.exit(context, Arrays.copyOf(args, args.length, ExitCodeGenerator[].class));
    }
}
