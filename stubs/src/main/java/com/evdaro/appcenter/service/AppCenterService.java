// Small working replacement for the maker's app center client; the app center is a server that is not rebuilt, the project's MockAppCenterService stands in for it.
package com.evdaro.appcenter.service;

import com.evdaro.appcenter.dataobject.AppCenterContainer;
import com.evdaro.appcenter.dataobject.AppHeartbeat;
import com.evdaro.appcenter.dataobject.AppJarContainer;
import com.evdaro.common.microkernel.extension.SPI;

import java.security.PublicKey;
import java.util.Map;

@SPI("mock")
public interface AppCenterService {

    Map<String, Object> initEnvironmentInfo(String osEnv, String systemEnv);

    Map<String, Object> registerApp(String appToken, int startPort, String sprintProfile);

    void registerContainer(String appToken, AppCenterContainer serverInfo);

    PublicKey getPublicKey(String containerToken);

    String refreshAccessToken(String containerToken);

    void sendHeartbeat(String appToken, AppHeartbeat heartbeat);

    void registerJarContainer(String appToken, AppJarContainer appJarContainer);
}
