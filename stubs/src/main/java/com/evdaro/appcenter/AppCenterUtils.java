// Small working replacement for the maker's app center client; the app center is a server that is not rebuilt, the project's MockAppCenterService stands in for it.
package com.evdaro.appcenter;

import com.evdaro.appcenter.service.AppCenterService;
import com.evdaro.common.microkernel.extension.ServiceLoader;

import java.security.PublicKey;

public class AppCenterUtils {

    /**
     * The key that the default app center service signs access tokens with.
     */
    public static PublicKey getPublicKey() {
        return ServiceLoader.load(AppCenterService.class).getDefault().getPublicKey(null);
    }
}
