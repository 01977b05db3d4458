/* Stand-in for the in-house service framework (com.framework), which no registry serves. */
package com.framework.service.api;

/** A service that the host runs for its act. */
public interface Service {
  void execute();
}
