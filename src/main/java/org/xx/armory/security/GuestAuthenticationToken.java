/*
 * Anonymous token: the user id is empty, so isGuest is true, and persist is false.
 */
package org.xx.armory.security;

/**
 * 匿名用户的认证令牌
 *
 */
public final class GuestAuthenticationToken
    extends AuthenticationToken
{
  private static final long serialVersionUID = 1L;

  /**
   * 获取用户认证令牌对象
   */
  public GuestAuthenticationToken()
  {
    // 匿名用户,userId为空,persist==false
    super("", false);
  }

}
