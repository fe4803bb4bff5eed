/*
 * Builds Spring MVC's whole HTTP message converter list itself: byte, string, resource, source,
 * form, XML and JSON. Both Jackson mappers pass through configure, which makes Spring the factory
 * for Jackson handlers, applies the shared JacksonMapper setup and then each CommonWebConfigurer
 * bean. configure reads the context and the configurer list, so Spring must inject both before
 * configureMessageConverters runs. XML input is parsed without DTD or external entity support. The
 * Jackson converters are added only when their classes are on the classpath.
 */
package com.evdaro.framework.web.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.evdaro.common.converter.conversion.nested.json.JacksonMapper;
import com.evdaro.common.microkernel.extension.factory.support.SpringServiceFactory;
import com.evdaro.framework.core.common.utils.Safes;
import com.evdaro.framework.web.support.json.CommonWebConfigurer;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLResolver;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.json.SpringHandlerInstantiator;
import org.springframework.http.converter.xml.Jaxb2RootElementHttpMessageConverter;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.http.converter.xml.SourceHttpMessageConverter;
import org.springframework.util.ClassUtils;
import org.springframework.util.StreamUtils;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

/**
 * http消息处理扩展
 *
 * 该扩展替换 spring {@link AllEncompassingFormHttpMessageConverter} 增加{@link JacksonMapper} 的配制，
 * 以保证jackson mapper 的统一，确保前后台的格式数据是统一的
 *
 */
public class HttpMessageConverterWebConfiguration extends WebMvcConfigurerAdapter implements ApplicationContextAware {

    /** jackson2Present */
    private static final boolean jackson2Present = ClassUtils.isPresent("com.fasterxml.jackson.databind.ObjectMapper",
            AllEncompassingFormHttpMessageConverter.class.getClassLoader()) &&
            ClassUtils.isPresent("com.fasterxml.jackson.core.JsonGenerator",
                    AllEncompassingFormHttpMessageConverter.class.getClassLoader());

    /** jackson2XmlPresent */
    private static final boolean jackson2XmlPresent = ClassUtils.isPresent("com.fasterxml.jackson.dataformat.xml.XmlMapper",
            AllEncompassingFormHttpMessageConverter.class.getClassLoader());

    /** 扩展配制 */
    private List<CommonWebConfigurer> configurers = Collections.emptyList();

    /** ApplicationContext */
    private ApplicationContext applicationContext;

    /**
     * set extend configurers
     * @param configurers configurers
     */
    @Autowired(required = false)
    public void setConfigurers(List<CommonWebConfigurer> configurers) {
        // A missing or empty injection keeps the empty list from the field initialiser, so
        // configure never iterates a null list. A non-empty list is stored as passed.
        if (configurers == null || configurers.isEmpty()) {
            return;
        }
        this.configurers = configurers;
    }

    /**
     * set ApplicationContext
     * @param applicationContext applicationContext
     * @throws BeansException setApplicationContextThrows
     */
    @Override
    public void setApplicationContext(@Nonnull ApplicationContext applicationContext) throws BeansException {
        // Also registers the context with SpringServiceFactory before keeping it for configure.
        SpringServiceFactory.addApplicationContext(applicationContext);
        this.applicationContext = applicationContext;
    }

    /**
     * http消息转换定制
     * @param converters converters
     */
    @Override
    public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
        // Once anything is added here, Spring MVC skips its default converter list, so this method
        // must supply every converter needed. Converters are tried in list order: bytes and
        // strings come first, and the XML converter sits ahead of the JSON one.
        StringHttpMessageConverter stringConverter = new StringHttpMessageConverter();
        // Stops the string converter from writing an Accept-Charset header that lists every
        // available charset on each response.
        stringConverter.setWriteAcceptCharset(false);
        converters.add(new ByteArrayHttpMessageConverter());
        converters.add(stringConverter);
        converters.add(new ResourceHttpMessageConverter());
        converters.add(new SourceHttpMessageConverter());
        converters.add(new AllEncompassingFormHttpMessageConverter());
        // jackson xml
        if (jackson2XmlPresent) {
            ObjectMapper objectMapper = new XmlObjectMapperInitializer().create();
            converters.add(new MappingJackson2XmlHttpMessageConverter(configure(objectMapper)));
        } else {
            // Without Jackson XML on the classpath, JAXB handles XML for @XmlRootElement types
            // instead.
            converters.add(new Jaxb2RootElementHttpMessageConverter());
        }
        // jackson json
        if (jackson2Present) {
            ObjectMapper objectMapper = new ObjectMapperInitializer().create();
            converters.add(new MappingJackson2HttpMessageConverter(configure(objectMapper)));
        }
    }

    private ObjectMapper configure(ObjectMapper objectMapper) {
        // handle spring component register
        objectMapper.setHandlerInstantiator(new SpringHandlerInstantiator(
                applicationContext.getAutowireCapableBeanFactory()));
        // register common json extend
        JacksonMapper.configure(objectMapper, false, "yyyy-MM-dd HH:mm:ss");
        // register custom configurers
        for (CommonWebConfigurer configurer : Safes.of(configurers)) {
            configurer.extendJacksonHttpMessageConverter(objectMapper);
        }
        return objectMapper;
    }

    /**
     * xml ObjectMapper Factory
     */
    private static class XmlObjectMapperInitializer {

        /**
         * Resolves any entity the parser still requests to empty input, so nothing is fetched from
         * a public or system identifier.
         */
        private static final XMLResolver NO_OP_XML_RESOLVER = new XMLResolver() {
            @Override
            public Object resolveEntity(String publicID, String systemID, String base, String ns) {
                return StreamUtils.emptyInput();
            }
        };

        private static XMLInputFactory xmlInputFactory() {
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // Each new factory has DTDs and external entities switched off; together with the
            // resolver above, entities in XML bodies load no outside content.
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            inputFactory.setXMLResolver(NO_OP_XML_RESOLVER);
            return inputFactory;
        }

        public XmlObjectMapperInitializer() {
        }

        public ObjectMapper create() {
            // Each call builds a new XmlMapper with a fresh input factory set up as above.
            return new XmlMapper(xmlInputFactory());
        }
    }

    /**
     * Json ObjectMapper Factory
     */
    private static class ObjectMapperInitializer {

        public ObjectMapperInitializer() {
        }

        public ObjectMapper create() {
            // Only mappers passed through configure receive the project-specific settings.
            return new ObjectMapper();
        }
    }

    /**
     * 替换{@link org.springframework.http.converter.support.AllEncompassingFormHttpMessageConverter}扩展
     */
    static class AllEncompassingFormHttpMessageConverter extends FormHttpMessageConverter {

        /**
         * FormHttpMessageConverter's own constructor already registers byte, string and resource
         * part converters, and source, JSON and XML part converters are added after them. These
         * part mappers do not go through configure, so neither the shared JacksonMapper setup nor
         * the configurers apply to multipart parts.
         */
        public AllEncompassingFormHttpMessageConverter() {
            addPartConverter(new SourceHttpMessageConverter());

            if (jackson2Present) {
                ObjectMapper objectMapper = new ObjectMapperInitializer().create();
                addPartConverter(new MappingJackson2HttpMessageConverter(objectMapper));
            }

            if (jackson2XmlPresent) {
                ObjectMapper objectMapper = new XmlObjectMapperInitializer().create();
                addPartConverter(new MappingJackson2XmlHttpMessageConverter(objectMapper));
            } else {
                addPartConverter(new Jaxb2RootElementHttpMessageConverter());
            }
        }
    }
}
