/* Stand-in for the in-house service framework (com.framework), which no registry serves. */
package com.framework.annotation;

import com.framework.enumeration.CryptEnum;
import com.framework.enumeration.LoginEnum;
import com.framework.enumeration.ParameterWrapperTypeEnum;
import com.framework.enumeration.ResponseTypeEnum;
import com.framework.enumeration.TerminalTypeEnum;
import com.framework.enumeration.UploadEnum;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Declares a service: the act it answers and how the host calls it. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceConfig {
  String act();

  String[] importantParameters();

  String[] minorParameters() default {};

  CryptEnum requestEncrypt();

  CryptEnum responseEncrypt();

  ParameterWrapperTypeEnum parametersWrapperType();

  ResponseTypeEnum responseType();

  TerminalTypeEnum terminalType();

  LoginEnum requireLogin();

  UploadEnum upload() default UploadEnum.NO;

  String[] returnParameters() default {};

  String description();

  Field[] validateParameters();
}
