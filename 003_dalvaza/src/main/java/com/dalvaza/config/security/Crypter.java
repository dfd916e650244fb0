package com.dalvaza.config.security;

/**
 *  This abstract class enables a modular login and password encryption
 */
public abstract class Crypter {
  /**
   *  Replaces the crypter instance. <br>
   *  After calling this method, getInstance() returns the given crypter.
   *  @param crypter instance extending Crypter
   */
  protected static void setInstance(Crypter crypter) {
    // Any later getInstance() call returns this object; nothing here stops it from being null.
    instance = crypter;
  }

  /**
   * returns an instance of either the default crypter
   * or its extended counterpart.
   */
  public static Crypter getInstance() {
    return instance;
  }

  /**
   * This method will decrypt a password.
   * @param encryptedPassword the encrypted value
   */
  public abstract String decrypt(String encryptedPassword);

  /**
   * This method will encrypt a password.
   */
  public abstract String crypt(String password);
  
  /**
   * This method will only decrypt encrypted passwords.
   * @param password a non encrypted password or encrypted one
   */
  public abstract String decryptIfEncryptedOnly(String password);

  /**
   * Until setInstance is called, getInstance() returns an IdentityCrypter that passes values
   * through unchanged.
   */
  private static Crypter instance = new IdentityCrypter();

}
