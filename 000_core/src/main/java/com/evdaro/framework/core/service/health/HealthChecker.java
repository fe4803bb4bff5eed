/*
 * One named check that the registry runs against the container.
 */
package com.evdaro.framework.core.service.health;

import com.evdaro.framework.core.domain.ApplicationContainer;

public interface HealthChecker {

    HealthCheckResult check(ApplicationContainer container);
}
