/* Stand-in for the in-house service framework (com.framework), which no registry serves. */
package com.framework.spi.entity;

/** The session that login handed out to a user. */
public class SessionEntity {
  private String session;
  private long touchTime;
  private String sessionId;

  public String getSession() {
    return session;
  }

  public void setSession(String session) {
    this.session = session;
  }

  public void setTouchTime(long touchTime) {
    this.touchTime = touchTime;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }
}
