// Small working replacement for the maker's trace library; a closed span goes to the log, as the trace collector is not rebuilt.
package com.evdaro.trace.support;

import com.evdaro.trace.Tracer;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * Runs each intercepted call in a child span of the given tracer, named after the method.
 */
public class AsyncTraceMethodInterceptor implements MethodInterceptor {

    private final Tracer parent;

    public AsyncTraceMethodInterceptor(Tracer parent) {
        this.parent = parent;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        Tracer tracer = Tracer.startTracer(parent.getTrace(), parent.getSpan(), invocation.getMethod().getName());
        try {
            return invocation.proceed();
        } catch (Throwable e) {
            tracer.recordThrowable(e);
            throw e;
        } finally {
            tracer.close();
        }
    }
}
