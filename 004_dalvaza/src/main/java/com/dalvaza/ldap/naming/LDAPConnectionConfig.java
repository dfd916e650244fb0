/*
 * Holds the settings LDAPConnection reads to connect: address, credentials, authentication method,
 * LDAP version, encryption, timeouts, referral mode and certificate handling. The lowercase
 * getters and setters carry annotations for a configuration form. The nested
 * AuthenticationProtocol and EncryptionProtocol classes turn the enum choices named in their
 * annotations into LDAPConnection's int constants and back. LDAPConnection reads the int fields
 * protocol and encryption, which setprotocol and setencryption keep in step with the nested
 * objects.
 */
package com.dalvaza.ldap.naming;

import com.dalvaza.config.bean.BeeKeyValueType;
import com.dalvaza.config.bean.BooleanChecked;
import com.dalvaza.config.bean.IsHiddenUI;
import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.config.CVComponentConfigSamplify;

public class LDAPConnectionConfig implements CVComponentConfigSamplify {
  /**
   * Either host or host:port; LDAPConnection splits it at the first colon.
   */
  public String address;
  public String user;
  public String password;

  /**
   * Wraps the LDAP version; the no-argument constructor defaults to LDAPv3.
   */
  @BeeKeyValueType("enum:ldapv2,ldapv3")
  public static class AuthenticationProtocol {
    public int protocol;

    public AuthenticationProtocol() {
      this(LDAPConnection.PROTOCOL_3);
    }

    public AuthenticationProtocol(int protocol) {
      this.protocol = protocol;
    }

    @Override
    public String toString() {
      // For the two known values, toString and valueOf invert each other: valueOf("LDAPv2") gives
      // protocol 0, whose toString is "ldapv2". Any other int makes toString throw
      // IllegalArgumentException.
      switch (protocol) {
      case LDAPConnection.PROTOCOL_2: return "ldapv2";
      case LDAPConnection.PROTOCOL_3: return "ldapv3";
      default:
        throw new IllegalArgumentException("invalid authentication protocol: " + protocol);
      }
    }

    /**
     * Matching ignores case; unknown names throw IllegalArgumentException.
     */
    protected static int getProtocolId(String protocol) throws IllegalArgumentException {
      if (protocol.equalsIgnoreCase("ldapv2"))
        return LDAPConnection.PROTOCOL_2;
      if (protocol.equalsIgnoreCase("ldapv3"))
        return LDAPConnection.PROTOCOL_3;
      throw new IllegalArgumentException("invalid authentication protocol: " + protocol);
    }

    public static AuthenticationProtocol valueOf(String protocol) throws IllegalArgumentException {
      return new AuthenticationProtocol(getProtocolId(protocol));
    }
  }

  /**
   * Uses the same scheme for encryption: "none" maps to 0, "ssl" to 1 and "starttls" to 2, with
   * none as the default.
   */
  @BeeKeyValueType("enum:none,ssl,starttls")
  public static class EncryptionProtocol {
    public int encryption;

    public EncryptionProtocol() {
      this(LDAPConnection.ENCRYPTION_NONE);
    }

    public EncryptionProtocol(int encryption) {
      this.encryption = encryption;
    }

    @Override
    public String toString() {
      switch (encryption) {
      case LDAPConnection.ENCRYPTION_NONE: return "none";
      case LDAPConnection.ENCRYPTION_SSL: return "ssl";
      case LDAPConnection.ENCRYPTION_STARTTLS: return "starttls";
      default:
        throw new IllegalArgumentException("invalid authentication protocol: " + encryption);
      }
    }

    protected static int getProtocolId(String encryption) throws IllegalArgumentException {
      if (encryption.equalsIgnoreCase("none"))
        return LDAPConnection.ENCRYPTION_NONE;
      if (encryption.equalsIgnoreCase("ssl"))
        return LDAPConnection.ENCRYPTION_SSL;
      if (encryption.equalsIgnoreCase("starttls"))
        return LDAPConnection.ENCRYPTION_STARTTLS;
      throw new IllegalArgumentException("invalid authentication protocol: " + encryption);
    }

    public static EncryptionProtocol valueOf(String encryption) throws IllegalArgumentException {
      return new EncryptionProtocol(getProtocolId(encryption));
    }
  }


  /**
   * Passed as the JNDI security authentication value, so it names a JNDI mechanism such as simple
   * or none.
   */
  public String method=LDAPConnection.METHOD_SIMPLE;

  /**
   * setprotocol is what keeps this object and the int below equal; getprotocol returns the object.
   */
  protected AuthenticationProtocol protocolAuth = new AuthenticationProtocol(LDAPConnection.PROTOCOL_3);
  public int protocol = LDAPConnection.PROTOCOL_3;

  /**
   * setencryption is what keeps this object and the int below equal; getencryption returns the
   * object.
   */
  protected EncryptionProtocol protocolEncrypt = new EncryptionProtocol(LDAPConnection.ENCRYPTION_NONE);
  public int encryption = LDAPConnection.ENCRYPTION_NONE;

  /**
   * Milliseconds; settimeout parses it from a string.
   */
  public int timeout = 30000;

  /**
   * Read and connect timeouts in ms; negative values leave them unset.
   */
  public int readTimeout = -2;
  public int connectTimeout = -1;

  /**
   * On how many entries to do the paged NNS
   */
  public int pageSize = 1000;

  public boolean ignoreCase;

  /** Referral management */
  public String referral = "ignore";

  /**
   * Accept SSL certificates without validating them
   */
  private boolean ignoreSSLCert = false;

  public String domain;


  public LDAPConnectionConfig() {
  }

  /**
   * gets the name of the LDAPServer
   */
  public String getaddress() {
    return address;
  }

  /**
   * sets the name of the LDAPServer
   */
  @IsMandatory(false)
  @PropertyLabel("Address")
  @PropertyDescription("Define the address")
  public void setaddress(String address) {
    this.address = address;
  }

  /**
   * gets the user used to authenticate on the server
   */
  public String getuser() {
    return user;
  }

  /**
   * sets the user used to authenticate on the server
   */
  @IsMandatory(false)
  @PropertyLabel("Username")
  @PropertyDescription("Define the username")
  public void setuser(String user) {
    this.user = user;
  }

  /**
   * gets the password
   */
  public String getpassword() {
    return password;
  }

  /**
   * sets the password
   */
  @IsMandatory(false)
  @PropertyLabel("Password")
  @PropertyDescription("Define the password")
  @BeeKeyValueType("encrypted")
  public void setpassword(String password) {
    this.password = password;
  }

  public String getmethod() {
    return method;
  }

  @IsMandatory(false)
  @PropertyLabel("Authentication method")
  @PropertyDescription("Define the authentication method")
  public void setmethod(String method) {
    this.method = method;
  }

  public EncryptionProtocol getencryption(){
    return protocolEncrypt;
  }

  /**
   * defines the encryption method
   */
  @IsMandatory(false)
  @PropertyLabel("Encryption protocol")
  @PropertyDescription("Define the encryption protocol")
  public void setencryption(EncryptionProtocol p) {
    this.protocolEncrypt=p;
    encryption = protocolEncrypt.encryption;
  }

  /**
   * Timeout in ms
   */
  @IsMandatory(false)
  @PropertyLabel("Timeout (ms)")
  @PropertyDescription("Define the timeout (ms)")
  public void settimeout(String timeout) {
    // Integer.valueOf throws NumberFormatException on a null or non-numeric string, which leaves
    // the old timeout in place.
    this.timeout=Integer.valueOf(timeout);
  }
  public int gettimeout(){
    return timeout;
  }

  public int getpageSize(){
    return pageSize;
  }
  @IsMandatory (false)
  @PropertyLabel("Page size")
  @PropertyDescription("Define the page size")
  /**
   * On how many entries to do the paged NNS
   */
  public void setpageSize(int pageSizeP){
    this.pageSize=pageSizeP;
  }


  public boolean isignoreCase() {
    return ignoreCase;
  }

  @IsMandatory (false)
  @PropertyLabel("Case sensitivity")
  @PropertyDescription("Define the case sensitivity")
  public void setignoreCase(BooleanChecked ignore) {
    // ignore must be non-null, since its booleanValue is read here.
    this.ignoreCase = ignore.booleanValue();
  }

  public AuthenticationProtocol getprotocol() {
    return this.protocolAuth;
  }

  @IsMandatory (false)
  @PropertyLabel("Authentication protocol")
  @PropertyDescription("Define the authentication protocol")
  public void setprotocol(AuthenticationProtocol p){
    this.protocolAuth=p;
    protocol = protocolAuth.protocol;
  }

  /**
   * Fills sample values through the setters so the object and int fields match: simple bind,
   * LDAPv3, no encryption, ignoreCase false and referrals ignored. Address and credentials are not
   * changed.
   */
  public void samplify() {
    method = "simple";
    setprotocol(AuthenticationProtocol.valueOf("ldapv3"));
    setencryption(EncryptionProtocol.valueOf("none"));
    setignoreCase(BooleanChecked.valueOf("false"));
    setreferral("ignore");
  }

  /**
   * Handle LDAP referrals
   */
  @IsMandatory (false)
  @PropertyLabel ("Referral")
  @BeeKeyValueType("enum:follow,ignore,throw")
  public void setreferral(String mode){
    this.referral=mode;
  }

  public String getreferral(){
    // A null referral reads as "ignore".
    if(null==referral){
      return "ignore";
    }else{
      return referral;
    }
  }

  @IsHiddenUI(true)
  @IsMandatory (false)
  public void setignoreSSLCert(boolean ignoreSSLCert) {
    // LDAPConnection checks this flag for both SSL and StartTLS.
    this.ignoreSSLCert = ignoreSSLCert;
  }

  public boolean isignoreSSLCert() {
    return ignoreSSLCert;
  }

  @IsHiddenUI(true)
  @IsMandatory (false)
  public void setreadTimeout(int readTimeout) {
    this.readTimeout = readTimeout;
  }

  @IsHiddenUI(true)
  @IsMandatory (false)
  public void setconnectTimeout(int connectTimeout) {
    this.connectTimeout = connectTimeout;
  }

  /**
   * Returns a new array of property names on each call.
   */
  public static String[] getMethods() {
    return new String[] { "address", "user", "password", "method",
        "protocol", "encryption", "base", "timeout", "ignoreCase" };
  }
}
