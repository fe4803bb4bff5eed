package com.evdaro.framework.web.config;

import com.evdaro.framework.web.handler.JsonResponseBodyReturnValueHandler;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.servlet.config.annotation.DelegatingWebMvcConfiguration;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.RequestResponseBodyMethodProcessor;

/**
 * Spring MVC itself, configured by the {@code WebMvcConfigurer} beans that
 * {@link CommonWebConfiguration} imports.
 */
@Configuration
public class WebMvcConfiguration extends DelegatingWebMvcConfiguration {

    /**
     * Moves the {@link JsonResponseBodyReturnValueHandler} right before Spring's @ResponseBody
     * handler, so it claims @ResponseResult methods before that one does, but after the async ones.
     */
    @Override
    protected RequestMappingHandlerAdapter createRequestMappingHandlerAdapter() {
        return new RequestMappingHandlerAdapter() {
            @Override
            public void afterPropertiesSet() {
                super.afterPropertiesSet();
                // The handler list is copied before it is edited.
                List<HandlerMethodReturnValueHandler> handlers = new ArrayList<>(getReturnValueHandlers());
                List<HandlerMethodReturnValueHandler> json = new ArrayList<>();
                // json.add returns true, so each JSON handler is both collected, in order, and
                // removed.
                handlers.removeIf(handler -> handler instanceof JsonResponseBodyReturnValueHandler && json.add(handler));
                for (int i = 0; i < handlers.size(); i++) {
                    if (handlers.get(i) instanceof RequestResponseBodyMethodProcessor) {
                        // Inserting at i places them just before Spring's @ResponseBody processor.
                        handlers.addAll(i, json);
                        break;
                    }
                }
                // Replaces the adapter's handlers with the reordered list.
                setReturnValueHandlers(handlers);
            }
        };
    }
}
