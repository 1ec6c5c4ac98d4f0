package org.xx.armory.bindings;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a parameter of a service method to the request value of that name.
 *
 */
@Target({ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Param {

    /**
     * @return name of the request value.
     */
    String value();

    /**
     * @return whether a text value is kept untrimmed.
     */
    boolean text() default false;

}
