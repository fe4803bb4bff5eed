/*
 * Extension point through which providers append filter registrations to one shared list.
 */
package com.evdaro.framework.boot.support.filter;

import com.evdaro.common.microkernel.extension.SPI;

import java.util.List;

@SPI
public interface FilterRegistrationConfigurator {
    void addFilterRegistration(List<FilterRegistrationDynamic> filters);
}
