/* Stand-in for the in-house service framework (com.framework), which no registry serves. */
package com.framework.context;

/** Holds the invocation that the current thread runs. */
public class ThreadLocalManager {
  private final ThreadLocal<InvocationContext> value = new ThreadLocal<>();

  public InvocationContext getValue() {
    return value.get();
  }

  public void setValue(InvocationContext invocationContext) {
    if (invocationContext == null) {
      value.remove();
    } else {
      value.set(invocationContext);
    }
  }
}
