/* Stand-in for the in-house service framework (com.framework), which no registry serves. */
package com.framework.exception;

/** Rolls the request's transaction back; its code, when given, becomes the answer's code. */
public class RollBackException extends RuntimeException {
  private final Integer code;

  public RollBackException(String message) {
    this(message, null);
  }

  public RollBackException(String message, int code) {
    this(message, Integer.valueOf(code));
  }

  private RollBackException(String message, Integer code) {
    super(message);
    this.code = code;
  }

  public Integer getCode() {
    return code;
  }
}
