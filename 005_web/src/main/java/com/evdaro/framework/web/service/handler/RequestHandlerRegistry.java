/*
 * Defines the registry that maps URL patterns, per scope, to RequestHandler instances and runs the
 * matching ones for a request. Extending ServletContextAware lets ServiceWatcher hand it the
 * ServletContext at startup.
 */
package com.evdaro.framework.web.service.handler;

import com.evdaro.common.microkernel.extension.SPI;
import com.evdaro.framework.web.service.handler.annotation.MatchingPattern;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.ServletContextAware;

/**
 * @Description
 * <ul>
 * <li> 注册RequestHandler </li>
 * <li> 执行请求Handler</li>
 * </ul>
 *
 **/
@SPI
public interface RequestHandlerRegistry extends ServletContextAware {

    /**
     * Registers the handler by its own MatchingPattern annotation, so the handler class must carry
     * one.
     */
    void register(RequestHandler requestHandler);

    void register(MatchingPattern.Scope scope, String matchingPattern, RequestHandler requestHandler);

    void unregister(RequestHandler requestHandler);

    /**
     * In DefaultRequestHandlerRegistry the pattern must already include the context path, because
     * register(RequestHandler) stores its keys that way.
     */
    void unregister(MatchingPattern.Scope scope, String matchingPattern);

    /**
     * 根据Url获取RequesyHandler， 并进行处理
     */

    boolean handle(MatchingPattern.Scope scope,
                   HttpServletRequest request,
                   HttpServletResponse response,
                   FilterChain chain)
            throws ServletException, IOException;
}
