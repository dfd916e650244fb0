package com.dalvaza.config.security;

/**
 *  This implementation "encrypts" and "decrypt" nothing but simply coverts the input to the output
 */
public class IdentityCrypter extends Crypter {

  /**
   * The constructor is protected, so the base class's static default or a subclass is what creates
   * instances.
   */
  protected IdentityCrypter() {
  }

  @Override
  public String crypt(String message) {
    // The input is returned as is, so crypt and decrypt are inverses for any value, null included.
    return message;
  }

  @Override
  public String decrypt(String message) {
    return message;
  }

  @Override
  public String decryptIfEncryptedOnly(String message) {
    return message;
  }
}
