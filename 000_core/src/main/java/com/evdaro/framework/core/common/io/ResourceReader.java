/*
 * Loads a Spring resource as properties once, in the constructor, and copies them into a string
 * map that the getters read; later changes to the resource are not seen.
 */
package com.evdaro.framework.core.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.springframework.core.io.Resource;

/**
 * Reads a properties resource (UTF-8) once.
 */
public class ResourceReader {

    private final Map<String, String> parameters = new HashMap<>();

    /**
     * @param ignoreNotFound a missing resource reads as empty instead of failing
     */
    public ResourceReader(Resource resource, boolean ignoreNotFound) {
        // A missing resource with ignoreNotFound false goes on to getInputStream, and its
        // IOException becomes the IllegalStateException below.
        if (!resource.exists() && ignoreNotFound) {
            return;
        }
        Properties properties = new Properties();
        // Decodes UTF-8 explicitly, because Properties.load on a raw stream assumes ISO-8859-1.
        try (InputStream in = resource.getInputStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
        for (String name : properties.stringPropertyNames()) {
            parameters.put(name, properties.getProperty(name));
        }
    }

    public String getParameter(String key, String defaultValue) {
        return parameters.getOrDefault(key, defaultValue);
    }

    /**
     * Returns the live map, so changes a caller makes also show in getParameter.
     */
    public Map<String, String> getParameters() {
        return parameters;
    }
}
