/*
 * Forwards every PushAPI operation unchanged to a wrapped PushAPI client that is handed to the
 * constructor, so a subclass can change one behaviour by overriding one method and inherit plain
 * forwarding for the rest. No state is kept apart from the wrapped client, and each call goes to
 * it with the same arguments.
 */
package com.dalvaza.papi.helper;

import java.math.BigInteger;

/**
 * A wrapper class for the PushAPI
 * It allows to add transparently features to a PushAPI client.
 * <p>
 * This class is to be used as follows :
 * <code>
 *    PushAPI pApi = new PushAPIDelegator(getClassicAPIClient())
 * </code>
 *
 * Any methods that won't be overriden will "be" regular getClassicAPIClient() methods.
 * Behaviour can then be easily modified and just by overriding relevant methods.
 *
 */

public class PushAPIDelegator extends PushAPI {

	/**
	 * The wrapped client that receives every call; it is package-private and is set only by the
	 * constructor, so classes in this package can also reach it directly.
	 */
	PushAPI papi;

	/**
	 * Reports the wrapped client's connector name, so the wrapper presents itself as that
	 * connector rather than under a name of its own.
	 */
	@Override
	public String getConnectorName(){
		return papi.getConnectorName();
	}

	/**
	 * The argument is stored without a null check; with null, construction succeeds but every
	 * forwarded call then throws NullPointerException.
	 */
	public PushAPIDelegator (PushAPI papi) {
		this.papi = papi;
	}


	@Override
	public void ping() throws PushAPIException
	{
		papi.ping();
	}
	@Override
	public void addDocument(Document document) throws PushAPIException
	{
		papi.addDocument(document);
	}
	@Override
	public void addDocumentList(Document[] documents) throws PushAPIException
	{
		papi.addDocumentList(documents);
	}
	@Override
	public void updateDocument(Document doc, String[] changes)
			throws PushAPIException
	{
		papi.updateDocument(doc, changes);
	}
	@Override
	public void updateDocumentMetas(String uri, String str,
			MetaContainer metas) throws PushAPIException
	{
		papi.updateDocumentMetas(uri, str, metas);
	}
	@Override
	public void updateDocumentList(Document[] doc, String[][] changes)
			throws PushAPIException
	{
		papi.updateDocumentList(doc, changes);
	}
	@Override
	public void updateDocumentMetasList(String[] uri, String[] str,
			MetaContainer[] metas) throws PushAPIException
	{
		papi.updateDocumentMetasList(uri, str, metas);
	}
	@Override
	public void deleteDocument(String uri) throws PushAPIException
	{
		papi.deleteDocument(uri);
	}
	@Override
	public void deleteDocumentList(String[] uriList) throws PushAPIException
	{
		papi.deleteDocumentList(uriList);
	}
	/**
	 * Forwarded like the URI-list overload, but it deletes by hash and slice arrays, which pass
	 * through unchanged.
	 */
	@Override
	public void deleteDocumentList(int[] uriHash, int[] uriSlices)
			throws PushAPIException {
		papi.deleteDocumentList(uriHash, uriSlices);
	}
	@Override
	public void deleteDocumentRootPath(String uri) throws PushAPIException
	{
		papi.deleteDocumentRootPath(uri);
	}
	/**
	 * Each overload forwards to the matching overload of the wrapped client rather than to the
	 * fullest one, so a subclass that overrides only this three-argument form does not intercept
	 * calls made through the one- or two-argument forms.
	 */
	@Override
	public void deleteDocumentRootPath(String uri, boolean recursive,
			boolean clearCache) throws PushAPIException {
		papi.deleteDocumentRootPath(uri, recursive, clearCache);
	}
	@Override
	public void deleteDocumentRootPath(String uri, boolean recursive)
			throws PushAPIException {
		papi.deleteDocumentRootPath(uri, recursive);

	}
	@Override
	public DocumentStatus getDocumentStatus(String uri) throws PushAPIException
	{
		return papi.getDocumentStatus(uri);
	}
	@Override
	public DocumentStatus[] getDocumentStatusList(String[] uriList)
			throws PushAPIException {
		return papi.getDocumentStatusList(uriList);
	}
	/**
	 * As with deleteDocumentRootPath, the four setCheckpoint overloads each call their own
	 * counterpart, so any default name or sync flag is chosen by the wrapped client, and
	 * intercepting every checkpoint needs all four overridden.
	 */
	@Override
	public BigInteger setCheckpoint(String checkpoint, String name, boolean sync) throws PushAPIException
	{
		return papi.setCheckpoint(checkpoint, name, sync);
	}

	@Override
	public BigInteger setCheckpoint(String checkpoint, String name) throws PushAPIException
	{
		return papi.setCheckpoint(checkpoint, name);
	}

	@Override
	public BigInteger setCheckpoint(String checkpoint, boolean sync) throws PushAPIException
	{
		return papi.setCheckpoint(checkpoint, sync);
	}

	@Override
	public BigInteger setCheckpoint(String checkpoint) throws PushAPIException
	{
		return papi.setCheckpoint(checkpoint);
	}

	@Override
	public String getCheckpoint(String name) throws PushAPIException
	{
		return papi.getCheckpoint(name);
	}
	@Override
	public String getCheckpoint() throws PushAPIException
	{
		return papi.getCheckpoint();
	}

	@Override
	public void clearAllCheckpoints() throws PushAPIException
	{
		papi.clearAllCheckpoints();
	}
	@Override
	public Iterable<CheckpointInfo> enumerateCheckpointInfo() throws PushAPIException {
		return papi.enumerateCheckpointInfo();
	}
	@Override
	public void sync() throws PushAPIException
	{
		papi.sync();
	}
	@Override
	public void triggerIndexingJob() throws PushAPIException
	{
		papi.triggerIndexingJob();
	}
	@Override
	public boolean areDocumentsSearchable(BigInteger changeSerial)
	throws PushAPIException {
		return papi.areDocumentsSearchable(changeSerial);
	}

	/**
	 * The wrapped client's Iterable is returned as-is; a subclass that wants to filter or
	 * transform entries has to wrap it.
	 */
	@Override
	public Iterable<SyncedEntry> enumerateSyncedEntries(
			String startRootPath, EnumerationMode mode)
	throws PushAPIException {
		return papi.enumerateSyncedEntries(startRootPath, mode);
	}
	@Override
	public long countSyncedEntries(
			String startRootPath, EnumerationMode mode)
	throws PushAPIException {
		return papi.countSyncedEntries(startRootPath, mode);
	}

	/**
	 * Session start and stop are passed straight through, so any pairing or ordering they require
	 * is enforced by the wrapped client, not here.
	 */
	@Override
	public void startPushSession()
	throws PushAPIException {
		papi.startPushSession();
	}

	@Override
	public void stopPushSession(boolean releaseConnections)
	throws PushAPIException {
		papi.stopPushSession(releaseConnections);
	}

}
