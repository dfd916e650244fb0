/* Stand-in for the platform's Push API server (the indexing server connectors push to is not available here). */
package com.dalvaza.cloudview.papiserver;

import com.dalvaza.papi.helper.CheckpointInfo;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.SyncedEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * What the server keeps for one connector: its documents, its checkpoints, its session and the
 * cursors opened by the iterator commands. Every change is applied (and searchable) at once.
 */
public class ConnectorStore {

    /** One stored document. */
    public static class StoredDocument {
        public final String uri;
        public String stamp;
        public final List<String[]> metas = new ArrayList<String[]>();
        public final Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
        public final Map<String, List<String>> directives = new LinkedHashMap<String, List<String>>();
        public long did;

        public StoredDocument(String uri) {
            this.uri = uri;
        }

        public String getMeta(String name) {
            for (String[] meta : metas) {
                if (meta[0].equals(name)) return meta[1];
            }
            return null;
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder("uri=").append(uri).append(" stamp=").append(stamp).append(" metas={");
            for (int i = 0; i < metas.size(); i++) {
                s.append(i == 0 ? "" : ", ").append(metas.get(i)[0]).append('=').append(metas.get(i)[1]);
            }
            s.append("} parts={");
            int i = 0;
            for (Map.Entry<String, byte[]> part : parts.entrySet()) {
                s.append(i++ == 0 ? "" : ", ").append(part.getKey()).append(':').append(part.getValue().length).append(" bytes");
            }
            s.append('}');
            if (!directives.isEmpty()) s.append(" directives=").append(directives);
            return s.toString();
        }
    }

    /** One synced entry: a document (with its stamp) or a folder. */
    public static class Entry {
        public final String path;
        public final String stamp;
        public final boolean folder;

        Entry(String path, String stamp, boolean folder) {
            this.path = path;
            this.stamp = stamp;
            this.folder = folder;
        }
    }

    public final String name;
    public final TreeMap<String, StoredDocument> documents = new TreeMap<String, StoredDocument>();
    /** name -> {value, "true"/"false" synchronized} */
    public final TreeMap<String, String[]> checkpoints = new TreeMap<String, String[]>();
    public final Map<Integer, Iterator<?>> cursors = new LinkedHashMap<Integer, Iterator<?>>();
    public long sessionId;
    public long serial;
    private long nextDid = 1;
    private int nextCursor = 1;

    /** Where each write is handed on as well (none: the store only keeps it). */
    final PushAPI relay;

    public ConnectorStore(String name) {
        this(name, null);
    }

    /** A store that hands each write on to relay, starting from the checkpoints and synced documents it holds. */
    public ConnectorStore(String name, PushAPI relay) {
        this.name = name;
        this.relay = relay;
        relay(papi -> {
            for (CheckpointInfo c : papi.enumerateCheckpointInfo()) checkpoints.put(c.getName(), new String[] {c.getValue(), String.valueOf(c.isSynced())});
            for (SyncedEntry e : papi.enumerateSyncedEntries("", EnumerationMode.RECURSIVE_DOCUMENTS)) {
                StoredDocument doc = new StoredDocument(e.getUri());
                doc.stamp = e.getStamp();
                doc.did = nextDid++;
                documents.put(doc.uri, doc);
            }
        });
    }

    private interface Write {
        void to(PushAPI papi) throws PushAPIException;
    }

    private void relay(Write write) {
        if (relay == null) return;
        try {
            write.to(relay);
        } catch (PushAPIException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    static Document toDocument(StoredDocument doc) {
        Document d = new Document(doc.uri, doc.stamp);
        for (String[] meta : doc.metas) d.addMeta(meta[0], meta[1]);
        for (Map.Entry<String, byte[]> part : doc.parts.entrySet()) d.addPart(new Part(part.getKey(), part.getValue()));
        for (Map.Entry<String, List<String>> directive : doc.directives.entrySet()) {
            if (directive.getKey().startsWith("directive:")) d.setCustomDirectives(directive.getKey().substring(10), directive.getValue());
        }
        return d;
    }

    /** Joins the server's push session (one for all connectors, as the multi-connector client holds one). */
    public synchronized long session(long serverSession) {
        sessionId = serverSession;
        return sessionId;
    }

    /** Adds or replaces a document; returns the new serial. */
    public synchronized long put(StoredDocument doc) {
        StoredDocument old = documents.get(doc.uri);
        doc.did = (old != null) ? old.did : nextDid++;
        relay(papi -> papi.addDocument(toDocument(doc)));
        documents.put(doc.uri, doc);
        return ++serial;
    }

    /**
     * Updates the named fields (metas) of a stored document with the values of the given one, and
     * its stamp and parts; a document not stored yet is added.
     */
    public synchronized long update(StoredDocument doc, List<String> fields) {
        StoredDocument old = documents.get(doc.uri);
        if (old == null) return put(doc);
        relay(papi -> papi.updateDocument(toDocument(doc), null));
        if (doc.stamp != null) old.stamp = doc.stamp;
        Set<String> names = new LinkedHashSet<String>(fields);
        if (names.isEmpty()) {
            for (String[] meta : doc.metas) names.add(meta[0]);
        }
        for (Iterator<String[]> it = old.metas.iterator(); it.hasNext();) {
            if (names.contains(it.next()[0])) it.remove();
        }
        for (String[] meta : doc.metas) {
            if (names.contains(meta[0])) old.metas.add(meta);
        }
        old.parts.putAll(doc.parts);
        return ++serial;
    }

    public synchronized boolean delete(String uri) {
        relay(papi -> papi.deleteDocument(uri));
        serial++;
        return documents.remove(uri) != null;
    }

    public synchronized StoredDocument byDid(long did) {
        for (StoredDocument doc : documents.values()) {
            if (doc.did == did) return doc;
        }
        return null;
    }

    /** Deletes the documents under a root path (or, not recursive, its direct children); returns the count. */
    public synchronized int deleteRootPath(String rootPath, boolean recursive) {
        relay(papi -> papi.deleteDocumentRootPath(rootPath, recursive, false));
        int count = 0;
        for (Entry e : entries(rootPath, recursive ? Mode.RECURSIVE_DOCUMENTS : Mode.NOT_RECURSIVE_DOCUMENTS)) {
            documents.remove(e.path);
            count++;
        }
        if (rootPath != null && documents.remove(rootPath) != null) count++;
        serial++;
        return count;
    }

    public synchronized int deletePrefix(String prefix) {
        relay(papi -> papi.deleteDocumentsWithPrefix(prefix));
        int count = 0;
        for (Iterator<String> it = documents.keySet().iterator(); it.hasNext();) {
            if (it.next().startsWith(prefix)) {
                it.remove();
                count++;
            }
        }
        serial++;
        return count;
    }

    public synchronized long setCheckpoint(String name, String value, boolean sync) {
        relay(papi -> papi.setCheckpoint(value, name == null ? "" : name, sync));
        checkpoints.put(name == null ? "" : name, new String[] {value, String.valueOf(sync)});
        return ++serial;
    }

    public synchronized String[] getCheckpoint(String name) {
        return checkpoints.get(name == null ? "" : name);
    }

    public synchronized int clearCheckpoints(String prefix) {
        relay(papi -> { if (prefix.isEmpty()) papi.clearAllCheckpoints(); else papi.clearCheckpoints(prefix); });
        int count = 0;
        for (Iterator<String> it = checkpoints.keySet().iterator(); it.hasNext();) {
            if (it.next().startsWith(prefix)) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    /** An indexing job makes every checkpoint set so far synchronized. */
    public synchronized void indexingJob() {
        relay(papi -> papi.sync());
        for (String[] checkpoint : checkpoints.values()) checkpoint[1] = "true";
    }

    public synchronized int openCursor(Iterator<?> it) {
        int id = nextCursor++;
        cursors.put(id, it);
        return id;
    }

    /** The enumeration modes, in the client's order. */
    public enum Mode { NOT_RECURSIVE_FOLDERS, NOT_RECURSIVE_DOCUMENTS, NOT_RECURSIVE_ALL, RECURSIVE_DOCUMENTS }

    static boolean isUnder(String uri, String rootPath) {
        if (rootPath == null || rootPath.isEmpty()) return true;
        return uri.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/");
    }

    /** The synced entries under a root path (not the document that is the root path itself), in uri order. */
    public synchronized List<Entry> entries(String rootPath, Mode mode) {
        List<Entry> result = new ArrayList<Entry>();
        Set<String> folders = new LinkedHashSet<String>();
        String base = (rootPath == null || rootPath.isEmpty() || rootPath.endsWith("/")) ? (rootPath == null ? "" : rootPath) : rootPath + "/";
        for (StoredDocument doc : documents.values()) {
            if (!isUnder(doc.uri, rootPath)) continue;
            String rest = doc.uri.length() >= base.length() ? doc.uri.substring(base.length()) : "";
            int slash = rest.indexOf('/');
            if (mode == Mode.RECURSIVE_DOCUMENTS || (slash < 0 && mode != Mode.NOT_RECURSIVE_FOLDERS)) {
                result.add(new Entry(doc.uri, doc.stamp, false));
            } else if (slash >= 0 && mode != Mode.NOT_RECURSIVE_DOCUMENTS && mode != Mode.RECURSIVE_DOCUMENTS) {
                folders.add(base + rest.substring(0, slash));
            }
        }
        for (String folder : folders) result.add(new Entry(folder, null, true));
        return result;
    }
}
