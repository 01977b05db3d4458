/*
 * Field-only record of one sensitive word with its name and an integer status.
 */
package com.privania.entity;

/**
 * 敏感词（表 sensitiveWords）
 */
public class SensitiveWords {
  private Long sensitiveWordsId;
  private String sensitiveWordName;
  private Integer sensitiveWordStatus;
}
