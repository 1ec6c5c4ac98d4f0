package org.xx.armory.service;

/**
 * 服务或方法不可访问的异常(未初始化、未启动...)
 *
 */
public class ServiceNotAccessibleException
    extends ServiceException
{

  /**
   * All constructors only delegate to ServiceException. Catching this type separates it from other
   * ServiceException cases.
   */
  private static final long serialVersionUID = 1L;

  /**
   * 构造异常
   *
   * @param message 异常的描述;
   */
  public ServiceNotAccessibleException(String message)
  {
    super(message);
  }

  /**
   * 构造异常
   *
   * @param cause 异常原因,表示为一个其它的异常类实体;
   */
  public ServiceNotAccessibleException(Throwable cause)
  {
    super(cause);
  }

  /**
   * 构造异常
   *
   * @param message 异常的描述;
   * @param cause   异常原因,表示为一个老的异常类实体;
   */
  public ServiceNotAccessibleException(String message, Throwable cause)
  {
    super(message, cause);
  }

}
