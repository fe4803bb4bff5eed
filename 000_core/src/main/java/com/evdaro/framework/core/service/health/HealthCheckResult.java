/*
 * Holds either a checker's value or its error, and the two factories keep the other one null.
 */
package com.evdaro.framework.core.service.health;

/**
 * What a check found; a check that carries false, or that failed, is unhealthy.
 */
public class HealthCheckResult {

    private final Object value;
    private final Throwable error;

    private HealthCheckResult(Object value, Throwable error) {
        this.value = value;
        this.error = error;
    }

    public static HealthCheckResult success(Object value) {
        return new HealthCheckResult(value, null);
    }

    public static HealthCheckResult error(Throwable error) {
        return new HealthCheckResult(null, error);
    }

    public boolean isHealthy() {
        // Only a Boolean false marks a value unhealthy: success(null) and success("down") both
        // count as healthy, but success(Boolean.FALSE) does not.
        return error == null && !Boolean.FALSE.equals(value);
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return error == null ? String.valueOf(value) : "error: " + error;
    }
}
