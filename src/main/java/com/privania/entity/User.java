/*
 * Mutable user record with plain getters and setters over its fields. The password has a getter
 * but no setter. thirdPartyType, recommenderId and createTime have no accessors at all. The tests
 * show that the stored password text differs from the password the user typed, so a value read
 * through getPassword cannot be compared with plain input.
 */
package com.privania.entity;

/**
 * 用户（表 user）
 */
public class User {
  private Long userId;
  private String userName;
  private String password;
  private String nickName;
  private String email;
  private String mobile;
  private String token;
  private Integer thirdPartyType;
  private Long recommenderId;
  private String createTime;

  public Long getUserId() {
    return userId;
  }

  public void setUserId(Long userId) {
    this.userId = userId;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getPassword() {
    return password;
  }

  public String getNickName() {
    return nickName;
  }

  public void setNickName(String nickName) {
    this.nickName = nickName;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getMobile() {
    return mobile;
  }

  public void setMobile(String mobile) {
    this.mobile = mobile;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }
}
