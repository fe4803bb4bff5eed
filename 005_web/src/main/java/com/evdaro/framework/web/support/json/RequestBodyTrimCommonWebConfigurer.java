/*
 * Optionally makes the HTTP message converter's mapper trim each JSON string it reads into a
 * String target. The flag must be set before extendJacksonHttpMessageConverter is called, because
 * the module is registered only if the flag is already true. The response mapper hook keeps the
 * adapter's empty default.
 */
package com.evdaro.framework.web.support.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StringDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 是否开启Trim逻辑，默认不开启.
 */
public class RequestBodyTrimCommonWebConfigurer extends CommonWebConfigurerAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(RequestBodyTrimCommonWebConfigurer.class);

    /**
     * Defaults to false, so without a setter call no module is registered.
     */
    private boolean requestTrim;

    public void setRequestTrim(boolean requestBodyTrim) {
        this.requestTrim = requestBodyTrim;
        LOGGER.info("Web request body trim: {}", requestTrim);
    }

    @Override
    public void extendJacksonHttpMessageConverter(ObjectMapper objectMapper) {
        if (requestTrim) {
            //注册json反序列化模型
            SimpleModule simpleModule = new SimpleModule("CommonExtFrameworkModule", Version.unknownVersion());
            simpleModule.addDeserializer(String.class, new JsonDeserializer<String>() {
                private StringDeserializer stringDeserializer = new StringDeserializer();

                @Override
                public String deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
                    // The standard deserializer does the parsing and coercion, so only its result
                    // is trimmed: "  abc " becomes "abc", all-blank input becomes an empty string,
                    // and null stays null.
                    String target = stringDeserializer.deserialize(p, ctxt);
                    return target == null ? null : target.trim();
                }
            });
            //注册扩展模型
            objectMapper.registerModule(simpleModule);
        }
    }
}
