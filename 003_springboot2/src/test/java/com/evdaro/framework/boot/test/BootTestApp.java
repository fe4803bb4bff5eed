/*
 * Spring Boot app for the boot 2 tests: two filters, each appending its class name to the
 * X-Filters header, run in @WebFilter order; Second is bound to /hello, while First has no URL
 * patterns and the tests see it on both /hello and /other.
 */
package com.evdaro.framework.boot.test;

import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.framework.boot.support.filter.WebFilter;
import com.evdaro.framework.core.annotation.ResponseResult;
import com.evdaro.framework.web.annotation.EnableWebMvc;
import com.evdaro.framework.web.filter.WFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The app that the boot tests start through CommonWebApplication.
 */
@SpringBootApplication
@EnableWebMvc
public class BootTestApp {

    @RestController
    public static class HelloController {

        @ResponseResult
        @GetMapping("/hello")
        public String hello(@RequestParam String name) {
            return "hello " + name;
        }

        /**
         * Has no ResponseResult; the test only reads its X-Filters header.
         */
        @GetMapping("/other")
        public String other() {
            return "other";
        }
    }

    /** appends its name to X-Filters */
    abstract static class NamedFilter implements WFilter {
        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            // Reads what an earlier filter wrote, so the header accumulates along the chain.
            String before = httpResponse.getHeader("X-Filters");
            // getSimpleName gives the concrete subclass: First sees null and writes First, then
            // Second writes First,Second.
            httpResponse.setHeader("X-Filters", (before == null ? "" : before + ",") + getClass().getSimpleName());
            chain.doFilter(request, response);
        }
    }

    /**
     * Order 2 puts it after First.
     */
    @AutoService(spi = WFilter.class, name = "second")
    @WebFilter(filterName = "second", urlPatterns = "/hello", order = 2)
    public static class Second extends NamedFilter {
    }

    /**
     * No urlPatterns given; the tests see it on both /hello and /other.
     */
    @AutoService(spi = WFilter.class, name = "first")
    @WebFilter(filterName = "first", order = 1)
    public static class First extends NamedFilter {
    }
}
