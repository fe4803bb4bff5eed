/*
 * Supplies a local EnvironmentResource built from the running process: host name, IP, process id,
 * ENV_IDC, active profile and Tomcat port, followed by a logged summary. The adaptive loader picks
 * this one, registered as mockenvironment, under auto when Spring environment setup does not
 * succeed.
 */
package com.evdaro.framework.context.support.resource;

import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.framework.core.common.utils.NetUtils;
import com.evdaro.framework.core.common.utils.SystemUtils;
import com.evdaro.framework.core.common.utils.TomcatUtils;
import com.evdaro.framework.core.domain.enums.ServerType;
import com.evdaro.framework.core.service.resource.EnvironmentResource;
import com.evdaro.framework.core.service.resource.EnvironmentResourceLoader;

import org.springframework.util.StringUtils;

@AutoService(spi = EnvironmentResourceLoader.class, name = "mockenvironment")
public class MockEnvironmentResourceLoader implements EnvironmentResourceLoader {

    @Override
    public EnvironmentResource load() {
        // Each call builds and initializes a new resource.
        return new LocalCommonEnvironmentResource();
    }

    static class LocalCommonEnvironmentResource extends CommonEnvironmentResource {

        /**
         * The superclass constructor does all the work by calling initEnvironment below.
         */
        protected LocalCommonEnvironmentResource() {
        }

        @Override
        protected void initEnvironment() {
            // This calls the class's own private setupEnvironment, not the base one, which has
            // already run. The order matters because setupApplicationInfo reads the sprint.port
            // and containerId entries written just before it.
            setupEnvironment();
            setupLdc();
            setupProfile();
            setupPort();
            setupApplicationInfo();
            LOGGER.info("***************Mock Environment*********************");
            LOGGER.info("Environments Info");
            LOGGER.info("  Environment     : {}", getActiveEnvironment());
            LOGGER.info("  Local IP        : {}", getString("server.clientIP"));
            LOGGER.info("  Host            : {}", getString("server.hostname"));
            LOGGER.info("  IDC             : {}", getString("server.idc"));
            LOGGER.info("  Name            : {}", getString("name"));
            LOGGER.info("  Config Center   : {}", getString("server.configCenterUrl"));
            LOGGER.info("  Config Group    : {}", getString("nacos.server.config.group"));
            LOGGER.info("  Config Namespace: {}", getString("nacos.server.config.namespace"));
            LOGGER.info("  Discovery Center   : {}", getString("nacos.server.discovery.serverAddr"));
            LOGGER.info("  Discovery Group    : {}", getString("nacos.server.discovery.group"));
            LOGGER.info("  Discovery Namespace: {}", getString("nacos.server.discovery.namespace"));
            LOGGER.info("*******************************************************");
        }

        private void setupEnvironment() {
            String containerType = System.getProperty("container.sprintboot");
            if (StringUtils.hasText(containerType)) {
                // Only whether container.sprintboot is present matters; its value is not read.
                envResource.put("sprint.container.type", ServerType.MOCK_SERVER.name());
            }
            envResource.put("server.hostname", NetUtils.getLocalHostName());
            envResource.put("server.clientIP", NetUtils.getLocalHost());
            envResource.put("containerId", String.valueOf(SystemUtils.getPid()));
        }


        private void setupLdc() {
            String envIdc = System.getenv("ENV_IDC");
            if (StringUtils.hasText(envIdc)) {
                envResource.put("ENV_IDC", envIdc);
            }
            // ldc is set even when ENV_IDC is unset, which leaves it null, while the map key is
            // added only for a non-blank value.
            setLdc(envIdc);
        }


        private void setupProfile() {
            String profiles = System.getProperty("sprint.profiles.active");
            // Without sprint.profiles.active the profile is "common", stored both in the map and
            // as the active profile.
            if (StringUtils.isEmpty(profiles)) {
                profiles = "common";
            }
            envResource.put("profile", profiles);
            setActiveProfile(profiles);
        }

        private void setupPort() {
            Integer port = TomcatUtils.getPort();
            // Falls back to 8080 when TomcatUtils reports no port.
            if (port == null) {
                port = 8080;
            }
            envResource.put("sprint.port", String.valueOf(port));
        }
    }

}
