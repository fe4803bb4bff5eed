/*
 * Extracts a trace id from a tracer, returning the empty string whenever the tracer, its trace or
 * the id is null, so callers never receive null.
 */
package com.evdaro.framework.webflux.support.trace;

import com.evdaro.trace.Trace;
import com.evdaro.trace.Tracer;

class TraceSupport {

    public static final String EMPTY_STR = "";

    static String safeGetTraceId(Tracer parent) {
        if (parent == null) {
            return EMPTY_STR;
        }
        Trace trace = parent.getTrace();

        if (trace == null) {
            return EMPTY_STR;
        }

        return trace.getId() == null ? EMPTY_STR : trace.getId();
    }
}
