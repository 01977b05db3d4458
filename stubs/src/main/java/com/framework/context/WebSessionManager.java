/* Stand-in for the in-house service framework (com.framework), which no registry serves. */
package com.framework.context;

import com.framework.spi.entity.SessionEntity;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The session each user was last handed out. */
public class WebSessionManager {
  private final Map<String, SessionEntity> sessions = new ConcurrentHashMap<>();

  public boolean putKey(String userId, SessionEntity sessionEntity) {
    sessions.put(userId, sessionEntity);
    return true;
  }

  /** The user whose current session this is (Base64 JSON with userId); 0 when none. */
  public long getUserId(String session) {
    if (session == null || session.isEmpty()) {
      return 0;
    }
    try {
      String json = new String(Base64.getDecoder().decode(session), StandardCharsets.UTF_8);
      String userId = JsonParser.parseString(json).getAsJsonObject().get("userId").getAsString();
      SessionEntity sessionEntity = sessions.get(userId);
      return sessionEntity != null && session.equals(sessionEntity.getSession()) ? Long.parseLong(userId) : 0;
    } catch (RuntimeException e) {
      return 0;
    }
  }
}
