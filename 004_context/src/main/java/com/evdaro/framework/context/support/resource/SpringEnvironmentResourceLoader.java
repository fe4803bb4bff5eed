/*
 * Builds an EnvironmentResource from Spring properties, JVM system properties, OS environment
 * variables and local host data. load returns a new SpringEnvironmentResource. Its initEnvironment
 * runs the setup steps in a fixed order. Each step writes string entries into the inherited
 * envResource map or calls inherited setters. It then logs a summary, read back through getString
 * and getActiveEnvironment. The loader is registered under the name springenvironment for the
 * EnvironmentResourceLoader extension point.
 */
package com.evdaro.framework.context.support.resource;

import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.framework.core.common.utils.NetUtils;
import com.evdaro.framework.core.common.utils.SpringEnvironmentUtils;
import com.evdaro.framework.core.common.utils.SystemUtils;
import com.evdaro.framework.core.common.utils.TomcatUtils;
import com.evdaro.framework.core.domain.enums.Environment;
import com.evdaro.framework.core.domain.enums.ServerType;
import com.evdaro.framework.core.service.resource.EnvironmentResource;
import com.evdaro.framework.core.service.resource.EnvironmentResourceLoader;

import org.springframework.util.StringUtils;

@AutoService(spi = EnvironmentResourceLoader.class, name = "springenvironment")
public class SpringEnvironmentResourceLoader implements EnvironmentResourceLoader {

    @Override
    public EnvironmentResource load() {
        // Each call builds a new resource, so its values reflect the Spring environment at the
        // moment of the call; this loader keeps no instance of its own.
        return new SpringEnvironmentResource();
    }

    static class SpringEnvironmentResource extends CommonEnvironmentResource {

        @Override
        protected void initEnvironment() {
            // The summary logging has to come after every setup step, because it reads keys such
            // as server.clientIP, name and the nacos entries that those steps put into
            // envResource.
            setupEnvironment();
            setupAppName();
            setupLdc();
            setupProfile();
            setupNacosConfig();
            setupPort();
            setupSpringEnv();
            setupApplicationInfo();

            LOGGER.info("***************Spring Environment********************");
            LOGGER.info("Environments Info");
            LOGGER.info("  Environment        : {}",getActiveEnvironment());
            LOGGER.info("  Local IP           : {}",getString("server.clientIP"));
            LOGGER.info("  Host               : {}",getString("server.hostname"));
            LOGGER.info("  IDC                : {}",getString("server.idc"));
            LOGGER.info("  Name               : {}",getString("name"));
            LOGGER.info("  Config Center      : {}",getString("server.configCenterUrl"));
            LOGGER.info("  Config Group       : {}",getString("nacos.server.config.group"));
            LOGGER.info("  Config Namespace   : {}",getString("nacos.server.config.namespace"));
            LOGGER.info("  Discovery Center   : {}",getString("nacos.server.discovery.serverAddr"));
            LOGGER.info("  Discovery Group    : {}",getString("nacos.server.discovery.group"));
            LOGGER.info("  Discovery Namespace: {}",getString("nacos.server.discovery.namespace"));
            LOGGER.info("*******************************************************");
        }

        private void setupAppName() {
            String appname = SpringEnvironmentUtils.getProperty("spring.application.name");
            // name is written only when spring.application.name has non-whitespace text, so a
            // blank or missing property leaves any existing name entry as it was.
            if (StringUtils.hasText(appname)) {
                envResource.put("name", appname);
            }
        }

        private void setupProfile() {
            String profiles = SpringEnvironmentUtils.getProperty("spring.profiles.active");
            // Unlike name, profile is stored and passed to setActiveProfile even when the property
            // is missing, and a comma-separated list is passed on as one unsplit string.
            envResource.put("profile", profiles);
            setActiveProfile(profiles);
        }

        private void setupEnvironment() {
            String containerType = System.getProperty("container.sprintboot");
            // Only presence matters here: any non-blank value of the container.sprintboot system
            // property records SPRING_BOOT as the container type, and otherwise that key is not
            // written.
            if (StringUtils.hasText(containerType)) {
                envResource.put("sprint.container.type", ServerType.SPRING_BOOT.name());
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
            // setLdc receives the raw variable even when it is unset or blank, whereas the ENV_IDC
            // map entry is written only for non-blank text.
            setLdc(envIdc);
        }

        private void setupNacosConfig() {
            //set config
            String serverAddr = SpringEnvironmentUtils.getProperty("spring.cloud.nacos.config.server-addr",
                    SpringEnvironmentUtils.getProperty("spring.cloud.nacos.server-addr"));
            String group = SpringEnvironmentUtils.getProperty("spring.cloud.nacos.config.group");
            String namespace = SpringEnvironmentUtils.getProperty("spring.cloud.nacos.config.namespace");
            envResource.put("server.configCenterUrl", serverAddr);
            envResource.put("nacos.server.config.group", group);
            envResource.put("nacos.server.config.namespace", namespace);

            // set discovery
            String discoveryServerAddr = SpringEnvironmentUtils.getProperty("spring.cloud.nacos.discovery.server-addr",
                    SpringEnvironmentUtils.getProperty("spring.cloud.nacos.server-addr"));
            String discoveryGroup = SpringEnvironmentUtils.getProperty("spring.cloud.nacos.discovery.group");
            String discoveryNamespace = SpringEnvironmentUtils.getProperty("spring.cloud.nacos.discovery.namespace");
            envResource.put("nacos.server.discovery.serverAddr", discoveryServerAddr);
            envResource.put("nacos.server.discovery.group", discoveryGroup);
            envResource.put("nacos.server.discovery.namespace", discoveryNamespace);
        }

        private void setupPort() {
            // The port is taken from TomcatUtils first, then from the server.port property, then
            // set to 8080. For example, with no Tomcat port and server.port=9090, sprint.port
            // becomes 9090.
            Integer port = TomcatUtils.getPort();
            if (port == null) {
                String strPort = SpringEnvironmentUtils.getProperty("server.port");
                if (!StringUtils.isEmpty(strPort)) {
                    // server.port must hold a decimal integer, since Integer.valueOf throws
                    // NumberFormatException for any other text.
                    port = Integer.valueOf(strPort);
                }
            }
            if (port == null) {
                port = 8080;
            }

            envResource.put("sprint.port", String.valueOf(port));
        }

        @Deprecated
        private void setupSpringEnv() {
            String springEnv = SpringEnvironmentUtils.getProperty("sprint.env");
            LOGGER.info("load spring env:{}", springEnv);
            // The raw sprint.env property is always recorded under welink.spring.env, even when
            // null, before the code decides whether it may set the environment.
            envResource.put("welink.spring.env", springEnv);
            // sprint.env decides the environment only when envResource has neither a
            // sprint.machine.env nor a sprint.env entry, so either of those entries takes
            // precedence and leaves the environment untouched here.
            if (StringUtils.isEmpty(envResource.get("sprint.machine.env")) && StringUtils.isEmpty(envResource.get("sprint.env"))) {
                if (!StringUtils.isEmpty(springEnv)) {
                    LOGGER.info("final select spring as system env : {}", springEnv);
                    try {
                        // Matching is by enum constant name after upper-casing, so prod is looked
                        // up as PROD. A name with no matching constant throws, and the catch falls
                        // back to DEV.
                        Environment environment = Environment.valueOf(springEnv.toUpperCase());
                        setEnvironment(environment);
                    } catch (Exception e) {
                        LOGGER.error("not support system env : {}, use dev.", springEnv);
                        setEnvironment(Environment.DEV);
                    }
                } else {
                    LOGGER.info("final select default as system env : {}", Environment.DEV);
                    // A missing or empty sprint.env also yields DEV.
                    setEnvironment(Environment.DEV);
                }
            }
        }
    }
}
