/*
 * Creates threads for executors and numbers them from a counter that is shared by every thread one
 * factory instance makes; daemon threads do not keep the JVM alive.
 */
package com.evdaro.framework.core.common.concurrent.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Daemon threads named prefix-1, prefix-2, ...
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String prefix;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // incrementAndGet starts at 1 and stays unique across callers, so prefix "io" gives io-1,
        // then io-2.
        Thread thread = new Thread(runnable, prefix + "-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
