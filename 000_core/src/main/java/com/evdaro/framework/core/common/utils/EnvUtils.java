/*
 * Each call walks from the default ServiceManager extension to its container and then to the
 * environment resource, with no caching between calls.
 */
package com.evdaro.framework.core.common.utils;

import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.framework.core.domain.ApplicationContainer;
import com.evdaro.framework.core.domain.enums.Environment;
import com.evdaro.framework.core.service.ServiceManager;
import com.evdaro.framework.core.service.resource.EnvironmentResource;

/**
 * The running container and its environment.
 */
public class EnvUtils {

    public static ApplicationContainer getContainer() {
        return ServiceLoader.load(ServiceManager.class).getDefault().getContainer();
    }

    public static EnvironmentResource getEnvironmentResource() {
        return getContainer().getEnvironmentResource();
    }

    public static Environment environment() {
        return getEnvironmentResource().getActiveEnvironment();
    }

    /**
     * True for DEV and TEST, and also when the active environment is null.
     */
    public static boolean notProd() {
        return environment() != Environment.PROD;
    }
}
