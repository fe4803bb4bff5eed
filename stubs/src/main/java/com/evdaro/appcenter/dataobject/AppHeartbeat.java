// Small working replacement for the maker's app center client; the app center is a server that is not rebuilt, the project's MockAppCenterService stands in for it.
package com.evdaro.appcenter.dataobject;

public class AppHeartbeat {

    private final long heartbeatTime = System.currentTimeMillis();

    public long getHeartbeatTime() {
        return heartbeatTime;
    }
}
