/*
 * Wraps a servlet AsyncContext so that async work and listeners stay tied to the request's tracer.
 * Each AsyncContext method delegates to the wrapped context; start, addListener and createListener
 * first wrap their runnable or listener with the parent tracer. The constructor also registers its
 * own listener. That listener records timeline events and errors on the parent. On completion it
 * also records the outcome, sets the trace headers, removes the request attribute and closes the
 * tracing: the closing work that RequestTraceContext.destroy skips once async processing has
 * started.
 */
package com.evdaro.framework.web.support.trace;

import com.google.common.base.Strings;
import com.evdaro.trace.Tracer;
import com.evdaro.trace.support.AsyncTraceMethodInterceptor;
import com.evdaro.trace.support.AsyncTraceRunnable;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.aop.framework.ProxyFactory;
import org.springframework.web.servlet.HandlerMapping;

public class TraceAsyncContext implements AsyncContext {

    /**
     * Same string as TraceHttpServletRequest.ALREADY_TRACED; it is the request attribute key under
     * which RequestTraceContext stores its context.
     */
    public final static String ALREADY_TRACED = TraceHttpServletRequest.class.getName() + ".TRACED";

    private final AsyncContext context;
    /**
     * Tracer of the request that started async processing, shared by the built-in listener and by
     * every wrapped runnable and listener.
     */
    private final Tracer parent;

    public TraceAsyncContext(AsyncContext context, Tracer parent, boolean force) {
        this.context = context;
        this.parent = parent;
        this.context.addListener(new AsyncListener() {
            // Only onComplete calls this, so timeout and error events are recorded, but the
            // closing work happens only when the async cycle completes.
            public void stopTrace(HttpServletRequest request, HttpServletResponse response) {
                final Object attribute = request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
                if (attribute != null) {
                    parent.record("$T_UrlPattern", attribute.toString());
                }
                // Here only statuses of 500 or above, e.g. 503, mark the trace as error; a 404 is
                // recorded just as its status code.
                if (response.getStatus() >= 500) {
                    parent.record("$T_Status", "error");
                }
                parent.record("$T_StatusCode", String.valueOf(response.getStatus()));
                String traceId = TraceSupport.safeGetTraceId(parent);
                if (force) {
                    response.setHeader("traceId", traceId);
                }
                if (!Strings.isNullOrEmpty(traceId)) {
                    response.setHeader("encrypted-traceid", traceId);
                }
                // With the attribute gone, a later initTraceContext on this request finds no
                // context and builds a new root one instead of nesting.
                request.removeAttribute(ALREADY_TRACED);

                // Starts a tracer from parent and closes it at once, on the thread that delivers
                // the completion event.
                Tracer.startTracer(parent).close();
            }

            @Override
            public void onComplete(AsyncEvent event) throws IOException {
                parent.recordTimeline("onComplete");
                HttpServletRequest request = (HttpServletRequest) event.getSuppliedRequest();
                HttpServletResponse response = (HttpServletResponse) event.getSuppliedResponse();
                stopTrace(request, response);
            }

            @Override
            public void onTimeout(AsyncEvent event) throws IOException {
                parent.recordTimeline("onTimeout");
                // A new TimeoutException is recorded as the error on the parent.
                parent.recordThrowable(new TimeoutException());
            }

            @Override
            public void onError(AsyncEvent event) throws IOException {
                parent.recordTimeline("onError");
                parent.recordThrowable(event.getThrowable());
            }

            @Override
            public void onStartAsync(AsyncEvent event) throws IOException {
                parent.recordTimeline("onStartAsync");
            }
        });
    }

    @Override
    public ServletRequest getRequest() {
        return context.getRequest();
    }

    @Override
    public ServletResponse getResponse() {
        return context.getResponse();
    }

    @Override
    public boolean hasOriginalRequestAndResponse() {
        return context.hasOriginalRequestAndResponse();
    }

    @Override
    public void dispatch() {
        context.dispatch();
    }

    @Override
    public void dispatch(String path) {
        context.dispatch(path);
    }

    @Override
    public void dispatch(ServletContext context, String path) {
        this.context.dispatch(context, path);
    }

    @Override
    public void complete() {
        context.complete();
    }

    @Override
    public void start(Runnable run) {
        // The runnable is wrapped with the parent, so the work run by the container is tied to
        // this request's tracer.
        context.start(new AsyncTraceRunnable(run, parent));
    }

    @Override
    public void addListener(AsyncListener listener) {
        // Caller listeners are wrapped in TraceAsyncListener, so each callback runs in its own
        // span under the parent.
        context.addListener(new TraceAsyncListener(listener, parent));
    }

    @Override
    public void addListener(AsyncListener listener, ServletRequest servletRequest, ServletResponse servletResponse) {
        context.addListener(new TraceAsyncListener(listener, parent), servletRequest, servletResponse);
    }

    @Override
    public <T extends AsyncListener> T createListener(Class<T> clazz) throws ServletException {
        // Creates the listener through the wrapped context, then returns a Spring proxy whose
        // calls pass through AsyncTraceMethodInterceptor with the parent. setOptimize asks for a
        // class-based proxy, so the result can be cast to the concrete type T.
        final ProxyFactory proxyFactory = new ProxyFactory();
        proxyFactory.setTarget(this.context.createListener(clazz));
        proxyFactory.addAdvice(new AsyncTraceMethodInterceptor(parent));
        proxyFactory.setOptimize(true);
        return (T) proxyFactory.getProxy(clazz.getClassLoader());
    }

    @Override
    public long getTimeout() {
        return context.getTimeout();
    }

    @Override
    public void setTimeout(long timeout) {
        context.setTimeout(timeout);
    }

}
