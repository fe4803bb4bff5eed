/*
 * Mutable bean filled through setters; of its seven fields only name and port can be read back
 * through getters in this class, and the rest are set but have no getter here.
 */
package com.evdaro.framework.context.support;

import com.evdaro.framework.core.domain.ApplicationInfo;

/**
 * The application as the environment describes it.
 */
public class DefaultApplicationInfo implements ApplicationInfo {

    /**
     * No field is validated, and every setter accepts null.
     */
    private String id;
    private String name;
    private String organization;
    private String projectName;
    private Long containerId;
    private String accessToken;
    /**
     * Port is boxed and stays null until setPort is called.
     */
    private Integer port;

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void setContainerId(Long containerId) {
        this.containerId = containerId;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }
}
