/*
 * Runs first in the WebFlux filter chain and decides how each request is served. An already
 * committed response is passed straight down the chain. A request that WebFluxUtils marks as
 * intranet is offered to the handler registry under the INTRANET scope, and any non-empty result
 * is returned as is. Everything else goes through ServiceFilterWrapper. When the Spring context is
 * set, the first instance in the JVM points the Sentinel log directory at the application's log
 * folder and then starts WebFluxContainerStarter with the service manager's container.
 */
package com.evdaro.framework.webflux.service;

import com.evdaro.common.metrics.Metrics;
import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.framework.core.domain.protocol.Response;
import com.evdaro.framework.core.service.ServiceManager;
import com.evdaro.framework.webflux.service.handler.RequestHandlerRegistry;
import com.evdaro.framework.webflux.service.handler.annotation.MatchingPattern;
import com.evdaro.framework.webflux.service.starter.WebFluxContainerStarter;
import com.evdaro.framework.webflux.support.ServiceFilterWrapper;
import com.evdaro.framework.webflux.util.WebFluxUtils;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.Ordered;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

public class ServiceWatcher implements WebFilter, ApplicationContextAware, Ordered {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceWatcher.class);

    /**
     * Static, so the startup in init happens once per JVM even if several ServiceWatcher beans
     * receive a context.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);
    /**
     * Both extensions are resolved when the instance is constructed, before setApplicationContext
     * can run.
     */
    private final ServiceManager serviceManager = ServiceLoader.load(ServiceManager.class).getDefault();
    private final RequestHandlerRegistry registry = ServiceLoader.load(RequestHandlerRegistry.class).getAdaptive();

    @Nonnull
    @Override
    public Mono<Void> filter(@Nonnull ServerWebExchange exchange, @Nonnull WebFilterChain chain) {
        // A response that is already committed can no longer take a status or body, so it is only
        // passed on.
        if (exchange.getResponse().isCommitted()) {
            return chain.filter(exchange);
        }
        ServerHttpRequest request = exchange.getRequest();
        ServerHttpResponse response = exchange.getResponse();
        if (WebFluxUtils.isIntranet(request)) {
            Mono<Void> handle = this.registry.handle(MatchingPattern.Scope.INTRANET, exchange, chain);
            // The registry returns Mono.empty() when no pattern matches or every matching handler
            // declines; only then does the request fall through to the normal filter.
            if (!Objects.equals(handle, Mono.empty())) {
                return handle;
            }
        }

        // Only exceptions thrown while doFilter builds its Mono are caught here; errors emitted
        // later by the returned Mono pass through unchanged.
        try {
            return new ServiceFilterWrapper(exchange, chain).doFilter();
        } catch (Throwable e) {
            String url = request.getURI().getPath();
            // The status is set to 500 only for .jsp paths; for other paths the error body is
            // written without setting a status here.
            if (isRecordError(url)) {
                response.setStatusCode(HttpStatus.INTERNAL_SERVER_ERROR);
            }
            // The meter is marked for every caught exception, whatever the path.
            Metrics.rate("M_ERROR_500ERROR").get().mark();
            return WebFluxUtils.writeObject(exchange.getResponse(), Mono.just(Response.error(e)));
        }
    }

    /**
     * 设置上下文
     *
     * @param applicationContext 应用上下文
     * @throws BeansException BeansException
     */
    @Override
    public void setApplicationContext(@Nonnull ApplicationContext applicationContext) throws BeansException {
        init(applicationContext);
    }

    /**
     * 这里每个系统只能起一个，所以这里单独控制
     */
    private void init(ApplicationContext applicationContext) {
        if (!INITIALIZED.compareAndSet(false, true)) {
            return;
        }

        // Runs before the container starts up, so the Sentinel log property is already set during
        // startup.
        initSentinelLogBase();
        new WebFluxContainerStarter(
                this.serviceManager.getContainer(),
                applicationContext).startup();
    }

    private static final String SPRINT_LOG_DIR = "app.logs";
    private static final String CATALINA_BASE = "catalina.base";
    private static final String SENTINEL_LOG_DIR = "csp.sentinel.log.dir";

    private static void initSentinelLogBase() {
        // The value comes from app.logs if it is non-empty, else from catalina.base plus "/logs"
        // (catalina.base=/opt/tomcat gives /opt/tomcat/logs); if neither is set,
        // csp.sentinel.log.dir is left as it was.
        String baseLogDir = System.getProperty(SPRINT_LOG_DIR);
        if (!StringUtils.hasLength(baseLogDir)) {
            String catalinaBase = System.getProperty(CATALINA_BASE);
            if (StringUtils.hasLength(catalinaBase)) {
                baseLogDir = new File(catalinaBase, "logs").getAbsolutePath();
            }
        }
        if (StringUtils.hasLength(baseLogDir)) {
            System.setProperty(SENTINEL_LOG_DIR, baseLogDir);
        }
    }

    /**
     * 仅记录后缀
     *
     * @param url 查看是否需要记录该请求的日志
     * @return 是否记录该请求日志
     */
    private boolean isRecordError(String url) {

        // 没有的话，不记录
        if (!StringUtils.hasLength(url) || url.equals("/")) {
            return false;
        }

        // 是否有后缀
        if (url.indexOf(".") > 0) {
            // Worked cases: "/a/index.jsp" gives true, while "/a/data.json" and "/a/list" give
            // false; a dot at index 0 counts as no suffix.
            return url.endsWith(".jsp");
        } else {
            return false;
        }
    }

    @Override
    public int getOrder() {
        // Highest precedence makes this filter run ahead of the other WebFilters, so intranet
        // handlers see the request first.
        return Ordered.HIGHEST_PRECEDENCE;
    }
}
