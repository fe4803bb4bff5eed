/*
 * Counts exceptions raised while serving web requests, keyed by request path and exception class,
 * and separately counts status-code exceptions as normal or error according to their status. The
 * per-path exception counters are kept in one bounded cache shared by all calls, so repeated
 * failures on the same path reuse an existing counter instead of building a new one. A null
 * throwable records nothing.
 */
package com.evdaro.framework.webflux.util;

import com.google.common.cache.CacheBuilder;
import com.evdaro.common.metrics.Metrics;
import com.evdaro.common.metrics.metric.counter.Counter;
import com.evdaro.framework.core.domain.Status;
import com.evdaro.framework.core.exception.StatusCodeException;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.springframework.web.server.ServerWebExchange;

public class HttpMetricsUtils {

    private final static int MAX_CACHE_SIZE = 1024;
    /**
     * Holds at most 1024 counters and drops any entry unused for one hour; the map view is
     * concurrent, so request threads can share it.
     */
    private final static ConcurrentMap<String, Counter> THROWABLES = CacheBuilder.newBuilder()
            .maximumSize(MAX_CACHE_SIZE).expireAfterAccess(1, TimeUnit.HOURS).<String, Counter>build().asMap();

    public static void markThrowable(ServerWebExchange exchange, Throwable e) {
        if (e == null) {
            return;
        }
        String methodName = exchange.getRequest().getURI().getPath();
        // getCanonicalName returns null for anonymous and local classes, so those are counted
        // under the fallback name.
        String exceptionName = e.getClass().getCanonicalName();
        if (exceptionName == null) {
            exceptionName = "java.lang.Throwable";
        }
        // Path and class name are joined with no separator, for example "/orders" and
        // "java.lang.IllegalStateException" become "/ordersjava.lang.IllegalStateException".
        String key = methodName + exceptionName;
        Counter counter = THROWABLES.get(key);
        if (counter == null) {
            counter = Metrics.counter("http.server.Throwable")
                    .delta()
                    .tag("methodName", methodName)
                    .tag("exceptionName", exceptionName)
                    .get();
            THROWABLES.putIfAbsent(key, counter);
        }
        counter.inc();
        if (e instanceof StatusCodeException) {
            StatusCodeException statusCodeException = (StatusCodeException) e;
            Status statusCode = statusCodeException.getStatusCode();
            if(statusCode != null) {
                // Success and ignored statuses count as "normal" and any other status counts as
                // "error"; an exception without a status adds nothing to this counter.
                String result = (statusCode.isSuccess() || statusCode.isIgnore()) ? "normal" : "error";
                Metrics.counter("http.server.StatusCodeException")
                        .tag("methodName", methodName)
                        .tag("result", result)
                        .get().inc();
            }
        }
    }

}
