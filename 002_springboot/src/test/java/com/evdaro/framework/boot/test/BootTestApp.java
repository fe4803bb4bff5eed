/*
 * Minimal Spring Boot app for the Spring Boot 1.5 test: one REST endpoint and one WFilter
 * published through AutoService and registered from its @WebFilter, which tags responses so the
 * test can see that it ran.
 */
package com.evdaro.framework.boot.test;

import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.framework.boot.support.filter.WebFilter;
import com.evdaro.framework.core.annotation.ResponseResult;
import com.evdaro.framework.web.annotation.EnableWebMvc;
import com.evdaro.framework.web.filter.WFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The app that the Spring Boot 1.5 test starts through CommonWebApplication.
 */
@SpringBootApplication
@EnableWebMvc
public class BootTestApp {

  @RestController
  public static class HelloController {

    /**
     * With ResponseResult the test receives the string inside a JSON body with msg, code and data
     * fields.
     */
    @ResponseResult
    @GetMapping("/hello")
    public String hello(@RequestParam String name) {
      return "hello " + name;
    }
  }

  /**
   * Registered for /hello only.
   */
  @AutoService(spi = WFilter.class, name = "marker")
  @WebFilter(filterName = "marker", urlPatterns = "/hello")
  public static class MarkerFilter implements WFilter {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    /**
     * Sets X-Filters before calling the chain, since a header added after the controller commits
     * the response would be lost.
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
      ((HttpServletResponse) response).setHeader("X-Filters", "marker");
      chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
  }
}
