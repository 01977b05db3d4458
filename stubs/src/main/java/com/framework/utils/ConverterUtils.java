/* Stand-in for the in-house service framework (com.framework), which no registry serves. */
package com.framework.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConverterUtils {
  /** Each entity as a map of its set fields' names to their values as text. */
  public static List<Map<String, String>> toMapList(List<?> entities) {
    List<Map<String, String>> mapList = new ArrayList<>(entities.size());
    for (Object entity : entities) {
      Map<String, String> map = new LinkedHashMap<>();
      for (Field field : entity.getClass().getDeclaredFields()) {
        if (Modifier.isStatic(field.getModifiers())) {
          continue;
        }
        try {
          field.setAccessible(true);
          Object value = field.get(entity);
          if (value != null) {
            map.put(field.getName(), String.valueOf(value));
          }
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
      mapList.add(map);
    }
    return mapList;
  }
}
