/* Stand-in for the in-house service framework (com.framework), which no registry serves. */
package com.framework.annotation;

import com.framework.enumeration.FieldTypeEnum;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** One parameter of a service. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Field {
  String fieldName();

  FieldTypeEnum fieldType();

  String description();
}
