// Small working replacement for the maker's microkernel library.
package com.evdaro.common.microkernel.auto;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Registers the class as the extension {@code name} of {@code spi}: {@link AutoServiceProcessor}
 * lists it in {@code META-INF/services/<spi>} at compile time.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AutoService {

    Class<?> spi();

    String name();
}
