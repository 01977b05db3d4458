/* Stand-in for the in-house framework's logger factory (com.frameworkLog), which no registry serves. */
package com.frameworkLog.factory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Hands out slf4j loggers. */
public class LogFactory {
  private static final LogFactory INSTANCE = new LogFactory();

  public static LogFactory getInstance() {
    return INSTANCE;
  }

  public Logger getLogger(Class<?> type) {
    return LoggerFactory.getLogger(type);
  }
}
