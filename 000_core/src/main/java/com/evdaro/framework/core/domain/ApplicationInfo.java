/*
 * Gives the application's name and port; the boxed port may be null.
 */
package com.evdaro.framework.core.domain;

public interface ApplicationInfo {

    String getName();

    Integer getPort();
}
