/*
 * Boots and tears down the framework's application container inside a servlet container, and
 * guards every request that passes through it as a filter. Startup can arrive from either the
 * listener callback or the filter init, and both reach the private init. The static INITIALIZED
 * flag lets only the first caller set the Sentinel log property, hand the ServletContext to the
 * handler registry and start the container through WebContainerStarter. Requests go through
 * ServiceFilterWrapper. Any Throwable it raises is logged, and it becomes a 500 status only for
 * URIs that look like pages rather than static files.
 */
package com.evdaro.framework.web.service;

import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.framework.core.service.ServiceManager;
import com.evdaro.framework.web.service.handler.RequestHandlerRegistry;
import com.evdaro.framework.web.service.starter.WebContainerStarter;
import com.evdaro.framework.web.support.ServiceFilterWrapper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class ServiceWatcher implements ServletContextListener, Filter {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceWatcher.class);
    /** 是否已经初始化 */
    private final static AtomicBoolean INITIALIZED = new AtomicBoolean(false);
    /**
     * Both extensions are looked up when each instance is constructed, so the listener instance
     * and the filter instance each hold their own references.
     */
    private final ServiceManager serviceManager = ServiceLoader.load(ServiceManager.class).getDefault();
    private final RequestHandlerRegistry registry = ServiceLoader.load(RequestHandlerRegistry.class)
            .getAdaptive();

    /**
     * Sentinel key.
     */
    private static final String SPRINT_LOG_DIR = "app.logs";
    private static final String CATALINA_BASE = "catalina.base";
    private static final String SENTINEL_LOG_DIR = "csp.sentinel.log.dir";

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        init(sce.getServletContext());
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        destroy();
    }

    private void init(ServletContext context) {
        // The flag is static, so it is shared by the listener and filter instances; whichever
        // callback arrives second returns here without a second startup.
        if (!INITIALIZED.compareAndSet(false, true)) {
            return;
        }
        // setting sentinel log dir
        initSentinelLogBase();
        // iniialize servletContext
        registry.setServletContext(context);
        // initialize ContainerContext
        new WebContainerStarter(serviceManager.getContainer(), context).startup();
    }

    /**
     * Reached from contextDestroyed and also as the Filter teardown. It clears the flag so a later
     * init can start again, then closes the container and wraps any IOException in a
     * RuntimeException.
     */
    public void destroy() {
        INITIALIZED.compareAndSet(true, false);
        try {
            serviceManager.getContainer().close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 必须要实现Filter，用于拦截服务错误时输出500状态码
     */
    @Override
    public void init(FilterConfig filterConfig) {
        init(filterConfig.getServletContext());
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) {
        // A non-HTTP request fails these casts before the try, so that failure is not caught
        // below.
        HttpServletRequest servletRequest = (HttpServletRequest) request;
        HttpServletResponse servletResponse = (HttpServletResponse) response;
        try {
            new ServiceFilterWrapper(servletRequest, servletResponse, chain)
                    .doFilter();
        } catch (Throwable e) {
            // The exception is not rethrown, so the request ends normally from the servlet
            // container's view; only the status set below signals the failure.
            String url = servletRequest.getRequestURI();
            LOGGER.error("request error! requestUri: {}", url, e);
            // 部分url强制返回500状态
            if (isRecordError(url)) {
                servletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    /**
     * 非正常请求，均无需返回报错
     *
     * @param url                     request url
     */
    private boolean isRecordError(String url) {
        // Returns true for a non-root URI without a dot, or one that ends in ".jsp". For example
        // "/a/b" and "/a/b.jsp" give true, while "/" and "/a.png" give false.
        if (StringUtils.hasLength(url) && !url.equals("/")) {
            // The dot test looks anywhere in the URI, not just at an extension: "/v1.2/users"
            // returns false because it does not end in ".jsp".
            if (url.indexOf(".") > 0) {
                return url.endsWith(".jsp");
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * We set a system property for Alibaba Sentinel
     * , this method reads log path config in priority order.
     *
     */
    private static void initSentinelLogBase() {
        // Priority: app.logs wins, and catalina.base is used only if app.logs is empty or unset;
        // for example, catalina.base=/opt/tomcat gives /opt/tomcat/logs.
        String baseLogDir = System.getProperty(SPRINT_LOG_DIR);
        if (!StringUtils.hasLength(baseLogDir)) {
            String catalinaBase = System.getProperty(CATALINA_BASE);
            if (StringUtils.hasLength(catalinaBase)) {
                baseLogDir = new File(catalinaBase, "logs").getAbsolutePath();
            }
        }
        // If neither source gives a value, the Sentinel property is left as it was.
        if (StringUtils.hasLength(baseLogDir)) {
            System.setProperty(SENTINEL_LOG_DIR, baseLogDir);
        }
    }
}
