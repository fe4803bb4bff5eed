/*
 * Moves the XML-writing message converters behind all the others in Spring MVC's list when the
 * flag is set, keeping the order within each group.
 */
package com.evdaro.framework.web.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

/**
 * With reorderXmlToEnd, the converters that write XML go after all others, so a request that
 * accepts anything gets JSON.
 */
public class WebMvcMessageConverterConfigurer extends WebMvcConfigurerAdapter {

    private boolean reorderXmlToEnd;

    public void setReorderXmlToEnd(boolean reorderXmlToEnd) {
        this.reorderXmlToEnd = reorderXmlToEnd;
    }

    @Override
    public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
        // The flag defaults to false, which leaves the list as Spring built it.
        if (!reorderXmlToEnd) {
            return;
        }
        List<HttpMessageConverter<?>> xmlConverters = new ArrayList<>();
        for (HttpMessageConverter<?> converter : converters) {
            // Any converter with one subtype ending in xml, such as application/xml or
            // application/atom+xml, counts as XML even if it also supports other types.
            if (converter.getSupportedMediaTypes().stream().anyMatch(type -> type.getSubtype().endsWith("xml"))) {
                xmlConverters.add(converter);
            }
        }
        // Collecting first and then moving keeps the list from changing while it is being
        // iterated.
        converters.removeAll(xmlConverters);
        converters.addAll(xmlConverters);
    }
}
