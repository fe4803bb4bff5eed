package com.evdaro.framework.web.support.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

/**
 * Callbacks for customising the Jackson mappers used for request conversion and for response
 * bodies.
 */
public interface CommonWebConfigurer {

    /**
     * 扩展jackson http响应体
     *
     * @param objectMapper ObjectMapper object
     */
    void extendJacksonHttpMessageConverter(final ObjectMapper objectMapper);

    /**
     * 扩展json返回
     *
     * @param jsonMapper JsonMapper object
     */
    void extendJsonResponseBody(final JsonMapper jsonMapper);

}
