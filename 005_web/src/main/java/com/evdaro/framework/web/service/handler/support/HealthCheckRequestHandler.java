/*
 * Answers the health check URL from the HealthCheckerRegistry. An unhealthy container gets a 503
 * with no body; otherwise the response gets a small HTML body without setting a status. It returns
 * false in both cases, so no later handler runs for this request.
 */
package com.evdaro.framework.web.service.handler.support;

import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.common.microkernel.extension.Activate;
import com.evdaro.framework.core.service.health.HealthCheckerRegistry;
import com.evdaro.framework.web.WebConstants;
import com.evdaro.framework.web.service.handler.RequestHandler;
import com.evdaro.framework.web.service.handler.annotation.MatchingPattern;

import java.io.IOException;

import javax.annotation.Resource;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Activate(group = "requestHandler")
@MatchingPattern(value = "/healthcheck.html", scope = MatchingPattern.Scope.INTRANET)
@AutoService(spi=RequestHandler.class, name = "healthcheck")
public class HealthCheckRequestHandler implements RequestHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(HealthCheckRequestHandler.class);

    /**
     * Filled by resource injection, and handle dereferences it, so the handler must be created
     * through a path that performs that injection.
     */
    @Resource
    private HealthCheckerRegistry registry;

    @Override
    public boolean handle(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        if(!registry.isHealthy()) {
            LOGGER.warn("The container is unhealthy, will response status {}", HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        } else {
            response.setContentType(WebConstants.CONTENT_TYPE_HTML);
            response.getWriter().write("<div>i'm ok!</div>");
        }
        return false;
    }
}
