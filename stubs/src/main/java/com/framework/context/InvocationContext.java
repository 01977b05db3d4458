/* Stand-in for the in-house service framework (com.framework), which no registry serves. */
package com.framework.context;

import com.framework.entity.FileEntity;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

/** One request's state: its parameters, user, files and transaction, and the answer being built. */
public class InvocationContext {
  private final Map<String, String> parameters;
  private final long userId;
  private final HttpSession httpSession;
  private final List<FileEntity> fileList;
  private final Connection connection;
  private Integer code;
  private String msg;
  private Map<String, String> mapData;
  private Object entityData;

  public InvocationContext(Map<String, String> parameters, long userId, HttpSession httpSession,
      List<FileEntity> fileList, Connection connection) {
    this.parameters = parameters;
    this.userId = userId;
    this.httpSession = httpSession;
    this.fileList = fileList;
    this.connection = connection;
  }

  public Map<String, String> getParameters() {
    return parameters;
  }

  public long getUserId() {
    return userId;
  }

  public HttpSession getHttpSession() {
    return httpSession;
  }

  public List<FileEntity> getFileList() {
    return fileList;
  }

  public Connection getConnection() {
    return connection;
  }

  public Integer getCode() {
    return code;
  }

  public void setCode(Integer code) {
    this.code = code;
  }

  public String getMsg() {
    return msg;
  }

  public void setMsg(String msg) {
    this.msg = msg;
  }

  public Map<String, String> getMapData() {
    return mapData;
  }

  public void setMapData(Map<String, String> mapData) {
    this.mapData = mapData;
  }

  public void setEntityData(Object entityData) {
    this.entityData = entityData;
  }
}
