/*
 * Runs a scan as producer and consumer over two thread pools. treatRoot queues the root
 * operations, folder threads run enumerateFolder, which queues one operation per child, and
 * document threads run the operations made by operationBuilder. A shared counter of pending
 * operations goes up before each task is queued and down when it ends or is dropped, so scan can
 * wait until all work is done, including work queued by running tasks. Aborts, Push API failures
 * and root failures are kept in shared fields and checked by scan after the pools stop. The
 * clean-up, fed by the deletion helpers collected while folders are listed, runs only when none of
 * these occurred.
 */
package com.dalvaza.papi.framework.connectors;

import com.dalvaza.papi.framework.callbacks.SynchronizerCallback;
import com.dalvaza.papi.framework.connectors.enumerable.SourceEnumerator;
import com.dalvaza.papi.framework.operations.DocumentOperation;
import com.dalvaza.papi.framework.operations.builders.enumerated.EnumerableOperationBuilder;
import com.dalvaza.papi.framework.operations.document.AddDocumentOperation;
import com.dalvaza.papi.framework.operations.folder.EnumeratesFolderOperation;
import com.dalvaza.papi.framework.operations.folder.FolderDeletionHelper;
import com.dalvaza.papi.framework.source.adapter.Key;
import com.dalvaza.papi.framework.source.adapter.SourceAdapter;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.DocumentStatus;
import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.SyncedEntry;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A connector that walks its source from the root paths of its configuration: the source
 * enumerator lists the children of each folder on a pool of folder threads, and the document keys
 * are turned into documents by the source adapter and pushed on a pool of document threads.
 * <p>
 * The first scan (no end checkpoint yet) pushes every document. Later scans compare the stamp of
 * each key with the entry the Push API holds and push only what changed; what disappeared from
 * the source is deleted once the enumeration is over. The checkpoints named by
 * last_update_checkpoint_begin and last_update_checkpoint_end are set when a scan starts and when
 * it completes.
 *
 * @param <SKey> the key type of the source
 */
public abstract class GenericMultiThreadedConnector<SKey extends Key> extends Connector
        implements FolderDeletionHelper.FolderDeletionHelperClient {

    /**
     * The end checkpoint decides the kind of scan: null or empty means a first scan, and any other
     * value, e.g. "12345", means an incremental one.
     */
    protected String last_update_checkpoint_begin = "last_update_begin";
    protected String last_update_checkpoint_end = "last_update_end";

    /** Gives each thread its own source adapter, built by buildSourceAdapter. */
    public class SourceAdapterManager {
        /**
         * Each thread keeps its adapter for its lifetime. The pools are new for each scan, so
         * their threads build new adapters, while the scan and fetch threads reuse theirs.
         */
        private final ThreadLocal<SourceAdapter<SKey>> adapters = new ThreadLocal<SourceAdapter<SKey>>();

        public SourceAdapter<SKey> getSourceAdapter(SKey key) {
            SourceAdapter<SKey> adapter = adapters.get();
            if (adapter == null) {
                // When building fails nothing is stored, so the next call on the same thread tries
                // again; checked exceptions are wrapped so the Runnables of the pools can
                // propagate them.
                try {
                    adapter = buildSourceAdapter();
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new RuntimeException("can not build the source adapter", e);
                }
                adapters.set(adapter);
            }
            return adapter;
        }
    }

    public final SourceAdapterManager sourceAdapterManager = new SourceAdapterManager();

    /**
     * Copy-on-write lets callbacks be added while pool threads iterate the list without
     * ConcurrentModificationException; each iteration sees the list as it was when that iteration
     * began.
     */
    protected final List<SynchronizerCallback<SKey>> synchronizerCallbacks = new CopyOnWriteArrayList<SynchronizerCallback<SKey>>();

    /**
     * This field is volatile so pool threads see the Push API set by scan, and the null set after
     * it.
     */
    private volatile PushAPI currentPAPI;

    // State of the running scan
    protected SourceEnumerator<SKey> sourceEnumerator;
    /**
     * sourceEnumerator, operationBuilder and firstSync are plain fields. They are set before the
     * pools are created and tasks are submitted, and submitting to an executor makes those writes
     * visible to the task.
     */
    protected EnumerableOperationBuilder<SKey> operationBuilder;
    protected boolean firstSync;
    protected String scanMode = DEFAULT_SCAN_MODE;
    private ThreadPoolExecutor folderPool;
    private ThreadPoolExecutor documentPool;
    private final AtomicInteger pendingOperations = new AtomicInteger();
    /**
     * Holds one helper per fully listed folder; folder threads add them and cleanUp reads them
     * once all operations have ended.
     */
    private final Queue<FolderDeletionHelper> deletionHelpers = new ConcurrentLinkedQueue<FolderDeletionHelper>();
    /**
     * Collects missing start keys and failed root operations; scan throws the first one queued
     * after the enumeration.
     */
    private final Queue<Exception> rootFailures = new ConcurrentLinkedQueue<Exception>();
    /**
     * Once either field is set, queued tasks stop running. aborting keeps the last abort seen,
     * while failure keeps the first Push API exception.
     */
    private volatile ConnectorAbortingException aborting;
    private volatile PushAPIException failure;

    public GenericMultiThreadedConnector(GenericContainerMultiThreadedConnectorConfig config) throws Exception {
        super(config);
    }

    @Override
    public GenericContainerMultiThreadedConnectorConfig getConnectorConfig() {
        return (GenericContainerMultiThreadedConnectorConfig) config;
    }

    // ----- What the connector provides

    /** Called once per thread that needs an adapter. */
    protected abstract SourceAdapter<SKey> buildSourceAdapter() throws Exception;

    /** Called at the start of each scan. */
    protected abstract SourceEnumerator<SKey> buildSourceEnumerator() throws Exception;

    /** The key a root path of the configuration starts from. */
    protected abstract SKey buildStartKeyFromConf(String configKey, boolean isFolder) throws Exception;

    /** The key of a URI this connector pushed. */
    public abstract SKey getKeyFromUri(String uri) throws IOException;

    /** The operations run on the document keys when the Push API holds documents of a previous scan. */
    protected EnumerableOperationBuilder<SKey> buildAddDocumentOperationBuilderForUpdate() {
        return new EnumerableOperationBuilder<SKey>() {
            @Override
            public DocumentOperation<SKey> build(SourceAdapter<SKey> sourceAdapter, PushAPI pushAPI, SKey key) {
                return new AddDocumentOperation<SKey>(key);
            }
        };
    }

    /** The operations run on the document keys of the first scan. */
    protected EnumerableOperationBuilder<SKey> buildAddDocumentOperationBuilderForFirstSync() {
        // By default this returns the update builder, so a subclass that overrides only that
        // method changes first scans too.
        return buildAddDocumentOperationBuilderForUpdate();
    }

    /**
     * The helper that finds what disappeared from the folder at rootPathUri; null disables
     * deletion in that folder.
     */
    public FolderDeletionHelper buildDeletionHelper(FolderDeletionHelper.FolderDeletionHelperClient client,
            String rootPathUri) throws PushAPIException {
        // The helper's constructor reads the Push API of the running scan, so a call outside a
        // scan throws NullPointerException.
        return new SyncedEntriesDeletionHelper(client, rootPathUri);
    }

    public void addSynchronizerCallback(SynchronizerCallback<SKey> callback) {
        synchronizerCallbacks.add(callback);
    }

    public List<SynchronizerCallback<SKey>> getSynchronizerCallbacks() {
        return synchronizerCallbacks;
    }

    /** The Push API of the running scan; null out of a scan. */
    public PushAPI getCurrentPAPI() {
        return currentPAPI;
    }

    public void setCurrentPAPI(PushAPI papi) {
        this.currentPAPI = papi;
    }

    public SourceEnumerator<SKey> getSourceEnumerator() {
        return sourceEnumerator;
    }

    // ----- Scan

    @Override
    public void scan(PushAPI papi, String mode, Object modeConfig) throws Exception {
        GenericContainerMultiThreadedConnectorConfig conf = getConnectorConfig();
        this.scanMode = mode != null ? mode : DEFAULT_SCAN_MODE;
        // Leftovers of a previous scan are cleared first. These fields are shared by all scans of
        // this connector, so scans running at the same time would overwrite each other's state.
        this.aborting = null;
        this.failure = null;
        rootFailures.clear();
        deletionHelpers.clear();
        setCurrentPAPI(papi);
        try {
            for (SynchronizerCallback<SKey> callback : synchronizerCallbacks) {
                callback.beginEnumeratedSourceSync(this);
            }
            String lastEnd = getCurrentPAPI().getCheckpoint(last_update_checkpoint_end);
            // On a first scan no synced entry or document status is read, so no stamp comparison
            // can skip a document.
            firstSync = lastEnd == null || lastEnd.length() == 0;
            // The begin checkpoint is written now and the end one only after a complete scan. A
            // stopped scan therefore leaves the old end value, and the next scan is still
            // incremental if there was one.
            getCurrentPAPI().setCheckpoint(Long.toString(System.currentTimeMillis()), last_update_checkpoint_begin);
            getLogger().info((firstSync ? "first" : "incremental") + " scan of " + getClass().getName());

            sourceEnumerator = buildSourceEnumerator();
            operationBuilder = firstSync ? buildAddDocumentOperationBuilderForFirstSync()
                    : buildAddDocumentOperationBuilderForUpdate();

            // New pools are built for each scan, sized from the configuration, and stopped in the
            // finally below.
            folderPool = newPool(conf.getNbPipelineFolderThread(), conf.getMaxFolderQueued(), "folder");
            documentPool = newPool(conf.getNbPipelineDocumentThread(), conf.getMaxDocQueued(), "document");
            try {
                for (SynchronizerCallback<SKey> callback : synchronizerCallbacks) {
                    callback.beginEnumeratedSourceEnumeration(this);
                }
                RootPathConfig[] roots = conf.getRootPaths();
                if (roots != null) {
                    for (RootPathConfig root : roots) {
                        // Roots left after an abort or a Push API failure are not queued.
                        if (aborting != null || failure != null) break;
                        treatRoot(root);
                    }
                }
                // Returns when the counter reaches 0. A folder task is counted until it ends, so
                // the children it queues are counted before their parent is done.
                awaitOperations();
            } finally {
                // shutdownNow returns the tasks that never started and interrupts the running
                // ones; the tasks that never started are taken off the counter. After a normal
                // wait the queues are empty and the counter does not change.
                pendingOperations.addAndGet(-folderPool.shutdownNow().size());
                pendingOperations.addAndGet(-documentPool.shutdownNow().size());
            }
            // An abort or a Push API failure ends the scan here, with no end callbacks, no
            // clean-up and no end checkpoint.
            if (aborting != null) throw aborting;
            if (failure != null) throw failure;
            for (SynchronizerCallback<SKey> callback : synchronizerCallbacks) {
                callback.endEnumeratedSourceEnumeration(this);
            }
            // a failed scan runs no deletion pass
            if (!rootFailures.isEmpty()) {
                // Only the first queued root failure is thrown.
                throw rootFailures.peek();
            }

            cleanUp();

            getCurrentPAPI().setCheckpoint(Long.toString(System.currentTimeMillis()), last_update_checkpoint_end);
            for (SynchronizerCallback<SKey> callback : synchronizerCallbacks) {
                callback.endEnumeratedSourceSync(this);
            }
        } finally {
            // Reset even on failure, so getCurrentPAPI is null outside a scan and the helpers'
            // synced entries are released.
            setCurrentPAPI(null);
            sourceEnumerator = null;
            operationBuilder = null;
            deletionHelpers.clear();
        }
    }

    /** A folder root is enumerated; any other root is pushed as a document. */
    protected void treatRoot(RootPathConfig root) throws Exception {
        // Always asks for a folder key; the isFolder of the returned key decides how the root is
        // treated.
        SKey key = buildStartKeyFromConf(root.getRootKey(), true);
        if (key == null) {
            // Recorded rather than thrown, so the other roots are still scanned; the scan fails
            // once the enumeration ends.
            rootFailures.add(new Exception("no start key for root path " + root.getRootKey()));
            return;
        }
        String baseUri = key.getUri();
        if (key.isFolder()) {
            // The root folder itself is tracked by no helper; only children of listed folders can
            // be deleted by the clean-up.
            submitFolder(new EnumeratesFolderOperation<SKey>(key, baseUri), true);
        } else {
            SyncedEntry previous = null;
            if (!firstSync) {
                // A document root has no folder helper, so its previous stamp comes from the Push
                // API status of its URI. A missing or non-existing status leaves previous null,
                // and the document is pushed unless a callback filters it.
                DocumentStatus status = getCurrentPAPI().getDocumentStatus(baseUri);
                if (status != null && status.isExist()) {
                    previous = new SyncedEntry(baseUri, status.getStamp(), false, null);
                }
            }
            getState().incScanned();
            // Passing true for isRoot means a failure of this document fails the scan.
            treatDocumentKey(null, key, null, previous, null, baseUri, true);
        }
    }

    /**
     * Lists the children of the folder of the operation and queues their operations; the
     * deletion helper of the folder is kept for the clean-up.
     */
    public void enumerateFolder(EnumeratesFolderOperation<SKey> operation) throws Exception {
        SKey folder = operation.getKey();
        // Built before the listing, so it holds the synced entries as they were before this
        // folder's children are pushed; it may be null.
        FolderDeletionHelper tracker = buildDeletionHelper(this, folder.getUri());
        Iterator<SKey> children = sourceEnumerator.enumerates(folder);
        try {
            while (children.hasNext()) {
                // Checked for each child so that a long listing stops on abort; whatever it throws
                // leaves through the finally and reaches failed from the folder task.
                checkAbortingOperation(scanMode);
                SKey child = children.next();
                if (child == null) continue;
                getState().incScanned();
                if (child.isFolder()) {
                    // Marked as seen before any filtering, so a sub-folder skipped by a callback
                    // keeps its synced content.
                    if (tracker != null) tracker.put(child);
                    treatFolderKey(operation, child);
                } else {
                    // Read before put. On a first scan, or without a helper, it stays null, so the
                    // stamp check does not apply.
                    SyncedEntry previous = tracker != null && !firstSync ? tracker.getSynchedEntry(child) : null;
                    if (tracker != null) tracker.put(child);
                    treatDocumentKey(operation, child, folder, previous, tracker, operation.getBaseUri(), false);
                }
            }
        } finally {
            if (children instanceof Closeable) {
                ((Closeable) children).close();
            }
        }
        // Added only when the listing completed. A folder whose listing threw is left out of the
        // clean-up, so its synced documents are not deleted.
        if (tracker != null) deletionHelpers.add(tracker);
    }

    protected void treatFolderKey(EnumeratesFolderOperation<SKey> parent, SKey key) {
        EnumeratesFolderOperation<SKey> operation = new EnumeratesFolderOperation<SKey>(key, parent.getBaseUri());
        for (SynchronizerCallback<SKey> callback : synchronizerCallbacks) {
            // The first callback returning true skips the folder, and every callback, that one
            // included, then gets folderKeySkipped.
            if (callback.filterFolderKey(operation)) {
                for (SynchronizerCallback<SKey> c : synchronizerCallbacks) {
                    c.folderKeySkipped(operation);
                }
                return;
            }
        }
        for (SynchronizerCallback<SKey> callback : synchronizerCallbacks) {
            callback.beginEnumeratedFolderTreatment(this, sourceEnumerator, key, parent.getKey(), parent);
        }
        submitFolder(operation, false);
        for (SynchronizerCallback<SKey> callback : synchronizerCallbacks) {
            // These run once the folder is queued, or after it was listed when a full queue made
            // this thread run it.
            callback.endEnumeratedFolderTreatment(this, sourceEnumerator, key, parent.getKey(), parent);
        }
    }

    /** Skips the key when a callback filters it or its stamp is the synced one, else queues its operation. */
    protected void treatDocumentKey(EnumeratesFolderOperation<SKey> parent, SKey key, SKey fatherKey,
            SyncedEntry previous, FolderDeletionHelper tracker, String baseUri, boolean isRoot) throws Exception {
        boolean skip = false;
        // The first callback returning true skips the key, and later callbacks are not asked.
        for (SynchronizerCallback<SKey> callback : synchronizerCallbacks) {
            if (callback.filterDocumentKey(parent, previous, key)) {
                skip = true;
                break;
            }
        }
        // Example: a previous stamp "v2" and a source stamp "v2" skip the key, while "v3" or a
        // null source stamp push it. Without a previous stamp the key is pushed.
        if (!skip && previous != null && previous.getStamp() != null) {
            try {
                skip = previous.getStamp().equals(sourceAdapterManager.getSourceAdapter(key).getStamp(key));
            } catch (IOException e) {
                getLogger().debug("can not read the stamp of " + key.getUri(), e);
            }
        }
        if (skip) {
            for (SynchronizerCallback<SKey> callback : synchronizerCallbacks) {
                callback.documentKeySkipped(parent, key);
            }
            // Only a skipped key is freed here; a queued key is passed on to its operation.
            key.free();
            return;
        }
        for (SynchronizerCallback<SKey> callback : synchronizerCallbacks) {
            callback.beginEnumeratedKeyTreatment(this, sourceEnumerator, previous, tracker, key, fatherKey, parent);
        }
        // Built on the calling thread with that thread's adapter: a folder thread, or the scan
        // thread for a document root.
        DocumentOperation<SKey> operation = operationBuilder.build(sourceAdapterManager.getSourceAdapter(key),
                getCurrentPAPI(), key);
        submitDocument(operation, baseUri, isRoot);
        // Like the folder end callbacks, these run once the operation is queued, or after it ran
        // here when the document queue was full.
        for (SynchronizerCallback<SKey> callback : synchronizerCallbacks) {
            callback.endEnumeratedKeyTreatment(this, sourceEnumerator, key, fatherKey, parent);
        }
    }

    /** Deletes what the deletion helpers found missing, unless the configuration forbids deletes. */
    protected void cleanUp() throws Exception {
        for (SynchronizerCallback<SKey> callback : synchronizerCallbacks) {
            // The begin and end callbacks run even when deletes are disabled.
            callback.beginCleanUp(this);
        }
        if (!getConnectorConfig().getNeverSendDelete()) {
            long deleted = 0;
            for (FolderDeletionHelper helper : deletionHelpers) {
                // An abort between folders stops the deleting. Deletes already sent stay done, and
                // the end checkpoint is not written.
                checkAbortingOperation(scanMode);
                deleted += helper.commitDeletes();
            }
            // The count adds one per removed sub-folder, however many documents its recursive
            // delete removed.
            getLogger().info(deleted + " document(s) deleted");
        }
        for (SynchronizerCallback<SKey> callback : synchronizerCallbacks) {
            callback.endCleanUp(this);
        }
    }

    // ----- Thread pools

    private ThreadPoolExecutor newPool(int threads, int queued, final String name) {
        // A full queue makes the submitting thread run the operation itself, so a folder thread
        // never waits on a queue that only folder threads empty.
        return new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(Math.max(1, queued)),
                new ConnectorNameThreadFactory() {
                    @Override
                    protected String getThreadPrefixName() {
                        return "MultiThreadedConnector-" + name;
                    }
                },
                new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                        // Once the pool is shut down the operation is dropped, and so is its count.
                        if (!executor.isShutdown()) {
                            // The caller runs the counted wrapper itself, so operationDone still
                            // runs in the wrapper's finally.
                            r.run();
                        } else {
                            operationDone();
                        }
                    }
                });
    }

    private void submitFolder(final EnumeratesFolderOperation<SKey> operation, final boolean isRoot) {
        submit(folderPool, new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception of the enumeration goes to failed, and the wrapper from submit
                    // still counts the task as done.
                    operation.execute(GenericMultiThreadedConnector.this);
                } catch (Exception e) {
                    failed(operation.getKey(), e, isRoot);
                }
            }
        });
    }

    private void submitDocument(final DocumentOperation<SKey> operation, final String baseUri, final boolean isRoot) {
        submit(documentPool, new Runnable() {
            @Override
            public void run() {
                try {
                    operation.execute(GenericMultiThreadedConnector.this, baseUri);
                } catch (Exception e) {
                    failed(operation.getKey(), e, isRoot);
                }
            }
        });
    }

    private void submit(ThreadPoolExecutor pool, final Runnable task) {
        // Counted before execute, so while a folder task queues children the counter stays above 0
        // through the parent's own count.
        pendingOperations.incrementAndGet();
        Runnable counted = new Runnable() {
            @Override
            public void run() {
                try {
                    // After an abort or a Push API failure, queued tasks are drained without
                    // running.
                    if (aborting == null && failure == null) task.run();
                } finally {
                    operationDone();
                }
            }
        };
        // May run the task on this thread when the queue is full.
        pool.execute(counted);
    }

    /** Counts one operation as done, waking awaitOperations when none is left. */
    private void operationDone() {
        // Only the drop to 0 notifies. The decrement is made outside the lock, so awaitOperations
        // re-checks at least every second in case the notify came between its test and its wait.
        if (pendingOperations.decrementAndGet() == 0) {
            synchronized (pendingOperations) {
                pendingOperations.notifyAll();
            }
        }
    }

    private void awaitOperations() throws InterruptedException {
        synchronized (pendingOperations) {
            while (pendingOperations.get() > 0) {
                pendingOperations.wait(1000);
            }
        }
    }

    /**
     * A failed operation is logged; the failure of a root fails the scan once it is over. A Push API
     * error (a configuration error, or the Push API refusing a document) ends the scan as an abort does.
     */
    private void failed(Key key, Exception e, boolean isRoot) {
        if (e instanceof ConnectorAbortingException) {
            // An abort is kept without logging, and later tasks stop running.
            aborting = (ConnectorAbortingException) e;
            return;
        }
        if (e instanceof PushAPIException) {
            if (failure == null) failure = (PushAPIException) e;
            return;
        }
        // Other errors are logged and the scan goes on. The key was already put in its folder's
        // helper, so its synced version is not deleted.
        getLogger().warn("can not process " + key.getUri() + ": " + e, e);
        if (isRoot) rootFailures.add(e);
    }

    // ----- Deletion

    @Override
    public void deleteDocument(String uri) throws PushAPIException {
        getCurrentPAPI().deleteDocument(uri);
        getState().incDeleted();
    }

    @Override
    public void deleteDocument(SyncedEntry entry) throws PushAPIException {
        deleteDocument(entry.getUri());
    }

    @Override
    public void deleteDocumentRootPath(SyncedEntry entry, boolean recursive) throws PushAPIException {
        // The URIs are collected first, so no delete is sent while the Push API enumeration is
        // being read.
        List<String> uris = new ArrayList<String>();
        for (SyncedEntry e : getCurrentPAPI().enumerateSyncedEntries(withoutEndingSlash(entry.getUri()),
                recursive ? EnumerationMode.RECURSIVE_DOCUMENTS : EnumerationMode.NOT_RECURSIVE_DOCUMENTS)) {
            uris.add(e.getUri());
        }
        for (String uri : uris) {
            deleteDocument(uri);
        }
    }

    private static String withoutEndingSlash(String uri) {
        // Example: "/a/b/" gives "/a/b", while "/" stays "/" because of the length check.
        return uri.endsWith("/") && uri.length() > 1 ? uri.substring(0, uri.length() - 1) : uri;
    }

    /**
     * Deletes the synced documents of a folder that were not found again, and the synced
     * sub-folders (containers included) that were not found again.
     */
    protected class SyncedEntriesDeletionHelper implements FolderDeletionHelper {
        protected final FolderDeletionHelperClient client;
        /**
         * These maps are read once in the constructor and only read afterwards; folder keys are
         * stored without their ending slash.
         */
        protected final Map<String, SyncedEntry> documents = new LinkedHashMap<String, SyncedEntry>();
        protected final Map<String, SyncedEntry> folders = new LinkedHashMap<String, SyncedEntry>();
        /**
         * These sets are synchronized because callbacks on keys may run on several threads at
         * once.
         */
        protected final Set<String> seen = Collections.synchronizedSet(new HashSet<String>());
        protected final Set<SyncedEntry> marked = Collections.synchronizedSet(new HashSet<SyncedEntry>());

        public SyncedEntriesDeletionHelper(FolderDeletionHelperClient client, String folderUri) throws PushAPIException {
            this.client = client;
            PushAPI papi = getCurrentPAPI();
            for (SyncedEntry entry : papi.enumerateSyncedEntries(folderUri, EnumerationMode.NOT_RECURSIVE_DOCUMENTS)) {
                documents.put(entry.getUri(), entry);
            }
            for (SyncedEntry entry : papi.enumerateSyncedEntries(folderUri, EnumerationMode.NOT_RECURSIVE_FOLDERS)) {
                folders.put(withoutEndingSlash(entry.getUri()), entry);
            }
        }

        @Override
        public SyncedEntry getSynchedEntry(Key key) {
            return documents.get(key.getUri());
        }

        @Override
        public void markForDeletionAllEntriesAlike(SyncedEntry toDelete) {
            marked.add(toDelete);
        }

        @Override
        public void put(Key key) {
            seen.add(key.getUri());
        }

        @Override
        public long commitDeletes() throws PushAPIException {
            long count = 0;
            // Iterating a synchronized set requires holding its lock.
            synchronized (marked) {
                for (SyncedEntry entry : marked) {
                    client.deleteDocument(entry);
                    count++;
                }
            }
            for (Map.Entry<String, SyncedEntry> document : documents.entrySet()) {
                // Example: with entries a, b and c, seen {a} and marked {c}, c is deleted in the
                // loop above and b here, for a count of 2.
                if (seen.contains(document.getKey()) || marked.contains(document.getValue())) continue;
                client.deleteDocument(document.getValue());
                count++;
            }
            for (Map.Entry<String, SyncedEntry> folder : folders.entrySet()) {
                if (!seen.contains(folder.getKey())) {
                    // A sub-folder not seen again loses everything synced under it, recursively,
                    // and counts as one.
                    client.deleteDocumentRootPath(folder.getValue(), true);
                    count++;
                }
            }
            return count;
        }
    }

    // ----- Fetch

    /** The document of the URI, built from its key by the source adapter. */
    @Override
    public Document fetch(String uri) throws Exception {
        SKey key = getKeyFromUri(uri);
        // An unknown URI throws NoSuchElementException here, but IOException in
        // getDocumentSecurityTokens.
        if (key == null) {
            throw new NoSuchElementException("no such document: " + uri);
        }
        Document document = key.createDocument(sourceAdapterManager.getSourceAdapter(key));
        // The URI is set to the requested one after the key builds the document.
        document.setUri(uri);
        return document;
    }

    @Override
    public MetaContainer getDocumentSecurityTokens(String uri) throws IOException {
        SKey key = getKeyFromUri(uri);
        if (key == null) {
            throw new IOException("no such document: " + uri);
        }
        return sourceAdapterManager.getSourceAdapter(key).getSecurityMetaContainer(key);
    }
}
