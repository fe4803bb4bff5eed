package com.evdaro.framework.web.filter;

import com.evdaro.common.microkernel.extension.SPI;

import javax.servlet.Filter;

/**
 * A servlet filter that the framework registers: mark it with {@code @AutoService(spi = WFilter.class)}
 * and {@code @WebFilter} of the boot support.
 */
@SPI
public interface WFilter extends Filter {
}
