package org.xx.armory.service;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * 用于标注幂等的业务方法
 *
 */
@Target({ElementType.METHOD})
@Documented
public @interface Idempotent
{
    // marker;
}
