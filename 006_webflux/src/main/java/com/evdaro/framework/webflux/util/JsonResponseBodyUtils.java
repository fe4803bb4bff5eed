/*
 * Turns a handler's result into a JSON or JSONP body when the handler method or its class carries
 * an enabled ResponseResult annotation. The public write finds the annotation, passes every value
 * and every error signal through buildResponseValue and then handleResponse, and the private write
 * chooses JSONP or JSON. The result is a map of status, data and message, whose key names come
 * from the annotation. Without an enabled annotation the raw value is written as JSON.
 */
package com.evdaro.framework.webflux.util;

import com.evdaro.common.converter.util.Jsons;
import com.evdaro.framework.core.annotation.ResponseResult;
import com.evdaro.framework.core.common.utils.EnvUtils;
import com.evdaro.framework.core.common.utils.Safes;
import com.evdaro.framework.core.domain.Status;
import com.evdaro.framework.core.domain.protocol.Response;
import com.evdaro.framework.core.exception.StatusCodeException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.reactive.HandlerResult;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * json结果处理工具
 * 
 */
public class JsonResponseBodyUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonResponseBodyUtils.class);

    // jsonp回调名仅允许标识符字符
    private static final Pattern CALLBACK_PATTERN = Pattern.compile("[\\w$.]+");

    public static Mono<Void> write(final Mono<?> value, final Throwable ex, ServerWebExchange exchange,
            @Nonnull HandlerResult result) {
        MethodParameter bodyTypeParameter = result.getReturnTypeSource();
        Class<?> containingClass = bodyTypeParameter.getContainingClass();
        // The method's annotation takes precedence, and the class annotation is used only when the
        // method has none.
        ResponseResult annotation = bodyTypeParameter.getMethodAnnotation(ResponseResult.class);
        if (annotation == null) {
            annotation = containingClass.getAnnotation(ResponseResult.class);
        }

        // 没有注解，或注解未启用时，不处理结果集
        if (annotation == null || !annotation.enable()) {
            return WebFluxUtils.writeObject(exchange.getResponse(), value);
        }

        ResponseResult finalAnnotation = annotation;
        // An error signal is turned into a normal body here, so a failing handler still produces a
        // response, which WebFluxUtils sends with status 200; ex is passed along so it can be
        // logged.
        Mono<?> finalValue = value
                .map(m -> handleResponse(buildResponseValue(m, ex), finalAnnotation))
                .onErrorResume(error -> Mono.just(handleResponse(buildResponseValue(error, ex), finalAnnotation)));
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("value={}, annotation={}", finalValue, annotation);
        }
        return write(finalValue, exchange, annotation);
    }

    private static Mono<Void> write(final Mono<?> value, ServerWebExchange exchange, ResponseResult annotation) {
        ServerHttpRequest request = exchange.getRequest();
        ServerHttpResponse response = exchange.getResponse();

        // The query parameter name defaults to "callback" when there is no annotation or its
        // callback name is empty.
        String callbackKey = annotation == null ? "callback" : Safes.ifEmptyThen(annotation.callback(), "callback");
        // An empty parameter value counts as no callback, so JSON is written instead.
        String callback = Safes.ifEmptyThen(request.getQueryParams().getFirst(callbackKey), (String) null);

        // 有合法回调参数时，解析为jsonp
        if (callback != null && CALLBACK_PATTERN.matcher(callback).matches()) {
            // For example, ?callback=cb with body {"code":1} produces the script cb({"code":1}).
            return WebFluxUtils.writeScript(
                    response,
                    value.map(m -> String.format("%s(%s)", callback, Jsons.toJsonString(m))));
        } else {
            return WebFluxUtils.writeObject(response, value);
        }
    }

    /**
     * A failure logs at info when the returned status is a success and at warn otherwise; nothing
     * is logged when ex is null.
     */
    private static void printException(Status status, final Throwable ex) {
        if (ex != null) {
            if (status != null && status.isSuccess()) {
                LOGGER.info("WebRequest invoke failed, then return success! \n{}", status, ex);
            } else {
                LOGGER.warn("WebRequest invoke failed! \n{}", status == null ? "none" : status, ex);
            }
        }
    }

    /**
     * The checks run in order: a Response passes through unchanged, a StatusCodeException becomes
     * an error response, validation errors become a joined message, other throwables become
     * errors, and any other value is wrapped as a success.
     */
    private static Response<?> buildResponseValue(Object value, final Throwable ex) {
        if (value instanceof Response) {
            // The status is rebuilt only so it can be logged with the failure.
            Status status = Status.create(((Response<?>) value).getCode(), ((Response<?>) value).getMsg());
            printException(status, ex);
            return (Response<?>) value;
        }
        if (value instanceof StatusCodeException) {
            StatusCodeException exception = (StatusCodeException) value;
            printException(exception.getStatusCode(), exception);
            return Response.error(exception);
        }

        // Every case after this point logs at warn, with the status shown as "none".
        printException(null, ex);

        if (value instanceof MethodArgumentNotValidException) {
            MethodArgumentNotValidException exception = (MethodArgumentNotValidException) value;
            String msg = "未知验证错误";
            List<FieldError> errorList = exception.getBindingResult().getFieldErrors();
            if (!errorList.isEmpty()) {
                // Each field error is its field name followed directly by its message, and entries
                // are separated by newlines, for example "name" and "age" give
                // "name<msg>\nage<msg>".
                msg = errorList.stream()
                        .map(x -> String.format("%s%s", x.getField(), x.getDefaultMessage()))
                        .collect(Collectors.joining("\n"));
            }

            return Response.error(msg);
        }
        if (value instanceof Throwable) {
            // Only one level of cause is unwrapped, so a StatusCodeException wrapped one level
            // deep still gives its own status.
            Throwable source = ((Throwable) value).getCause();
            source = source == null ? (Throwable) value : source;
            if (source instanceof StatusCodeException) {
                return Response.error((StatusCodeException) source);
            }
            // Outside production the whole throwable is passed on; in production only its message
            // is.
            if (EnvUtils.notProd()) {
                return Response.error(source);
            } else {
                return Response.error(source.getMessage());
            }
        }
        return Response.success(value);
    }

    private static Object handleResponse(Response<?> response, ResponseResult annotation) {
        if(response == null) {
            return null;
        }
        // If the annotation gives two of the keys the same name, the later put wins: data
        // overwrites status, and message overwrites both.
        Map<String, Object> result = new HashMap<>();
        result.put(Safes.ifEmptyThen(annotation.statueKey(), "code"), response.getCode());
        result.put(Safes.ifEmptyThen(annotation.resultKey(), "data"), response.getData());
        result.put(Safes.ifEmptyThen(annotation.messageKey(), "msg"), response.getMsg());

        return result;
    }

}
