/* Stand-in for the in-house service framework (com.framework), which no registry serves. */
package com.framework.context;

import com.framework.entity.dao.EntityDao;
import com.framework.spi.entity.CodeEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import org.h2.jdbcx.JdbcConnectionPool;

/**
 * The host's context: the settings (application.properties, each overridden by the system property
 * of its name), the current request's state, the sessions, keys and verification codes.
 */
public class ApplicationContext {
  public static final ApplicationContext CTX = new ApplicationContext();
  /** The answer's code after fail(), an exception, or when the service set no code. */
  public static final int FAIL_CODE = 9999;

  private final Properties settings = new Properties();
  private final ThreadLocalManager threadLocalManager = new ThreadLocalManager();
  private final WebSessionManager webSessionManager = new WebSessionManager();
  private final Map<String, CodeEntity> codes = Collections.synchronizedMap(new HashMap<>());
  private final Map<String, String> keys = new ConcurrentHashMap<>();
  private JdbcConnectionPool dataSource;

  private ApplicationContext() {
    try (InputStream in = ApplicationContext.class.getResourceAsStream("/application.properties")) {
      settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new IllegalStateException("application.properties not readable", e);
    }
  }

  public String getSetting(String name) {
    return System.getProperty(name, settings.getProperty(name));
  }

  public synchronized Connection getConnection() throws SQLException {
    if (dataSource == null) {
      dataSource = JdbcConnectionPool.create(getSetting("jdbcUrl"), "sa", "");
    }
    return dataSource.getConnection();
  }

  public ThreadLocalManager getThreadLocalManager() {
    return threadLocalManager;
  }

  private InvocationContext invocation() {
    return threadLocalManager.getValue();
  }

  public Map<String, String> getSimpleMapParameters() {
    return invocation().getParameters();
  }

  public Long getUserId() {
    return invocation().getUserId();
  }

  public HttpSession getHttpSession() {
    return invocation().getHttpSession();
  }

  /** The DAO of a table; its entity class is the entity package plus the capitalised name. */
  @SuppressWarnings("unchecked")
  public <T> EntityDao<T> getEntityDAO(String name) {
    String className = getSetting("entityPackage") + "." + Character.toUpperCase(name.charAt(0)) + name.substring(1);
    try {
      return new EntityDao<T>(name, (Class<T>) Class.forName(className), invocation().getConnection());
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException("no entity class " + className, e);
    }
  }

  public void setMsg(String msg) {
    invocation().setMsg(msg);
  }

  public void success() {
    invocation().setCode(0);
  }

  public void fail() {
    invocation().setCode(FAIL_CODE);
  }

  public void fail(int code) {
    invocation().setCode(code);
  }

  public void setMapData(Map<String, String> mapData) {
    invocation().setMapData(mapData);
  }

  public void setEntityData(Object entity) {
    invocation().setEntityData(entity);
  }

  public String getCode(String mobile) {
    CodeEntity codeEntity = codes.get(mobile);
    return codeEntity == null ? null : codeEntity.getCode();
  }

  public void putCode(String mobile, CodeEntity codeEntity) {
    codes.put(mobile, codeEntity);
  }

  public WebSessionManager getWebSessionManager() {
    return webSessionManager;
  }

  public String getKey(String userId) {
    return keys.get(userId);
  }

  public boolean putKey(String userId, String key) {
    keys.put(userId, key);
    return true;
  }

  public String getServiceURL() {
    return getSetting("serviceURL");
  }

  public String getUploadDir() {
    return getSetting("uploadDir");
  }

  public String getUploadURL() {
    return getSetting("uploadURL");
  }

  public String getSmsUserName() {
    return getSetting("smsUserName");
  }

  public String getSmsPassword() {
    return getSetting("smsPassword");
  }

  public String getBaseSMSURL() {
    return getSetting("baseSMSURL");
  }

  public String getChannel() {
    return getSetting("channel");
  }

  public String getValidateCodeMessage() {
    return getSetting("validateCodeMessage");
  }
}
