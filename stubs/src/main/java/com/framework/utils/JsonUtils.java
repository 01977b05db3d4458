/* Stand-in for the in-house service framework (com.framework), which no registry serves. */
package com.framework.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;
import java.util.Map;

public class JsonUtils {
  public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

  public static String mapToJson(Map<String, String> map) {
    return GSON.toJson(map);
  }

  public static String mapListToJsonArray(List<Map<String, String>> mapList) {
    return GSON.toJson(mapList);
  }
}
