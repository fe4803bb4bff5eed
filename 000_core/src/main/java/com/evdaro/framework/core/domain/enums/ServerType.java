/*
 * The kinds of server the container records at startup.
 */
package com.evdaro.framework.core.domain.enums;

public enum ServerType {
    MOCK_SERVER, SERVER_TOMCAT, SPRING_BOOT
}
