/*
 * Detail record of one user, made mostly of text fields, including the validation flags, the
 * spread code URL and the icon URL. Only the id and the icon URL have accessors. Other fields
 * reach callers through toMap, which turns the whole record into a name-to-text map using
 * ConverterUtils.
 */
package com.privania.entity;

import com.framework.utils.ConverterUtils;

import java.util.Collections;
import java.util.Map;

/**
 * 用户详细信息（表 userInfo）
 */
public class UserInfo {
  private Long userInfoId;
  private Long userId;
  private String monthIncome;
  private String realName;
  private String idType;
  private String idNO;
  private String mobile;
  private String email;
  private String sex;
  private String birthday;
  private String degree;
  private String school;
  private String isMarried;
  private String address;
  private String industryType;
  private String companySize;
  private String postion;
  private String isIDNoValidation;
  private String isMobileValidation;
  private String isEmailValidation;
  private String spreadLink;
  private String spreadDimissionCode;
  private String source;
  private String terminal;
  private String iconURL;
  private String questionnaireScore;
  private String androidRegisterID;
  private String iphoneRegisterID;
  private String updateTime;
  private String createTime;

  public Long getUserInfoId() {
    return userInfoId;
  }

  public String getIconURL() {
    return iconURL;
  }

  public void setIconURL(String iconURL) {
    this.iconURL = iconURL;
  }

  /** 已有值的字段，字段名到文本值 */
  public Map<String, String> toMap() {
    // ConverterUtils.toMapList works on lists, so this record is wrapped in a one-element list.
    // The map for this record is then the first and only element, taken back with get(0).
    return ConverterUtils.toMapList(Collections.singletonList(this)).get(0);
  }
}
