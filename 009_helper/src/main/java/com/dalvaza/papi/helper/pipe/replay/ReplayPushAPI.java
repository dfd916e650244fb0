/*
 * Wraps a local PushAPI and, when the deployment configuration names a matching ReplayServer role,
 * adds a second HTTP PushAPI pointed at that server, then mirrors calls across both. The
 * constructor first reads Deployment.xml to fill replayServerHost and replayServerPort, and only
 * then sizes the sources array from them, so that resolution must run first. Write, session,
 * checkpoint, indexing and ping calls go to every source in array order, while read-only queries
 * consult only the first slot. Checkpoint and synchronize calls return a single serial, taken from
 * the earliest source that yields a non-null value.
 */
package com.dalvaza.papi.helper.pipe.replay;

import com.dalvaza.bee.KeyNotFoundException;
import com.dalvaza.bee.Queen;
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
import com.google.common.base.Strings;

import exa.bee.deploy.v10.DeploymentConfig;
import exa.bee.deploy.v10.Host;
import exa.bee.deploy.v10.Role;
import exa.bee.deploy.v10.RoleAttribute;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.xml.sax.InputSource;

public class ReplayPushAPI
extends PipedPushAPI
{
  /**
   * Stays empty unless resolveHostAndPortReplay finds a matching role; if either host or port
   * stays empty, the wrapper runs with the local source only.
   */
  protected String replayServerHost = "";
  protected String replayServerPort = "";
  // sources[0] is the referee: it answers all read-only queries
  protected final PushAPI sources[];
  
  /**
   * Keeps the local papi as referee by passing false for bRefereeIsRemote.
   */
  public ReplayPushAPI(PushAPI papi, String instanceName, String sourceName) throws PushAPIException, JAXBException, FileNotFoundException, KeyNotFoundException
  {
    this(papi, instanceName, sourceName, false);
  }
  
  public ReplayPushAPI(PushAPI papi, String instanceName, String sourceName, boolean bRefereeIsRemote) throws PushAPIException, JAXBException, FileNotFoundException, KeyNotFoundException
  {
    super(papi);
    this.resolveHostAndPortReplay(instanceName);
    debug("Created ReplayPushAPI");
    
    // Both values must be non-empty to count as a configured server; a host without a port still
    // gives a one-slot array.
    boolean hasReplayServer = !Strings.isNullOrEmpty(replayServerHost) && !Strings.isNullOrEmpty(replayServerPort);
    sources = new PushAPI[hasReplayServer ? 2 : 1];
    // Without a server, bRefereeIsRemote has no effect and papi takes slot 0. With a server and
    // bRefereeIsRemote true, papi goes to slot 1 and the remote client takes slot 0, so the remote
    // server answers reads.
    this.sources[(hasReplayServer && bRefereeIsRemote) ? 1 : 0] = papi;
    // sources has a second slot only when a ReplayServer role matches; otherwise the local papi
    // is the only source.
    if (hasReplayServer) {
      // Fills whichever slot papi did not take, reusing sourceName for the remote connector.
      this.sources[(bRefereeIsRemote ? 0 : 1)] = PushAPIFactory.createHttp(PushAPIVersion.PAPI_REPLAY, replayServerHost, replayServerPort, sourceName,  "", "", "");  
    }
  }
  
  /**
   * Plugin entry point: keys and values are parallel arrays searched by the helper for
   * InstanceName and SourceName, and the resulting wrapper always keeps the local papi as referee.
   */
  public static PushAPI createPushAPIPlugin(final PushAPI papi, final String [] keys, final String [] values) throws Exception {
    String instanceName = PushAPIPluginFactoryTools.get(keys, values, "InstanceName");
    String sourceName = PushAPIPluginFactoryTools.get(keys, values, "SourceName");
    return new ReplayPushAPI(papi, instanceName, sourceName);
  }

  /**
   * Loads Deployment.xml from a config directory that sits beside the directory named by the
   * configDir key, unmarshals it with JAXB, and scans every host's roles for a ReplayServer whose
   * instance attribute equals instanceName.
   */
  void resolveHostAndPortReplay(String instanceName) throws JAXBException, KeyNotFoundException, FileNotFoundException
  {
    File configDir = new File(Queen.getKey("configDir").toString());
    JAXBContext jaxbcontext = JAXBContext.newInstance("exa.bee.deploy.v10");
    Unmarshaller unmarshaller = jaxbcontext.createUnmarshaller();
    FileInputStream fis = new FileInputStream(new File(configDir + "/../config", "Deployment.xml"));
    JAXBElement<?> element = (JAXBElement)unmarshaller.unmarshal(new InputSource(fis));
    DeploymentConfig config = DeploymentConfig.class.cast(element.getValue());

    for(Host host : config.getHost()) {
      for(Role role : host.getRole()) {
        if(role.name.equals("ReplayServer")) {
          RoleAttribute instname = (RoleAttribute)role.getRoleAttributeAsMap().get("instance");
          if(instname.getValue().equals(instanceName)) {
            RoleAttribute port = (RoleAttribute)role.getRoleAttributeAsMap().get("port");
            replayServerHost = host.hostname;
            replayServerPort = port.getValue();
            // The break leaves only the role loop; the host loop keeps scanning, so a matching
            // role on a later host replaces these values.
            break;
          }
        }
      } 
    }
  }

  /**
   * Empty body: finalizing this wrapper does no work of its own.
   */
  @Override
  protected void finalize()
  throws IOException
  {
  }
  
  @Override
  public void addDocument(Document document)
  throws PushAPIException
  {
    debug("# addDocument()");
    // Sources are called in array order, so an exception from slot 0 ends the loop before slot 1
    // sees the document; every fan-out method below behaves the same way.
    for (PushAPI s : sources) {
      s.addDocument(document);
    }
  }
  
  @Override
  public void addDocumentList(Document[] documents)
  throws PushAPIException
  {
    debug("# addDocumentList()");
    for (PushAPI s : sources) {
      s.addDocumentList(documents);
    }
  }

  @Override
  public boolean areDocumentsSearchable(BigInteger serial)
  throws PushAPIException
  {
    // Only the referee is asked; the other source's indexing state never affects the answer.
    return sources[0].areDocumentsSearchable(serial);
  }

  @Override
  public void clearAllCheckpoints()
  throws PushAPIException
  {
    debug("clearAllCheckpoints() called");
    // Clearing must reach both sources, or the referee's checkpoints would disagree with the
    // mirror's.
    for (PushAPI s : sources) {
      s.clearAllCheckpoints();
    }
  }
  
  @Override
  public long countSyncedEntries(String rootPath, EnumerationMode mode)
  throws PushAPIException
  {
    return sources[0].countSyncedEntries(rootPath, mode);
  }
  
  @Override
  public void deleteDocument(String uri)
  throws PushAPIException
  {
    debug("# deleteDocument()");
    for (PushAPI s : sources) {
      s.deleteDocument(uri);
    }
  }
  
  @Override
  public void deleteDocumentList(String[] uriList)
  throws PushAPIException
  {
    debug("# deleteDocumentList()");
    for (PushAPI s : sources) {
      s.deleteDocumentList(uriList);
    }
  }
  
  @Override
  public void deleteDocumentList(int[] did, int[] slice)
  throws PushAPIException
  {
    // This overload writes no debug line but fans out like the others.
    for (PushAPI s : sources) {
      s.deleteDocumentList(did, slice);
    }
  }
  
  @Override
  public void deleteDocumentRootPath(String rootPath,
                                     boolean deleteAssociatedTokens,
                                     boolean cleanup)
  throws PushAPIException
  {
    debug("# deleteDocumentRootPath()");
    for (PushAPI s : sources) {
      s.deleteDocumentRootPath(rootPath, deleteAssociatedTokens, cleanup);
    }
  }

  @Override
  public void deleteDocumentsWithPrefix(String uriPrefix, boolean cleanup)
  throws PushAPIException
  {
    debug("# deleteDocumentsWithPrefix()");
    for (PushAPI s : sources) {
      s.deleteDocumentsWithPrefix(uriPrefix, cleanup);
    }
  }
  
  @Override
  public Iterable<CheckpointInfo> enumerateCheckpointInfo()
  throws PushAPIException
  {
    return sources[0].enumerateCheckpointInfo();
  }
  
  @Override
  public Iterable<CheckpointInfo> enumerateCheckpointInfo(boolean onlySynchronizedCheckpoints)
  throws PushAPIException
  {
    return sources[0].enumerateCheckpointInfo(onlySynchronizedCheckpoints);
  }
  
  @Override
  public Iterable<SyncedEntry> enumerateSyncedEntries(String rootPath, EnumerationMode mode)
  throws PushAPIException
  {
    return sources[0].enumerateSyncedEntries(rootPath, mode);
  }

  @Override
  public String getCheckpoint(String checkpointName)
  throws PushAPIException
  {
    return sources[0].getCheckpoint(checkpointName);
  }
  
  @Override
  public CheckpointInfo getCheckpoint(String checkpointName,
                                      boolean onlySynchronizedCheckpoints)
  throws PushAPIException
  {
    return sources[0].getCheckpoint(checkpointName, onlySynchronizedCheckpoints);
  }
  
  @Override
  public String getConnectorName()
  {
    // The connector name reported is the referee's, even when slot 0 holds the remote client.
    return sources[0].getConnectorName();
  }
  
  @Override
  public DocumentStatus getDocumentStatus(String uri)
  throws PushAPIException
  {
    return sources[0].getDocumentStatus(uri);
  }
  
  @Override
  public DocumentStatus[] getDocumentStatusList(String[] uriList)
  throws PushAPIException
  {
    return sources[0].getDocumentStatusList(uriList);
  }
  
  @Override
  public void ping()
  throws PushAPIException
  {
    debug("# ping()");
    // Pinging each source makes a dead connection on either side surface here.
    for (PushAPI s : sources) {
      s.ping();
    }
  }
  
  @Override
  public BigInteger setCheckpoint(String value, String checkpointName, boolean commitAndWait)
  throws PushAPIException
  {
    debug("setCheckpoint() called");
    BigInteger serial = null;
    for (PushAPI s : sources) {
      BigInteger result = s.setCheckpoint(value, checkpointName, commitAndWait);
      // Only the first non-null result is kept: if the referee returns 5 and the other source 7, 5
      // is returned; if the referee returned null, 7 would be.
      if (serial == null) {
        serial = result;
      }
    }
    return serial;
  }
  
  @Override
  public void startPushSession()
  throws PushAPIException
  {
    debug("# startPushSession()");
    for (PushAPI s : sources) {
      s.startPushSession();
    }
  }

  @Override
  public void stopPushSession(boolean commit)
  throws PushAPIException
  {
    // Holds the first failure seen in best-effort mode so it can be rethrown once every source has
    // been stopped.
    PushAPIException firstException = null;
    debug("# stopPushSession()");
    for (PushAPI s : sources) {
      try {
        s.stopPushSession(commit);
      } catch (PushAPIException e) {
        // In best-effort mode a failing source is skipped and the loop continues; otherwise the
        // exception propagates at once and later sources are never stopped.
        if (getBestEffortOnStopSession()) {
          if (firstException == null) {
            firstException = e;
          }
          continue;
        }
        
        throw e;
      }
    }
    
    // Reached only in best-effort mode; later failures are dropped and only the first is reported.
    if (firstException != null) {
      throw firstException;
    }
  }

  @Override
  public void sync()
      throws PushAPIException
  {
    debug("# sync()");
    for (PushAPI s : sources) {
      s.sync();
    }
  }

  @Override
  public BigInteger synchronize()
  throws PushAPIException
  {
    debug("# synchronize()");
    BigInteger serial = null;
    for (PushAPI s : sources) {
      BigInteger result = s.synchronize();
      // Same rule as setCheckpoint: the earliest non-null serial wins.
      if (serial == null) {
        serial = result;
      }
    }
    return serial;
  }
  
  @Override
  public void triggerIndexingJob()
  throws PushAPIException
  {
    debug("# triggerIndexingJob()");
    for (PushAPI s : sources) {
      s.triggerIndexingJob();
    }
  }
  
  @Override
  public void triggerIndexingJobWhenIdle()
      throws PushAPIException
  {
    debug("# triggerIndexingJobWhenIdle()");
    for (PushAPI s : sources) {
      s.triggerIndexingJobWhenIdle();
    }
  }
  
  @Override
  public void updateDocument(Document document, String[] globalSecurityContext)
  throws PushAPIException
  {
    debug("# updateDocument()");
    for (PushAPI s : sources) {
      // The same document and security context are handed to every source unchanged.
      s.updateDocument(document, globalSecurityContext);
    }
  }

  @Override
  public void updateDocumentList(Document[] documentList,
                                 String[][] globalSecurityContext)
  throws PushAPIException
  {
    debug("# updateDocumentList()");
    for (PushAPI s : sources) {
      s.updateDocumentList(documentList, globalSecurityContext);
    }
  }

  @Override
  public void updateDocumentMetas(String uri,
                                  String updateMode,
                                  MetaContainer metaContainer)
  throws PushAPIException
  {
    debug("# updateDocumentMetas()");
    for (PushAPI s : sources) {
      // Each source applies the update mode itself; the wrapper does not interpret it.
      s.updateDocumentMetas(uri, updateMode, metaContainer);
    }
  }

  @Override
  public void updateDocumentMetasList(String[] uriList,
                                      String[] updateMode,
                                      MetaContainer[] metaList)
  throws PushAPIException
  {
    debug("# updateDocumentMetasList()");
    for (PushAPI s : sources) {
      // The three parallel arrays are passed through as a set, so their lengths must agree for
      // each source.
      s.updateDocumentMetasList(uriList, updateMode, metaList);
    }
  }
}
