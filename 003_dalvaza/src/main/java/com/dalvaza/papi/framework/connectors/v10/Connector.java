/*
 * Abstract base for connectors: it holds a status that init sets to IDLE, gives no-op hooks and a
 * token check that grants every request, and leaves fetch and synchronizeDocuments to subclasses.
 * Its static scanners gather connector class names from every PapiConnectors.properties file
 * visible to the context class loader.
 */
package com.dalvaza.papi.framework.connectors.v10;

import com.dalvaza.papi.framework.connectors.ConnectorInfoRequest;
import com.dalvaza.papi.framework.connectors.ConnectorStatus;
import com.dalvaza.papi.framework.connectors.SynchronizationMode;
import com.dalvaza.papi.helper.Document;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Base class for connectors
 */
public abstract class Connector implements ConnectorInterface {
  protected static final String CONNECTOR_LIST_FILE = "PapiConnectors.properties";
  protected static final String CONNECTOR_PROPERTY_KEY = "connector";

  /**
   * Volatile so a status written by one thread is seen by others; it is null until init runs.
   */
  protected volatile ConnectorStatus status;

  public Connector() throws Exception { }

  protected void beginProductRequest(String uid) { }
  protected void endProductRequest(String uid) { }

  public ConnectorStatus getStatus() { return status; }
  public Exception getStatusException() { return null; }
  /**
   * Ignores the tokens and always returns true, while still calling beginProductRequest then
   * endProductRequest for the uid.
   */
  public boolean checkSecurityTokens(String uid, String[] securityTokensUser) {
    beginProductRequest(uid);
    boolean result = true;
    endProductRequest(uid);
    return result;
  }

  public abstract Document fetch(String uid) throws Exception;
  protected abstract void synchronizeDocuments(SynchronizationMode mode) throws Exception;
  public void callBeforeDestruction() throws Exception { }

  public static Map<String, String> getConnectorMetas(ConnectorInfoRequest req) throws Exception {
    throw new IllegalStateException("getConnectorMetas is not supported by this connector");
  }

  public static Map<String, String> getInfo(ConnectorInfoRequest req) throws Exception {
    throw new IllegalStateException("getInfo is not supported by this connector");
  }

  public void init() throws Exception {
    status = ConnectorStatus.IDLE;
  }

  /**
   * Reads "connector", then "connector.0" through "connector.5" each if present, then from
   * "connector.6" upward until the first missing index. With keys connector.0, connector.3,
   * connector.6, connector.7 and connector.9, the result is the first four in that order;
   * connector.9 is skipped because connector.8 is absent.
   */
  protected static List<String> scanConnectorTypeList(Properties props) {
    ArrayList<String> result = new ArrayList<String>();
    // Two syntax are supported : 'connector=FooConnector' or 'connector.x=FooConnector'
    String connectorClass = props.getProperty(CONNECTOR_PROPERTY_KEY);
    if (connectorClass != null)
      result.add(connectorClass);
    int i;
    for (i = 0; i < 6; ++i) {
      connectorClass = props.getProperty(CONNECTOR_PROPERTY_KEY + "." + i);
      if (connectorClass != null)
        result.add(connectorClass);
    }
    // After the loop i is 6, so the open-ended scan starts at "connector.6".
    connectorClass = props.getProperty(CONNECTOR_PROPERTY_KEY + "." + i);
    while (connectorClass != null) {
      result.add(connectorClass);
      ++i;
      connectorClass = props.getProperty(CONNECTOR_PROPERTY_KEY + "." + i);
    }
    return result;
  }
  /**
   * Results follow resource order, and duplicates across files are kept.
   */
  public static String[] scanConnectorTypeList() throws Exception {
    ArrayList<String> result = new ArrayList<String>();
    Enumeration<URL> e = Thread.currentThread().getContextClassLoader().getResources(CONNECTOR_LIST_FILE);
    Properties props = new Properties();
    while (e.hasMoreElements()) {
      InputStream is = e.nextElement().openStream();
      props.load(is);
      is.close();
      result.addAll(scanConnectorTypeList(props));
      // Clearing the reused Properties stops keys from one file from being counted again for the
      // next.
      props.clear();
    }
    return result.toArray(new String[0]);
  }
}
