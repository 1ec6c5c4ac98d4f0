package org.xx.armory.commons;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a class whose instances must not be shared between threads.
 *
 */
@Target({ElementType.TYPE})
@Documented
public @interface NotThreadSafe {
}
