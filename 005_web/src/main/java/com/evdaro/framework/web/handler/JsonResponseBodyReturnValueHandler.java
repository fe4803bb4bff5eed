/*
 * Handles the return values of controller methods that carry an enabled ResponseResult, either on
 * the method or found on its class. It marks the request handled and writes the value as JSON
 * through JsonResponseBodyUtils with the shared response mapper. isResponseResult is public and
 * static so the exception resolver can apply the same test to a method that threw.
 */
package com.evdaro.framework.web.handler;

import com.evdaro.framework.core.annotation.ResponseResult;
import com.evdaro.framework.web.support.json.JacksonResponseConfiguration;
import com.evdaro.framework.web.utils.JsonResponseBodyUtils;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.http.server.ServletServerHttpResponse;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Writes what a @ResponseResult method returns as {code, data, msg} JSON.
 */
public class JsonResponseBodyReturnValueHandler implements HandlerMethodReturnValueHandler {

    /**
     * True when the method, or else its class, carries an enabled @ResponseResult.
     */
    public static boolean isResponseResult(Method method) {
        // A method-level annotation is used even when it is disabled, so enable false on a method
        // overrides an enabled one on its class.
        ResponseResult annotation = method.getAnnotation(ResponseResult.class);
        if (annotation == null) {
            // AnnotationUtils.findAnnotation also searches the class's interfaces, superclasses
            // and meta-annotations.
            annotation = AnnotationUtils.findAnnotation(method.getDeclaringClass(), ResponseResult.class);
        }
        return annotation != null && annotation.enable();
    }

    @Override
    public boolean supportsReturnType(MethodParameter returnType) {
        return isResponseResult(returnType.getMethod());
    }

    @Override
    public void handleReturnValue(Object returnValue, MethodParameter returnType, ModelAndViewContainer mavContainer, NativeWebRequest webRequest) {
        // Marking the request handled tells Spring MVC not to resolve a view after the body is
        // written.
        mavContainer.setRequestHandled(true);
        // null fills the exception slot here, which the exception resolver fills with the thrown
        // exception.
        JsonResponseBodyUtils.write(JacksonResponseConfiguration.RESPONSE_JSON_MAPPER, returnValue, null, returnType.getMethod(),
                new ServletServerHttpRequest(webRequest.getNativeRequest(HttpServletRequest.class)),
                new ServletServerHttpResponse(webRequest.getNativeResponse(HttpServletResponse.class)));
    }
}
