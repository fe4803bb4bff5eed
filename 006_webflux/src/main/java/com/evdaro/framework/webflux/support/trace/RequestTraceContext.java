/*
 * Opens and closes a distributed-trace span for each WebFlux request, keeping the current
 * RequestTraceContext under the ALREADY_TRACED exchange attribute. A first startTrace builds the
 * trace from the $T_Ctx request header or from a fresh root, records request details and adds
 * trace id response headers. A later startTrace on the same exchange replaces the attribute with a
 * child span. The success and error recorders add timeline entries to whatever tracer is stored,
 * and stopTrace records the URL pattern and status before removing the attribute and closing.
 */
package com.evdaro.framework.webflux.support.trace;

import com.google.common.base.Strings;
import com.evdaro.common.converter.util.Jsons;
import com.evdaro.framework.core.common.utils.EnvUtils;
import com.evdaro.trace.Span;
import com.evdaro.trace.Trace;
import com.evdaro.trace.TraceContext;
import com.evdaro.trace.Tracer;
import com.evdaro.trace.sample.Sampler;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpCookie;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.HandlerMapping;
import org.springframework.web.server.ServerWebExchange;

public class RequestTraceContext {

    private static final Logger LOGGER = LoggerFactory.getLogger(RequestTraceContext.class);

    public static final String ALREADY_TRACED = RequestTraceContext.class.getName() + ".TRACED";

    private static final String USER_IDENTITY_COOKIE = "WN1";

    private final Tracer tracer;

    // 标记是否强制trace
    private final boolean force;

    /**
     * force is carried into every child context made from this one, so the response traceId header
     * follows the force header of the first call.
     */
    public RequestTraceContext(Tracer tracer, boolean force) {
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
     * Starts a child tracer under this tracer's current trace and span, named after the path.
     */
    public RequestTraceContext startTrace(String spanName) {
        Trace trace = tracer.getTrace();
        Span parentSpan = tracer.getSpan();
        return new RequestTraceContext(Tracer.startTracer(trace, parentSpan, spanName), force);
    }

    public static void startTrace(ServerWebExchange exchange) {
        ServerHttpRequest request = exchange.getRequest();
        String spanName = request.getURI().getPath();
        RequestTraceContext requestTraceContext = exchange.getAttribute(ALREADY_TRACED);

        // This is a nested call on an exchange that already has a context: the new child replaces
        // the stored one, so stopTrace will close only this child.
        if(requestTraceContext != null) {
            requestTraceContext = requestTraceContext.startTrace(spanName);
            traceRecordType(exchange, requestTraceContext);

            exchange.getAttributes().put(ALREADY_TRACED, requestTraceContext);
            return;
        }

        // Boolean.parseBoolean yields true only for the text true in any case; a missing header
        // gives false.
        boolean force = Boolean.parseBoolean(request.getHeaders().getFirst("force"));
        String contextValue = request.getHeaders().getFirst("$T_Ctx");

        TraceContext traceContext = null;
        if (StringUtils.hasText(contextValue)) {
            try {
                traceContext = Jsons.toJavaObject(contextValue, TraceContext.class);
            } catch (Exception e) {
                LOGGER.warn("Parsing for traceContext failed from http header. content: {}", contextValue);
            }
        }

        if(traceContext == null) {
            traceContext = new TraceContext(spanName);
        } else if (!Objects.equals(traceContext.getName(), spanName)){
            traceContext = traceContext.child(spanName);
        }

        // A forced request is sampled with the must type even when the incoming flags chose
        // otherwise.
        if (force && !Sampler.Type.must.match(traceContext.getFlags())) {
            traceContext.resetSampleType(Sampler.Type.must);
        }

        Tracer tracer = Tracer.startTracer(traceContext);

        tracer.record("$T_HttpSide", "server");
        HttpCookie cookie = request.getCookies().getFirst(USER_IDENTITY_COOKIE);
        if (cookie != null) {
            tracer.record("$T_WN1", cookie.getValue());
        }

        String referer = request.getHeaders().getFirst("$T_Referer");
        if (referer != null) {
            tracer.record("$T_Referer", referer);
        }

        requestTraceContext = new RequestTraceContext(tracer, force);
        exchange.getAttributes().put(ALREADY_TRACED, requestTraceContext);

        traceRecordType(exchange, requestTraceContext);
    }

    private static void traceRecordType(ServerWebExchange exchange, RequestTraceContext context) {
        Tracer tracer = context.getTracer();
        if(tracer != null) {
            tracer.record("$T_Type", "$T_Http");
            tracer.record("$T_DispatcherType", String.valueOf(exchange.getRequest().getMethod()));
            tracer.record("$T_Env", EnvUtils.environment().name());

            addTraceHeader(exchange, context);
        }
    }

    /**
     * traceId is added only for forced requests and may then be empty; encrypted-traceid is added
     * whenever the id is non-empty.
     */
    private static void addTraceHeader(ServerWebExchange exchange, RequestTraceContext context) {
        ServerHttpResponse response = exchange.getResponse();
        String traceId = TraceSupport.safeGetTraceId(context.getTracer());
        if(context.isForce()) {
            response.getHeaders().add("traceId", traceId);
        }
        if(!Strings.isNullOrEmpty(traceId)) {
            response.getHeaders().add("encrypted-traceid", traceId);
        }
    }

    public static void stopTrace(ServerWebExchange exchange) {

        ServerHttpResponse response = exchange.getResponse();
        Tracer parent = getTracer(exchange);
        if(parent != null) {
            Object attribute = exchange.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
            if(attribute != null) {
                parent.record("$T_UrlPattern", attribute.toString());
            }

            // The response status must be set by this point, because Objects.requireNonNull throws
            // on a missing status.
            if(Objects.requireNonNull(response.getStatusCode()).is5xxServerError()) {
                parent.record("$T_Status", "error");
            }
            parent.record("$T_StatusCode", String.valueOf(response.getStatusCode().value()));

            exchange.getAttributes().remove(ALREADY_TRACED);
            // The attribute is cleared first, so any later success or error call on this exchange
            // finds no tracer and records nothing.
            Tracer.startTracer(parent).close();
        }
    }


    public static void traceRecordSuccess(ServerWebExchange exchange) {
        Tracer tracer = getTracer(exchange);
        if(tracer != null) {
            tracer.recordTimeline("onComplete");
        }
    }

    public static void traceRecordError(ServerWebExchange exchange, Throwable e) {
        Tracer tracer = getTracer(exchange);
        if(tracer != null) {
            tracer.recordTimeline("onError");
            tracer.recordThrowable(e);
        }
    }

    /**
     * Returns null when startTrace has not run or when stopTrace has already removed the context.
     */
    private static Tracer getTracer(ServerWebExchange exchange) {
        RequestTraceContext traceContext = exchange.getAttribute(ALREADY_TRACED);
        return traceContext == null ? null : traceContext.getTracer();
    }

}
