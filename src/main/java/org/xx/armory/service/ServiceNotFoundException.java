/*
 * ServiceException subtype for a business method that cannot be found.
 */
package org.xx.armory.service;

/**
 * 找不到业务方法的异常
 *
 */
public class ServiceNotFoundException
    extends ServiceException
{

  private static final long serialVersionUID = 1L;

  public ServiceNotFoundException(String message)
  {
    super(message);
  }

  public ServiceNotFoundException(String message, Throwable cause)
  {
    super(message, cause);
  }

}
