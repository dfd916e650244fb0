/*
 * Records PushAPI calls as Operation objects in an in-memory list rather than forwarding them, and
 * answers query calls with fixed or empty results. Each recording method takes the next value of a
 * shared counter as a batch id, and every Operation built by one list call carries that same id.
 * Per-type switches can stop a type from being recorded, but the counter still advances for it.
 * Recorded operations can be iterated, replayed into another PushAPI through Operation.sendTo,
 * printed, and compared by content with another recorder, an Operation array or a List of
 * operations.
 */
package com.dalvaza.papi.helper.pipe.recording;

import com.dalvaza.papi.helper.CheckpointInfo;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.DocumentStatus;
import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.SyncedEntry;
import com.dalvaza.papi.helper.pipe.PipedPushAPI;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

@SuppressWarnings({ "deprecation" })
public class RecordingPushAPI extends PipedPushAPI implements Iterable<RecordingPushAPI.Operation>, Comparable<RecordingPushAPI> {

    // Operation.compareTo orders operations of different types by ordinal, so reordering these
    // constants changes the sort order; the disabled array is also indexed by ordinal.
    public static enum OperationType {

        ADD,
        DELETE,
        UPDATE,
        UPDATE_METAS,
        DELETE_DOCUMENT_ROOT_PATH,
        SET_CHECKPOINT,
        SYNC,
        TRIGGER_INDEXING_JOB,

    }

    // One recorded call. Only the fields that matter for its type are set, and the rest keep their
    // defaults: null references, false flags and slice -1.
    public static class Operation implements Comparable<Operation> {

        protected OperationType type;

        protected String uri;
        /**
         * Taken from getNextOperationId; all operations recorded by one list call share it.
         * Neither compareTo nor toString looks at it.
         */
        protected long batchId;

        /**
         * -1 means no slice, and toString omits it then; no recording method in this class sets
         * it, only setSlice does.
         */
        protected int slice = -1;

        // Checkpoint name
        //
        protected String name;
        // Checkpoint value
        //
        protected String value;

        // Sync
        //
        protected boolean sync;
        // Delete root path
        //
        protected boolean recursive;
        // Delete root path
        //
        protected boolean clearCache;
        // Trigger
        //
        protected boolean whenIdle;

        // Update fields
        //
        protected String[] fields;
        // Update stamp
        //
        protected String stamp;
        // Update metas
        //
        protected MetaContainer metaContainer;

        /**
         * Orders metas by name, and by value when the names are equal.
         */
        protected static class MetaComparator implements Comparator<Meta> {

            public int compare(Meta a, Meta b) {
                int cmp = a.getName().compareTo(b.getName());
                if (cmp != 0) return cmp;
                return a.getValue().compareTo(b.getValue());
            }

        }

        /**
         * Only the type and URI are set here; the recording methods fill in the type-specific
         * fields afterwards.
         */
        public Operation(OperationType type, String uri) {
            this.type = type;
            this.uri = uri;
        }

        /**
         * Replays this operation on papi, picking the PushAPI call from the type and passing back
         * the stored fields. ADD and UPDATE rebuild a Document from just the URI and stamp, and
         * slice and batchId are never forwarded.
         */
        public void sendTo(PushAPI papi) throws PushAPIException {
            switch (getType()) {
                case ADD:
                    papi.addDocument(new Document(getUri(), getStamp()));
                    break;
                case DELETE:
                    papi.deleteDocument(getUri());
                    break;
                case DELETE_DOCUMENT_ROOT_PATH:
                    papi.deleteDocumentRootPath(getUri(), isRecursive(), isClearCache());
                    break;
                case SET_CHECKPOINT:
                    papi.setCheckpoint(getValue(), getName(), isSync());
                    break;
                case SYNC:
                    papi.sync();
                    break;
                case TRIGGER_INDEXING_JOB:
                    papi.triggerIndexingJob();
                    break;
                case UPDATE:
                    papi.updateDocument(new Document(getUri(), getStamp()), getFields());
                    break;
                case UPDATE_METAS:
                    papi.updateDocumentMetas(getUri(), getStamp(), getMetaContainer());
                    break;
                default:
                    // All eight current types have a case above, so this is reached only if a
                    // constant is added to OperationType without a case here.
                    throw new RuntimeException();
            }
        }

        /**
         * Returns the container's metas as an array, or null when the container or its list is
         * null, so that the array comparator can compare them.
         */
        private static Meta[] extractMetaContainer(MetaContainer mc) {
            if (mc != null) {
                List<Meta> list = mc.getList();
                if (list != null) {
                    return list.toArray(new Meta[0]);
                }
            }
            return null;
        }

        @Override
        public int compareTo(Operation other) {
            // The same instance is equal to itself without any field checks.
            if (other == this) return 0;
            // Different types order by ordinal difference: ADD (0) against DELETE (1) gives -1.
            if (other.getType() != getType())
                return getType().ordinal() - other.getType().ordinal();
            // cmp carries the result of each comparator, and the method returns the first nonzero
            // one.
            int cmp;
            // If type matches, url must also match
            //
            if ((cmp = new SafeComparator<String>().compare(getUri(), other.getUri())) != 0)
                return cmp;
            // If type and url match, slice must also match
            //
            if (getSlice() != other.getSlice())
                return getSlice() - other.getSlice();
            // If type, url and slice match, checkpoint name must also match
            //
            if ((cmp = new SafeComparator<String>().compare(getName(), other.getName())) != 0)
                return cmp;
            // If type, url, slice and checkpoint name match, checkpoint value must also match
            //
            if ((cmp = new SafeComparator<String>().compare(getValue(), other.getValue())) != 0)
                return cmp;
            // If type, url, slice, checkpoint name and value match, sync status must also match
            //
            if (isSync() != other.isSync())
                return (isSync() ? 1 : -1);
            // If type, url, slice, checkpoint name, value and sync status match, delete recursive status must also match
            //
            if (isRecursive() != other.isRecursive())
                return (isRecursive() ? 1 : -1);
            // If type, url, slice, checkpoint name, value, sync status and recursive match, clearCache status must also match
            //
            if (isClearCache() != other.isClearCache())
                return (isClearCache() ? 1 : -1);
            // If type, url, slice, checkpoint name, value, sync status, delete recursive, clearCache status match, idle status must also match
            //
            if (isWhenIdle() != other.isWhenIdle())
                return (isWhenIdle() ? 1 : -1);
            // If type, url, slice, checkpoint name, value, sync status, delete recursive, clearCache status, idle status, fields collection must also match
            //
            if ((cmp = new ArrayComparator<String>().compare(getFields(), other.getFields())) != 0)
                return cmp;
            // If type, url, slice, checkpoint name, value, sync status, delete recursive, clearCache status, idle status, fields collection, metas collection must all match
            //
            if ((cmp = new ArrayComparatorAny<Meta>(new MetaComparator()).compare(extractMetaContainer(getMetaContainer()), extractMetaContainer(other.getMetaContainer()))) != 0)
                return cmp;
            // Every compared field matches. batchId is not compared, so the same calls recorded in
            // different batches count as equal.
            return 0;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // nocomma is true until the first entry is appended, so no separator goes before it.
            boolean nocomma = true;
            sb.append(getType());
            sb.append("(");

            // Only set values are printed: non-null strings, a slice other than -1, and flags that
            // are true. A SET_CHECKPOINT with name n, value v and sync set prints
            // SET_CHECKPOINT(name=n, value=v, sync=true), and a plain SYNC prints SYNC().
            if (getUri() != null) {
                if (nocomma) {
                    nocomma = false;
                } else {
                    sb.append(", ");
                }
                sb.append("uri=");
                sb.append(getUri());
            }
            if (getName() != null) {
                if (nocomma) {
                    nocomma = false;
                } else {
                    sb.append(", ");
                }
                sb.append("name=");
                sb.append(getName());
            }
            if (getValue() != null) {
                if (nocomma) {
                    nocomma = false;
                } else {
                    sb.append(", ");
                }
                sb.append("value=");
                sb.append(getValue());
            }
            if (getStamp() != null) {
                if (nocomma) {
                    nocomma = false;
                } else {
                    sb.append(", ");
                }
                sb.append("stamp=");
                sb.append(getStamp());
            }

            if (getSlice() != -1) {
                if (nocomma) {
                    nocomma = false;
                } else {
                    sb.append(", ");
                }
                sb.append("slice=");
                sb.append(getSlice());
            }

            if (isSync()) {
                if (nocomma) {
                    nocomma = false;
                } else {
                    sb.append(", ");
                }
                sb.append("sync=true");
            }
            if (isRecursive()) {
                if (nocomma) {
                    nocomma = false;
                } else {
                    sb.append(", ");
                }
                sb.append("recursive=true");
            }
            if (isClearCache()) {
                if (nocomma) {
                    nocomma = false;
                } else {
                    sb.append(", ");
                }
                sb.append("clearCache=true");
            }
            if (isWhenIdle()) {
                if (nocomma) {
                    nocomma = false;
                } else {
                    sb.append(", ");
                }
                sb.append("whenIdle=true");
            }

            // Fields print in braces in array order, for example fields={a, b}.
            if (getFields() != null) {
                if (nocomma) {
                    nocomma = false;
                } else {
                    sb.append(", ");
                }
                sb.append("fields={");
                boolean nocomma_sub = true;
                for (String field : getFields()) {
                    if (nocomma_sub) {
                        nocomma_sub = false;
                    } else {
                        sb.append(", ");
                    }
                    sb.append(field);
                }
                sb.append("}");
            }

            // Each meta prints as {name=..., value=...}, and a null name or value prints as
            // nothing after the equals sign.
            if (getMetaContainer() != null) {
                if (nocomma) {
                    nocomma = false;
                } else {
                    sb.append(", ");
                }
                sb.append("metas=[");
                boolean nocomma_sub = true;
                // The for-each works because MetaContainer is iterable over Meta.
                for (Meta meta : getMetaContainer()) {
                    if (nocomma_sub) {
                        nocomma_sub = false;
                    } else {
                        sb.append(", ");
                    }
                    sb.append("{name=");
                    if (meta.getName() != null) {
                        sb.append(meta.getName());
                    }
                    sb.append(", value=");
                    if (meta.getValue() != null) {
                        sb.append(meta.getValue());
                    }
                    sb.append('}');
                }
                sb.append("]");
            }
            sb.append(")");
            return sb.toString();
        }

        public OperationType getType() {
            return type;
        }

        public void setType(OperationType type) {
            this.type = type;
        }

        public String getUri() {
            return uri;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }

        public long getBatchId() {
            return batchId;
        }

        public void setBatchId(long batchId) {
            this.batchId = batchId;
        }

        public int getSlice() {
            return slice;
        }

        public void setSlice(int slice) {
            this.slice = slice;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public boolean isSync() {
            return sync;
        }

        public void setSync(boolean sync) {
            this.sync = sync;
        }

        public boolean isRecursive() {
            return recursive;
        }

        public void setRecursive(boolean recursive) {
            this.recursive = recursive;
        }

        public boolean isClearCache() {
            return clearCache;
        }

        public void setClearCache(boolean clearCache) {
            this.clearCache = clearCache;
        }

        public boolean isWhenIdle() {
            return whenIdle;
        }

        public void setWhenIdle(boolean whenIdle) {
            this.whenIdle = whenIdle;
        }

        public String[] getFields() {
            return fields;
        }

        public void setFields(String[] fields) {
            this.fields = fields;
        }

        public String getStamp() {
            return stamp;
        }

        public void setStamp(String stamp) {
            this.stamp = stamp;
        }

        public MetaContainer getMetaContainer() {
            return metaContainer;
        }

        public void setMetaContainer(MetaContainer metaContainer) {
            this.metaContainer = metaContainer;
        }

    }

    protected String connectorName;

    // The recorded calls in order. The list is final, so clear empties it instead of replacing it.
    protected final List<Operation> operations = new ArrayList<Operation>();

    // Passes the source to PipedPushAPI; the other constructors pass null.
    @Deprecated
    public RecordingPushAPI(PushAPI source) {
        super(source);
    }

    public RecordingPushAPI() {
        super(null);
    }

    // Copies the given operations into this recorder's own list; the Operation objects themselves
    // are shared with the caller's list.
    public RecordingPushAPI(List<Operation> operations) {
        super(null);
        this.operations.addAll(operations);
    }

    public RecordingPushAPI(Operation... operations) {
        super(null);
        for (Operation operation : operations) {
            this.operations.add(operation);
        }
    }

    // Removes the recorded operations only; the id counter and the disabled switches keep their
    // state.
    public void clear() {
        operations.clear();
    }

    /**
     * Per operation type switches controlling whether operations get recorded
     */
    protected boolean[] disabled = new boolean[OperationType.values().length];

    // Switches are indexed by ordinal, and since a new boolean array is all false, every type
    // starts out enabled.
    public void disable(OperationType operation) {
        disabled[operation.ordinal()] = true;
    }

    public void enable() {
        for (int i = 0; i < disabled.length; i++)
            disabled[i] = false;
    }

    public void disable() {
        for (int i = 0; i < disabled.length; i++)
            disabled[i] = true;
    }

    public void enable(OperationType operation) {
        disabled[operation.ordinal()] = false;
    }

    public boolean isEnabled(OperationType operation) {
        return !disabled[operation.ordinal()];
    }

    // Starts at 0 and is pre-incremented, so the first batch id is 1.
    protected long opid = 0;

    protected long getNextOperationId() {
        return ++opid;
    }

    // A disabled type is dropped silently, with no error.
    protected void add(Operation operation) {
        if (isEnabled(operation.getType())) {
            operations.add(operation);
        }
    }

    // Returns the Operation even when it was not recorded, so that callers can set its fields
    // without a null check.
    protected Operation add(OperationType type, String uri) {
        Operation operation = new Operation(type, uri);
        add(operation);
        return operation;
    }

    // keys and values are ignored; the result just wraps papi.
    @Deprecated
    public static PushAPI createPushAPIPlugin(PushAPI papi, String[] keys, String[] values) throws Exception {
        return new RecordingPushAPI(papi);
    }

    // Empty override that does not call super.finalize, so any finalize work in PipedPushAPI
    // doesn't run for a recorder.
    @Override
    protected void finalize() throws IOException {
        // nothing to do
        return;
    }

    // PushAPI implementation
    //
    @Override
    public void addDocument(Document doc) throws PushAPIException {
        // The id is taken before add, so a disabled ADD still uses up a number.
        long id = getNextOperationId();
        Operation op = add(OperationType.ADD, doc.getUri());
        op.setBatchId(id);
    }

    @Override
    public void addDocumentList(Document[] docList) throws PushAPIException {
        // One id for the whole list. addDocument followed by addDocumentList of two documents
        // records batch ids 1, 2, 2, and an empty list still uses an id.
        long id = getNextOperationId();
        for (Document doc : docList) {
            Operation op = add(OperationType.ADD, doc.getUri());
            op.setBatchId(id);
        }
    }

    @Override
    public boolean areDocumentsSearchable(BigInteger serial) throws PushAPIException {
        // All documents are reachable since no physical connection exists.
        //
        return true;
    }

    @Override
    public void clearAllCheckpoints() throws PushAPIException {
        // nothing to do
        return;
    }

    @Override
    public long countSyncedEntries(String rootPath, EnumerationMode mode) throws PushAPIException {
        // always returns zero
        //
        return 0;
    }

    @Override
    public void deleteDocument(String url) throws PushAPIException {
        long id = getNextOperationId();
        Operation op = add(OperationType.DELETE, url);
        op.setBatchId(id);
    }

    @Override
    public void deleteDocumentList(String[] docList) throws PushAPIException {
        long id = getNextOperationId();
        for (String url : docList) {
            Operation op = add(OperationType.DELETE, url);
            op.setBatchId(id);
        }
    }

    @Override
    public void deleteDocumentList(int[] did, int[] slices) throws PushAPIException {
        // This did/slice overload is rejected with an unchecked exception and nothing is recorded.
        throw new IllegalArgumentException("unsupported operation");
    }

    @Override
    public void deleteDocumentRootPath(String path, boolean recursive, boolean clearCache) throws PushAPIException {
        // The recursive and clearCache flags are stored so that sendTo can pass them back and
        // compareTo and toString can tell such deletes apart.
        long id = getNextOperationId();
        Operation op = add(OperationType.DELETE_DOCUMENT_ROOT_PATH, path);
        op.setRecursive(recursive);
        op.setClearCache(clearCache);
        op.setBatchId(id);
    }

    @Override
    public Iterable<CheckpointInfo> enumerateCheckpointInfo() throws PushAPIException {
        // Both overloads return a new, empty Vector, so the flag has no effect.
        return enumerateCheckpointInfo(true);
    }

    @Override
    public Iterable<CheckpointInfo> enumerateCheckpointInfo(boolean showSynchronized) throws PushAPIException {
        Vector<CheckpointInfo> infos = new Vector<CheckpointInfo>();
        return infos;
    }

    @Override
    public Iterable<SyncedEntry> enumerateSyncedEntries(String rootPath, EnumerationMode mode) throws PushAPIException {
        Vector<SyncedEntry> list = new Vector<SyncedEntry>();
        return list;
    }

    @Override
    public String getCheckpoint(String name) throws PushAPIException {
        // The same empty string for any name, since no checkpoints are kept.
        return "";
    }

    @Override
    public CheckpointInfo getCheckpoint(String name, boolean showSynchronized) throws PushAPIException {
        // Built from the given name with fixed remaining arguments; checkpoints recorded by
        // setCheckpoint are not consulted.
        return new CheckpointInfo(name, "", false, null);
    }

    @Override
    public String getConnectorName() {
        // Reports the runtime class name, so a subclass reports its own name.
        return getClass().getName();
    }

    @Override
    public DocumentStatus getDocumentStatus(String docid) {
        return new DocumentStatus(docid, null, false);
    }

    @Override
    public DocumentStatus[] getDocumentStatusList(String[] docid) throws PushAPIException {
        // Returns an empty array whatever the input, even when docid has entries.
        Vector<DocumentStatus> list = new Vector<DocumentStatus>();
        return list.toArray(new DocumentStatus[] {});
    }

    @Override
    public void ping() throws PushAPIException {
        // nothing to do
        return;
    }

    @Override
    public BigInteger setCheckpoint(String value, String name, boolean synchronised) throws PushAPIException {
        // Checkpoints are recorded with a null URI, and the value, name and sync flag go into
        // their own fields.
        long id = getNextOperationId();
        Operation op = add(OperationType.SET_CHECKPOINT, null);
        op.setName(name);
        op.setValue(value);
        op.setSync(synchronised);
        op.setBatchId(id);
        // Always serial zero.
        return new BigInteger("0");
    }

    // Session start and stop are accepted and ignored; they leave no operation behind.
    @Override
    public void startPushSession() throws PushAPIException {

    }

    @Override
    public void stopPushSession(boolean wait) throws PushAPIException {

    }

    @Override
    public void sync() throws PushAPIException {
        // Recorded with a null URI and no other fields.
        long id = getNextOperationId();
        Operation op = add(OperationType.SYNC, null);
        op.setBatchId(id);
    }

    @Override
    public void triggerIndexingJob() throws PushAPIException {
        long id = getNextOperationId();
        Operation op = add(OperationType.TRIGGER_INDEXING_JOB, null);
        op.setBatchId(id);
    }

    @Override
    public void triggerIndexingJobWhenIdle() throws PushAPIException {
        // Recorded as TRIGGER_INDEXING_JOB with whenIdle set; compareTo and toString tell it apart
        // from triggerIndexingJob only by that flag.
        long id = getNextOperationId();
        Operation op = add(OperationType.TRIGGER_INDEXING_JOB, null);
        op.setWhenIdle(true);
        op.setBatchId(id);
    }

    @Override
    public void updateDocument(Document doc, String[] modifiedFields) throws PushAPIException {
        // The modifiedFields array reference is stored as given. The document's stamp is not
        // recorded.
        long id = getNextOperationId();
        Operation op = add(OperationType.UPDATE, doc.getUri());
        op.setFields(modifiedFields);
        op.setBatchId(id);
    }

    @Override
    public void updateDocumentList(Document[] docList, String[][] modifiedFieldsList) throws PushAPIException {
        long id = getNextOperationId();
        // modifiedFieldsList is read at each docList index, so it must be at least as long as
        // docList or an ArrayIndexOutOfBoundsException is thrown partway through, after earlier
        // entries have been recorded.
        for (int i = 0; i < docList.length; i++) {
            Operation op = add(OperationType.UPDATE, docList[i].getUri());
            op.setFields(modifiedFieldsList[i]);
            op.setBatchId(id);
        }
    }

    @Override
    public void updateDocumentMetas(String url, String stamp, MetaContainer metas) throws PushAPIException {
        // The only recording path that sets stamp; the MetaContainer reference is stored as given.
        long id = getNextOperationId();
        Operation op = add(OperationType.UPDATE_METAS, url);
        op.setStamp(stamp);
        op.setMetaContainer(metas);
        op.setBatchId(id);
    }

    @Override
    public void updateDocumentMetasList(String[] docList, String[] stampList, MetaContainer[] metasList) throws PushAPIException {
        long id = getNextOperationId();
        // stampList and metasList must be at least as long as docList, since they are indexed in
        // step with it.
        for (int i = 0; i < docList.length; i++) {
            Operation op = add(OperationType.UPDATE_METAS, docList[i]);
            op.setStamp(stampList[i]);
            op.setMetaContainer(metasList[i]);
            op.setBatchId(id);
        }
    }

    // Iterable<Operation> implementation
    //
    public Iterator<Operation> iterator() {
        // Returns the list's own iterator, so recording new calls while iterating causes
        // ArrayList's fail-fast ConcurrentModificationException.
        return operations.iterator();
    }

    // Object implementation
    //
    @Override
    public boolean equals(Object obj) {
        // Besides another recorder, an Operation array or a List made up only of Operations counts
        // as equal when its contents compare to zero.
        if (obj == null) return false;
        if (obj == this) return true;
        if (obj instanceof RecordingPushAPI) {
            RecordingPushAPI other = RecordingPushAPI.class.cast(obj);
            // Equality is content comparison, so two recorders holding matching operations are
            // equal even with different batch ids.
            return compareTo(other) == 0;
        } else if (obj.getClass().isArray()
                && obj.getClass().getComponentType().equals(RecordingPushAPI.Operation.class)) {
            // The array branch matches only arrays whose component type is exactly Operation.
            RecordingPushAPI.Operation[] other = RecordingPushAPI.Operation[].class.cast(obj);
            return compareTo(other) == 0;
        } else if (obj instanceof List<?>) {
            List<?> other = (List<?>) obj;
            // A single element that is not an Operation makes the whole List unequal, before any
            // comparison is done.
            for (Object element : other) {
                if (!(element instanceof Operation)) return false;
            }
            // Converts the List to an Operation array and goes back through the array branch
            // above.
            return equals(other.toArray(new Operation[0]));
        }
        return false;
    }

    @Override
    public int compareTo(RecordingPushAPI other) {
        // Snapshots the other recorder's list as an array and delegates to the array overload.
        return compareTo(other.operations.toArray(new Operation[0]));
    }

    public int compareTo(Operation other[]) {
        // Snapshots this recorder's list and compares it with other using ArrayComparator.
        return new ArrayComparator<Operation>().compare(operations.toArray(new Operation[0]), other);
    }

    @Override
    public String toString() {
        // Prints the class name followed by each operation's own toString, separated by commas,
        // for example com.dalvaza.papi.helper.pipe.recording.RecordingPushAPI(ADD(uri=a), SYNC()).
        StringBuilder sb = new StringBuilder();
        boolean nocomma = true;
        sb.append(getClass().getName());
        sb.append("(");
        for (Operation operation : operations) {
            if (nocomma) {
                nocomma = false;
            } else {
                sb.append(", ");
            }
            sb.append(operation);
        }
        sb.append(")");
        return sb.toString();
    }
}
