/*
 * Creates and ends the tracing state for each servlet request, and keeps it as a request attribute
 * under TraceAsyncContext.ALREADY_TRACED. initTraceContext has two paths: if the request already
 * holds a context, it builds a nested one from it; otherwise it builds a new one from the "$T_Ctx"
 * header, the "force" header and a few request values. traceRecordType then tags that tracer, and
 * destroy records the response outcome, writes the trace headers and removes the attribute. Both
 * of them read getTraceContext's result directly, so initTraceContext has to run first on the same
 * request.
 */
package com.evdaro.framework.web.support.trace;

import com.google.common.base.Strings;
import com.evdaro.common.converter.util.Jsons;
import com.evdaro.framework.core.common.utils.EnvUtils;
import com.evdaro.trace.Span;
import com.evdaro.trace.Trace;
import com.evdaro.trace.TraceContext;
import com.evdaro.trace.Tracer;
import com.evdaro.trace.sample.Sampler;

import java.util.Objects;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.util.WebUtils;

public class RequestTraceContext {

    private final Tracer tracer;
    /**
     * True when the "force" header asked for tracing: sampling is raised to type must, and destroy
     * echoes the trace id in a traceId response header.
     */
    private final boolean force;

    RequestTraceContext(Tracer tracer, boolean force) {
        this.tracer = tracer;
        this.force = force;
    }

    public Tracer getTracer() {
        return tracer;
    }

    public boolean isForce() {
        return force;
    }

    /**
     * Builds a new context from this tracer's current trace and span under spanName, and keeps the
     * force flag.
     */
    RequestTraceContext startTrace(String spanName) {
        Trace trace = tracer.getTrace();
        Span parentSpan = tracer.getSpan();
        return new RequestTraceContext(Tracer.startTracer(trace, parentSpan, spanName), this.force);
    }

    private final static Logger LOGGER = LoggerFactory.getLogger(Logger.class);

    private final static String USER_IDENTITY_COOKIE = "WN1";

    /**
     * The span name is the request URI, e.g. "/orders/7", and the returned context is the one left
     * stored on the request.
     */
    public static RequestTraceContext initTraceContext(HttpServletRequest request) {

        final String spanName = request.getRequestURI();

        final RequestTraceContext alreadyTracedContext = getTraceContext(request);
        if (alreadyTracedContext != null) {
            RequestTraceContext requestTraceContext = alreadyTracedContext.startTrace(spanName);
            request.setAttribute(TraceAsyncContext.ALREADY_TRACED, requestTraceContext);
            return requestTraceContext;
        }

        // Boolean.parseBoolean yields true only for "true" in any case, so a missing or other
        // header means no forcing.
        final boolean force = Boolean.parseBoolean(request.getHeader("force"));
        final String contextValue = request.getHeader("$T_Ctx");
        TraceContext traceContext = null;
        // A header that fails to parse is only logged: traceContext stays null, and a fresh root
        // context is built below.
        if (StringUtils.hasText(contextValue)) {
            try {
                traceContext = Jsons.toJavaObject(contextValue, TraceContext.class);
            } catch (Exception e) {
                LOGGER.warn("Parsing for traceContext failed from http header. content: {}", contextValue);
            }
        }
        if (traceContext == null) {
            traceContext = new TraceContext(spanName);
        } else if (!Objects.equals(traceContext.getName(), spanName)) {
            traceContext = traceContext.child(spanName);
        }
        // Forcing resets the sample type to must, unless the flags already match it.
        if (force && !Sampler.Type.must.match(traceContext.getFlags())) {
            traceContext.resetSampleType(Sampler.Type.must);
        }

        final Tracer tracer = Tracer.startTracer(traceContext);

        tracer.record("$T_HttpSide", "server");
        // The cookie value and the "$T_Referer" header are recorded only when they are present.
        final Cookie cookie = WebUtils.getCookie(request, USER_IDENTITY_COOKIE);
        if (cookie != null) {
            tracer.record("$T_WN1", cookie.getValue());
        }
        final String referer = request.getHeader("$T_Referer");
        if (referer != null) {
            tracer.record("$T_Referer", referer);
        }

        RequestTraceContext context = new RequestTraceContext(tracer, force);
        // Stored so that a later call on the same request finds it and nests, instead of starting
        // over.
        request.setAttribute(TraceAsyncContext.ALREADY_TRACED, context);
        return context;
    }

    /**
     * For a synchronous request, this records the URL pattern, status and trace id, closes the
     * tracer and removes the attribute. Once async processing has started, it only marks the
     * timeline and calls remove, and leaves the attribute and the final recording to
     * TraceAsyncContext's listener.
     */
    public static void destroy(HttpServletRequest request, HttpServletResponse response) {

        final RequestTraceContext traceContext = RequestTraceContext.getTraceContext(request);
        final Tracer tracer = traceContext.getTracer();

        if (!request.isAsyncStarted()) {
            final Object attribute = request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
            if (attribute != null) {
                tracer.record("$T_UrlPattern", attribute.toString());
            }
            // Any status of 400 or above, e.g. 404, marks the trace as error; the numeric code is
            // recorded in every case.
            if (response.getStatus() >= 400) {
                tracer.record("$T_Status", "error");
            }
            tracer.record("$T_StatusCode", String.valueOf(response.getStatus()));
            String traceId = TraceSupport.safeGetTraceId(tracer);
            // traceId is sent only for forced requests, while encrypted-traceid is sent whenever
            // the id is non-empty.
            if (traceContext.isForce()) {
                response.setHeader("traceId", traceId);
            }
            if (!Strings.isNullOrEmpty(traceId)) {
                response.setHeader("encrypted-traceid", traceId);
            }

            // The close happens before the span's start and stop values are read for the
            // span-start and span-stop headers.
            tracer.close();
            response.setHeader("span-start", String.valueOf(tracer.getSpan().getStart()));
            response.setHeader("span-stop", String.valueOf(tracer.getSpan().getStop()));
            RequestTraceContext.clearTraceContext(request);
        } else {
            tracer.recordTimeline("onDestroy");
            tracer.remove();
        }
    }
    public static RequestTraceContext getTraceContext(HttpServletRequest request) {
        return (RequestTraceContext) request.getAttribute(TraceAsyncContext.ALREADY_TRACED);
    }

    public static void clearTraceContext(HttpServletRequest request) {
        request.removeAttribute(TraceAsyncContext.ALREADY_TRACED);
    }

    /**
     * Tags the request's tracer with the type, the dispatcher type and the environment name, then
     * returns that tracer.
     */
    public static Tracer traceRecordType(HttpServletRequest request) {
        final RequestTraceContext context = getTraceContext(request);
        final Tracer tracer = context.getTracer();
        tracer.record("$T_Type", "$T_Http");
        tracer.record("$T_DispatcherType", String.valueOf(request.getDispatcherType()));
        tracer.record("$T_Env", EnvUtils.environment().name());
        return tracer;
    }

}
