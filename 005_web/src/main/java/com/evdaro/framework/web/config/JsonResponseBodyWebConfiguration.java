/*
 * Plugs the JSON response-body exception resolver and return value handler into Spring MVC,
 * placing each first in the list it receives.
 */
package com.evdaro.framework.web.config;

import com.evdaro.framework.web.handler.JsonResponseBodyReturnValueHandler;
import com.evdaro.framework.web.resolver.JsonResponseBodyExceptionResolver;

import java.util.List;

import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

public class JsonResponseBodyWebConfiguration extends WebMvcConfigurerAdapter {

    /**
     * 增加 span 异常处理
     * @param exceptionResolvers exceptionResolvers
     */
    @Override
    public void extendHandlerExceptionResolvers(List<HandlerExceptionResolver> exceptionResolvers) {
        // Index 0 puts the resolver ahead of those already in the list when this runs, so it is
        // tried on an exception before them.
        exceptionResolvers.add(0, new JsonResponseBodyExceptionResolver());
    }

    /**
     * 增加 span JsonResponseBody 处理
     * @param returnValueHandlers {@inheritDoc}
     */
    @Override
    public void addReturnValueHandlers(List<HandlerMethodReturnValueHandler> returnValueHandlers) {
        // Index 0 orders it only among the custom handlers; Spring's handler adapter still
        // consults its built-in handlers first.
        returnValueHandlers.add(0, new JsonResponseBodyReturnValueHandler());
    }
}
