/*
 * Stand-in for the SMS gateway, which can't be had here: takes the form that the project's HTTP
 * SmsApi posts, prints each message's mobile and content to the log and answers 200; a message
 * without mobile or content is refused with 400.
 */
package com.framework.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsGatewayStub extends HttpServlet {
  private static final Logger logger = LoggerFactory.getLogger(SmsGatewayStub.class);
  private static final Map<String, String> LAST_CONTENTS = new ConcurrentHashMap<>();

  public static Server start(int port) throws Exception {
    Server server = new Server(new InetSocketAddress("localhost", port));
    ServletHandler handler = new ServletHandler();
    handler.addServletWithMapping(SmsGatewayStub.class, "/*");
    server.setHandler(handler);
    server.start();
    return server;
  }

  /** The content of the last message to the mobile, null when none came. */
  public static String lastContent(String mobile) {
    return LAST_CONTENTS.get(mobile);
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    request.setCharacterEncoding("UTF-8");
    String mobile = request.getParameter("mobile");
    String content = request.getParameter("content");
    if (mobile == null || mobile.isEmpty() || content == null || content.isEmpty()) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "mobile and content are required");
      return;
    }
    logger.info("SMS to {}: {}", mobile, content);
    LAST_CONTENTS.put(mobile, content);
  }
}
