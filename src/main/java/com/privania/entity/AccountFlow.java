/*
 * Field-only record of one account flow: two accounts, each by id and number, a direction, an
 * amount, the balances both accounts have after it, and a time as text.
 */
package com.privania.entity;

/**
 * 账户流水（表 accountFlow）
 */
public class AccountFlow {
  private Long accountFlowId;
  private Long userId;
  private Long firstAccountId;
  private String firstAccountNo;
  private Long secondAccountId;
  private String secondAccountNo;
  private Integer accountDirection;
  private Double amount;
  private Double currentFirstAccountBalance;
  private Double currentSecondAccountBalance;
  private String operateTime;
}
