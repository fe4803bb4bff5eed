/*
 * Counts responses by status class after a request finishes, using the status the holder captured.
 */
package com.evdaro.framework.web.support.metrics;

import com.evdaro.common.metrics.Metrics;
import com.evdaro.framework.web.support.HttpServletResponseStatusHolder;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设置http请求相应状态吗度量指标
 *
 */
public class RequestMetricsContext {

    private static final Logger LOGGER = LoggerFactory.getLogger(RequestMetricsContext.class);

    /**
     * 请求相应状态度量指标统计
     *
     * @param servletRequest   servlet request
     * @param servletResponse  servletResponse
     * @param currentThrowable currentThrowable
     */
    public static void recordRequestMetrics(HttpServletRequest servletRequest, HttpServletResponseStatusHolder servletResponse,
                                            Throwable currentThrowable) {
        final int status = servletResponse.getCurrentStatus();
        // Statuses from 400 up are counted as 5xx or 4xx, so 404 gives 4xx and 503 gives 5xx. The
        // throwable, which may be null, is the last log argument, so SLF4J prints its stack trace.
        if (status >= 400) {
            LOGGER.warn("Request error! servletRequest: {}, status: {}", servletRequest.getRequestURI(), status, currentThrowable);
            Metrics.counter("http.server.ResponseStatusCode").tag("type", (status >= 500) ? "5xx" : "4xx").get().inc();
        } else if (currentThrowable != null) {
            Metrics.rate("M_ERROR_500ERROR").get().mark();
            LOGGER.info("Request error, reply to the normal response status code! servletRequest: {}, status: {}", servletRequest.getRequestURI(), status, currentThrowable);
            Metrics.counter("http.server.ResponseStatusCode").tag("type", "throwable").get().inc();
        }
    }


}
