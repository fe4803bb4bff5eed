/*
 * Records per-path HTTP server metrics for each request: a timer, a running count and a
 * concurrency counter, plus a count of 4xx and 5xx responses. startMetrics looks up a cached
 * MetricContext for the request URI, builds an instance that starts the timer and increments both
 * counters, and stores it on the exchange. stopMetrics counts error statuses, then stops the
 * timer, decrements concurrency and removes the attribute. Each start must be paired with one stop
 * on the same exchange to keep the concurrency counter balanced.
 */
package com.evdaro.framework.webflux.support.metric;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.evdaro.common.metrics.Metrics;
import com.evdaro.common.metrics.metric.counter.Counter;
import com.evdaro.common.metrics.metric.timer.Timer;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ServerWebExchange;

public class RequestMetricContext {

    public static final String METRICS_ATTRIBUTE = RequestMetricContext.class.getName() + ".metricsAttribute";

    private static final Logger LOGGER = LoggerFactory.getLogger(RequestMetricContext.class);


    private final Timer.Context timer;
    private final Counter concurrent;

    private static final int MAX_CACHE_SIZE = 1024;

    /**
     * Timing starts at construction, and the count is incremented here at the start of the request
     * rather than in destroy.
     */
    public RequestMetricContext(MetricContext metricContext) {
        this.timer = metricContext.getTime().time();
        this.concurrent = metricContext.getConcurrent();
        this.concurrent.inc();
        metricContext.getCount().inc();
    }

    public void destroy() {
        this.timer.stop();
        this.concurrent.dec();
    }

    /**
     * Holds the three metrics of one URI, each fetched from the Metrics registry on first use and
     * tagged methodName with the URI path.
     */
    public static class MetricContext {
        private Timer time;         // 耗时
        private Counter count;      // 完成总数
        private Counter concurrent; // 并发数

        private final URI uri;

        public MetricContext(URI uri) {
            this.uri = uri;
        }

        public Timer getTime() {
            if (this.time == null) {
                this.time = Metrics.timer("http.server.Time").tag("methodName", this.uri.getPath()).get();
            }
            return this.time;
        }

        public Counter getCount() {
            if (this.count == null) {
                this.count = Metrics.counter("http.server.Count").tag("methodName", this.uri.getPath()).delta().get();
            }
            return this.count;
        }

        public Counter getConcurrent() {
            if (this.concurrent == null) {
                this.concurrent = Metrics.counter("http.server.Concurrent").tag("methodName", this.uri.getPath()).reset(false).get();
            }
            return this.concurrent;
        }
    }

    /**
     * Keyed by the full URI, query included, so /a?x=1 and /a?x=2 get separate entries that both
     * tag methodName as /a. The cache holds at most 1024 entries, and each is dropped after an
     * hour without access.
     */
    private static final LoadingCache<URI, MetricContext> METRICS =
            CacheBuilder.newBuilder()
            .maximumSize(MAX_CACHE_SIZE)
            .expireAfterAccess(1, TimeUnit.HOURS)
            .build(new CacheLoader<URI, MetricContext>() {

                @Override
                @Nonnull
                public MetricContext load(@Nonnull URI key) throws Exception {
                    return new MetricContext(key);
                }
    });

    /**
     * Only the first call per exchange creates a context; a repeat call finds the attribute and
     * does nothing more.
     */
    public static void startMetrics(ServerWebExchange exchange) {
        RequestMetricContext context = exchange.getAttribute(METRICS_ATTRIBUTE);
        if (context == null) {
            MetricContext metricContext = METRICS.getUnchecked(exchange.getRequest().getURI());
            exchange.getAttributes().put(METRICS_ATTRIBUTE, new RequestMetricContext(metricContext));
        }
    }

    public static void stopMetrics(ServerWebExchange exchange) {
        HttpStatus statusCode = exchange.getResponse().getStatusCode();
        // With no status set, nothing is counted. Otherwise, for example, 404 increments the 4xx
        // counter, 503 increments the 5xx counter, and 302 increments neither.
        if (statusCode!= null) {
            String path = exchange.getRequest().getURI().getPath();
            if (statusCode.is4xxClientError() || statusCode.is5xxServerError()) {
                LOGGER.warn("Request error! servletRequest: {}, status: {}", path, statusCode.value());
                Metrics.counter("http.server.ResponseStatusCode").tag("type", statusCode.is4xxClientError() ? "4xx" : "5xx").get().inc();
            }
        }
        RequestMetricContext context = exchange.getAttribute(METRICS_ATTRIBUTE);
        if (context == null) {
            return;
        }
        context.destroy();
        // Removing the attribute makes a second stop a no-op for the timer and the concurrency
        // counter, though the status counter would count again.
        exchange.getAttributes().remove(METRICS_ATTRIBUTE);
    }
}
