/* Stand-in for the in-house service framework (com.framework), which no registry serves. */
package com.framework.utils;

import java.util.Base64;

public class Base64Utils {
  public static String encode(byte[] bytes) {
    return Base64.getEncoder().encodeToString(bytes);
  }
}
