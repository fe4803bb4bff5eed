/*
 * SPI, with a default implementation, that returns the active profile name.
 */
package com.evdaro.framework.core.service.profile;

import com.evdaro.common.microkernel.extension.SPI;

@SPI("default")
public interface ProfileManager {

    String getProfile();
}
