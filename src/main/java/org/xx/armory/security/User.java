/*
 * Holds a trimmed user name, an enabled flag and properties sorted by key in a TreeMap. The
 * constructor adds properties through put, so it drops blank keys just as put does.
 */
package org.xx.armory.security;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 用户及其属性
 *
 */
public final class User
{

  private final String name;
  private final boolean enabled;
  private final Map<String, Object> properties = new TreeMap<>();

  /**
   * @param name       用户名;
   * @param enabled    是否启用;
   * @param properties 用户属性,可以为 null;
   */
  public User(String name, boolean enabled, Map<String, Object> properties)
  {
    this.name = StringUtils.trimToEmpty(name);
    this.enabled = enabled;
    if (properties != null) properties.forEach(this::put);
  }

  public String getName()
  {
    return name;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public Map<String, Object> getProperties()
  {
    // Returns the live map, so changes made through it bypass put's blank-key check.
    return properties;
  }

  /**
   * 设置属性,key 为空白时不保存
   *
   * @param key   属性名;
   * @param value 属性值;
   */
  public void put(String key, Object value)
  {
    // Skipping blank keys also keeps null out of the TreeMap, whose natural ordering cannot
    // compare null.
    if (StringUtils.isBlank(key)) return;
    properties.put(key, value);
  }

  public Set<Map.Entry<String, Object>> entrySet()
  {
    return properties.entrySet();
  }

  @Override
  public String toString()
  {
    return "User{name=" + name + ", enabled=" + enabled + ", properties=" + properties + "}";
  }

}
