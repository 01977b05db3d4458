package com.privania.sms.api;

import java.util.Map;

/**
 * 短信通道
 */
public interface SmsApi {

  /**
   * 向短信网关发送短信
   *
   * @param targetApi 短信网关地址
   * @param parameters 短信参数（userName、password、mobile、content、mobileCount、pszSubPort）
   * @return 网关接受时为true
   */
  boolean sendSms(String targetApi, Map<String, String> parameters);
}
