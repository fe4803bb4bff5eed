/*
 * Turns the XML element annotation-driven into a bean definition of CommonWebConfiguration. Its
 * request-trim and reorder-xml-to-end attributes are copied into that bean's requestTrim and
 * reorderXmlToEnd properties. WebNamespaceHandler registers this parser under that element name.
 */
package com.evdaro.framework.web.config;

import com.evdaro.framework.core.common.utils.Safes;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

public class AnnotationDrivenBeanDefinitionParser extends AbstractSingleBeanDefinitionParser {

    /**
     * bean Id
     */
    public static final String BEAN_NAME = "commonWebConfiguration";

    /**
     * element name
     */
    public static final String ANNOTATION_DRIVEN = "annotation-driven";

    @Override
    protected String getBeanClassName(@Nonnull Element element) {
        return CommonWebConfiguration.class.getName();
    }

    @Nonnull
    @Override
    protected String resolveId(@Nonnull Element element, @Nonnull AbstractBeanDefinition definition, @Nonnull ParserContext parserContext) {
        // Every element gets the fixed id commonWebConfiguration, whatever id attribute it
        // carries.
        return BEAN_NAME;
    }

    @Override
    protected void doParse(Element element, @Nonnull BeanDefinitionBuilder builder) {
        if (ANNOTATION_DRIVEN.equals(element.getLocalName())) {
            // DOM getAttribute returns an empty string for a missing attribute. hasLength
            // therefore skips absent or empty values, and the property then keeps whatever value
            // the bean itself holds.
            String requestBodyTrim = element.getAttribute("request-trim");
            if (StringUtils.hasLength(requestBodyTrim)) {
                builder.addPropertyValue("requestTrim", Safes.toBoolean(requestBodyTrim, false));
            }

            String reorderXmlToEnd = element.getAttribute("reorder-xml-to-end");
            if (StringUtils.hasLength(reorderXmlToEnd)) {
                builder.addPropertyValue("reorderXmlToEnd", Safes.toBoolean(reorderXmlToEnd, true));
            }
        }
    }
}
