/*
 * Immutable holder for what an access token decodes to: application name, IP, host name, port and
 * process id, set once in the constructor.
 */
package com.evdaro.framework.core.service.resource;

/**
 * What an access token says of its container.
 */
public class ContainerPlain {

    private final String appName;
    private final String ip;
    private final String hostName;
    /**
     * Port and pid are boxed and may be null, so check before unboxing.
     */
    private final Integer port;
    private final Integer pid;

    public ContainerPlain(String appName, String ip, String hostName, Integer port, Integer pid) {
        this.appName = appName;
        this.ip = ip;
        this.hostName = hostName;
        this.port = port;
        this.pid = pid;
    }

    public String getAppName() {
        return appName;
    }

    public String getIp() {
        return ip;
    }

    public String getHostName() {
        return hostName;
    }

    public Integer getPort() {
        return port;
    }

    public Integer getPid() {
        return pid;
    }
}
