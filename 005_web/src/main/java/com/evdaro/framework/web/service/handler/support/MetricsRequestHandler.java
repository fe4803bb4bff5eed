/*
 * Dumps the current metrics as plain text lines. All registered metrics are turned into a
 * MetricsReporterContext by a creator that uses HttpRequestMetricSerde, and every field of that
 * context is printed by reflection. No content type is set, and it returns false so no later
 * handler runs.
 */
package com.evdaro.framework.web.service.handler.support;

import com.evdaro.common.metrics.metric.MetricRegistries;
import com.evdaro.common.metrics.reportor.MetricContextCreator;
import com.evdaro.common.metrics.reportor.MetricsReporterContext;
import com.evdaro.common.metrics.reportor.support.DefaultMetricContextCreator;
import com.evdaro.common.metrics.reportor.support.HttpRequestMetricSerde;
import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.common.microkernel.extension.Activate;
import com.evdaro.framework.web.service.handler.RequestHandler;
import com.evdaro.framework.web.service.handler.annotation.MatchingPattern;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.ReflectionUtils;

@Activate(group = "requestHandler")
@MatchingPattern(value = "/_/metrics", scope = MatchingPattern.Scope.INTRANET)
@AutoService(spi=RequestHandler.class, name = "metrics")
public class MetricsRequestHandler implements RequestHandler {
    /**
     * One creator per handler instance, reused across requests.
     */
    private MetricContextCreator metricContextCreator = new DefaultMetricContextCreator(HttpRequestMetricSerde.getInstance());

    @Override
    public boolean handle(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        MetricsReporterContext metricsReporterContext = metricContextCreator.create(MetricRegistries.allMetrics());

        PrintWriter writer = response.getWriter();
        try {
            // writes every field of the reporter context as "name:value"
            ReflectionUtils.doWithFields(MetricsReporterContext.class, new ReflectionUtils.FieldCallback() {
                @Override
                public void doWith(Field field) throws IllegalArgumentException, IllegalAccessException {
                    // Needed because the fields may be private; without it, field.get throws
                    // IllegalAccessException.
                    ReflectionUtils.makeAccessible(field);
                    writer.println(field.getName() + ":" + field.get(metricsReporterContext));
                    writer.println();
                }
            });
            writer.flush();
        } finally {
            // Closed in finally, so the writer is closed even if reading a field throws partway
            // through the output.
            writer.close();
        }

        return false;
    }

}
