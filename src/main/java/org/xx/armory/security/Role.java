/*
 * Immutable role record. The constructor trims the name, title and description and turns null into
 * an empty string, so the getters never return null.
 */
package org.xx.armory.security;

import org.apache.commons.lang3.StringUtils;

/**
 * 角色
 *
 */
public final class Role
{

  private final String name;
  private final String title;
  private final String description;
  private final boolean enabled;

  public Role(String name, String title, String description, boolean enabled)
  {
    this.name = StringUtils.trimToEmpty(name);
    this.title = StringUtils.trimToEmpty(title);
    this.description = StringUtils.trimToEmpty(description);
    this.enabled = enabled;
  }

  public String getName()
  {
    return name;
  }

  public String getTitle()
  {
    return title;
  }

  public String getDescription()
  {
    return description;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

}
