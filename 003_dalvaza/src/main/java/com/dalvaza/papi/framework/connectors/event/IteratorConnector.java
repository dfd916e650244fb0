/*
 * Pulls documents from a subclass's Iterator and pushes each one to PushAPI, either as a normal
 * scan that resumes from and saves checkpoints, or as a replay of contexts stored on earlier error
 * events. Both scan methods call prepare first and terminate in a finally block, and in between
 * set a position with initContext before running the shared iterate loop. A checkpoint is the
 * subclass's current context, serialized with ContextUtils, marshalled with JAXB and stored as the
 * PushAPI checkpoint string; getCheckPoint reverses this to resume, and scratch overwrites it with
 * an empty string.
 */
package com.dalvaza.papi.framework.connectors.event;

import com.dalvaza.papi.framework.connectors.Connector;
import com.dalvaza.papi.framework.connectors.ConnectorConfig;
import com.dalvaza.papi.framework.connectors.SynchronizationMode;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.util.ContextUtils;
import com.dalvaza.papi.enovia.commons.utils.JAXBUtils;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;

import java.io.Serializable;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

/**
 * Abstract Iterator connector
 * 
 * @param <CNF> the Connector configuration object
 */
@SuppressWarnings("rawtypes")
public abstract class IteratorConnector<CTX extends Serializable, CNF extends ConnectorConfig> extends Connector implements Iterator<Document>{
	
	/**
	 * Kept so prepare and terminate receive the same object that was passed to the parent
	 * constructor.
	 */
	private CNF config;
	
	public IteratorConnector(CNF config) throws Exception {
		super(config);
		this.config = config;
	}

	@Override
	public final void scan(PushAPI papi, String scanType, Object scanConfig) throws Exception {
		// Order matters: prepare runs before the parent scan, and a stored checkpoint is applied
		// through initContext before iteration starts, so a resumed scan continues from the saved
		// context instead of the beginning.
		try {
			prepare(config);
			super.scan(papi, scanType, scanConfig);
			Optional<CTX> checkPoint = getCheckPoint(papi);
	    	if(checkPoint.isPresent()) {
	    		initContext(checkPoint.get(), true);
	    	}
	    	iterate(papi, null , true);
		} finally {
	    	terminate(config);
		}
	}
	
	/**
	 * Replays each previous error: only its sub contexts of getContextClass() are used, each one
	 * repositions the iterator and is fully iterated without checkpointing, so a replay never
	 * overwrites the normal scan's checkpoint.
	 */
	public void scan(PushAPI papi, Iterable<? extends ErrorEvent> previousErrors) throws Exception {
		try {
			getLogger().info("Starting scan on errors");
			prepare(config);
			int count = 0;
			for(ErrorEvent error : previousErrors) {
				getLogger().info("[scan] : Handling error : " + error.getLabel());
				Iterable<CTX> context = error.getSubContexts(getContextClass());
				getLogger().info("[scan] : Number of contexts : " + Iterables.size(context));
				for(CTX context2 : context) {
					getLogger().info("[scan] : Handling context :" + context2);
					initContext(context2, false);
					iterate(papi, error, false);
				}
				// Progress line every tenth error, e.g. after errors 10, 20 and 30.
				if((++count % 10) == 0) {
					getLogger().info(count + " erros handled");
				}
			}
			getLogger().info("[scan] : Handled " + count + " errors");
		} catch(Throwable t) {
			getLogger().error("[scan] : An error has occured while handling errors", t);
		} finally {
			terminate(config);
		}
	}

	@Override
    public void scratch(PushAPI papi) throws Exception {
    	super.scratch(papi);
    	// An empty checkpoint is read by getCheckPoint as no checkpoint, so the next scan starts
    	// without calling initContext.
    	deleteCheckPoints(papi);
    }
	
	/**
	 * Left empty; documents reach PushAPI through iterate instead.
	 */
	@Override
	protected void synchronizeDocuments(SynchronizationMode mode) throws Exception {}
    
	/**
	 * Read after every next() call; its value is what gets checkpointed, so it has to describe the
	 * position reached so far.
	 */
	protected abstract CTX getCurrentContext();
	
	protected abstract void prepare(CNF config);
	
	protected abstract void terminate(CNF config);
	
	/**
	 * Receives true when resuming from a saved checkpoint and false when replaying an error
	 * context.
	 */
	protected abstract void initContext(CTX object, boolean doCheckPoint);
	
	/**
	 * Selects which typed sub contexts are taken from each error event during a replay.
	 */
	protected abstract Class<CTX> getContextClass();
	
	private void iterate(PushAPI papi, ErrorEvent currentlyHandledError, boolean performCheckPoint) throws PushAPIException {
    	int count = 0;
    	while(hasNext()) {
    		Document document = null;
    		// A failing next() is logged and leaves document null; the loop still reads the
    		// context and counts the step, and only the push is skipped.
    		try {
	    		document = next();
    		} catch(Throwable t) {
    			getLogger().info("An error has occured", t);
    		}
    		CTX context = getCurrentContext();
    		if(performCheckPoint) {
    			// checkpoint every 1000 documents
    			boolean doCheckPoint = ++count % 1000 == 0; 
	    		if(doCheckPoint) {
	    			// A failed checkpoint write is only logged so that the scan goes on.
	    			try {
	    				setCheckPoint(papi, context);
	    			} catch (Exception e) {
	    				getLogger().error("Enable to create checkPoint", e);
	    			}
	    		}
    		}
    		if(document != null) {
    			papi.addDocument(document);
    		}
    	}
    	// Final checkpoint records the context reached when the iterator is exhausted.
    	if(performCheckPoint) {
    		try {
    			setCheckPoint(papi, getCurrentContext());
    		} catch (Exception e) {
    			getLogger().error("Enable to create checkPoint", e);
    		}
    	}
    }
	
	private Optional<CTX> getCheckPoint(PushAPI papi) throws Exception {
    	String checkPoint = papi.getCheckpoint();
    	if(StringUtils.isNotEmpty(checkPoint)) {
    		getLogger().info("[getCheckPoint] : CheckPoint loaded");
    		ContextUtils.SerializedObjectHolder holder = JAXBUtils.unmarshal(ContextUtils.SerializedObjectHolder.class, checkPoint);
    		// Unchecked cast; a checkpoint written by a connector with another context type fails
    		// here or later when used.
    		CTX context = (CTX) ContextUtils.deserialize(holder);
    		return Optional.of(context);
    	} else {
    		getLogger().info("[getCheckPoint] : No CheckPoint found");
    		return Optional.absent();
    	}
    }
	
	private void setCheckPoint(PushAPI papi, CTX context) throws Exception {
		getLogger().info("[setCheckPoint] : Setting checkPoint::" + context);
    	ContextUtils.SerializedObjectHolder holder = ContextUtils.serialize(context);
    	getLogger().info("[setCheckPoint] : Context serialized");
    	papi.setCheckpoint(JAXBUtils.marshal(holder), true);
    	getLogger().info("[setCheckPoint] : CheckPoint has been written");
	}
	
	private void deleteCheckPoints(PushAPI papi) {
		getLogger().info("Deleting checkPoints");
		try {
			// Any PushAPIException is ignored, so scratch does not fail over checkpoint removal.
			papi.setCheckpoint("", true);
		} catch (PushAPIException e) {}
	}
	
}
