// Small working replacement for the maker's microkernel library.
package com.evdaro.common.microkernel.extension;

import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.common.microkernel.extension.factory.support.SpringServiceFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

/**
 * Finds the extensions of an {@link SPI} type listed in {@code META-INF/services/<spi>} and names
 * them by their {@link AutoService}. Each implementation class has one shared instance.
 */
public class ServiceLoader<T> implements Iterable<T> {

    /** the extension name of the adaptive extension */
    public static final String ADAPTIVE = "*";

    private static final Map<Class<?>, ServiceLoader<?>> LOADERS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Object> INSTANCES = new HashMap<>();

    private final Class<T> spi;
    private final Map<String, Class<?>> extensions;

    private ServiceLoader(Class<T> spi) {
        this.spi = spi;
        this.extensions = findExtensions(spi);
    }

    @SuppressWarnings("unchecked")
    public static <T> ServiceLoader<T> load(Class<T> spi) {
        return (ServiceLoader<T>) LOADERS.computeIfAbsent(spi, ServiceLoader::new);
    }

    /**
     * The extension named by the {@link SPI} value, or null when there is none.
     */
    public T getDefault() {
        SPI annotation = spi.getAnnotation(SPI.class);
        return annotation == null || annotation.value().isEmpty() ? null : get(annotation.value());
    }

    public T getAdaptive() {
        return get(ADAPTIVE);
    }

    /**
     * The extension of that name, or null when there is none.
     */
    public T get(String name) {
        Class<?> type = extensions.get(name);
        return type == null ? null : instance(type);
    }

    /**
     * The extensions whose {@link Activate} groups hold the group, in the order they are listed.
     */
    public List<T> getActivate(Object context, Collection<?> values, String group) {
        List<T> activated = new ArrayList<>();
        for (Map.Entry<String, Class<?>> entry : extensions.entrySet()) {
            Activate activate = entry.getValue().getAnnotation(Activate.class);
            if (!ADAPTIVE.equals(entry.getKey()) && activate != null && Arrays.asList(activate.group()).contains(group)) {
                activated.add(instance(entry.getValue()));
            }
        }
        return activated;
    }

    /**
     * Every named extension but the adaptive one.
     */
    @Override
    public Iterator<T> iterator() {
        List<T> all = new ArrayList<>();
        for (Map.Entry<String, Class<?>> entry : extensions.entrySet()) {
            if (!ADAPTIVE.equals(entry.getKey())) {
                all.add(instance(entry.getValue()));
            }
        }
        return all.iterator();
    }

    private static Map<String, Class<?>> findExtensions(Class<?> spi) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = spi.getClassLoader();
        }
        Map<String, Class<?>> extensions = new LinkedHashMap<>();
        try {
            Enumeration<URL> files = loader.getResources("META-INF/services/" + spi.getName());
            while (files.hasMoreElements()) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.isEmpty() || line.startsWith("#")) {
                            continue;
                        }
                        Class<?> type = Class.forName(line, false, loader);
                        AutoService service = type.getAnnotation(AutoService.class);
                        extensions.putIfAbsent(service == null ? type.getName() : service.name(), type);
                    }
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("cannot load extensions of " + spi.getName(), e);
        }
        return extensions;
    }

    /**
     * Creates the shared instance on first use, then fills its {@link Resource} fields and calls
     * its {@link PostConstruct} methods.
     */
    @SuppressWarnings("unchecked")
    private T instance(Class<?> type) {
        synchronized (INSTANCES) {
            Object instance = INSTANCES.get(type);
            if (instance != null) {
                return (T) instance;
            }
            try {
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                instance = constructor.newInstance();
                INSTANCES.put(type, instance);
                for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        if (field.isAnnotationPresent(Resource.class)) {
                            field.setAccessible(true);
                            field.set(instance, resource(field.getType()));
                        }
                    }
                }
                for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
                    for (Method method : c.getDeclaredMethods()) {
                        if (method.isAnnotationPresent(PostConstruct.class)) {
                            method.setAccessible(true);
                            method.invoke(instance);
                        }
                    }
                }
                return (T) instance;
            } catch (ReflectiveOperationException e) {
                INSTANCES.remove(type);
                throw new IllegalStateException("cannot create extension " + type.getName(), e);
            }
        }
    }

    private static Object resource(Class<?> type) {
        return type.isAnnotationPresent(SPI.class) ? load(type).getDefault() : SpringServiceFactory.getBean(type);
    }
}
