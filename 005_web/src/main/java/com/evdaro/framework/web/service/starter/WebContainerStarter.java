/*
 * Picks the server type the application container starts as and starts it with a health-check
 * callback. The constructor registers any web application context found in the servlet context
 * with SpringServiceFactory, so that happens before startup runs. startup reads the configured
 * type. When none is set, it checks whether the root web context is an instance of one of two
 * Spring Boot context classes, and if so writes SPRING_BOOT back into the environment map. The
 * health callback reports true unless file checking is on; then healthcheck.html must exist on
 * disk.
 */
package com.evdaro.framework.web.service.starter;

import com.evdaro.common.microkernel.extension.factory.support.SpringServiceFactory;
import com.evdaro.framework.core.domain.ApplicationContainer;
import com.evdaro.framework.core.domain.enums.ServerType;
import com.evdaro.framework.core.service.resource.EnvironmentResource;

import java.io.File;
import java.util.Map;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ClassUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class WebContainerStarter {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebContainerStarter.class);

    /**
     * The class names are kept as strings and loaded reflectively, so this class still works when
     * neither Spring Boot version is on the classpath.
     */
    private static final String SPRING_BOOT = "org.springframework.boot.context.embedded.EmbeddedWebApplicationContext";
    private static final String SPRING_BOOT2 = "org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext";

    protected final ApplicationContainer container;
    protected final ServletContext servletContext;

    public WebContainerStarter(ApplicationContainer container, ServletContext servletContext) {
        this.servletContext = servletContext;
        this.container = container;

        initSpringServiceFactory(servletContext);
    }

    private void initSpringServiceFactory(ServletContext servletContext) {
        WebApplicationContext webApplicationContext = WebApplicationContextUtils.findWebApplicationContext(servletContext);
        if (webApplicationContext != null) {
            SpringServiceFactory.addApplicationContext(webApplicationContext);
        }
    }

    /**
     * 按照环境开启相应的服务容器
     */
    public void startup() {
        final EnvironmentResource envResource = container.getEnvironmentResource();
        ServerType type = envResource.getEnum("sprint.container.type", ServerType.class);
        // This is computed once before branching, so every lambda below captures the same value.
        boolean checkHealthFile = isCheckHealthFile(envResource);
        if (type == ServerType.MOCK_SERVER) {
            // Passing false makes the mock server's health callback report true whatever the
            // health-file setting is.
            container.startup(ServerType.MOCK_SERVER, () -> webHealthCheck(false));
        } else if (type == ServerType.SERVER_TOMCAT) {
            container.startup(ServerType.SERVER_TOMCAT, () -> webHealthCheck(checkHealthFile));
        } else if (type == ServerType.SPRING_BOOT) {
            //配置为SPRING_BOOT类型时，在这里处理
            container.startup(ServerType.SPRING_BOOT, () -> webHealthCheck(checkHealthFile));
        } else if (supportSpringBoot() || supportSpringBoot2()) {
            //部署在spring-boot容器
            type = ServerType.SPRING_BOOT;
            ((Map) envResource.getTarget()).put("sprint.container.type", type.name());

            container.startup(ServerType.SPRING_BOOT, () -> webHealthCheck(checkHealthFile));
        }
        // Only a type that stayed null reaches this point. An explicit type outside the handled
        // values skips both startup and this exception.
        if (type == null) {
            final String message = String.format("未知的服务器类型. %s", servletContext.getServerInfo());
            IllegalStateException exception = new IllegalStateException(message);
            LOGGER.warn(message, exception);
            throw exception;
        }
    }

    /**
     * @param envResource EnvironmentResource
     * @return 是否检测healthcheck.html文件是否存在
     */
    private boolean isCheckHealthFile(EnvironmentResource envResource) {
        // A JVM system property overrides the environment setting, which defaults to false. Only a
        // value equal to true, ignoring case, turns the check on, so yes or 1 leave it off.
        String checkHealthFileStr = System.getProperty("healthfile.check.enable", envResource.getString("healthfile.check.enable", "false"));
        return Boolean.parseBoolean(checkHealthFileStr);
    }

    private boolean webHealthCheck(boolean checkHealthFile) {
        if (checkHealthFile) {
            // getRealPath returns null when the webapp is not unpacked on disk: no file is there.
            String healthFile = servletContext.getRealPath("/healthcheck.html");
            return healthFile != null && new File(healthFile).exists();
        }
        return true;
    }

    /**
     * 判断是否支持spring boot
     *
     * @return 是否支持spring boot
     */
    private boolean supportSpringBoot() {
        // Checking presence first avoids a failed class load. The catch below still handles the
        // checked exception that forName declares.
        if (!ClassUtils.isPresent(SPRING_BOOT, WebContainerStarter.class.getClassLoader())) {
            return false;
        }

        try {
            Class<?> clazz = ClassUtils.forName(SPRING_BOOT, WebContainerStarter.class.getClassLoader());
            final WebApplicationContext webContext = WebApplicationContextUtils.getWebApplicationContext(servletContext);
            // This is true only when the root web context exists and is an instance of the Boot
            // 1.x embedded context class; a plain XmlWebApplicationContext, for example, gives
            // false.
            return webContext != null && clazz.isInstance(webContext);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * 判断是否支持spring boot 2.0以上版本
     *
     * @return 是否支持spring boot 2.0以上版本
     */
    private boolean supportSpringBoot2() {
        // This is the same detection as above for the Boot 2.x servlet context class; startup
        // tries the 1.x check first.
        if (!ClassUtils.isPresent(SPRING_BOOT2, WebContainerStarter.class.getClassLoader())) {
            return false;
        }
        try {
            Class<?> clazz = ClassUtils.forName(SPRING_BOOT2, WebContainerStarter.class.getClassLoader());
            final WebApplicationContext webContext = WebApplicationContextUtils.getWebApplicationContext(servletContext);
            return webContext != null && clazz.isInstance(webContext);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

}
