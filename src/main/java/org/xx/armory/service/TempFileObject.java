/*
 * Holds a temporary or uploaded file as a trimmed, non-blank name and its bytes, and NONE stands
 * for an empty upload.
 */
package org.xx.armory.service;

import org.xx.armory.commons.Validators;

/**
 * 用于表述一个临时文件的类型
 *
 */
public final class TempFileObject
{

  /**
   * 用来表示上传文件为空
   */
  public static final TempFileObject NONE = new TempFileObject("dummy", null);

  private final String name;
  private final byte[] content;

  /**
   * 构造一个临时文件对象
   *
   * @param fileName 临时文件名;
   * @param content  临时文件的内容;
   */
  public TempFileObject(String fileName, byte[] content)
  {
    this.name = Validators.notBlank(fileName, "fileName").trim();
    // Null content becomes an empty array, so getContent never returns null and NONE has size 0.
    this.content = content == null ? new byte[0] : content;
  }

  public final String getName()
  {
    return name;
  }

  public final byte[] getContent()
  {
    // Returns the stored array itself, so any change the caller makes to it shows up in this
    // object.
    return content;
  }

  public final long getSize()
  {
    return content.length;
  }

}
