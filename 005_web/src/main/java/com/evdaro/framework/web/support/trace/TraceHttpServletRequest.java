/*
 * A request wrapper that carries a request's tracer and force flag; both startAsync variants
 * return a TraceAsyncContext, so async processing started on it stays traced.
 */
package com.evdaro.framework.web.support.trace;

import com.evdaro.trace.Tracer;

import javax.servlet.AsyncContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class TraceHttpServletRequest  extends HttpServletRequestWrapper {

    /**
     * Same string as TraceAsyncContext.ALREADY_TRACED, so clear removes the attribute that
     * RequestTraceContext stores.
     */
    public final static String ALREADY_TRACED = TraceHttpServletRequest.class.getName() + ".TRACED";

    private final Tracer tracer;
    private final boolean force;

    /**
     * Copies the tracer and the flag once, so a context set on the request later is not seen by
     * this wrapper.
     */
    public TraceHttpServletRequest(HttpServletRequest request, RequestTraceContext requestTraceContext) {
        super(request);
        this.tracer = requestTraceContext.getTracer();
        this.force = requestTraceContext.isForce();
    }

    @Override
    public AsyncContext startAsync() throws IllegalStateException {
        return new TraceAsyncContext(super.startAsync(), tracer, force);
    }

    @Override
    public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse)throws IllegalStateException {
        return new TraceAsyncContext(super.startAsync(servletRequest, servletResponse), tracer, force);
    }

    @Override
    public HttpServletRequest getRequest() {
        return (HttpServletRequest) super.getRequest();
    }

    public void clear() {
        getRequest().removeAttribute(ALREADY_TRACED);
    }

    public Tracer getTracer() {
        return tracer;
    }

    public boolean isForce() {
        return force;
    }

}
