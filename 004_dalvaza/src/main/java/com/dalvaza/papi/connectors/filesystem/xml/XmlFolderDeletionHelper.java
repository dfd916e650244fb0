/*
 * Works out which previously pushed documents and folders under one root path must be deleted. The
 * constructor loads synced documents, grouping chunk entries by base file URI, and synced folders
 * by URI. While loading, it deletes at once any group whose entries disagree on stamp or carry a
 * split flag that is malformed or differs from the current processor's. Callers record live keys
 * with put and mark groups with markForDeletionAllEntriesAlike. commitDeletes then deletes marked
 * entries, groups and folders never put, and returns the count.
 */
package com.dalvaza.papi.connectors.filesystem.xml;

import com.dalvaza.papi.connectors.filesystem.xml.XMLFilesystemKey.XML_URI_PARAM;
import com.dalvaza.papi.framework.operations.folder.FolderDeletionHelper;
import com.dalvaza.papi.framework.source.adapter.Key;
import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.SyncedEntry;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * implementation of {@link FolderDeletionHelper} for {@link XMLConnector} that use {@link XMLFilesystemKey}
 * that can have chunk URI suffixed by the {@link XMLFilesystemKey#CHUNK_SEPARATOR}
 */
public class XmlFolderDeletionHelper implements FolderDeletionHelper {
    protected final XMLConnector connector;
    protected final FolderDeletionHelperClient client;
    /**
     * Maps a base file URI, chunk part removed, to all synced chunk entries of that file.
     */
    protected final Map<String, Collection<SyncedEntry>> syncedEntries;
    protected final Map<String, SyncedEntry> syncedEntriesFolders;
    /**
     * URIs recorded by put, compared against base URIs and against folder URIs without a trailing
     * slash.
     */
    protected final Set<String> keys;
    /**
     * Ordered by URI through SyncedEntryComparator, so two entries with the same URI count once.
     */
    protected final Set<SyncedEntry> toDeleteEntrySet;
    
    protected static final class SyncedEntryComparator implements Comparator<SyncedEntry> {
        @Override
        public int compare(SyncedEntry o1, SyncedEntry o2) {
            return o1.getUri().compareTo(o2.getUri());
        }
    }
    
    public XmlFolderDeletionHelper (XMLConnector connector, FolderDeletionHelperClient client, String rootPathUri) throws PushAPIException {
        final PushAPI papi = connector.getCurrentPAPI();
        this.connector = connector;
        this.client = client;
        this.keys = Sets.newTreeSet();
        this.syncedEntries = initSycedEntries(papi.enumerateSyncedEntries(rootPathUri, EnumerationMode.NOT_RECURSIVE_DOCUMENTS));
        this.syncedEntriesFolders = Maps.newHashMap();
        for (SyncedEntry entry : papi.enumerateSyncedEntries(rootPathUri, EnumerationMode.NOT_RECURSIVE_FOLDERS)) {
            this.syncedEntriesFolders.put(entry.getUri(), entry);
        }
        this.toDeleteEntrySet = Sets.newTreeSet(new SyncedEntryComparator());
    }

    private Map<String, Collection<SyncedEntry>> initSycedEntries(Iterable<SyncedEntry> entries) throws PushAPIException {
        XMLConnectorConfig config = XMLConnectorConfig.class.cast(connector.getConnectorConfig());
        // Whether the current entry-point processor splits documents, compared against the SPLIT
        // flag stored in each URI.
        final boolean shouldSplitDocuments = new ProcessorBuilder<XMLFilesystemKey>(connector, config).isSplitProcessor(config.entryPointId);
        HashMultimap<String, SyncedEntry> multimap = HashMultimap.create();
        for (SyncedEntry entry : entries) {
            // Grouping by base URI puts every chunk of a file under one key.
            multimap.put(XMLFilesystemKey.removeChunkURIPart(entry.getUri()), entry);
        }
        Map<String, Collection<SyncedEntry>> entriesMapView = multimap.asMap();
        Iterator<Entry<String, Collection<SyncedEntry>>> iter = entriesMapView.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String, Collection<SyncedEntry>> entry = iter.next();
            Iterator<SyncedEntry> collectIterator = entry.getValue().iterator();
            // The map is a live view of the multimap, so removing through the iterator also drops
            // the group from the multimap.
            if (!collectIterator.hasNext()) {
                iter.remove();
            } else {
                final SyncedEntry firstEntry = collectIterator.next();
                // An entry is invalid when SPLIT is missing or not true/false (any case), differs
                // from shouldSplitDocuments, or its stamp differs from the first entry's; e.g. a
                // splitting processor with SPLIT=false marks the entry invalid.
                Predicate<SyncedEntry> invalidEntry = new Predicate<SyncedEntry>() {
                    @Override
                    public boolean apply(SyncedEntry input) {
                        Map<XML_URI_PARAM, String> params = XMLFilesystemKey.getPayloadFromChunkURIPart(input.getUri());
                        String isSplit = Strings.nullToEmpty(params.get(XML_URI_PARAM.SPLIT)).toLowerCase();
                        boolean isInvalid = !Boolean.FALSE.toString().equals(isSplit) && !Boolean.TRUE.toString().equals(isSplit);
                        isInvalid |= Boolean.parseBoolean(isSplit) != shouldSplitDocuments;
                        isInvalid |= !Objects.equal(firstEntry.getStamp(), input.getStamp());
                        return isInvalid;
                    }
                };
                // The first entry is tested on its own because the iterator has already passed it.
                // One invalid entry deletes the whole group by URI and drops it from the map, so
                // later lookups and commitDeletes skip it.
                if (invalidEntry.apply(firstEntry) || Iterators.any(collectIterator, invalidEntry)) {
                    for (SyncedEntry toDelete : entry.getValue()) {
                        client.deleteDocument(toDelete.getUri());
                    }
                    iter.remove();
                }
            }
        }
        // The returned view keeps only the groups that passed validation.
        return entriesMapView;
    }
    
    @Override
    public SyncedEntry getSynchedEntry(Key key) {
        Collection<SyncedEntry> entriesCollection = syncedEntries.get(key.getUri());
        // The lookup expects a base URI and returns an arbitrary entry of the group, since
        // HashMultimap keeps no order.
        return entriesCollection == null ? null : Iterables.getFirst(entriesCollection, null);
    }

    @Override
    public void markForDeletionAllEntriesAlike(SyncedEntry toDelete) {
        // Stripping the chunk part lets any single chunk mark every chunk of its file.
        Collection<SyncedEntry> entriesCollection = syncedEntries.get(XMLFilesystemKey.removeChunkURIPart(toDelete.getUri()));
        if (null != entriesCollection && !entriesCollection.isEmpty()) {
            toDeleteEntrySet.addAll(entriesCollection);
        }
    }

    @Override
    public void put(Key key) {
        keys.add(key.getUri());
    }

    @Override
    public long commitDeletes() throws PushAPIException {
        long count = 0L;
        // Marked entries are deleted first, then whole groups whose base URI was never put, each
        // entry counting once.
        for (SyncedEntry toDelete : toDeleteEntrySet) {
            client.deleteDocument(toDelete);
            count++;
        }
        for (Entry<String, Collection<SyncedEntry>> entry : syncedEntries.entrySet()) {
            if (!keys.contains(entry.getKey())) {
                for (SyncedEntry syncedEntry : entry.getValue()) {
                    client.deleteDocument(syncedEntry);
                }
                count += entry.getValue().size();
            }
        }
        for (Entry<String, SyncedEntry> entry : syncedEntriesFolders.entrySet()) {
            /*
             * Since we initialized the syncEntriesFolders without XMLFilesystemKey
             * the entries contains a '/' at the end of their URIs
             * 
             * So we have to remove it to compare with keys
             */
            String uriWithSlash = entry.getKey();
            // A folder URI may also come without the '/'.
            String uri = uriWithSlash.endsWith("/") ? uriWithSlash.substring(0, uriWithSlash.length() - 1) : uriWithSlash;
            // Each folder that was never put counts as one deletion, whatever it holds.
            if(!keys.contains(uri)) {
                client.deleteDocumentRootPath(entry.getValue(), true);
                count ++;
            }
        }
        return count;
    }
}
