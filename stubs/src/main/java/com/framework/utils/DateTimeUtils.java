/* Stand-in for the in-house service framework (com.framework), which no registry serves. */
package com.framework.utils;

import java.time.LocalDate;

public class DateTimeUtils {
  /** Today, as yyyy-MM-dd. */
  public static String currentDay() {
    return LocalDate.now().toString();
  }
}
