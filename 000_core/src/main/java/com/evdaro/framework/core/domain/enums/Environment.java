/*
 * The deployment stages; EnvUtils treats only PROD as production.
 */
package com.evdaro.framework.core.domain.enums;

public enum Environment {
    DEV, TEST, PROD
}
