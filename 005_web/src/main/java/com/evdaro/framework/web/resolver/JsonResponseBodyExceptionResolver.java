package com.evdaro.framework.web.resolver;

import com.evdaro.framework.web.handler.JsonResponseBodyReturnValueHandler;
import com.evdaro.framework.web.support.json.JacksonResponseConfiguration;
import com.evdaro.framework.web.utils.JsonResponseBodyUtils;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.http.server.ServletServerHttpResponse;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

/**
 * Answers the exceptions of @ResponseResult methods in the same {code, data, msg} shape; others go
 * on to the next resolver.
 */
public class JsonResponseBodyExceptionResolver implements HandlerExceptionResolver {

    @Override
    public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        // Returning null passes the exception on to the next resolver.
        if (!(handler instanceof HandlerMethod)) {
            return null;
        }
        Method method = ((HandlerMethod) handler).getMethod();
        // Exceptions from methods that are not @ResponseResult are left to other resolvers.
        if (!JsonResponseBodyReturnValueHandler.isResponseResult(method)) {
            return null;
        }
        // The exception is passed both as the value and as the error.
        JsonResponseBodyUtils.write(JacksonResponseConfiguration.RESPONSE_JSON_MAPPER, ex, ex, method,
                new ServletServerHttpRequest(request), new ServletServerHttpResponse(response));
        // an empty view tells the dispatcher that the response is written
        return new ModelAndView();
    }
}
