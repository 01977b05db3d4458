/* Stand-in for the in-house service framework (com.framework), which no registry serves. */
package com.framework.crypto;

import com.framework.enumeration.CryptEnum;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Hands out the cryptos by kind; MD5 gives the lower-case hex digest of the text. */
public class CryptoManager {
  private static final CryptoManager INSTANCE = new CryptoManager();

  public static CryptoManager getInstance() {
    return INSTANCE;
  }

  public ICrypto getCrypto(CryptEnum type) {
    if (type != CryptEnum.MD5) {
      throw new IllegalArgumentException("no crypto for " + type);
    }
    return (text, key) -> {
      try {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
      } catch (NoSuchAlgorithmException e) {
        throw new IllegalStateException(e);
      }
    };
  }
}
