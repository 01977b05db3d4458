/* Stand-in for the in-house service framework (com.framework), which no registry serves. */
package com.framework.enumeration;

public enum FieldTypeEnum {
  CHAR8, CHAR11, CHAR16, CHAR24, CHAR32, CHAR36, CHAR64, CHAR1024, TYINT, BIG_INT, DATE
}
