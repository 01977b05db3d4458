/*
 * Integration account record that exposes only its id and point balance; the balance is a
 * whole-number Long, unlike the Double money balances of user accounts.
 */
package com.privania.entity;

/**
 * 积分账户（表 integrationAccount）
 */
public class IntegrationAccount {
  private Long integrationAccountId;
  private Long userId;
  private Long integrationBalance;
  private String createTime;

  public Long getIntegrationAccountId() {
    return integrationAccountId;
  }

  public Long getIntegrationBalance() {
    return integrationBalance;
  }
}
