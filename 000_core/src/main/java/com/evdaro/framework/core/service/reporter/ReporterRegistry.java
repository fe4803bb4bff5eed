/*
 * SPI that keeps named reporters, each with a report policy, and starts or stops them for a
 * container.
 */
package com.evdaro.framework.core.service.reporter;

import com.evdaro.common.microkernel.extension.SPI;
import com.evdaro.framework.core.domain.ApplicationContainer;

@SPI("default")
public interface ReporterRegistry {

    void register(String name, Reporter reporter, ReportPolicy policy);

    void startReporters(ApplicationContainer container);

    void stopReporters(ApplicationContainer container);
}
