/* Stand-in for the in-house service framework (com.framework), which no registry serves. */
package com.framework.server;

import com.framework.annotation.ServiceConfig;
import com.framework.context.ApplicationContext;
import com.framework.context.InvocationContext;
import com.framework.entity.FileEntity;
import com.framework.enumeration.LoginEnum;
import com.framework.enumeration.UploadEnum;
import com.framework.exception.RollBackException;
import com.framework.service.api.Service;
import com.framework.utils.JsonUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the service of the request's act in one transaction and answers {"code","msg","data"}.
 * Requests and answers are plain JSON: nothing is encrypted, decrypted or signature-checked.
 */
public class ServiceServlet extends HttpServlet {
  /** The answer's code when a login-only service is called without a valid session. */
  public static final int LOGIN_REQUIRED_CODE = 9001;
  /** The answer's code for an unknown act or a request that is not JSON. */
  public static final int BAD_REQUEST_CODE = 9002;

  private static final Logger logger = LoggerFactory.getLogger(ServiceServlet.class);
  private static final ApplicationContext CTX = ApplicationContext.CTX;
  private final Map<String, ServiceLoader.Provider<Service>> services = new HashMap<>();

  @Override
  public void init() {
    ServiceLoader.load(Service.class).stream()
        .forEach(provider -> services.put(provider.type().getAnnotation(ServiceConfig.class).act(), provider));
  }

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    request.setCharacterEncoding("UTF-8");
    ServiceLoader.Provider<Service> provider = services.get(request.getParameter("act"));
    Map<String, Object> answer;
    if (provider == null) {
      answer = answer(BAD_REQUEST_CODE, "unknown act", null);
    } else {
      try {
        answer = run(provider, request);
      } catch (RuntimeException e) {
        logger.warn("bad request", e);
        answer = answer(BAD_REQUEST_CODE, "request is not JSON", null);
      }
    }
    response.setContentType("application/json;charset=UTF-8");
    response.getWriter().write(JsonUtils.GSON.toJson(answer));
  }

  private Map<String, Object> run(ServiceLoader.Provider<Service> provider, HttpServletRequest request)
      throws IOException, ServletException {
    ServiceConfig config = provider.type().getAnnotation(ServiceConfig.class);
    List<FileEntity> files = new ArrayList<>();
    String contentType = request.getContentType();
    if (config.upload() == UploadEnum.YES && contentType != null && contentType.startsWith("multipart/")) {
      for (Part part : request.getParts()) {
        if (part.getSubmittedFileName() != null) {
          files.add(new FileEntity(part.getSubmittedFileName(), part.getInputStream().readAllBytes()));
        }
      }
    }
    Map<String, String> parameters = parameters(request.getParameter("request"));
    long userId = CTX.getWebSessionManager().getUserId(parameters.get("session"));
    if (config.requireLogin() == LoginEnum.REQUIRE && userId == 0) {
      return answer(LOGIN_REQUIRED_CODE, "请先登录", null);
    }
    try (Connection connection = CTX.getConnection()) {
      connection.setAutoCommit(false);
      InvocationContext invocation =
          new InvocationContext(parameters, userId, request.getSession(), files, connection);
      CTX.getThreadLocalManager().setValue(invocation);
      try {
        provider.get().execute();
        connection.commit();
      } catch (RuntimeException e) {
        connection.rollback();
        Integer code = e instanceof RollBackException ? ((RollBackException) e).getCode() : null;
        logger.warn("act {} rolled back", config.act(), e);
        invocation.setCode(code == null ? ApplicationContext.FAIL_CODE : code);
        invocation.setMsg(e instanceof RollBackException ? e.getMessage() : "操作失败");
      } finally {
        CTX.getThreadLocalManager().setValue(null);
      }
      Integer code = invocation.getCode();
      return answer(code == null ? ApplicationContext.FAIL_CODE : code, invocation.getMsg(), invocation.getMapData());
    } catch (SQLException e) {
      throw new ServletException(e);
    }
  }

  /** The entries of the request's data object, as text. */
  private static Map<String, String> parameters(String request) {
    Map<String, String> parameters = new HashMap<>();
    if (request == null || request.isEmpty()) {
      return parameters;
    }
    JsonObject data = JsonParser.parseString(request).getAsJsonObject().getAsJsonObject("data");
    if (data != null) {
      for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
        JsonElement value = entry.getValue();
        if (!value.isJsonNull()) {
          parameters.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
      }
    }
    return parameters;
  }

  private static Map<String, Object> answer(int code, String msg, Map<String, String> data) {
    Map<String, Object> answer = new LinkedHashMap<>();
    answer.put("code", code);
    answer.put("msg", msg == null ? "" : msg);
    answer.put("data", data);
    return answer;
  }
}
