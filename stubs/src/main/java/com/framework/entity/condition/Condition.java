/* Stand-in for the in-house service framework (com.framework), which no registry serves. */
package com.framework.entity.condition;

import com.framework.entity.enumeration.ConditionTypeEnum;

/** A column compared with a value. */
public class Condition {
  private final String name;
  private final ConditionTypeEnum type;
  private final String value;

  public Condition(String name, ConditionTypeEnum type, String value) {
    this.name = name;
    this.type = type;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public ConditionTypeEnum getType() {
    return type;
  }

  public String getValue() {
    return value;
  }
}
