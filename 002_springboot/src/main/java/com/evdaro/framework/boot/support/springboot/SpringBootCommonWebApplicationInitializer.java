/*
 * Sets up the embedded servlet container and hands the Spring context to SpringServiceFactory. As
 * a ServletContextInitializer, its startup goes to the inherited two-argument onStartup. One bean
 * passes each ApplicationContext it is given to SpringServiceFactory. The other reads port, log
 * directory and base path from the environment resource and applies them to the container, adding
 * an access log valve when the container is Tomcat.
 */
package com.evdaro.framework.boot.support.springboot;

import com.google.common.collect.ImmutableSet;
import com.evdaro.common.microkernel.extension.factory.support.SpringServiceFactory;
import com.evdaro.framework.boot.support.CommonWebApplicationInitializer;
import com.evdaro.framework.core.common.utils.EnvUtils;
import com.evdaro.framework.core.service.resource.EnvironmentResource;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.catalina.valves.AccessLogValve;
import org.springframework.beans.BeansException;
import org.springframework.boot.context.embedded.ConfigurableEmbeddedServletContainer;
import org.springframework.boot.context.embedded.EmbeddedServletContainerCustomizer;
import org.springframework.boot.context.embedded.tomcat.TomcatEmbeddedServletContainerFactory;
import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring MVC Web. Java Code 配置
 *
 */
@Configuration
public class SpringBootCommonWebApplicationInitializer extends CommonWebApplicationInitializer implements ServletContextInitializer {

  @Override
  public void onStartup(ServletContext servletContext) throws ServletException {
    // Calls the inherited two-argument onStartup with an empty immutable set as its first
    // argument.
    this.onStartup(ImmutableSet.of(), servletContext);
  }

  /**
   * 自定义容器服务端口和日志
   */
  @Bean
  public ContainerPortCustomizerBean containerPortCustomizer() {
    return new ContainerPortCustomizerBean();
  }

  /**
   * 赋值Spring 上下文 {@link SpringServiceFactory} Factory
   */
  @Bean
  public SpringServiceFactoryBean springServiceFactory() {
    return new SpringServiceFactoryBean();
  }


  public static class SpringServiceFactoryBean implements ApplicationContextAware {
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
      // Spring calls this with the context that owns the bean, so each context that loads this
      // configuration is added to SpringServiceFactory.
      SpringServiceFactory.addApplicationContext(applicationContext);
    }
  }

  public static class ContainerPortCustomizerBean implements EmbeddedServletContainerCustomizer {
    public void customize(ConfigurableEmbeddedServletContainer container) {
      // 运行时启动配置信息
      EnvironmentResource envResource = EnvUtils.getEnvironmentResource();
      // Keys are read with the "sprint." prefix as it stands; the same base path is used both as
      // the document root and, for Tomcat, as its base directory.
      container.setPort(envResource.getInteger("sprint.port"));
      // 获取日志路径
      File logDirectory = new File(envResource.getString("sprint.logs"));
      // 获取文档
      File baseDirectory = new File(envResource.getString("sprint.base.path"));
      container.setDocumentRoot(baseDirectory);
      // Tomcat
      if (container instanceof TomcatEmbeddedServletContainerFactory) {
        TomcatEmbeddedServletContainerFactory tomcatContainer = (TomcatEmbeddedServletContainerFactory) container;
        tomcatContainer.setBaseDirectory(baseDirectory);
        AccessLogValve accessLogValve =new AccessLogValve();
        // An absolute path keeps the valve from resolving a relative log directory against the
        // container's base directory.
        accessLogValve.setDirectory(logDirectory.getAbsolutePath());
        accessLogValve.setEncoding("UTF-8");
        accessLogValve.setSuffix(".log");
        // Common log format: remote host, logical user, authenticated user, time, request line,
        // status and bytes sent.
        accessLogValve.setPattern("%h %l %u %t \"%r\" %s %b");
        // An engine valve logs requests for every host and context under the engine.
        tomcatContainer.addEngineValves(accessLogValve);
      }
    }
  }
}
