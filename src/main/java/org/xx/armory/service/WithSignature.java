package org.xx.armory.service;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用此注解标注的业务方法,框架会对请求参数进行签名验证
 *
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface WithSignature
{

  /**
   * 参与签名的参数名
   */
  String[] paramNames() default {};

  /**
   * 签名参数所用参数名;
   */
  String signatureName() default "signature";

}
