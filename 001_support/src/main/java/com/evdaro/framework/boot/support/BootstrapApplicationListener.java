/*
 * Hands the prepared Spring Environment to SpringEnvironmentUtils as soon as that environment
 * exists.
 */
package com.evdaro.framework.boot.support;

import com.evdaro.framework.core.common.utils.SpringEnvironmentUtils;

import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;

public class BootstrapApplicationListener implements ApplicationListener<ApplicationEnvironmentPreparedEvent>, Ordered {

    @Override
    public void onApplicationEvent(ApplicationEnvironmentPreparedEvent event) {
        // The anonymous subclass only calls the parent, but it makes the protected setEnvironment
        // reachable from this package.
        new SpringEnvironmentUtils() {
            @Override
            protected void setEnvironment(Environment environment) {
                super.setEnvironment(environment);
            }
        }.setEnvironment(event.getEnvironment());
    }

    @Override
    public int getOrder() {
        // Runs near the head of the listener order, so later listeners already find the
        // environment set.
        return Ordered.HIGHEST_PRECEDENCE + 10;
    }
}
