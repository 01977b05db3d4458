/* Stand-in for the in-house service framework (com.framework), which no registry serves. */
package com.framework.enumeration;

public enum CryptEnum {
  SIGN, PLAIN, AES, MD5
}
