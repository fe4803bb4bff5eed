/*
 * Writes a handler's return value as the HTTP body, either as JSON or wrapped in a JSONP callback.
 * When ResponseResult is enabled on the method or its class, buildResponseValue turns the value
 * into a Response and logs the exception, and handleResponse flattens that Response into a map
 * with configurable keys. The private writer then picks the callback, sets the content type and
 * streams the value through the given JsonMapper.
 */
package com.evdaro.framework.web.utils;

import com.fasterxml.jackson.databind.json.JsonMapper;
import com.evdaro.framework.core.annotation.ResponseResult;
import com.evdaro.framework.core.common.utils.Safes;
import com.evdaro.framework.core.domain.Status;
import com.evdaro.framework.core.domain.protocol.Response;
import com.evdaro.framework.core.exception.StatusCodeException;
import com.evdaro.framework.web.WebConstants;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.http.server.ServletServerHttpResponse;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;

/**
 * JSON响应值工具类
 *
 */
public class JsonResponseBodyUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonResponseBodyUtils.class);

    // 合法的JSONP回调名，防止脚本注入
    private static final Pattern SAFE_CALLBACK = Pattern.compile("^[A-Za-z_$][A-Za-z0-9_$.]*$");

    /**
     * json回调响应写入请求
     */
    public static void write(JsonMapper jsonMapper, Object value, Exception ex, Method method, ServletServerHttpRequest request, ServletServerHttpResponse response) {
        ResponseResult annotation = method.getAnnotation(ResponseResult.class);
        if (annotation == null) {
            // The method's annotation wins over the class's; Spring's findAnnotation also searches
            // interfaces, superclasses and meta-annotations.
            annotation = AnnotationUtils.findAnnotation(method.getDeclaringClass(), ResponseResult.class);
        }

        // Only the value's type chooses the envelope; ex is used just for logging. Without an
        // enabled annotation the value is written as returned, with no envelope.
        if (annotation != null && annotation.enable()) {
            value = handleResponse(buildResponseValue(annotation, value, ex), annotation);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("value={}, annotation={}", value, annotation);
            }
            JsonResponseBodyUtils.write(jsonMapper, value, request, response, annotation);
        } else {
            JsonResponseBodyUtils.write(jsonMapper, value, request, response, annotation);
        }
    }

    private static void write(JsonMapper jsonMapper, Object value, ServletServerHttpRequest request, ServletServerHttpResponse response, ResponseResult annotation) {
        // The request parameter named by the annotation's callback attribute, or callback when
        // there is no annotation, selects JSONP.
        String callbackKey = annotation == null ? "callback" : Safes.ifEmptyThen(annotation.callback(), "callback");

        String callback = Safes.ifEmptyThen(request.getServletRequest().getParameter(callbackKey), (String) null);
        // A name that fails the pattern, such as one holding a parenthesis, is dropped, and plain
        // JSON is written instead.
        if (callback != null && !SAFE_CALLBACK.matcher(callback).matches()) {
            callback = null;
        }
        try {
            // The content type, with its charset, is set before the writer is taken, since the
            // writer keeps the encoding of that moment.
            response.getServletResponse().setContentType(callback != null ? WebConstants.CONTENT_TYPE_JAVASCRIPT : WebConstants.CONTENT_TYPE_JSON);
            Writer writer = response.getServletResponse().getWriter();
            // JSONP output is the callback name, an opening parenthesis, the JSON and a closing
            // parenthesis, e.g. cb({...}).
            if (callback != null) {
                writer.write(callback);
                writer.write('(');
                write(jsonMapper, writer, value);
                writer.write(')');
            } else {
                write(jsonMapper, writer, value);
            }
        } catch (IOException e) {
            // Write failures are only logged, so the caller sees no exception and the body may be
            // partly written.
            LOGGER.error("response write error", e);
        }
    }

    private static void write(JsonMapper jsonMapper, Writer writer, Object value) throws IOException {
        jsonMapper.writeValue(writer, value);
    }

    private static void printException(Status status, Exception ex) {
        if (ex != null) {
            // A success status with an exception logs at info and anything else at warn; a null
            // exception logs nothing.
            if (status != null && status.isSuccess()) {
                LOGGER.info("WebRequest invoke failed, then return success! \n{}", status, ex);
            } else {
                LOGGER.warn("WebRequest invoke failed! \n{}", status == null ? "none" : status, ex);
            }
        }
    }

    private static Response<?> buildResponseValue(ResponseResult annotation, Object value, Exception ex) {
        // 转换掉失败
        if (value instanceof Response) {
            // A Response is returned unchanged; its code and message only build the status that
            // picks the log level.
            Status status = Status.create(((Response<?>) value).getCode(), ((Response<?>) value).getMsg());
            printException(status, ex);
            return (Response<?>) value;
        } else if (value instanceof StatusCodeException) {
            StatusCodeException exception = ((StatusCodeException) value);
            printException(exception.getStatusCode(), exception);
            return Response.error(exception);
        } else {
            printException(null, ex);
            if (value instanceof MethodArgumentNotValidException) {
                MethodArgumentNotValidException exception = (MethodArgumentNotValidException) value;
                String msg = "未知验证错误";
                List<FieldError> errorList = exception.getBindingResult().getFieldErrors();
                if (!errorList.isEmpty()) {
                    // Each field error becomes the field name plus its default message with no
                    // separator, joined by newlines, e.g. field age with message too small gives
                    // agetoo small.
                    msg = errorList.stream().map(x -> String.format("%s%s", x.getField(), x.getDefaultMessage())).collect(Collectors.joining("\n"));
                }
                return Response.error(msg);
            } else if (value instanceof Throwable) {
                Throwable source = ((Throwable) value).getCause();
                // One level of cause is preferred over the wrapper, so a StatusCodeException
                // wrapped once keeps its status; otherwise the message of the cause or of the
                // value is used.
                source = source == null ? (Throwable) value : source;
                if (source instanceof StatusCodeException) {
                    return Response.error((StatusCodeException) source);
                }
                return Response.error(source.getMessage());
            } else {
                // Any value that is not an exception, null included, is wrapped as a success.
                return Response.success(value);
            }
        }
    }

    private static Object handleResponse(Response<?> response, ResponseResult annotation) {
        if (response == null) {
            return null;
        }
        // Keys come from the annotation through Safes.ifEmptyThen, with code, data and msg as the
        // fallbacks. If two keys are equal, the later put wins, e.g. msg replaces data. HashMap
        // gives the JSON no fixed key order.
        Map<String, Object> result = new HashMap<>();
        result.put(Safes.ifEmptyThen(annotation.statueKey(), "code"), response.getCode());
        result.put(Safes.ifEmptyThen(annotation.resultKey(), "data"), response.getData());
        result.put(Safes.ifEmptyThen(annotation.messageKey(), "msg"), response.getMsg());
        return result;
    }

}
