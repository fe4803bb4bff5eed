/*
 * Run by the container at startup; a throw stops the remaining starters.
 */
package com.evdaro.framework.core.service;

import com.evdaro.framework.core.domain.ApplicationContainer;

public interface ApplicationStarter {

    void startup(ApplicationContainer container);
}
