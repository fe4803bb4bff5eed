// Small working replacement for the maker's app center client; the app center is a server that is not rebuilt, the project's MockAppCenterService stands in for it.
package com.evdaro.appcenter.dataobject;

public class AppCenterContainer {

    private String commonVersion;
    private String jdkVersion;
    private String environment;
    private String serverType;
    private String logDirectory;

    public String getCommonVersion() {
        return commonVersion;
    }

    public void setCommonVersion(String commonVersion) {
        this.commonVersion = commonVersion;
    }

    public String getJdkVersion() {
        return jdkVersion;
    }

    public void setJdkVersion(String jdkVersion) {
        this.jdkVersion = jdkVersion;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getServerType() {
        return serverType;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    public String getLogDirectory() {
        return logDirectory;
    }

    public void setLogDirectory(String logDirectory) {
        this.logDirectory = logDirectory;
    }

    @Override
    public String toString() {
        return "AppCenterContainer{commonVersion=" + commonVersion + ", jdkVersion=" + jdkVersion + ", environment=" + environment
                + ", serverType=" + serverType + ", logDirectory=" + logDirectory + "}";
    }
}
