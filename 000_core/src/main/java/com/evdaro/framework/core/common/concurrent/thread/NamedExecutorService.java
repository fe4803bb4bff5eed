package com.evdaro.framework.core.common.concurrent.thread;

import com.evdaro.common.microkernel.extension.SPI;

import java.util.concurrent.ExecutorService;

/**
 * The shared executor whose threads are named by a prefix.
 */
@SPI("default")
public interface NamedExecutorService extends ExecutorService {
}
