/*
 * Describes when a report runs as one of two immutable value types. Because the constructors are
 * package-private, the static factories are the way to create them. The base class has no getters,
 * so code that schedules a report must check which subclass it got and then read that subclass's
 * getters.
 */
package com.evdaro.framework.core.service.reporter;

import java.util.concurrent.TimeUnit;

/**
 * When a reporter runs: once after a delay, or at a fixed rate.
 */
public abstract class ReportPolicy {

    /**
     * No range checks: zero or negative values are stored as given.
     */
    public static ReportPolicy delay(long delay, TimeUnit unit) {
        return new DelayReportPolicy(delay, unit);
    }

    /**
     * For example, period(10, 60, SECONDS) means the first run comes after 10 seconds and then
     * every 60, and it prints as "period 60 SECONDS after 10".
     */
    public static ReportPolicy period(long initialDelay, long period, TimeUnit unit) {
        return new PeriodReportPolicy(initialDelay, period, unit);
    }

    public static class DelayReportPolicy extends ReportPolicy {
        private final long delay;
        private final TimeUnit unit;

        DelayReportPolicy(long delay, TimeUnit unit) {
            this.delay = delay;
            this.unit = unit;
        }

        public long getDelay() {
            return delay;
        }

        public TimeUnit getUnit() {
            return unit;
        }

        @Override
        public String toString() {
            return "delay " + delay + " " + unit;
        }
    }

    public static class PeriodReportPolicy extends ReportPolicy {
        private final long initialDelay;
        private final long period;
        private final TimeUnit unit;

        PeriodReportPolicy(long initialDelay, long period, TimeUnit unit) {
            this.initialDelay = initialDelay;
            this.period = period;
            this.unit = unit;
        }

        public long getInitialDelay() {
            return initialDelay;
        }

        public long getPeriod() {
            return period;
        }

        public TimeUnit getUnit() {
            return unit;
        }

        @Override
        public String toString() {
            return "period " + period + " " + unit + " after " + initialDelay;
        }
    }
}
