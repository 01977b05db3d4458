/*
 * Sends an SMS by posting every given parameter to the gateway address as a UTF-8 URL-encoded
 * form, and treats only status 200 as acceptance. The response body is discarded. An I/O failure
 * is logged and returns false. An interruption restores the thread's interrupt flag and also
 * returns false. All instances share one HttpClient.
 */
package com.privania.sms.api;

import com.frameworkLog.factory.LogFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;

/**
 * 以HTTP表单POST方式发送短信的通道，网关应答200即为成功
 */
public class HttpSmsApi implements SmsApi {

  /** 该通道的名称，与配置中的channel一致 */
  public static final String CHANNEL = "http";

  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  private Logger logger = LogFactory.getInstance().getLogger(HttpSmsApi.class);

  public boolean sendSms(String targetApi, Map<String, String> parameters) {
    StringBuilder form = new StringBuilder();
    for (Map.Entry<String, String> entry : parameters.entrySet()) {
      if (form.length() > 0) {
        form.append('&');
      }
      // Keys and values are encoded separately, so an & or = inside a value cannot split a pair.
      // String.valueOf turns a null value into the text "null" instead of failing.
      form.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
          .append(URLEncoder.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8));
    }
    HttpRequest request = HttpRequest.newBuilder(URI.create(targetApi))
        .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
    try {
      // Any other status, including other 2xx codes, counts as rejected. The body is never read.
      return CLIENT.send(request, HttpResponse.BodyHandlers.discarding()).statusCode() == 200;
    } catch (IOException ex) {
      logger.error("短信发送失败", ex);
      return false;
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      return false;
    }
  }
}
