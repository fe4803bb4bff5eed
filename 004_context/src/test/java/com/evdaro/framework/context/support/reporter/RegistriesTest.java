/*
 * Checks the default health checker and reporter registries from the ServiceLoader. Health must
 * stay false until the checks run, and afterwards while any check yields false or throws.
 * Reporters are keyed by name and the first registration is kept. Once started, they run on the
 * named scheduler by their delay or period policy, and a reporter registered after the start still
 * runs. The test polls latestReportResults until no name maps to null.
 */
package com.evdaro.framework.context.support.reporter;

import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.framework.core.domain.ApplicationContainer;
import com.evdaro.framework.core.service.health.HealthCheckResult;
import com.evdaro.framework.core.service.health.HealthCheckerRegistry;
import com.evdaro.framework.core.service.reporter.ReportPolicy;
import com.evdaro.framework.core.service.reporter.ReportResult;
import com.evdaro.framework.core.service.reporter.ReporterRegistry;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RegistriesTest {

    @Test
    void healthIsFalseWhileAnyCheckCarriesFalseOrFails() {
        HealthCheckerRegistry registry = ServiceLoader.load(HealthCheckerRegistry.class).getDefault();
        // The AtomicBoolean lets the test flip the ready check's result between two runs of the
        // same registered check.
        AtomicBoolean ready = new AtomicBoolean(false);
        registry.register("ready", container -> HealthCheckResult.success(ready.get()));
        // A non-boolean result such as ok does not count against health, since the registry turns
        // healthy once ready is true.
        registry.register("value", container -> HealthCheckResult.success("ok"));
        assertFalse(registry.isHealthy(), "no check has run yet");

        // A null container is passed because these checks ignore their argument.
        registry.healthCheck(null);
        assertFalse(registry.isHealthy());
        ready.set(true);
        registry.healthCheck(null);
        assertTrue(registry.isHealthy());

        // A check that throws must turn health false even though the other two now pass.
        registry.register("broken", container -> {
            throw new IllegalStateException("down");
        });
        registry.healthCheck(null);
        assertFalse(registry.isHealthy());
    }

    @Test
    void reportersRunByTheirPolicyOnTheNamedSchedulerAndKeepTheFirstOfAName() throws Exception {
        DefaultReporterRegistry registry = (DefaultReporterRegistry) ServiceLoader.load(ReporterRegistry.class).getDefault();
        registry.register("once", c -> ReportResult.success(thread()), ReportPolicy.delay(0, TimeUnit.MILLISECONDS));
        // This second reporter under the name once is expected to be dropped, since the result
        // checked later is the first one's success.
        registry.register("once", c -> ReportResult.error("second", null), ReportPolicy.delay(0, TimeUnit.MILLISECONDS));
        registry.register("often", c -> ReportResult.success(thread()), ReportPolicy.period(0, 50, TimeUnit.MILLISECONDS));
        // Before startReporters there is no result for once yet.
        assertNull(registry.latestReportResults().get("once"));

        registry.startReporters((ApplicationContainer) null);
        // a reporter added after the start runs at once
        registry.register("late", c -> ReportResult.error("failed", new IllegalStateException()), ReportPolicy.delay(0, TimeUnit.MILLISECONDS));
        long end = System.currentTimeMillis() + 5_000;
        // Polls every 20 ms for up to 5 s until every registered name has a result; on timeout the
        // remaining null makes the assertions below fail.
        while (registry.latestReportResults().containsValue(null) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Map<String, ReportResult> results = registry.latestReportResults();
        assertTrue(results.get("once").isSuccess());
        // The thread name in the report data shows the reporter ran on the shared public-scheduler
        // pool.
        assertTrue(String.valueOf(results.get("once").getData().get("thread")).startsWith("public-scheduler-"));
        assertTrue(results.get("often").isSuccess());
        // An error result keeps its message, failed here; the exception passed along with it is
        // not inspected.
        assertEquals("failed", results.get("late").getMessage());
        // Stopping the reporters keeps the periodic often reporter from running on into later
        // tests.
        registry.stopReporters(null);
    }

    /**
     * Records the current thread's name as the report data.
     */
    private static Map<String, Object> thread() {
        return Collections.singletonMap("thread", Thread.currentThread().getName());
    }
}
