/*
 * Stages of a task log entry, each holding a numeric code that is exposed as both long and int.
 */
package org.xx.armory.service;

import org.xx.armory.commons.ValueEnum;

/**
 * 任务日志的记录阶段
 *
 */
public enum TaskLogStage
    implements ValueEnum
{

  /**
   * 任务开始
   */
  START(1),

  /**
   * 任务结束
   */
  FINISH(2);

  long value;

  TaskLogStage(long value)
  {
    this.value = value;
  }

  public int value()
  {
    // Narrowing to int is exact for the codes 1 and 2 defined here.
    return (int) value;
  }

  @Override
  public long longValue()
  {
    return value;
  }

}
