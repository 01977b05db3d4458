/*
 * Field-only record that pairs a user with a remind type and a remind action type.
 */
package com.privania.entity;

/**
 * 提醒设置（表 remindSettting）
 */
public class RemindSettting {
  private Long remindSetttingId;
  private Long userId;
  private Integer remindType;
  private Integer remindActionType;
}
