package com.evdaro.framework.web.support.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

/**
 * Defines callback methods to customize the Java-based or Spring Boot-based web configuration
 * by 'extendJacksonHttpMessageConverter'
 */
public class CommonWebConfigurerAdapter implements CommonWebConfigurer {

    /**
     * Empty defaults, so subclasses override only the hook they need.
     */
    @Override
    public void extendJacksonHttpMessageConverter(ObjectMapper objectMapper) {

    }

    @Override
    public void extendJsonResponseBody(JsonMapper jsonMapper) {

    }
}
