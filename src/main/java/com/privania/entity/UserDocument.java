/*
 * Field-only record of one uploaded user document: owner, numeric type, URL and creation time.
 */
package com.privania.entity;

/**
 * 认证文件（表 userDocument）
 */
public class UserDocument {
  private Long userDocumentId;
  private Long userId;
  private Integer userDocumentType;
  private String userDocumentURL;
  private String createTime;
}
