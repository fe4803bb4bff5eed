/*
 * Declares, at runtime, the path patterns a RequestHandler serves and the scope they belong to.
 * DefaultRequestHandlerRegistry reads it on register and unregister and rejects a handler that
 * lists no patterns.
 */
package com.evdaro.framework.webflux.service.handler.annotation;

import com.evdaro.framework.core.common.pojo.enums.CodeEnum;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface MatchingPattern {

    /**
     * 匹配模式
     *
     * @return String[]
     */
    String[] value() default {};

    /**
     * 作用域
     *
     * @return 作用域
     */
    Scope scope() default Scope.INTRANET;

    // Each constant carries a fixed code exposed through CodeEnum. Handlers are stored per scope,
    // and ServiceWatcher looks up only INTRANET.
    enum Scope implements CodeEnum<Scope> {

        /**
         * 内部请求
         */
        INTRANET(0),

        /**
         * 全局范围
         */
        GLOBAL(1);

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
