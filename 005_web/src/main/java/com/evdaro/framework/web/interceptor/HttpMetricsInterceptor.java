/*
 * Records per-method HTTP metrics for Spring MVC handler methods. preHandle raises a concurrency
 * counter, increments a call counter, starts a timer, and keeps the timer context and the
 * concurrency counter in a request attribute. stop reads that attribute when the request completes
 * or turns async, stops the timer and lowers the counter.
 */
package com.evdaro.framework.web.interceptor;

import com.evdaro.common.metrics.Metrics;
import com.evdaro.common.metrics.metric.counter.Counter;
import com.evdaro.common.metrics.metric.timer.Timer;
import com.evdaro.framework.web.WebConstants;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Times and counts each handler method, and how many of its calls run at once, tagged by
 * "Class.method".
 */
public class HttpMetricsInterceptor extends HandlerInterceptorAdapter {

    private static final String METRICS_ATTRIBUTE = HttpMetricsInterceptor.class.getName() + ".metrics";

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // Only HandlerMethod handlers have a method to name the metrics by; other handlers pass
        // through with no metrics.
        if (handler instanceof HandlerMethod) {
            Method method = ((HandlerMethod) handler).getMethod();
            // For a method list in a class OrderController, the tag is OrderController.list.
            String methodName = method.getDeclaringClass().getSimpleName() + "." + method.getName();
            // The concurrency counter instance is kept so that the same one is decremented when
            // the request ends.
            Counter concurrent = Metrics.counter(WebConstants.METRICKEY_HTTP_SERVER_CONCURRENT).tag("methodName", methodName).reset(false).get();
            concurrent.inc();
            Metrics.counter(WebConstants.METRICKEY_HTTP_SERVER_COUNT).tag("methodName", methodName).delta().get().inc();
            Timer.Context time = Metrics.timer(WebConstants.METRICKEY_HTTP_SERVER_TIME).tag("methodName", methodName).get().time();
            // The attribute carries both objects over to stop, which runs later on the same
            // request.
            request.setAttribute(METRICS_ATTRIBUTE, new RequestMetrics(time, concurrent));
        }
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        stop(request);
    }

    /**
     * An async request leaves the handler method here; its second dispatch is measured anew.
     */
    @Override
    public void afterConcurrentHandlingStarted(HttpServletRequest request, HttpServletResponse response, Object handler) {
        stop(request);
    }

    private void stop(HttpServletRequest request) {
        RequestMetrics metrics = (RequestMetrics) request.getAttribute(METRICS_ATTRIBUTE);
        if (metrics != null) {
            // Removing the attribute first makes any later stop on this request a no-op, so a
            // request is never counted down twice.
            request.removeAttribute(METRICS_ATTRIBUTE);
            metrics.time.stop();
            metrics.concurrent.dec();
        }
    }

    /**
     * Holds what preHandle started for one request.
     */
    private static class RequestMetrics {
        private final Timer.Context time;
        private final Counter concurrent;

        RequestMetrics(Timer.Context time, Counter concurrent) {
            this.time = time;
            this.concurrent = concurrent;
        }
    }
}
