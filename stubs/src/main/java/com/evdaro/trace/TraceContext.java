// Small working replacement for the maker's trace library; a closed span goes to the log, as the trace collector is not rebuilt.
package com.evdaro.trace;

import com.evdaro.trace.sample.Sampler;

/**
 * What a trace carries across processes: trace id, parent span id, span name and flags. Read from
 * and written as JSON.
 */
public class TraceContext {

    private String traceId;
    private String spanId;
    private String name;
    private int flags;

    private TraceContext() {
    }

    public TraceContext(String name) {
        this.name = name;
    }

    public TraceContext child(String name) {
        TraceContext child = new TraceContext(name);
        child.traceId = traceId;
        child.spanId = spanId;
        child.flags = flags;
        return child;
    }

    public void resetSampleType(Sampler.Type type) {
        this.flags = type.getFlag();
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    public String getName() {
        return name;
    }

    public int getFlags() {
        return flags;
    }
}
