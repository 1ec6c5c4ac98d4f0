/*
 * Holds the identity for one request: a trimmed user id, whether the user is anonymous and whether
 * the token should persist, plus the name-value entries inherited from NameObjectBag. Only the
 * user id decides equality and hashing, so two tokens for the same user are equal whatever entries
 * or persist flag they carry. A blank id marks a guest, and guest() returns the anonymous
 * subclass.
 */
package org.xx.armory.security;

import java.io.Serializable;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.xx.armory.commons.NameObjectBag;
import org.xx.armory.commons.Validators;

/**
 * 用户认证令牌
 *
 */
public class AuthenticationToken
    extends NameObjectBag
    implements Serializable
{

  private static final long serialVersionUID = 1L;
  private final String userId;
  private final boolean guest;
  private final boolean persist;

  /**
   * 根据指定的id获取令牌对象
   *
   * @param userId 用户id
   */
  public AuthenticationToken(String userId)
  {
    this(userId, false);
  }

  /**
   * 根据指定的id获取令牌对象
   *
   * @param userId  用户id
   * @param persist 是否持久化
   */
  public AuthenticationToken(String userId, boolean persist)
  {
    this.userId = StringUtils.trimToEmpty(userId);
    // Tested on the raw argument, so null, empty or all-space ids all make a guest, and userId is
    // then stored as an empty string.
    this.guest = StringUtils.isBlank(userId);
    this.persist = persist;
  }

  /**
   * 获取匿名的用户认证令牌
   */
  public static AuthenticationToken guest()
  {
    return new GuestAuthenticationToken();
  }

  public final String getUserId()
  {
    return userId;
  }

  public final boolean isPersist()
  {
    return persist;
  }

  public final boolean isGuest()
  {
    return guest;
  }

  /**
   * 清理key的前缀
   *
   * @param prefix key的前缀
   */
  public final void clearByPrefix(String prefix)
  {
    final String prefix_ = Validators.notBlank(prefix, "prefix").trim();
    // Keys are collected into an array before any removal, so the bag is not changed while the
    // stream walks it; with prefix tmp. the keys tmp.a and tmp.b are removed and other.c stays.
    final String[] keys = StreamSupport.stream(spliterator(), false).filter(key -> key.startsWith(prefix_))
                                       .toArray(String[]::new);
    for (final String key : keys) remove(key);
  }

  @Override
  public final int hashCode()
  {
    return userId == null ? 0 : userId.hashCode();
  }

  @Override
  public final boolean equals(Object obj)
  {
    if (this == obj) return true;
    if (obj == null) return false;
    // instanceof accepts subclasses, so a GuestAuthenticationToken equals any other token whose
    // user id is empty.
    if (!(obj instanceof AuthenticationToken)) return false;
    final AuthenticationToken other = (AuthenticationToken) obj;
    if (userId == null)
    {
      return other.userId == null;
    } else
    {
      return userId.equals(other.userId);
    }
  }

  @Override
  public String toString()
  {
    // For user u1 with persist set and two entries this gives AuthenticationToken{user-id=u1,
    // persist,size=2}.
    return getClass().getSimpleName() + "{user-id=" + userId + ", " + (persist ? "persist," : "") + "size=" + size()
        + "}";
  }

}
