/*
 * Reads version strings from jar manifests in three ways: every manifest a class loader sees, the
 * jar that holds one class, and the jar or main class that started the process. Every path ends in
 * the private manifest lookup, which prefers Implementation-Version and falls back to
 * Bundle-Version. Read failures give null, except in getReadJarInfos, which throws.
 */
package com.evdaro.framework.core.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.CodeSource;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Versions read from the jars' manifests ({@code Implementation-Version}, else
 * {@code Bundle-Version}).
 */
public class JarUtils {

    /**
     * Every jar that the class's loader sees, by file name, with its version ("" when the manifest
     * has none).
     */
    public static Map<String, String> getReadJarInfos(Class<?> clazz) {
        // Sorted by file name; when two jars share a file name, the one found last wins.
        Map<String, String> jars = new TreeMap<>();
        try {
            for (URL url : Collections.list(clazz.getClassLoader().getResources(JarFile.MANIFEST_NAME))) {
                URLConnection connection = url.openConnection();
                // Only manifests reached through jar URLs count; a manifest in a plain directory
                // opens another connection type and is skipped.
                if (connection instanceof JarURLConnection) {
                    JarURLConnection jar = (JarURLConnection) connection;
                    // Turns off caching, so each read opens its own connection instead of a shared
                    // cached jar.
                    jar.setUseCaches(false);
                    String name = new File(jar.getJarFileURL().getPath()).getName();
                    jars.put(name, Safes.of(version(jar.getManifest())));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the jars of " + clazz.getName(), e);
        }
        return jars;
    }

    /**
     * The version of the jar that holds the class, or the default.
     */
    public static String getVersion(Class<?> clazz, String defaultVersion) {
        Package pkg = clazz.getPackage();
        // The package's implementation version comes first; the manifest is opened directly only
        // when that is absent and the class came from a path ending in .jar.
        String version = pkg == null ? null : pkg.getImplementationVersion();
        if (version == null) {
            CodeSource source = clazz.getProtectionDomain().getCodeSource();
            if (source != null && source.getLocation() != null && source.getLocation().getPath().endsWith(".jar")) {
                version = version(new File(source.getLocation().getPath()));
            }
        }
        return version == null ? defaultVersion : version;
    }

    /**
     * The version of the jar or main class that started this process, or null.
     */
    public static String getMainJarVersion() {
        String command = System.getProperty("sun.java.command", "").trim();
        // The command starts with the jar or main class, so "app.jar --port 8080" yields
        // "app.jar"; an unset property gives "", which returns null below.
        String main = command.split(" ")[0];
        if (main.endsWith(".jar")) {
            return version(new File(main));
        }
        try {
            // Loads the class without initializing it, so no static code runs; a class that cannot
            // be found or linked gives null.
            return main.isEmpty() ? null : getVersion(Class.forName(main, false, JarUtils.class.getClassLoader()), null);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /**
     * The framework's own version.
     */
    public static String getCommonVersion() {
        return getVersion(JarUtils.class, null);
    }

    private static String version(File jar) {
        try (JarFile file = new JarFile(jar)) {
            return version(file.getManifest());
        } catch (IOException e) {
            return null;
        }
    }

    private static String version(Manifest manifest) {
        if (manifest == null) {
            return null;
        }
        Attributes attributes = manifest.getMainAttributes();
        String version = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
        return version == null ? attributes.getValue("Bundle-Version") : version;
    }
}
