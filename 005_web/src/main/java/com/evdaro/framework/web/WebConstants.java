/*
 * Shared string constants for the web module: metric key names under the http.server prefix,
 * header names for the application name and access token, a fallback for an unknown application,
 * trace and span markers, and Content-Type values.
 */
package com.evdaro.framework.web;

import com.google.common.base.Charsets;

public class WebConstants {

    public static final String METRICKEY_HTTP_SERVER_TIME = "http.server.Time";

    public static final String METRICKEY_HTTP_SERVER_COUNT = "http.server.Count";

    public static final String METRICKEY_HTTP_SERVER_CONCURRENT = "http.server.Concurrent";

    public static final String METRICKEY_HTTP_SERVER_THROWABLE = "http.server.Throwable";

    public static final String METRICKEY_HTTP_SERVER_STATUSCODE_EXCEPTION = "http.server.StatusCodeException";

    public static final String METRICKEY_HTTP_SERVER_RESPONSE_STATUSCODE = "http.server.ResponseStatusCode";

    public static final String METRICKEY_HTTP_SERVER_NO_ACCESS_COUNT = "http.server.noAccess.Count";

    public static final String REQUEST_HANDLER_REGISTRY_VALUE = "registry";

    /**
     * 应用名称
     */
    public static final String APPLICATION_NAME = "App-Name";

    /**
     * 应用安全token
     */
    public static final String ACCESS_TOKEN_NAME = "App-Access-Token";


    /** 未知的应用 */
    public static final String UNKNOWN_APPLICATION = "unknown_application";


    public static final String ENCRYPTED_TRACE_ID = "encrypted-traceid";

    public static final String SPAN_START = "span-start";

    public static final String SPAN_STOP = "span-stop";

    /**
     * Concatenation uses Charset.toString, which gives the canonical charset name, so the value is
     * application/json; charset=UTF-8. The three Content-Type constants below are built the same
     * way and fixed once the class initialises.
     */
    public static final String CONTENT_TYPE_JSON = "application/json; charset=" + Charsets.UTF_8;

    public static final String CONTENT_TYPE_HTML = "text/html; charset=" + Charsets.UTF_8;

    public static final String CONTENT_TYPE_JAVASCRIPT = "application/javascript; charset=" + Charsets.UTF_8;

    public static final String CONTENT_TYPE_PLAIN = "text/plain; charset=" + Charsets.UTF_8;

}
