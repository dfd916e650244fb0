/*
 * Wraps a main PushAPI and a second HTTP PushAPI built from connection options, so that document
 * writes, deletes, checkpoints, session control, sync, ping and indexing triggers are sent to
 * both. Each relayed call goes to the main source first and then to the copy, one after the other,
 * so an exception from the main source stops that call before it reaches the copy. Queries, status
 * lookups, the connector name and id-based deletes use the main source only. Serials from
 * setCheckpoint come from the main source when it returns one, which keeps them consistent with
 * areDocumentsSearchable.
 */
package com.dalvaza.papi.helper.pipe.tee;

import com.dalvaza.papi.helper.CheckpointInfo;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.DocumentStatus;
import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.PushAPIFactory;
import com.dalvaza.papi.helper.PushAPIVersion;
import com.dalvaza.papi.helper.SyncedEntry;
import com.dalvaza.papi.helper.pipe.PipedPushAPI;
import com.dalvaza.papi.helper.pipe.PushAPIPluginFactoryTools;

import java.io.IOException;
import java.math.BigInteger;

/**
 * TeePushAPI
 * 
 * Duplicate every PAPI command to two sources.
 * Queries are answered by the main source only.
 * 
 */
public class TeePushAPI extends PipedPushAPI {
  protected String connectorName;
  /**
   * Always two entries: index 0 is the wrapped main source and index 1 the HTTP copy, and every
   * fan-out loop walks them in that order.
   */
  protected final PushAPI[] sources;
  
  /**
   * Builds the HTTP copy from the given options; connectorType, login and password arrive as null
   * when the factory finds no such option.
   */
  public TeePushAPI(PushAPI src,
      String host, String port, String connectorName, String connectorType, String login, String password)
  throws PushAPIException
  {
    // The main source goes to the piped base and is also stored as sources[0], which the overrides
    // below use directly.
    super(src);
    this.debug("Created TeePushAPI");
    
    // Create the two PAPI on which TeePushAPI must relay its calls
    sources = new PushAPI[2];
    sources[0] = src;
    // The copy always speaks PAPI_V4 over HTTP; if createHttp throws, the exception ends
    // construction and no tee is made.
    sources[1] = PushAPIFactory.createHttp(PushAPIVersion.PAPI_V4,
        host, port, connectorName, connectorType,
        login, password);
  }
  
  
  
  /**
   * PapiPlugin factory method for dynamic plugin loading.
   * @param papi PushAPI to use as src.
   * @param keys Option keys.
   * @param values Option values.
   * 
   * Configuration options:
   * - Host
   * - Port
   * - ConnectorName
   * - ConnectorType (optional)
   * - Login (optional)
   * - Password (optional)
   * 
   * @return PushAPI Instance.
   * @throws Exception
   */
  public static PushAPI createPushAPIPlugin(PushAPI papi, String[] keys, String[] values)
  throws Exception
  {
    String host = PushAPIPluginFactoryTools.get(keys, values, "Host");
    // Port is read through getInt and turned back into a string, because createHttp takes the port
    // as text.
    int port = PushAPIPluginFactoryTools.getInt(keys, values, "Port");
    String connectorName = PushAPIPluginFactoryTools.get(keys, values, "ConnectorName");
    // The three options read with a null default are optional; Host, Port and ConnectorName use
    // the lookup without a default.
    String connectorType = PushAPIPluginFactoryTools.get(keys, values, "ConnectorType", null);
    String login = PushAPIPluginFactoryTools.get(keys, values, "Login", null);
    String password = PushAPIPluginFactoryTools.get(keys, values, "Password", null);
    return new TeePushAPI(papi,
        host, Integer.toString(port),
        connectorName, connectorType,
        login, password);
  }



  @Override
  protected void finalize() throws IOException {
  }
  
  
  // Overridden methods
  
  @Override
  public void addDocument(Document document) throws PushAPIException {
    // Each source receives the same Document object in turn.
    this.debug("# addDocument()");
    for (PushAPI papi : this.sources) {
      papi.addDocument(document);
    }
  }

  @Override
  public void addDocumentList(Document[] documents) throws PushAPIException {
    this.debug("# addDocumentList()");
    for (PushAPI papi : this.sources) {
      papi.addDocumentList(documents);
    }
  }

  @Override
  public boolean areDocumentsSearchable(BigInteger serial) throws PushAPIException {
    // areDocumentsSearchable is only evaluated on main source
    return this.sources[0].areDocumentsSearchable(serial);
  }

  @Override
  public void clearAllCheckpoints() throws PushAPIException {
    this.debug("clearAllCheckpoints() called");
    for (PushAPI papi : this.sources) {
      papi.clearAllCheckpoints();
    }
  }

  /**
   * Counts come from the main source only, so entries pushed only to the copy are not counted.
   */
  @Override
  public long countSyncedEntries(String rootPath, EnumerationMode mode) throws PushAPIException {
    return this.sources[0].countSyncedEntries(rootPath, mode);
  }

  @Override
  public void deleteDocument(String uri) throws PushAPIException {
    this.debug("# deleteDocument()");
    for (PushAPI papi : this.sources) {
      papi.deleteDocument(uri);
    }
  }

  @Override
  public void deleteDocumentList(String[] uris) throws PushAPIException {
    this.debug("# deleteDocumentList()");
    for (PushAPI papi : this.sources) {
      papi.deleteDocumentList(uris);
    }
  }

  /**
   * Document and slice ids are passed to the main source only, since ids are generally
   * specific to each index.
   */
  @Override
  public void deleteDocumentList(int[] did, int[] slices) throws PushAPIException {
    this.sources[0].deleteDocumentList(did, slices);
  }

  @Override
  public void deleteDocumentRootPath(String rootPath, boolean recursive) throws PushAPIException {
    this.debug("# deleteDocumentRootPath()");
    for (PushAPI papi : this.sources) {
      papi.deleteDocumentRootPath(rootPath, recursive);
    }
  }

  /**
   * Checkpoint info is enumerated from the main source only; the copy's checkpoints are never read
   * back.
   */
  @Override
  public Iterable<CheckpointInfo> enumerateCheckpointInfo() throws PushAPIException {
    return this.sources[0].enumerateCheckpointInfo();
  }

  @Override
  public Iterable<SyncedEntry> enumerateSyncedEntries(String rootPath, EnumerationMode mode)
  throws PushAPIException
  {
    return this.sources[0].enumerateSyncedEntries(rootPath, mode);
  }

  @Override
  public String getCheckpoint(String name) throws PushAPIException {
    return this.sources[0].getCheckpoint(name);
  }

  /**
   * Reports the main connector's name, not the connectorName given for the copy.
   */
  @Override
  public String getConnectorName() {
    return this.sources[0].getConnectorName();
  }

  @Override
  public DocumentStatus getDocumentStatus(String uri) throws PushAPIException {
    return this.sources[0].getDocumentStatus(uri);
  }

  @Override
  public DocumentStatus[] getDocumentStatusList(String[] uris) throws PushAPIException {
    return this.sources[0].getDocumentStatusList(uris);
  }

  @Override
  public void ping() throws PushAPIException {
    this.debug("# ping()");
    for (PushAPI papi : this.sources) {
      papi.ping();
    }
  }

  /**
   * Sets the checkpoint on both sources and returns the first non-null serial, so main 42 and copy
   * 7 gives 42, and main null with copy 7 gives 7.
   */
  @Override
  public BigInteger setCheckpoint(String value, String name, boolean sync) throws PushAPIException {
    this.debug("setCheckpoint() called");
    // Stays null only when both sources return null, and then null is returned.
    BigInteger checkpoint = null;
    for (PushAPI papi : this.sources) {
      BigInteger cp =  papi.setCheckpoint(value, name, sync);
      if (null == checkpoint)
        checkpoint = cp;
    }
    return checkpoint;
  }

  @Override
  public void startPushSession() throws PushAPIException {
    this.debug("# startPushSession()");
    for (PushAPI papi : this.sources) {
      papi.startPushSession();
    }
  }

  /**
   * Both sessions are stopped with the same releaseConnections flag, the main one first.
   */
  @Override
  public void stopPushSession(boolean releaseConnections) throws PushAPIException {
    this.debug("# stopPushSession()");
    for (PushAPI papi : this.sources) {
      papi.stopPushSession(releaseConnections);
    }
  }

  /**
   * Sync runs on both, so a later setCheckpoint or triggerIndexingJob sees both sources flushed.
   */
  @Override
  public void sync() throws PushAPIException {
    this.debug("# sync()");
    for (PushAPI papi : this.sources) {
      papi.sync();
    }
  }

  /**
   * Starts an indexing job on each source; the copy's job is not waited on by
   * areDocumentsSearchable, which asks the main source only.
   */
  @Override
  public void triggerIndexingJob() throws PushAPIException {
    this.debug("# triggerIndexingJob()");
    for (PushAPI papi : this.sources) {
      papi.triggerIndexingJob();
    }
  }

  @Override
  public void triggerIndexingJobWhenIdle() throws PushAPIException {
    this.debug("# triggerIndexingJobWhenIdle()");
    for (PushAPI papi : this.sources) {
      papi.triggerIndexingJobWhenIdle();
    }
  }

  @Override
  public void updateDocument(Document doc, String[] fields) throws PushAPIException {
    this.debug("# updateDocument()");
    for (PushAPI papi : this.sources) {
      papi.updateDocument(doc, fields);
    }
  }

  /**
   * Both sources get the same document and field arrays, so each index is updated with identical
   * field lists.
   */
  @Override
  public void updateDocumentList(Document[] docList, String[][] fieldsList) throws PushAPIException {
    this.debug("# updateDocumentList()");
    for (PushAPI papi : this.sources) {
      papi.updateDocumentList(docList, fieldsList);
    }
  }

  @Override
  public void updateDocumentMetas(String uri, String stamp, MetaContainer metaContainer) throws PushAPIException {
    this.debug("# updateDocumentMetas()");
    for (PushAPI papi : this.sources) {
      papi.updateDocumentMetas(uri, stamp, metaContainer);
    }
  }

  /**
   * The three parallel arrays are passed unchanged to each source in turn.
   */
  @Override
  public void updateDocumentMetasList(String[] uriList, String[] stampList, MetaContainer[] metaContainerList) throws PushAPIException {
    this.debug("# updateDocumentMetasList()");
    for (PushAPI papi : this.sources) {
      papi.updateDocumentMetasList(uriList, stampList, metaContainerList);
    }
  }

}
