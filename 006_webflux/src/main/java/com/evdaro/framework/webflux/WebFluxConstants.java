/*
 * Holds shared string constants for the web layer: metric key names for HTTP server timing,
 * counts, concurrency, errors, status codes and denied access; header names for the calling
 * application and its access token; a fallback application name, a trace header name and span
 * markers; and Content-Type values. The class has no behaviour, only public static final fields.
 */
package com.evdaro.framework.webflux;

import com.google.common.base.Charsets;

/**
 * 客户网络请求相关系数.
 *
 */
public class WebFluxConstants {
    //REQUEST请求相关指标Key
    public static final String METRICKEY_HTTP_SERVER_TIME = "http.server.Time";
    public static final String METRICKEY_HTTP_SERVER_COUNT = "http.server.Count";
    public static final String METRICKEY_HTTP_SERVER_CONCURRENT = "http.server.Concurrent";
    public static final String METRICKEY_HTTP_SERVER_THROWABLE = "http.server.Throwable";
    public static final String METRICKEY_HTTP_SERVER_STATUSCODE_EXCEPTION = "http.server.StatusCodeException";
    public static final String METRICKEY_HTTP_SERVER_RESPONSE_STATUSCODE = "http.server.ResponseStatusCode";
    public static final String METRICKEY_HTTP_SERVER_NO_ACCESS_COUNT = "http.server.noAccess.Count";

    public static final String REQUEST_HANDLER_REGISTRY_VALUE = "registry";

    public static final String APPLICATION_NAME = "App-Name";
    public static final String ACCESS_TOKEN_NAME = "App-Access-Token";

    public static final String UNKNOWN_APPLICATION = "unknown_application";
    public static final String ENCRYPTED_TRACE_ID = "encrypted-traceid";

    public static final String SPAN_START = "span-start";
    public static final String SPAN_STOP = "span-stop";

    /**
     * Charsets.UTF_8 is a java.nio Charset whose string form is its name, so this yields
     * "application/json; charset=UTF-8"; the three values below follow the same pattern.
     */
    public static final String CONTENT_TYPE_JSON = "application/json; charset=" + Charsets.UTF_8;
    public static final String CONTENT_TYPE_HTML = "text/html; charset=" + Charsets.UTF_8;
    public static final String CONTENT_TYPE_JAVASCRIPT = "application/javascript; charset=" + Charsets.UTF_8;
    public static final String CONTENT_TYPE_PLAIN = "text/plain; charset=" + Charsets.UTF_8;
}
