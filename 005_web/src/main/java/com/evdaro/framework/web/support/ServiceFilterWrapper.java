/*
 * Runs one request through two handler scopes and the filter chain, with tracing and status
 * metrics around it. Intranet requests first go to INTRANET-scope handlers with the raw request
 * and response. A false result or an error ends processing before any trace state exists.
 * Otherwise a trace context is set up, the request and response are wrapped, GLOBAL-scope handlers
 * run and then the chain. The finally block records metrics and clears the trace context on every
 * path that got that far.
 */
package com.evdaro.framework.web.support;

import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.framework.web.service.handler.RequestHandlerRegistry;
import com.evdaro.framework.web.service.handler.annotation.MatchingPattern;
import com.evdaro.framework.web.support.metrics.RequestMetricsContext;
import com.evdaro.framework.web.support.trace.RequestTraceContext;
import com.evdaro.framework.web.support.trace.TraceHttpServletRequest;
import com.evdaro.framework.web.utils.WebUtils;
import com.evdaro.trace.Tracer;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 过滤器实现统一处理器，包括trace信息装载统一处理
 *
 */
public class ServiceFilterWrapper {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceFilterWrapper.class);

    /**
     * Each wrapper instance resolves this through the extension loader's adaptive implementation.
     */
    private final RequestHandlerRegistry registry = ServiceLoader.load(RequestHandlerRegistry.class).getAdaptive();

    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final FilterChain chain;

    public ServiceFilterWrapper(HttpServletRequest request, HttpServletResponse response, FilterChain chain) {
        this.response = response;
        this.chain = chain;
        this.request = request;
    }

    public void doFilter() throws IOException, ServletException {

        try {
            //内网地址处理
            if (WebUtils.isIntranet(request)) {
                if (!registry.handle(MatchingPattern.Scope.INTRANET, request, response, chain)) {
                    // A false result stops the request here without calling the chain or creating
                    // trace context, so there is nothing to clean up.
                    return;
                }
            }
        } catch (Throwable e) {
            // Errors from intranet handlers are logged and the request ends with status 500.
            LOGGER.error("request handler error! requestUri: {}", request.getRequestURI(), e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        //设置跟踪上下文
        RequestTraceContext context = RequestTraceContext.initTraceContext(request);

        //trace处理
        Tracer tracer = RequestTraceContext.traceRecordType(request);

        //http 异常处理
        TraceHttpServletRequest request = new TraceHttpServletRequest(this.request, context);
        // The holder lets the metrics step read the status set during handling. The local request
        // and response shadow the fields, which keep the unwrapped originals that destroy uses.
        HttpServletResponseStatusHolder response = new HttpServletResponseStatusHolder(this.response);
        Throwable throwable = null;
        try {
            //全局过滤器
            if (!registry.handle(MatchingPattern.Scope.GLOBAL, request, response, chain)) {
                // Returning here still runs the finally block, so metrics and trace cleanup happen
                // even when a GLOBAL handler stops the chain.
                return;
            }
            chain.doFilter(request, response);
        } catch (Throwable e) {
            throwable = e;
            tracer.recordThrowable(e);
            // The throwable is kept for the metrics step and rethrown to the container after it is
            // recorded on the tracer.
            throw e;
        } finally {
            //设置metrics
            RequestMetricsContext.recordRequestMetrics(request, response, throwable);
            //请求完成，意味着处理完成，则清理外部数据，保留默认系统参数
            //清理tracer
            destroy();
        }
    }


    public void destroy() {
        // 清理tracer，恢复环境状态数据
        RequestTraceContext.destroy(request, response);
    }

    protected HttpServletRequest getRequest() {
        return request;
    }

    protected HttpServletResponse getResponse() {
        return response;
    }

    protected FilterChain getChain() {
        return chain;
    }
}
