/*
 * Starts an application on Spring Boot 1.x and registers under the name "springboot". support()
 * tells the Boot version apart by inspecting SpringApplication's constructors. Listeners and
 * initializers are collected into lists, so they must be added before run() to reach the
 * SpringApplication it builds. run() always appends SpringBootCommonWebApplicationInitializer to
 * the sources, and exit() passes its args on as exit code generators.
 */
package com.evdaro.framework.boot.support.springboot;

import com.google.common.collect.Lists;
import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.framework.boot.support.BootApplicationContainer;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Spring Boot v1 启动模式
 *
 */
@AutoService(spi = BootApplicationContainer.class, name = "springboot")
public class SprintBootApplicationContainer implements BootApplicationContainer {

  /**
   * {@link ApplicationContextInitializer} 初始化
   */
  private final List<ApplicationContextInitializer<?>> initializers = new ArrayList<>();
  /**
   * {@link ApplicationListener} 监听
   */
  private final List<ApplicationListener<?>> listeners = new ArrayList<>();

  @Override
  public boolean support() {
    // 查询 Spring Boot 版本
    // 检查 SpringApplication 构造器
    // Api 1.5
    // public SpringApplication(Object... sources)
    // Api 2.0
    // public SpringApplication(Class<?>... primarySources)
    Constructor<?>[] constructors = SpringApplication.class.getConstructors();
    // Decides on the first one-parameter constructor found: an Object[] parameter means 1.x (true)
    // and Class[] means 2.x (false). Any other type throws, including a non-array parameter, whose
    // component type is null. With no one-parameter constructor, the result is false.
    for (Constructor<?> constructor : constructors) {
      if (constructor.getParameterCount() == 1) {
        Class<?>[] parameterTypes = constructor.getParameterTypes();
        Class<?> componentType = parameterTypes[0].getComponentType();
        if (componentType == Object.class) {
          return true;
        } else if (componentType == Class.class) {
          return false;
        } else {
          throw new IllegalArgumentException("Just support SpringBoot v1 or SpringBoot v2");
        }
      }
    }
    return false;
  }

  @Override
  public Class<?> configurationClass() {
    return SpringBootCommonWebApplicationInitializer.class;
  }

  @Override
  public void addListeners(ApplicationListener<?>... listeners) {
    // Listeners are appended in the order given, and duplicates are kept.
    this.listeners.addAll(Arrays.asList(listeners));
  }

  @Override
  public void addInitializers(ApplicationContextInitializer<?>... initializers) {
    this.initializers.addAll(Arrays.asList(initializers));
  }

  @Override
  public ConfigurableApplicationContext run(Object[] sources, String[] args) {
    // Copying into a new list leaves the caller's array untouched. For example, {App.class}
    // becomes {App.class, SpringBootCommonWebApplicationInitializer.class}.
    List<Object> sourceList = Lists.newArrayList(sources);
    sourceList.add(configurationClass());
    // Uses the Object... constructor, which is the one support() checks for.
    SpringApplication application = new SpringApplication(sourceList.toArray(new Object[0]));
    if (!listeners.isEmpty()) {
      application.addListeners(listeners.toArray(new ApplicationListener[0]));
    }
    if (!initializers.isEmpty()) {
      application.addInitializers(initializers.toArray(new ApplicationContextInitializer[0]));
    }
    return application.run(args);
  }

  @Override
  public int exit(ApplicationContext context, Object... args) {
    // Copying into an ExitCodeGenerator[] throws ArrayStoreException if any argument is not an
    // ExitCodeGenerator.
    return SpringApplication.exit(context, Arrays.copyOf(args, args.length, ExitCodeGenerator[].class));
  }
}
