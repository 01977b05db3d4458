/*
 * Eager singleton registry that maps channel names to SmsApi instances. Only the HTTP channel is
 * registered, under HttpSmsApi.CHANNEL. The map is filled in the constructor and never changed
 * afterwards, and an unknown name returns null.
 */
package com.privania.sms.manager;

import com.privania.sms.api.HttpSmsApi;
import com.privania.sms.api.SmsApi;

import java.util.HashMap;
import java.util.Map;

/**
 * 按名称管理短信通道
 */
public class SmsManager {

  private static final SmsManager INSTANCE = new SmsManager();

  private final Map<String, SmsApi> channels = new HashMap<String, SmsApi>();

  private SmsManager() {
    channels.put(HttpSmsApi.CHANNEL, new HttpSmsApi());
  }

  public static SmsManager getInstance() {
    return INSTANCE;
  }

  /**
   * 取得指定名称的短信通道，没有时为null
   */
  public SmsApi getChannel(String name) {
    return channels.get(name);
  }
}
