package org.xx.armory.service;

import java.lang.reflect.Method;

import org.xx.armory.bindings.BoundParamCollection;
import org.xx.armory.rpc.RpcRequest;
import org.xx.armory.rpc.RpcResponse;

/**
 * 实现业务逻辑的方法调用
 *
 */
public interface Invocation
{
  /**
   * 获取rpc请求对象
   *
   * @return rpc请求;
   */
  RpcRequest getRequest();

  /**
   * 获取rpc响应对象
   *
   * @return rpc响应;
   */
  RpcResponse getResponse();

  /**
   * 获取业务方法的对象实例
   *
   * @return 业务方法所在业务对象的实例;
   */
  Object getObject();

  /**
   * 获取业务方法
   *
   * @return Java {@link Method}对象,表示此对象实例的业务方法;
   */
  Method getMethod();

  /**
   * 返回此方法要求的权限
   *
   * @return 此方法要求的权限;
   */
  int[] getPermission();

  /**
   * 执行此方法
   *
   * @param params  请求参数;
   * @param context 业务方法调用的上下文;
   *
   * @return 方法返回对象,可以是单个对象、字符串、数据对象等;
   *
   * @throws Throwable 异常声明,业务方法内部的异常;
   */
  Object execute(BoundParamCollection params, ServiceContext context) throws Throwable;
}
