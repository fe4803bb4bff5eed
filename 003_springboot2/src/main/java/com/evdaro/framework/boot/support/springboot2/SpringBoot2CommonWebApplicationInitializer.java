/*
 * Spring configuration that serves as a ServletContextInitializer for the embedded web server and
 * runs the shared startup logic inherited from CommonWebApplicationInitializer. It also declares
 * beans that tune the server from values in EnvUtils.getEnvironmentResource(): the port, the
 * document root, the base directory and a Tomcat access log. A listener bean backs a
 * "WEB-SERVER-READY" health check that passes once the server reports it is initialized. A last
 * bean hands each Spring ApplicationContext to SpringServiceFactory. Every customizer reads the
 * environment again each time Spring Boot calls customize, so values are taken when the server
 * factory is built.
 */
package com.evdaro.framework.boot.support.springboot2;

import com.google.common.collect.ImmutableSet;
import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.common.microkernel.extension.factory.support.SpringServiceFactory;
import com.evdaro.framework.boot.support.CommonWebApplicationInitializer;
import com.evdaro.framework.core.common.utils.EnvUtils;
import com.evdaro.framework.core.domain.ApplicationContainer;
import com.evdaro.framework.core.service.health.HealthCheckResult;
import com.evdaro.framework.core.service.health.HealthChecker;
import com.evdaro.framework.core.service.health.HealthCheckerRegistry;
import com.evdaro.framework.core.service.resource.EnvironmentResource;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.catalina.valves.AccessLogValve;
import org.springframework.beans.BeansException;
import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.ConfigurableWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.boot.web.servlet.server.AbstractServletWebServerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * SpringBoot的通用web初始化器
 */
@Configuration
public class SpringBoot2CommonWebApplicationInitializer extends CommonWebApplicationInitializer
        implements ServletContextInitializer {

    @Override
    public void onStartup(ServletContext servletContext) throws ServletException {
        // The inherited startup gets an empty set of classes, so it works only from the servlet
        // context that Spring Boot passes in.
        super.onStartup(ImmutableSet.of(), servletContext);
    }


    @Bean
    public SpringBoot2ContainerPortCustomizerBean containerPortCustomizer (){
        return new SpringBoot2ContainerPortCustomizerBean();
    }

    @Bean
    public WebServerInitializedEventListener webServerInitializedEventListener (){
        return new WebServerInitializedEventListener();
    }

    @Bean
    public SpringBoot2DocumentRootCustomizerBean documentRootCustomizer(){
        return new SpringBoot2DocumentRootCustomizerBean();
    }

    @Bean
    public SpringBoot2BaseDirCustomizerBean baseDirCustomizer(){
        return new SpringBoot2BaseDirCustomizerBean();
    }

    @Bean
    public SpringBoot2AccessLogCustomizerBean accessLogCustomizer(){
        return new SpringBoot2AccessLogCustomizerBean();
    }

    @Bean
    public SpringServiceFactoryBean springServiceFactory(){
        return new SpringServiceFactoryBean();
    }

    /**
     * SpringBoot修改端口的代理类
     */
    public static class SpringBoot2ContainerPortCustomizerBean implements 
            WebServerFactoryCustomizer<ConfigurableWebServerFactory> {

        @Override
        public void customize(ConfigurableWebServerFactory factory) {
            final EnvironmentResource envResource = EnvUtils.getEnvironmentResource();
            // The port comes from the environment key exactly as spelled here, and it overrides
            // any port set elsewhere on this factory.
            final int port = envResource.getInteger("sprint.port");
            factory.setPort(port);
        }
    }

    /**
     * SpringBoot修改文档根目录的代理类
     */
    public static class SpringBoot2DocumentRootCustomizerBean implements 
            WebServerFactoryCustomizer<AbstractServletWebServerFactory> {

        @Override
        public void customize(AbstractServletWebServerFactory factory) {
            final EnvironmentResource envResource = EnvUtils.getEnvironmentResource();
            // The document root and the base directory below both read the same "sprint.base.path"
            // key, so they point at one directory; a relative path is resolved by File against the
            // process working directory.
            final File baseDirectory = new File(envResource.getString("sprint.base.path"));
            factory.setDocumentRoot(baseDirectory);
        }
    }

    /**
     * SpringBoot修改基本目录的代理类
     */
    public static class SpringBoot2BaseDirCustomizerBean implements 
            WebServerFactoryCustomizer<TomcatServletWebServerFactory> {

        @Override
        public void customize(TomcatServletWebServerFactory factory) {
            final EnvironmentResource envResource = EnvUtils.getEnvironmentResource();
            // Only Tomcat factories receive this customizer, because of the
            // TomcatServletWebServerFactory type parameter.
            final File baseDirectory = new File(envResource.getString("sprint.base.path"));
            factory.setBaseDirectory(baseDirectory);
        }
    }

    /**
     * SpringBoot修改Access日志的代理类
     */
    public static class SpringBoot2AccessLogCustomizerBean implements 
            WebServerFactoryCustomizer<TomcatServletWebServerFactory> {

        @Override
        public void customize(TomcatServletWebServerFactory factory) {

            final EnvironmentResource envResource = EnvUtils.getEnvironmentResource();
            // The log directory is turned into an absolute path before the valve gets it, so
            // relative values are fixed against the working directory at customize time.
            final File logDirectory = new File(envResource.getString("sprint.logs"));

            final AccessLogValve accessValve = new AccessLogValve();
            accessValve.setDirectory(logDirectory.getAbsolutePath());
            accessValve.setSuffix(".log");
            accessValve.setEncoding("UTF-8");
            // The access log writes the remote host, remote logical user, authenticated user,
            // time, request line, status and response bytes; files end in ".log" and are written
            // as UTF-8.
            accessValve.setPattern("%h %l %u %t \"%r\" %s %b");
            // The valve goes on the engine, so it logs requests for every host and context that
            // the engine serves.
            factory.addEngineValves(accessValve);
        }
    }

    /**
     * 监听Web Server初始化完成
     */
    public static class WebServerInitializedEventListener implements
            ApplicationListener<WebServerInitializedEvent> {

        /**
         * 是否就绪
         */
        private final AtomicBoolean ready = new AtomicBoolean(false);

        /**
         * The constructor registers the check with the default registry as soon as the bean is
         * created, so the check exists before the server is up and reports false until then.
         */
        public WebServerInitializedEventListener (){
            HealthCheckerRegistry checkerRegistry = ServiceLoader.load(HealthCheckerRegistry.class).getDefault();
            checkerRegistry.register("WEB-SERVER-READY", new HealthChecker() {
                @Override
                public HealthCheckResult check(ApplicationContainer container) {
                    // AtomicBoolean makes the flag set on the event thread visible to whatever
                    // thread runs the health check.
                    return HealthCheckResult.success(ready.get());
                }
            });
        }

        @Override
        public void onApplicationEvent(WebServerInitializedEvent event) {
            // After this event the flag stays true; nothing here resets it.
            ready.set(true);
        }
    }

    /**
     * 向SpringServiceFactory注册ApplicationContext
     */
    public static class SpringServiceFactoryBean implements ApplicationContextAware {

        @Override
        public void setApplicationContext(@Nonnull ApplicationContext applicationContext) throws BeansException {
            // Every context that creates this bean is added, so a parent and a child context would
            // each be registered.
            SpringServiceFactory.addApplicationContext(applicationContext);
        }
    }
}
