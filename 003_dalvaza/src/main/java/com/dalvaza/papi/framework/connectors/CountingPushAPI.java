/*
 * Wraps a PushAPI so that each change it forwards also updates the pushed or deleted counters of a
 * ConnectorState. Every method first calls the wrapped source and counts only once that call
 * returns, so a PushAPIException leaves the counters unchanged. Counting goes through the
 * package-private internalInc* methods, which bypass the state's public incPushed/incDeleted and
 * so count under either ConnectorState variant; those methods assert that a scan is open. Queries
 * and checkpoint calls are forwarded without counting.
 */
package com.dalvaza.papi.framework.connectors;

import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.pipe.PipedPushAPI;
import com.sun.istack.NotNull;

import java.math.BigInteger;

public class CountingPushAPI extends PipedPushAPI {

	protected final PushAPI source;
	protected final ConnectorState state;

	/**
	 * Counts non-null slots and treats a null array as empty, so {d1, null, d2} gives 2.
	 */
	protected static final <T> int countNonNull(T[] list) {
		if (list==null) return 0;
		
		int nbDocs = 0;
		for(int i=0; i<list.length; ++i) {
			if(list[i] != null) nbDocs++;
		}
		return nbDocs;
	}

	public CountingPushAPI(@NotNull PushAPI source, @NotNull ConnectorState state) {
		super(source);
		this.source = source;
		this.state = state;
	}

	@Override
	public void addDocument(Document document) throws PushAPIException {
		source.addDocument(document);
		state.internalIncPushed();
	}

	@Override
	public void addDocumentList(Document[] documentList)
			throws PushAPIException {
		source.addDocumentList(documentList);
		state.internalIncPushed(countNonNull(documentList));
	}

	@Override
	public void updateDocument(Document document, String[] fields)
			throws PushAPIException {
		source.updateDocument(document, fields);
		state.internalIncPushed();
	}

	@Override
	public void updateDocumentList(Document[] documentList, String[][] fieldsList)
			throws PushAPIException {
		source.updateDocumentList(documentList, fieldsList);
		state.internalIncPushed(countNonNull(documentList));
	}

	@Override
	public void updateDocumentMetas(String uri, String context, MetaContainer metas)
			throws PushAPIException {
		source.updateDocumentMetas(uri, context, metas);
		state.internalIncPushed();
	}

	@Override
	public void updateDocumentMetasList(String[] uri, String[] context,
			MetaContainer[] metas) throws PushAPIException {
		source.updateDocumentMetasList(uri, context, metas);
		// Counts by non-null URIs; the context and metas arrays are not examined.
		state.internalIncPushed(countNonNull(uri));
	}

	// --- --- ---

	@Override
	public boolean areDocumentsSearchable(BigInteger version)
			throws PushAPIException {
		return source.areDocumentsSearchable(version);
	}

	@Override
	public void clearAllCheckpoints() throws PushAPIException {
		source.clearAllCheckpoints();
	}

	@Override
	public void clearCheckpoints(String namePrefix) throws PushAPIException {
		source.clearCheckpoints(namePrefix);
	}

	@Override
	public long countSyncedEntries(String name, EnumerationMode mode)
			throws PushAPIException {
		return source.countSyncedEntries(name, mode);
	}

	// --- --- ---

	@Override
	public void deleteDocument(String uri) throws PushAPIException {
		source.deleteDocument(uri);
		state.internalIncDeleted();
	}

	@Override
	public void deleteDocumentList(String[] uriList) throws PushAPIException {
		source.deleteDocumentList(uriList);
		state.internalIncDeleted(countNonNull(uriList));
	}

	@Override
	public void deleteDocumentList(int[] did, int[] slices)
			throws PushAPIException {
		source.deleteDocumentList(did, slices);
		// Counts one per document id, duplicates included; slices are ignored.
		if (did!=null) state.internalIncDeleted(did.length);
	}

	@Override
	public void deleteDocumentRootPath(String rootPath, boolean recursive,
			boolean clearCache) throws PushAPIException {
		source.deleteDocumentRootPath(rootPath, recursive, clearCache);
		// Counts a single deletion, however many documents lie under the root path.
		state.internalIncDeleted();
	}

	@Override
	public void deleteDocumentsWithPrefix(String prefix, boolean clearCache)
			throws PushAPIException {
		source.deleteDocumentsWithPrefix(prefix, clearCache);
		// Also counts one, regardless of how many documents carry the prefix.
		state.internalIncDeleted();
	}


}
