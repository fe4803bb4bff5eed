/*
 * Applies every injected CommonWebConfigurer to one static JsonMapper once the bean's properties
 * are set, calling only extendJsonResponseBody.
 */
package com.evdaro.framework.web.support.json;

import com.fasterxml.jackson.databind.json.JsonMapper;
import com.evdaro.common.converter.conversion.nested.json.JacksonMapper;
import com.evdaro.framework.core.common.utils.Safes;

import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 处理Jackson转换器的参数扩展性
 *
 */
public class JacksonResponseConfiguration implements InitializingBean {

    /**
     * This mapper is static and shared: anything that reads the field sees the configurers'
     * changes, and a second instance of this bean would apply them again to the same mapper.
     */
    public static final JsonMapper RESPONSE_JSON_MAPPER = (JsonMapper) JacksonMapper.configure(new JsonMapper());

    /**
     * CommonWebConfigurer 扩展集合
     */
    private List<CommonWebConfigurer> configurers;


    @Autowired(required = false)
    public void setConfigurers(List<CommonWebConfigurer> configurers) {
        // A null or empty list leaves the field null, and the loop below relies on Safes.of for
        // that case.
        if (configurers != null) {
            if (configurers.isEmpty()) {
                return;
            }
        } else {
            return;
        }
        this.configurers = configurers;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        for (final CommonWebConfigurer configurer : Safes.of(this.configurers)) {
            configurer.extendJsonResponseBody(RESPONSE_JSON_MAPPER);
        }
    }
}
