// Small working replacement for the maker's trace library; a closed span goes to the log, as the trace collector is not rebuilt.
package com.evdaro.trace.support;

import com.evdaro.trace.Tracer;

/**
 * Runs the task in a span of its own, a child of the running thread's tracer if it has one.
 */
public class TraceRunnable implements Runnable {

    private final Runnable delegate;

    public TraceRunnable(Runnable delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run() {
        Tracer tracer = Tracer.startTracer(delegate.getClass().getName());
        try {
            delegate.run();
        } catch (RuntimeException | Error e) {
            tracer.recordThrowable(e);
            throw e;
        } finally {
            tracer.close();
        }
    }
}
