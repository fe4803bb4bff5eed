// Small working replacement for the maker's app center client; the app center is a server that is not rebuilt, the project's MockAppCenterService stands in for it.
package com.evdaro.appcenter.dataobject;

import java.util.Map;

public class AppJarContainer {

    private final Map<String, String> jarInfos;

    public AppJarContainer(Map<String, String> jarInfos) {
        this.jarInfos = jarInfos;
    }

    public Map<String, String> getJarInfos() {
        return jarInfos;
    }
}
