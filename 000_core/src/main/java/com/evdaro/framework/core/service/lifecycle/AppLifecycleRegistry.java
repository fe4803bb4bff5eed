package com.evdaro.framework.core.service.lifecycle;

import com.evdaro.common.microkernel.extension.SPI;
import com.evdaro.framework.core.domain.ApplicationContainer;

@SPI("default")
public interface AppLifecycleRegistry {

    /**
     * The first one started is the last stopped, so later lifecycles may rely on earlier ones.
     */
    void register(String name, AppLifecycle lifecycle);

    /**
     * Starts the lifecycles in the order they were registered.
     */
    void startLifecycles(ApplicationContainer container);

    /**
     * Stops the lifecycles in the reverse order.
     */
    void stopLifecycles(ApplicationContainer container);
}
