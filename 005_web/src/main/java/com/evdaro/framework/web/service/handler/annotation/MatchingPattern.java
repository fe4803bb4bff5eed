/*
 * Marks a RequestHandler with the URL patterns it serves and the scope they are registered under;
 * it is read at runtime when handlers are registered.
 */
package com.evdaro.framework.web.service.handler.annotation;

import com.evdaro.framework.core.common.pojo.enums.CodeEnum;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target ({ElementType.TYPE, ElementType.METHOD})
public @interface MatchingPattern {

    // Empty by default, but DefaultRequestHandlerRegistry rejects a handler whose value is empty.
    String[] value() default {};

    Scope scope() default Scope.INTRANET;

    enum Scope implements CodeEnum<Scope> {
        /**
         * 内部
         */
        INTRANET(0),
        /**
         * 全局
         */
        GLOBAL(1);

        /**
         * Numeric code exposed through CodeEnum: 0 for INTRANET, 1 for GLOBAL.
         */
        private int code;

        Scope(int code) {
            this.code = code;
        }

        @Override
        public int getCode() {
            return code;
        }
    }
}
