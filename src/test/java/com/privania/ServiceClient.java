/*
 * Test client that, on first use of the class, picks free ports, points the program's settings at
 * them through system properties, and starts the program with Launcher.start in this JVM. Every
 * test class therefore shares one running program. call posts an act name and a JSON request to
 * ServiceServlet as a form. upload sends the same request plus one file as multipart, and get
 * fetches any URL as bytes. The other helpers build request data, pull code and data fields out of
 * answers, and create users, mobiles and SMS codes from unique values.
 */
package com.privania;

import com.framework.server.Launcher;
import com.framework.server.SmsGatewayStub;
import com.framework.utils.JsonUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Starts the program once on free ports and calls its services over HTTP as a client does. */
public final class ServiceClient {
  public static final String BASE;
  private static final HttpClient HTTP = HttpClient.newHttpClient();
  /**
   * Shared counter behind unique, newMobile and the multipart boundaries. It is atomic, so
   * concurrent callers still get distinct values.
   */
  private static final AtomicInteger COUNTER = new AtomicInteger();

  static {
    try {
      int port = freePort();
      BASE = "http://localhost:" + port + "/YinPiao";
      // These properties must be set before Launcher.start, which runs last. MailManager replaces
      // a mail.properties key with a system property of the same name, which is how mail.smtp.port
      // reaches it.
      System.setProperty("port", String.valueOf(port));
      System.setProperty("uploadURL", BASE + "/upload/");
      System.setProperty("serviceURL", BASE + "/ServiceServlet");
      System.setProperty("uploadDir", Files.createTempDirectory("upload").toString());
      // SMS and SMTP each get their own free port, separate from the program's HTTP port.
      System.setProperty("baseSMSURL", "http://localhost:" + freePort() + "/sms");
      System.setProperty("mail.smtp.port", String.valueOf(freePort()));
      Launcher.start();
    } catch (Exception e) {
      // A failure here leaves the class unusable: after this error, every later use throws
      // NoClassDefFoundError.
      throw new ExceptionInInitializerError(e);
    }
  }

  private ServiceClient() {
  }

  private static int freePort() throws IOException {
    // Binding port 0 lets the operating system choose a port. The number is read and the socket
    // closed, so that the program can bind the port itself.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** A number no other call of this run gets, for unique names and mobiles. */
  public static int unique() {
    return COUNTER.incrementAndGet();
  }

  /** A request's data from name, value pairs. */
  public static Map<String, String> data(String... pairs) {
    Map<String, String> data = new LinkedHashMap<>();
    // Pairs are read two at a time. An odd count throws ArrayIndexOutOfBoundsException on the last
    // name. A repeated name keeps its first position but the later value.
    for (int i = 0; i < pairs.length; i += 2) {
      data.put(pairs[i], pairs[i + 1]);
    }
    return data;
  }

  public static JsonObject call(String act, Map<String, String> data) {
    // act is sent as is, and only the request JSON is URL-encoded. For example, data("mobile","1")
    // sends request={"encryptType":"1","data":{"mobile":"1"}} in encoded form.
    String form = "act=" + act + "&request=" + URLEncoder.encode(request(data), StandardCharsets.UTF_8);
    return send(HttpRequest.newBuilder(URI.create(BASE + "/ServiceServlet"))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form)));
  }

  /** Calls an upload service with a multipart form: the request field and one file. */
  public static JsonObject upload(String act, Map<String, String> data, String fileName, byte[] contents) {
    // Each call gets a fresh boundary from the counter.
    String boundary = "----boundary" + unique();
    // head holds the request part and the headers of the file part. The contents follow unchanged,
    // and tail closes the body with the final boundary.
    byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"request\"\r\n\r\n" + request(data)
        + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
    byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
    // In an upload, act travels in the query string, while the request JSON goes in a form part.
    return send(HttpRequest.newBuilder(URI.create(BASE + "/ServiceServlet?act=" + act))
        .header("Content-Type", "multipart/form-data; boundary=" + boundary)
        .POST(HttpRequest.BodyPublishers.concat(HttpRequest.BodyPublishers.ofByteArray(head),
            HttpRequest.BodyPublishers.ofByteArray(contents), HttpRequest.BodyPublishers.ofByteArray(tail))));
  }

  private static String request(Map<String, String> data) {
    // Wraps the data in the envelope with encryptType fixed at "1". Gson writes the map in its
    // LinkedHashMap order.
    return "{\"encryptType\":\"1\",\"data\":" + JsonUtils.GSON.toJson(data) + "}";
  }

  private static JsonObject send(HttpRequest.Builder request) {
    // The body must be a JSON object. Anything else makes JsonParser or getAsJsonObject throw.
    return JsonParser.parseString(send(request.build(), HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
  }

  public static HttpResponse<byte[]> get(String url) {
    return send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  private static <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> handler) {
    try {
      return HTTP.send(request, handler);
    } catch (IOException | InterruptedException e) {
      // Checked I/O and interrupt failures become IllegalStateException, so tests need no throws
      // clauses.
      throw new IllegalStateException(e);
    }
  }

  public static int code(JsonObject answer) {
    // A missing code member makes get return null, and getAsInt then throws NullPointerException.
    return answer.get("code").getAsInt();
  }

  public static String field(JsonObject answer, String name) {
    // Values come back as text even when they are numeric, such as userId. A missing data object
    // or member throws.
    return answer.getAsJsonObject("data").get(name).getAsString();
  }

  /** Logs in a new qq user and answers its session. */
  public static String newThirdPartyUser() {
    // thirdPartyType 2 with an account name never used before, so otherLogin creates a new user on
    // every call.
    return field(call("otherLogin", data("thirdPartyType", "2", "account", "user" + unique())), "session");
  }

  /** Has verifySmsSenderService send a code to the mobile; answers the code the SMS gateway received. */
  public static String smsCode(String mobile) {
    call("verifySmsSenderService", data("mobile", mobile));
    // The gateway's last message for the mobile is read right after the send call, so the code
    // returned belongs to this request.
    return codeSentTo(mobile);
  }

  public static String codeSentTo(String mobile) {
    // Takes the first run of six digits in the last message the gateway got for that mobile, or
    // null if there is none.
    Matcher matcher = Pattern.compile("\\d{6}").matcher(SmsGatewayStub.lastContent(mobile));
    return matcher.find() ? matcher.group() : null;
  }

  /** A mobile number no other call of this run gets. */
  public static String newMobile() {
    // Eleven digits: 1380, then the counter padded to seven digits. For example, unique 42 gives
    // 13800000042.
    return String.format("1380%07d", unique());
  }

  /** The userAccountList or accountFlowList that inquireUserAccountAndFlowList answers. */
  public static JsonArray accountList(String session, String name) {
    // The list arrives as a JSON string inside data, so it is parsed a second time.
    String json = field(call("inquireUserAccountAndFlowList", data("session", session)), name);
    return JsonParser.parseString(json).getAsJsonArray();
  }

  public static JsonObject userInfo(String session) {
    return call("inquireUserInfoList", data("session", session));
  }
}
