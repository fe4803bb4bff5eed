/*
 * Binds the annotation-driven element of this handler's namespace to
 * AnnotationDrivenBeanDefinitionParser when Spring initialises the handler.
 */
package com.evdaro.framework.web.config;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public class WebNamespaceHandler extends NamespaceHandlerSupport {

    @Override
    public void init() {
        registerBeanDefinitionParser(AnnotationDrivenBeanDefinitionParser.ANNOTATION_DRIVEN, new AnnotationDrivenBeanDefinitionParser());
    }
}
