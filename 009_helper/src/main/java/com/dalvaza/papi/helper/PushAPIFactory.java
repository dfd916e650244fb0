/*
 * Static entry point that creates PushAPI connections by handing every call to the FactoryImpl
 * held in the static impl field. The field starts as a DefaultFactory; setFactoryImpl swaps in
 * another implementation and resetFactoryImpl installs a fresh DefaultFactory, so later create
 * calls go to whichever impl is current.
 */
package com.dalvaza.papi.helper;

public class PushAPIFactory {
  /**
   * Public and mutable, so it can also be reassigned directly; all callers in the process share
   * it.
   */
  public static FactoryImpl impl = new DefaultFactory();

  public static PushAPI createHttp(PushAPIVersion version, String host, String port, String connectorName, String connectorType, String login, String password)
      throws PushAPIException {
    return impl.createHttp(version, host, port, connectorName, connectorType, login, password);  
  }  
  
  public static PushAPI createHttps(PushAPIVersion version, String host, String port, String connectorName, String connectorType, String login, String password)
      throws PushAPIException {
    return impl.createHttps(version, host, port, connectorName, connectorType, login, password);
  }  
  
  public static PushAPI createHttp(String version, String host, String port, String connectorName, String connectorType, String login, String password)
      throws PushAPIException {
    // The version string is parsed first, so null or empty becomes PAPI_UNKNOWN, and any
    // NumberFormatException raised in the try becomes a PushAPIException naming the string.
    try {
      return impl.createHttp(PushAPIVersion.parse(version), host, port, connectorName, connectorType, login, password);    
    } catch (NumberFormatException nfe) {
      throw new PushAPIException("invalid or unsupported PushAPI version " + version);
    }
  }   

  @Deprecated
  public static PushAPI createHttp(String host, String port, String connectorName, String connectorType, String login, String password) throws PushAPIException {
  	return impl.createHttp(host, port, connectorName, connectorType, login, password);  
  }
  
  public static void setFactoryImpl(FactoryImpl _impl) {
    impl = _impl;
  }
  
  public static void resetFactoryImpl() {
    impl = new DefaultFactory();
  }
}
