/*
 * Serves /_/metrics to intranet requests as plain text. On each request it builds a
 * MetricsReporterContext from every registered metric through the creator. It then writes each
 * field of that context as a "name:value" line, reading the fields by reflection.
 */
package com.evdaro.framework.webflux.service.handler.support;

import com.evdaro.common.metrics.metric.MetricRegistries;
import com.evdaro.common.metrics.reportor.MetricContextCreator;
import com.evdaro.common.metrics.reportor.MetricsReporterContext;
import com.evdaro.common.metrics.reportor.support.DefaultMetricContextCreator;
import com.evdaro.common.metrics.reportor.support.HttpRequestMetricSerde;
import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.common.microkernel.extension.Activate;
import com.evdaro.framework.webflux.service.handler.RequestHandler;
import com.evdaro.framework.webflux.service.handler.annotation.MatchingPattern;
import com.evdaro.framework.webflux.util.WebFluxUtils;

import org.springframework.util.ReflectionUtils;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

@Activate(group = "requestHandler")
@MatchingPattern(value = "/_/metrics", scope = MatchingPattern.Scope.INTRANET)
@AutoService(spi = RequestHandler.class, name = "metrics")
public class MetricsRequestHandler implements RequestHandler {

    /**
     * Created once per handler with the HTTP request serde, and reused for every request.
     */
    private final MetricContextCreator metricContextCreator = new DefaultMetricContextCreator(HttpRequestMetricSerde.getInstance());

    @Override
    public Mono<Void> handle(ServerWebExchange exchange, WebFilterChain chain) {
        // fromCallable turns any exception thrown while building the text into an error signal of
        // the returned Mono.
        return WebFluxUtils.writeText(exchange.getResponse(), Mono.fromCallable(() -> {
            MetricsReporterContext metricsReporterContext = this.metricContextCreator.create(MetricRegistries.allMetrics());
            StringBuilder builder = new StringBuilder();
            // doWithFields visits fields declared on MetricsReporterContext and its superclasses,
            // static ones included; each field is made accessible so private values can be read.
            ReflectionUtils.doWithFields(MetricsReporterContext.class, field -> {
                ReflectionUtils.makeAccessible(field);
                // append(Object) uses String.valueOf, so a null field prints as "null".
                builder.append(field.getName()).append(":").append(field.get(metricsReporterContext));
                builder.append("\n");
            });
            return builder.toString();
        }));
    }
}
