/*
 * Single-method contract that produces a ReportResult for a given application container.
 */
package com.evdaro.framework.core.service.reporter;

import com.evdaro.framework.core.domain.ApplicationContainer;

public interface Reporter {

    ReportResult report(ApplicationContainer container);
}
