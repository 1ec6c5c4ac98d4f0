/*
 * Unchecked failure of a business method, carrying a message, a cause or both.
 */
package org.xx.armory.service;

/**
 * 业务方法执行失败的异常
 *
 */
public class ServiceException
    extends RuntimeException
{

  private static final long serialVersionUID = 1L;

  public ServiceException(String message)
  {
    super(message);
  }

  public ServiceException(Throwable cause)
  {
    super(cause);
  }

  public ServiceException(String message, Throwable cause)
  {
    super(message, cause);
  }

}
