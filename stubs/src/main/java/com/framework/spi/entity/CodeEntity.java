/* Stand-in for the in-house service framework (com.framework), which no registry serves. */
package com.framework.spi.entity;

/** A verification code sent to a mobile. */
public class CodeEntity {
  private String code;
  private long createTime;

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public void setCreateTime(long createTime) {
    this.createTime = createTime;
  }
}
