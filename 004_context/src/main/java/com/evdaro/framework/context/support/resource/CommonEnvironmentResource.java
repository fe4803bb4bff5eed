/*
 * Base class for environment resources. Its constructor fills a shared string map with the log and
 * base paths, the machine and client environment names and the jar version, chooses the active
 * Environment, and then calls the subclass's initEnvironment. Subclasses add their own keys and
 * can call setupApplicationInfo, which builds the ApplicationInfo from those keys and sets a few
 * system properties. The accessors expose the environment, profile and ldc set during that work
 * and compare them by equality.
 */
package com.evdaro.framework.context.support.resource;

import com.evdaro.framework.context.support.DefaultApplicationInfo;
import com.evdaro.framework.core.common.utils.JarUtils;
import com.evdaro.framework.core.domain.ApplicationInfo;
import com.evdaro.framework.core.domain.enums.Environment;
import com.evdaro.framework.core.service.resource.AbstractEnvironmentResource;
import com.evdaro.framework.core.service.resource.AppPathUtils;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public abstract class CommonEnvironmentResource extends AbstractEnvironmentResource {

    protected final Logger LOGGER = LoggerFactory.getLogger(this.getClass());

    protected CommonEnvironmentResource() {
        // envResource must be assigned before the setup steps, because each of them writes into
        // it.
        this.envResource = (Map) getTarget();
        setupCommonPath();
        setupEnvironment();
        // initEnvironment runs inside this constructor, before a subclass's own field initializers
        // and constructor body, so overrides can rely only on state set here.
        initEnvironment();

    }

    protected abstract void initEnvironment();

    public ApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    public void setApplicationInfo(ApplicationInfo applicationInfo) {
        this.applicationInfo = applicationInfo;
    }

    public String getActiveProfile() {
        return activeProfile;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public void setLdc(String ldc) {
        this.ldc = ldc;
    }

    public void setActiveProfile(String profile) {
        this.activeProfile = profile;
    }

    @Override
    public Environment getActiveEnvironment() {
        return this.environment;
    }

    public boolean acceptsProfile(String profile) {
        // Objects.equals makes a null active profile match only a null argument.
        return Objects.equals(this.activeProfile, profile);
    }

    public boolean acceptsEnvironment(Environment env) {
        return Objects.equals(this.environment, env);
    }

    public String getActiveLdc() {
        return this.ldc;
    }

    public boolean acceptsLdc(String ldc) {
        return Objects.equals(this.ldc, ldc);
    }

    private void setupCommonPath() {
        String appLogsPath = AppPathUtils.getAppLogsPath();
        envResource.put("sprint.logs", appLogsPath);

        String appBasePath = AppPathUtils.getAppBasePath();
        envResource.put("sprint.base.path", appBasePath);
    }

    private void setupEnvironment() {

        String machineEnv = getMachineSystemEnv();
        envResource.put("sprint.machine.env", machineEnv);
        LOGGER.info("load machine env:{}", machineEnv);

        String clientEnv = getClientSystemEnv();
        envResource.put("sprint.env", clientEnv);
        LOGGER.info("load client  env:{}", clientEnv);
        // The machine setting, an environment variable, wins over the client system property. Each
        // is upper-cased and matched against the Environment constants, so "dev" selects DEV and
        // an unknown name throws IllegalArgumentException from valueOf. With neither set, the
        // field keeps its DEV default.
        if (StringUtils.hasText(machineEnv)) {
            LOGGER.info("final select machine as system env : {}", machineEnv);
            setEnvironment(Environment.valueOf(machineEnv.toUpperCase()));
        } else if (StringUtils.hasText(clientEnv)) {
            LOGGER.info("final select client as system env: {}", clientEnv);
            setEnvironment(Environment.valueOf(clientEnv.toUpperCase()));
        }
        envResource.put("app.version", JarUtils.getMainJarVersion());

    }

    private String getMachineSystemEnv() {
        return System.getenv("sprint.machine.env");
    }

    private String getClientSystemEnv() {
        return System.getProperty("sprint.env");
    }

    /**
     * The id is a new random UUID on each call, and name is used again as the project name. The
     * four system properties are set only when absent or empty, and the three path properties all
     * take sprint.base.path.
     */
    protected void setupApplicationInfo() {
        DefaultApplicationInfo defaultApplicationInfo = new DefaultApplicationInfo();
        defaultApplicationInfo.setId(UUID.randomUUID().toString());
        defaultApplicationInfo.setName(getString("name"));
        defaultApplicationInfo.setOrganization(getString("server.organization"));
        defaultApplicationInfo.setProjectName(getString("name"));
        defaultApplicationInfo.setContainerId(getLong("containerId"));
        defaultApplicationInfo.setAccessToken("");
        defaultApplicationInfo.setPort(getInteger("sprint.port"));
        if (StringUtils.isEmpty(System.getProperty("project.name"))) {
            System.setProperty("project.name", defaultApplicationInfo.getName());
        }
        if (StringUtils.isEmpty(System.getProperty("JM.SNAPSHOT.PATH"))) {
            System.setProperty("JM.SNAPSHOT.PATH", getString("sprint.base.path"));
        }
        if (StringUtils.isEmpty(System.getProperty("JM.LOG.PATH"))) {
            System.setProperty("JM.LOG.PATH", getString("sprint.base.path"));
        }
        if (StringUtils.isEmpty(System.getProperty("user.home"))) {
            System.setProperty("user.home", getString("sprint.base.path"));
        }
        setApplicationInfo(defaultApplicationInfo);
    }


    protected final Map<String, String> envResource;
    /**
     * Starts as DEV and is replaced only when setupEnvironment or a subclass sets a value.
     */
    private Environment environment = Environment.DEV;
    private String ldc;
    private String activeProfile;
    private ApplicationInfo applicationInfo;


}
