/*
 * Keeps named reporters, each with a delay or period policy, and once started schedules them on a
 * shared executor so that each run stores its result on its holder. register and startReporters
 * share the object lock: reporters registered before the start are scheduled by the start loop,
 * and later ones are scheduled immediately. stopReporters shuts the executor down, and
 * latestReportResults reads back the last result of every registered reporter, sorted by name.
 */
package com.evdaro.framework.context.support.reporter;

import com.google.common.collect.Maps;
import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.framework.core.common.concurrent.thread.NamedScheduledExecutorService;
import com.evdaro.framework.core.domain.ApplicationContainer;
import com.evdaro.framework.core.service.reporter.ReportPolicy;
import com.evdaro.framework.core.service.reporter.ReportResult;
import com.evdaro.framework.core.service.reporter.Reporter;
import com.evdaro.framework.core.service.reporter.ReporterRegistry;
import com.evdaro.trace.support.TraceRunnable;

import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoService(spi = ReporterRegistry.class, name = "default")
class DefaultReporterRegistry implements ReporterRegistry {
    /**
     * Obtained from the service loader at construction; every schedule call and the shutdownNow in
     * stopReporters use this same instance.
     */
    private final NamedScheduledExecutorService scheduler = ServiceLoader.load(NamedScheduledExecutorService.class)
            .getDefault();
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultReporterRegistry.class);
    private final ConcurrentMap<String, ReporterContainer> reporters = new ConcurrentHashMap<>();
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Set only on the first start, and passed by register to reporters added after that point.
     */
    private volatile ApplicationContainer container = null;

    @Override
    public synchronized void register(String name, Reporter reporter, ReportPolicy policy) {
        ReporterContainer reporterContainer = new ReporterContainer(name, reporter, policy);
        // putIfAbsent keeps the first reporter under a name. A duplicate is logged with an
        // IllegalArgumentException as its stack trace, is not thrown, and is never scheduled.
        ReporterContainer source = reporters.putIfAbsent(name, reporterContainer);
        if (source != null) {
            String message = String.format("Reporter [%s] already exists", name);
            LOGGER.warn(message, new IllegalArgumentException(message));
        } else {
            LOGGER.info("Reporter [{}] added", name);
            if (started.get()) {
                startReporter(container, reporterContainer);
            }
        }
    }

    /**
     * Removes only the map entry, so the name drops out of latestReportResults and can be
     * registered again; this method does not take the registry lock.
     */
    public void unregister(String name) {
        ReporterContainer source = reporters.remove(name);
        if (source == null) {
            LOGGER.warn("Reporter [{}] not exists", name);
        } else {
            LOGGER.info("Reporter [{}] deleted", name);
        }
    }

    @Override
    public synchronized void startReporters(ApplicationContainer applicationContainer) {
        // compareAndSet lets the start run once per stopped-to-started change, and a second call
        // while started does nothing.
        if (started.compareAndSet(false, true)) {
            // Both run under the registry's lock, so a concurrent register sees the container
            // once started is true, and is scheduled either here or there, not twice.
            container = applicationContainer;
            for (Map.Entry<String, ReporterContainer> entry : reporters.entrySet()) {
                startReporter(applicationContainer, entry.getValue());
            }
        }
    }

    @Override
    public void stopReporters(ApplicationContainer applicationContainer) {
        // Only a started registry calls shutdownNow, and started goes back to false.
        if (started.compareAndSet(true, false)) {
            scheduler.shutdownNow();
        }
    }

    /**
     * Here container means the ReporterContainer argument, which hides the field of the same name;
     * the ApplicationContainer arrives as the first argument. A DelayReportPolicy runs the report
     * once after its delay, and a PeriodReportPolicy runs it at a fixed rate after its initial
     * delay. Any other policy, null included, throws UnsupportedOperationException, which escapes
     * from register or startReporters to their caller.
     */
    private void startReporter(final ApplicationContainer applicationContainer, final ReporterContainer container) {
        ReportPolicy policy = container.getPolicy();
        if (policy instanceof ReportPolicy.DelayReportPolicy) {
            ReportPolicy.DelayReportPolicy delayReportPolicy = (ReportPolicy.DelayReportPolicy) policy;
            // Each run overwrites the holder's latest result with the reporter's newest report.
            scheduler.schedule(new TraceRunnable(new Runnable() {
                @Override
                public void run() {
                    ReportResult result = container.getReporter().report(applicationContainer);
                    container.setLatestResult(result);
                }
            }), delayReportPolicy.getDelay(), delayReportPolicy.getUnit());
        } else if (policy instanceof ReportPolicy.PeriodReportPolicy) {
            ReportPolicy.PeriodReportPolicy periodReportPolicy = (ReportPolicy.PeriodReportPolicy) policy;
            scheduler.scheduleAtFixedRate(new TraceRunnable(new Runnable() {
                @Override
                public void run() {
                    ReportResult result = container.getReporter().report(applicationContainer);
                    container.setLatestResult(result);
                }
            }), periodReportPolicy.getInitialDelay(),
                    periodReportPolicy.getPeriod(),
                    periodReportPolicy.getUnit());
        } else {
            throw new UnsupportedOperationException(String.valueOf(policy));
        }
    }

    public Map<String, ReportResult> latestReportResults() {
        // A TreeMap orders the results by name; a reporter that has not run yet maps to null.
        SortedMap<String, ReportResult> results = Maps.newTreeMap();
        for (Map.Entry<String, ReporterContainer> entry : this.reporters.entrySet()) {
            ReporterContainer container = entry.getValue();
            ReportResult result = container.getLatestResult();
            results.put(container.getName(), result);
        }
        return results;
    }

    /**
     * Mutable holder that pairs a reporter with its policy and the result of its most recent run,
     * which the scheduled task writes.
     */
    public static class ReporterContainer {
        /**
         * 报告提供者的名称,一个类似于tag的字符串
         */
        private String name;

        /**
         * 报告提供者
         */
        private Reporter reporter;

        /**
         * 报告发送策略
         */
        private ReportPolicy policy;

        /**
         * 报告提供者最后一次产生的报告
         */
        private ReportResult latestResult;

        public ReporterContainer(String name, Reporter reporter, ReportPolicy policy) {
            this.name = name;
            this.reporter = reporter;
            this.policy = policy;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Reporter getReporter() {
            return reporter;
        }

        public void setReporter(Reporter reporter) {
            this.reporter = reporter;
        }

        public ReportPolicy getPolicy() {
            return policy;
        }

        public void setPolicy(ReportPolicy policy) {
            this.policy = policy;
        }

        public ReportResult getLatestResult() {
            return latestResult;
        }

        public void setLatestResult(ReportResult latestResult) {
            this.latestResult = latestResult;
        }

    }

}
