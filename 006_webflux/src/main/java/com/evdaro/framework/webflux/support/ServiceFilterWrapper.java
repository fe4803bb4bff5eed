/*
 * Wraps one WebFlux filter call so that each request whose response is not yet committed is traced
 * and measured around either a global registered handler or the rest of the filter chain. Trace
 * and metric state is kept in the exchange attributes by the two context classes, and doOnFinished
 * attaches the error, success and cleanup hooks that read it back.
 */
package com.evdaro.framework.webflux.support;

import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.framework.webflux.service.handler.RequestHandlerRegistry;
import com.evdaro.framework.webflux.service.handler.annotation.MatchingPattern;
import com.evdaro.framework.webflux.support.metric.RequestMetricContext;
import com.evdaro.framework.webflux.support.trace.RequestTraceContext;
import com.evdaro.framework.webflux.util.HttpMetricsUtils;

import java.util.Objects;

import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

public class ServiceFilterWrapper {

    private static final RequestHandlerRegistry registry = ServiceLoader.load(RequestHandlerRegistry.class).getAdaptive();
    private final ServerWebExchange exchange;

    private final WebFilterChain chain;

    public ServiceFilterWrapper(ServerWebExchange exchange, WebFilterChain chain) {
        this.exchange = exchange;
        this.chain = chain;
    }

    public Mono<Void> doFilter() {

        // Committed responses pass straight through with no trace or metric context started, and
        // so none to stop.
        if (exchange.getResponse().isCommitted()) {
            return chain.filter(exchange);
        }

        RequestTraceContext.startTrace(this.exchange);
        RequestMetricContext.startMetrics(this.exchange);

        Mono<Void> handle = registry.handle(MatchingPattern.Scope.GLOBAL, this.exchange, this.chain);
        // A result other than Mono.empty() means a GLOBAL-scope handler took the request, and the
        // chain is then skipped.
        if (!Objects.equals(handle, Mono.empty())) {
            return this.doOnFinished(handle);
        }

        return this.doOnFinished(this.chain.filter(this.exchange));
    }

    private Mono<Void> doOnFinished(Mono<Void> handle) {
        return handle.doOnError(e -> {
            // unknown exception recorded
            RequestTraceContext.traceRecordError(exchange, e);
            // throwable metrics
            HttpMetricsUtils.markThrowable(exchange, e);
        }).doOnSuccess(r ->
            RequestTraceContext.traceRecordSuccess(exchange))
            .doFinally(m -> {
                // doFinally runs on completion, error or cancellation, so the per-request contexts
                // are released on every outcome.
                RequestTraceContext.stopTrace(exchange);
                RequestMetricContext.stopMetrics(exchange);
            });
    }
}
