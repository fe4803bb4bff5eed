package com.evdaro.framework.web.config;

import com.evdaro.framework.web.interceptor.HttpMetricsInterceptor;
import com.evdaro.framework.web.resolver.MetricsExceptionResolver;

import java.util.List;

import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

public class MetricsWebConfiguration extends WebMvcConfigurerAdapter {

    /**
     * 增加 span采集
     * @param registry registry
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Added without path patterns, so every request is measured.
        registry.addInterceptor(new HttpMetricsInterceptor());
    }

    /**
     * 增加 span异常采集
     * @param exceptionResolvers {@inheritDoc}
     */
    @Override
    public void extendHandlerExceptionResolvers(List<HandlerExceptionResolver> exceptionResolvers) {
        // Goes to the front of the list, ahead of Spring's own resolvers, so exceptions are counted
        // before another resolver handles them and ends the chain.
        exceptionResolvers.add(0, new MetricsExceptionResolver());
    }
}
