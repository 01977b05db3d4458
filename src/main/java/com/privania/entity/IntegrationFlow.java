/*
 * Field-only record of one integration change: the account, an action type, the points moved and
 * the balance after the change.
 */
package com.privania.entity;

/**
 * 积分流水（表 integrationFlow）
 */
public class IntegrationFlow {
  private Long integrationFlowId;
  private Long userId;
  private Long integrationAccountId;
  private String actionType;
  private Long integrationAmount;
  private Long currentBalance;
  private String operateTime;
}
