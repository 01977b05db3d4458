/* Stand-in for the in-house service framework (com.framework), which no registry serves. */
package com.framework.crypto;

/** One kind of encryption or digest. */
public interface ICrypto {
  String encrypt(String text, String key);
}
