// Small working replacement for the maker's trace library; a closed span goes to the log, as the trace collector is not rebuilt.
package com.evdaro.trace.support;

import com.evdaro.trace.Tracer;

/**
 * Runs the task on another thread in a child span of the given tracer.
 */
public class AsyncTraceRunnable implements Runnable {

    private final Runnable delegate;
    private final Tracer parent;

    public AsyncTraceRunnable(Runnable delegate, Tracer parent) {
        this.delegate = delegate;
        this.parent = parent;
    }

    @Override
    public void run() {
        Tracer tracer = Tracer.startTracer(parent.getTrace(), parent.getSpan(), "async");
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
