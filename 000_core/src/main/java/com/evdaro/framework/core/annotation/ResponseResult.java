package com.evdaro.framework.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Answers a handler method, or every method of a class, as {code, data, msg} JSON; an empty key
 * keeps the default name.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ResponseResult {

    boolean enable() default true;

    /** the request parameter that names a JSONP callback */
    String callback() default "callback";

    // Keys of the three JSON fields. The attribute names are public, so renaming statueKey breaks
    // every use of it.
    String statueKey() default "code";

    String resultKey() default "data";

    String messageKey() default "msg";
}
