/*
 * Counts exceptions thrown by Spring handler methods. For a method handler and a non-null
 * exception, markThrowable bumps a counter tagged with the handler's Class.method label and the
 * exception's class, reusing counters from one map shared by all threads. A StatusCodeException
 * that carries a Status also bumps a second counter tagged normal or error. Any other call records
 * nothing.
 */
package com.evdaro.framework.web.utils;

import com.google.common.cache.CacheBuilder;
import com.evdaro.common.metrics.Metrics;
import com.evdaro.common.metrics.metric.counter.Counter;
import com.evdaro.framework.core.domain.Status;
import com.evdaro.framework.core.exception.StatusCodeException;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.method.HandlerMethod;

public class HttpMetricsUtils {

    private static final int MAX_CACHE_SIZE = 1024;
    /**
     * Guava cache view that holds at most 1024 counters and drops any counter not read or written
     * for an hour, so a later call for that key builds a new one.
     */
    private static final ConcurrentMap<String, Counter> THROWABLES = CacheBuilder.newBuilder()
            .maximumSize(MAX_CACHE_SIZE)
            .expireAfterAccess(1, TimeUnit.HOURS)
            .<String, Counter>build()
            .asMap();

    /**
     * 标记异常
     */
    public static void markThrowable(HttpServletRequest request, Object handler, Throwable e) {
        // 仅处理方法
        if (handler instanceof HandlerMethod) {
            HandlerMethod method = (HandlerMethod) handler;
            if (e == null) {
                return;
            }
            Method m = method.getMethod();
            String methodName = m.getDeclaringClass().getSimpleName() + "." + m.getName();
            String exceptionName = e.getClass().getCanonicalName();
            // getCanonicalName is null for anonymous and local classes; the Throwable name is used
            // then, so the tag is never null.
            if (exceptionName == null) {
                exceptionName = Throwable.class.getCanonicalName();
            }
            // 记录异常分类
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
            // 记录异常类型
            if (e instanceof StatusCodeException) {
                StatusCodeException statusCodeException = (StatusCodeException) e;
                Status statusCode = statusCodeException.getStatusCode();
                if (statusCode != null) {
                    String result;
                    // Success or ignored statuses count as normal; every other status counts as
                    // error.
                    if (statusCode.isSuccess() || statusCode.isIgnore()) {
                        result = "normal";
                    } else {
                        result = "error";
                    }
                    Metrics.counter("http.server.StatusCodeException")
                            .tag("methodName", methodName)
                            .tag("result", result)
                            .get()
                            .inc();
                }
            }
        }
    }

}
