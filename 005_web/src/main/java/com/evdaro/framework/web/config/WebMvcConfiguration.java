package com.evdaro.framework.web.config;

import com.evdaro.framework.web.handler.JsonResponseBodyReturnValueHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.servlet.config.annotation.DelegatingWebMvcConfiguration;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

/**
 * Spring MVC itself, configured by the {@code WebMvcConfigurer} beans that
 * {@link CommonWebConfiguration} imports.
 */
@Configuration
public class WebMvcConfiguration extends DelegatingWebMvcConfiguration {

    /**
     * Moves the {@link JsonResponseBodyReturnValueHandler} ahead of Spring's own handlers, so it
     * claims @ResponseResult methods before the @ResponseBody handler does.
     */
    @Override
    protected RequestMappingHandlerAdapter createRequestMappingHandlerAdapter() {
        return new RequestMappingHandlerAdapter() {
            @Override
            public void afterPropertiesSet() {
                super.afterPropertiesSet();
                List<HandlerMethodReturnValueHandler> handlers = new ArrayList<>(getReturnValueHandlers());
                handlers.sort(Comparator.comparing(handler -> !(handler instanceof JsonResponseBodyReturnValueHandler)));
                setReturnValueHandlers(handlers);
            }
        };
    }
}
