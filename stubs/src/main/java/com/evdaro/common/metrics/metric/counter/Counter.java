// Small working replacement for the maker's metrics library; Dropwizard metrics-core does the work.
package com.evdaro.common.metrics.metric.counter;

/**
 * A count that goes up and down. A counter that resets is reported as the change since the last
 * report.
 */
public class Counter {

    private final com.codahale.metrics.Counter counter = new com.codahale.metrics.Counter();
    private final boolean reset;

    public Counter(boolean reset) {
        this.reset = reset;
    }

    public void inc() {
        counter.inc();
    }

    public void dec() {
        counter.dec();
    }

    public void dec(long n) {
        counter.dec(n);
    }

    public long getCount() {
        return counter.getCount();
    }

    public boolean isReset() {
        return reset;
    }
}
