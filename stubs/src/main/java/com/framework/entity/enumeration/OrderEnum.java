/* Stand-in for the in-house service framework (com.framework), which no registry serves. */
package com.framework.entity.enumeration;

public enum OrderEnum {
  DESC
}
