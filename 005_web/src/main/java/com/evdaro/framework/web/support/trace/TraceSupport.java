/*
 * Gives a trace id for response headers, and falls back to an empty string when the tracer, its
 * trace or the id is null.
 */
package com.evdaro.framework.web.support.trace;

import com.evdaro.trace.Trace;
import com.evdaro.trace.Tracer;

public class TraceSupport {

    public final static String EMPTY_STR = "";

    public static String safeGetTraceId(Tracer parent) {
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
