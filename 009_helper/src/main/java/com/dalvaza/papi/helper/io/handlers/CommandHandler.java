/*
 * Callback interface with one method per push command, each receiving that command's arguments
 * already parsed into strings, arrays, flags or a BigInteger serial. The add and update callbacks
 * return a DocumentListHandler, through which the documents for that command are then delivered;
 * every other callback returns nothing. Like each handler in this package it extends
 * IOCallbackHandler, so implementers also provide endHandler, and every method may throw any
 * Exception.
 */
package com.dalvaza.papi.helper.io.handlers;

import com.dalvaza.papi.helper.EnumerationMode;

import java.math.BigInteger;

public interface CommandHandler extends IOCallbackHandler {

	public void onPing() throws Exception;

	/**
	 * The single-add and list-add callbacks share a return type, so an implementer can hand back
	 * the same kind of DocumentListHandler for both.
	 */
	public DocumentListHandler  onAddDocument () throws Exception;
	public DocumentListHandler  onAddDocumentList () throws Exception;
	public DocumentListHandler  onUpdateDocument (String[] fields) throws Exception;
	public DocumentListHandler  onUpdateDocumentMetas (String uri, String stamp) throws Exception;
	public DocumentListHandler  onUpdateDocumentList (String[][] fields) throws Exception;
	public DocumentListHandler  onUpdateDocumentMetasList (String[] uris, String[] stamps) throws Exception;
	public void onDeleteDocument (String uri) throws Exception;
	public void onDeleteDocumentList (String[] uris) throws Exception;
	/**
	 * Overload told apart from the String[] variant only by its parameter types: documents arrive
	 * as two int arrays instead of URIs.
	 */
	public void onDeleteDocumentList (int[] dids, int[] slices) throws Exception;
	public void onDeleteDocumentRootPath (String rootPath, boolean recursive, boolean clearCache) throws Exception;
	public void onDeleteDocumentsWithPrefix (String prefix, boolean recursive) throws Exception;
	public void onGetDocumentStatus (String uri) throws Exception;
	public void onGetDocumentStatusList (String[] uris) throws Exception;
	public void onSetCheckpoint (String value, String name, boolean sync) throws Exception;
	public void onGetCheckpoint (String name) throws Exception;
	public void onGetCheckpointInfo (String name, boolean showSynchronizedDocuments) throws Exception;
	public void onClearCheckpoints (String connectorName) throws Exception;
	public void onClearAllCheckpoints () throws Exception;
	public void onEnumerateCheckpointInfo () throws Exception;

	/**
	 * onSync and onSynchronize are separate no-argument callbacks, so an implementation has to
	 * handle both.
	 */
	public void onSync () throws Exception;
	public void onSynchronize () throws Exception;
	public void onTriggerIndexingJob () throws Exception;
	
	public void onAreDocumentsSearchable (BigInteger serial) throws Exception;
	/**
	 * Extends the one-argument form with two flags that the shorter overload does not carry.
	 */
	public void onAreDocumentsSearchable (BigInteger serial, boolean timeout_fatal, boolean check_all_slices) throws Exception;

	public void onEnumerateSyncedEntries (String rootPath, EnumerationMode mode) throws Exception;

	public void onCountSyncedEntries (String rootPath, EnumerationMode mode) throws Exception;

	public void onSuggestSyncedEntries (String pattern, int max) throws Exception;
	
	public void onGetDocumentDidsAndSlices (String[] uris) throws Exception;
	
	public void onStartPushSession () throws Exception;
	public void onStopPushSession (boolean disconnect) throws Exception;

}
