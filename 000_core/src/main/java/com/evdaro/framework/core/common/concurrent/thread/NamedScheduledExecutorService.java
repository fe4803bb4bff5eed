package com.evdaro.framework.core.common.concurrent.thread;

import com.evdaro.common.microkernel.extension.SPI;

import java.util.concurrent.ScheduledExecutorService;

/**
 * The shared scheduler whose threads are named by a prefix.
 */
@SPI("default")
public interface NamedScheduledExecutorService extends ScheduledExecutorService {
}
