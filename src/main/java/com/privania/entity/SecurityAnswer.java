/*
 * Field-only record that links a security answer id to a user id.
 */
package com.privania.entity;

/**
 * 密保答案（表 securityAnswer）
 */
public class SecurityAnswer {
  private Long securityAnswerId;
  private Long userId;
}
