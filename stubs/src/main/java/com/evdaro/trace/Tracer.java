// Small working replacement for the maker's trace library; a closed span goes to the log, as the trace collector is not rebuilt.
package com.evdaro.trace;

import com.evdaro.trace.sample.Sampler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One span of a trace, bound to the thread that started it until it is closed or removed.
 * Sampled ("must") spans are logged at info, the others at debug.
 */
public class Tracer {

    private static final Logger LOGGER = LoggerFactory.getLogger(Tracer.class);
    private static final ThreadLocal<Tracer> CURRENT = new ThreadLocal<>();

    private final Trace trace;
    private final Span span;
    private Tracer previous;
    private boolean closed;

    private Tracer(Trace trace, Span span) {
        this.trace = trace;
        this.span = span;
    }

    /**
     * Starts a span from a context; a context without a trace id starts a new trace.
     */
    public static Tracer startTracer(TraceContext context) {
        String traceId = context.getTraceId() == null ? newId() : context.getTraceId();
        return attach(new Tracer(new Trace(traceId, context.getFlags()), new Span(newId(), context.getSpanId(), context.getName())));
    }

    public static Tracer startTracer(Trace trace, Span parent, String name) {
        return attach(new Tracer(trace, new Span(newId(), parent == null ? null : parent.getId(), name)));
    }

    /**
     * Binds the tracer to this thread again.
     */
    public static Tracer startTracer(Tracer tracer) {
        return attach(tracer);
    }

    /**
     * A child span of this thread's tracer, or a new trace when there is none.
     */
    public static Tracer startTracer(String name) {
        Tracer current = CURRENT.get();
        return current == null ? startTracer(new TraceContext(name)) : startTracer(current.trace, current.span, name);
    }

    private static Tracer attach(Tracer tracer) {
        Tracer current = CURRENT.get();
        if (current != tracer) {
            tracer.previous = current;
            CURRENT.set(tracer);
        }
        return tracer;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public Trace getTrace() {
        return trace;
    }

    public Span getSpan() {
        return span;
    }

    public void record(String key, String value) {
        synchronized (span) {
            span.records.put(key, value);
        }
    }

    public void recordTimeline(String event) {
        synchronized (span) {
            span.timeline.add(event + "@" + System.currentTimeMillis());
        }
    }

    public void recordThrowable(Throwable throwable) {
        StringWriter stack = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stack));
        record("$T_Throwable", stack.toString());
    }

    /**
     * Stops the span, logs it and unbinds it from this thread. Only the first call counts.
     */
    public void close() {
        synchronized (span) {
            if (closed) {
                remove();
                return;
            }
            closed = true;
            span.stop();
        }
        if (Sampler.Type.must.match(trace.getFlags())) {
            LOGGER.info("trace {} {}", trace.getId(), span);
        } else {
            LOGGER.debug("trace {} {}", trace.getId(), span);
        }
        remove();
    }

    /**
     * Unbinds the tracer from this thread, giving the thread back the tracer it had before.
     */
    public void remove() {
        if (CURRENT.get() == this) {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
            previous = null;
        }
    }
}
