/*
 * Implements the push interface as a sink that discards every call: document adds, updates and
 * deletes, session and checkpoint writes, ping, sync and indexing triggers at most write a debug
 * line. Queries answer as if nothing was ever pushed: status lists, enumerations and counts are
 * empty, a single status reports the uri with no stamp, and checkpoints read back as "". The
 * source given to the constructor is only passed to the piped superclass, and no method here calls
 * it.
 */
package com.dalvaza.papi.helper.pipe.disabled;

import com.dalvaza.papi.helper.CheckpointInfo;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.DocumentStatus;
import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.SyncedEntry;
import com.dalvaza.papi.helper.pipe.PipedPushAPI;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Vector;

public class DisabledPushAPI extends PipedPushAPI {
    protected String connectorName;

    public DisabledPushAPI(PushAPI source) 
        {
        super(source);
        debug("Created DisabledPushAPI");
        }

    /**
     * With no source, the superclass is given null.
     */
    public DisabledPushAPI() {
        this(null);
        }
    
    /**
     * Plugin factory: the key and value arrays are not read, and the given instance becomes the
     * source.
     */
    public static PushAPI createPushAPIPlugin(PushAPI papi, String[] keys, String[] values) throws Exception {
        return new DisabledPushAPI(papi);
        }
    
    @Override
    protected void finalize() throws IOException { 
        }

	/// Documents pushers
    
    @Override
	public void addDocument(Document document) throws PushAPIException {
		debug("# addDocument()");
		}
	
    @Override
	public void addDocumentList(Document[] documents) throws PushAPIException {
		debug("# addDocumentList()");
		}
    
    @Override
    public void deleteDocument(String uri) throws PushAPIException {
		debug("# deleteDocument()");
		}
	
	@Override
	public void deleteDocumentList(String[] uris) throws PushAPIException {
		debug("# deleteDocumentList()");
		}
	
	@Override
	public void deleteDocumentRootPath(String rootPath, boolean recursive) throws PushAPIException {
		debug("# deleteDocumentRootPath()");
		}

	@Override
	public void updateDocument(Document doc, String[] fields) throws PushAPIException {
		debug("# updateDocument()");
		}
	
	@Override
	public void updateDocumentList(Document[] docList, String[][] fieldsList) throws PushAPIException {
		debug("# updateDocumentList()");
		}
	
    @Override
    public void updateDocumentMetas(String uri, String stamp, MetaContainer metaContainer) throws PushAPIException {
        debug("# updateDocumentMetas()");
        }
    
    @Override
    public void updateDocumentMetasList(String[] uriList, String[] stampList, MetaContainer[] metaContainerList) throws PushAPIException {
        debug("# updateDocumentMetasList()");
        }
	
	@Override
	public DocumentStatus[] getDocumentStatusList(String[] uris) throws PushAPIException {
		// A zero-length array whatever the input, so there is no entry to pair with each requested
		// uri, unlike FakePushAPI, which returns one status per uri.
		Vector<DocumentStatus> list = new Vector<DocumentStatus>();
		return list.toArray(new DocumentStatus[0]);
		}

    @Override
    public DocumentStatus getDocumentStatus(String uri) {
        // Same result FakePushAPI gives for a uri with no stored stamp: a null stamp and false.
        return new DocumentStatus(uri, null, false);
        }

	@Override
	public Iterable<SyncedEntry> enumerateSyncedEntries(String rootPath, EnumerationMode mode) throws PushAPIException {
		// An empty collection, so iterating it yields nothing; countSyncedEntries agrees by
		// returning 0.
		Vector<SyncedEntry> list = new Vector<SyncedEntry>();
		return list;
		}
	
	/**
	 * Unlike the other mutators, this one does not even log.
	 */
	@Override
	public void deleteDocumentList(int[] did, int[] slices) throws PushAPIException {
		// do nothing
		}
	

	// Session

	@Override
	public void stopPushSession(boolean releaseConnections) throws PushAPIException {
		debug("# stopPushSession()");
		}

    @Override
	public void startPushSession() throws PushAPIException {
		debug("# startPushSession()");
		}
    
	/// Checkpoints
    
    @Override
    public Iterable<CheckpointInfo> enumerateCheckpointInfo() throws PushAPIException {
        Vector<CheckpointInfo> infos = new Vector<CheckpointInfo>(); 
        return infos;
        }

    @Override
	public void clearAllCheckpoints() throws PushAPIException {
	    debug("clearAllCheckpoints() called");
	    }

    @Override
	public BigInteger setCheckpoint(String value, String name, boolean sync) throws PushAPIException {
	    debug("setCheckpoint() called");
	    // Always 0; since areDocumentsSearchable answers true for every serial, a caller polling
	    // with this value gets true on the first check.
	    return new BigInteger("0");
	    }
    
    @Override
	public String getCheckpoint(String name) throws PushAPIException {
		// "" for every name and never null, so a value passed to setCheckpoint is never read back.
		return "";
		}
	
	/// Utility methods
    
    @Override
	public void ping() throws PushAPIException {
		debug("# ping()");
		}
	
    @Override
	public long countSyncedEntries(String rootPath, EnumerationMode mode) throws PushAPIException {
        return 0;
		}

    @Override
	public void sync() throws PushAPIException {
		debug("# sync()");
		}
	
	@Override
	public void triggerIndexingJob() throws PushAPIException {
		debug("# triggerIndexingJob()");
		}
	
	@Override
	public void triggerIndexingJobWhenIdle() throws PushAPIException {
		debug("# triggerIndexingJobWhenIdle()");
		}
	
	@Override
	public boolean areDocumentsSearchable(BigInteger serial) throws PushAPIException {
        // true for any serial, including ones setCheckpoint never returned.
        return true;
        }

    @Override
    public String getConnectorName() {
        // A fixed name; the source's connector name is not consulted.
        return "DisabledPushAPI-unknown";
        }

	}
