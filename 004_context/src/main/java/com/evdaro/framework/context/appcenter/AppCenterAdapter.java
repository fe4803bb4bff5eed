/*
 * Converts an ApplicationContainer into the AppCenterContainer record for the app center, and
 * holds one AppJarContainer built at class load. The static method copies versions, active
 * environment, server type and log directory as plain strings.
 */
package com.evdaro.framework.context.appcenter;

import com.evdaro.appcenter.dataobject.AppCenterContainer;
import com.evdaro.appcenter.dataobject.AppJarContainer;
import com.evdaro.framework.core.common.utils.JarUtils;
import com.evdaro.framework.core.common.utils.JdkUtils;
import com.evdaro.framework.core.domain.ApplicationContainer;
import com.evdaro.framework.core.domain.enums.Environment;
import com.evdaro.framework.core.domain.enums.ServerType;
import com.evdaro.framework.core.service.resource.EnvironmentResource;

public class AppCenterAdapter {

    /**
     * Built once when the class loads, from jar information read with AppJarContainer as the
     * reference class; every caller shares this instance.
     */
    public static final AppJarContainer APP_JAR_CONTAINER = new AppJarContainer(JarUtils.getReadJarInfos(AppJarContainer.class));

    public static AppCenterContainer toAppCenterContainer(ApplicationContainer applicationContainer) {
        AppCenterContainer appCenterContainer = new AppCenterContainer();
        appCenterContainer.setCommonVersion(JarUtils.getCommonVersion());
        appCenterContainer.setJdkVersion(JdkUtils.getJdkVersion());
        EnvironmentResource environmentResource = applicationContainer.getEnvironmentResource();
        Environment serverEnvironment = environmentResource.getActiveEnvironment();
        // Enum names are stored as strings; a missing active environment or server type becomes
        // null rather than throwing.
        appCenterContainer.setEnvironment(serverEnvironment == null ? null : serverEnvironment.name());
        ServerType serverType = applicationContainer.getServerType();
        appCenterContainer.setServerType(serverType == null ? null : serverType.name());
        appCenterContainer.setLogDirectory(environmentResource.getString("sprint.logs"));
        return appCenterContainer;
    }
}
