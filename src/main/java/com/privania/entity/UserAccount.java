/*
 * Read-only view of a user account: id, number, balance and payment password have getters. Status,
 * type, owner and creation time have none. The balance is a Double that can hold null.
 */
package com.privania.entity;

/**
 * 用户账户（表 userAccount）
 */
public class UserAccount {
  private Long accountId;
  private Long userId;
  private String accountNo;
  private Integer accountStatus;
  private Integer accountType;
  private Double accountBalance;
  private String accountPassword;
  private String createTime;

  public Long getAccountId() {
    return accountId;
  }

  public String getAccountNo() {
    return accountNo;
  }

  public Double getAccountBalance() {
    return accountBalance;
  }

  public String getAccountPassword() {
    return accountPassword;
  }
}
