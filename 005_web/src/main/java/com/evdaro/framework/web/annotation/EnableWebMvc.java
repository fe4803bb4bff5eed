package com.evdaro.framework.web.annotation;

import com.evdaro.framework.web.config.CommonWebConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Importing CommonWebConfiguration makes the annotated class the import source, and its attributes
 * are read in setImportMetadata.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value={ElementType.TYPE})
@Documented
@Import(CommonWebConfiguration.class)
public @interface EnableWebMvc {

    /**
     * 是否支持 {@link  org.springframework.web.bind.annotation.RequestBody} 前台数据的前后空格去除
     *  默认 false ， 与 &lt;web:annotation-driven /&gt;配置进行统一
     */
    boolean requestTrim() default false;

    /**
     * 是否支持 xml格式 消息转换的排序
     *
     * 默认 true ， 与 &lt;web:annotation-driven /&gt;配置进行统一
     */
    boolean reorderXmlToEnd() default true;
}
