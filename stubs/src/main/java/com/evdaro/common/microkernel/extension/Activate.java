// Small working replacement for the maker's microkernel library.
package com.evdaro.common.microkernel.extension;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Groups an extension so that {@link ServiceLoader#getActivate} returns it for those groups.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Activate {

    String[] group() default {};
}
