// Small working replacement for the maker's metrics library; Dropwizard metrics-core does the work.
package com.evdaro.common.metrics.reportor;

import java.util.Map;

public interface MetricContextCreator {

    MetricsReporterContext create(Map<String, Object> metrics);
}
