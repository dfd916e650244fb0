/*
 * Simulates a push target in memory: each uri is split at its last '/' into a directory name and a
 * file name, and the document's stamp is kept in that directory's map, so status lookups, listings
 * and deletes reflect what was pushed. Producer calls share the read side of the global producers
 * lock and of each directory's lock; creating or dropping directories and scanning all of them
 * take the global write side, and listing one directory takes its write side. Each setCheckpoint
 * bumps a serial that areDocumentsSearchable compares against.
 */
package com.dalvaza.papi.helper.pipe.fake;

import com.dalvaza.papi.helper.CheckpointInfo;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.DocumentStatus;
import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PartContainer;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.PushAPISessionExistsException;
import com.dalvaza.papi.helper.PushAPISessionNotFoundException;
import com.dalvaza.papi.helper.SyncedEntry;
import com.dalvaza.papi.helper.pipe.PipedPushAPI;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;
import java.util.logging.Logger;

public class FakePushAPI extends PipedPushAPI {
	
	
    //----------------------------------------------------------------------
    // Internals
	
	protected static final char SEPARATOR = '/';
	
    /**
     * File-name-to-stamp map of one directory, with a lock used inversely: adds, removes and
     * lookups share the read side, since the concurrent map handles them in parallel, and
     * enumerateSyncedEntries takes the write side to hold them off while it iterates.
     */
    protected static class Directory {
        protected final ConcurrentHashMap<String, String> stamps;
        protected final ReentrantReadWriteLock producers;
        
        public Directory() {
            stamps = new ConcurrentHashMap<String, String>();
            producers = new ReentrantReadWriteLock();
            }
        
        public ReadLock readLock() {
            return producers.readLock();
            }
        
        public WriteLock writeLock() {
            return producers.writeLock();
            }
        
        public void put(String fileName, String stamp) {
            if (fileName == null) {
                throw new NullPointerException("fileName");
            }
            // ConcurrentHashMap rejects null values, so a null stamp is stored as "", which
            // getDocumentStatus later reports as a present document with stamp "".
            stamps.put(fileName, stamp != null ? stamp : "");
            }
        
        public void put(DirFile df, String stamp) {
            if (df == null) {
                throw new NullPointerException("fileName");
            }
            put(df.file, stamp != null ? stamp : "");
            }
        
        public void remove(String fileName) {
            if (fileName == null) {
                throw new NullPointerException("fileName");
            }
            stamps.remove(fileName);
            }
        
        public void remove(DirFile df) {
            if (df == null) {
                throw new NullPointerException("fileName");
            }
            remove(df.file);
            }
        
        public String get(String fileName) {
            if (fileName == null) {
                throw new NullPointerException("fileName");
            }
            return stamps.get(fileName);
            }
        
        public String get(DirFile df) {
            if (df == null) {
                throw new NullPointerException("fileName");
            }
            return get(df.file);
            }
        
        public Set<Entry<String, String>> entrySet() {
            // A live view, not a copy; callers iterate it under this directory's write lock or the
            // global producers write lock.
            return stamps.entrySet();
            }
        
        public int size() {
            return stamps.size();
            }
        }
    
    /**
     * Splits a uri at its last separator: "a/b/c.txt" gives dir "a/b" and file "c.txt", and
     * "c.txt" gives dir "" and file "c.txt".
     */
    protected static class DirFile {
        public String dir;
        public String file;
        
        public DirFile(String uri) {
            int pos = uri.lastIndexOf(SEPARATOR);
            if (pos != -1) {
                dir = uri.substring(0, pos);
                file = uri.substring(pos + 1);
                }
            else {
                dir = "";
                file = uri;
                }
            }
        
        public DirFile(Document document) {
            this(document.getUri());
            }        
        }
    
    protected static final Logger logger = Logger.getLogger("FakePushAPI");
    
    
    //----------------------------------------------------------------------
    // Variables
    protected String connectorName;        
    /**
     * Directory name to its files; the key "" holds uris without a separator. Only getDirectory
     * adds entries, and only removeDirectory and deleteDocumentRootPath drop them.
     */
    protected final ConcurrentHashMap < String, Directory > directories;    
    protected final ConcurrentHashMap < String, String > checkpoints;
    /**
     * Read side held by every call that works on single directories; write side by directory
     * creation and removal and by the folder scan of enumerateSyncedEntries.
     */
    protected final ReentrantReadWriteLock producers;
    /**
     * Read and incremented only inside synchronized(this); it starts at 0, so the first
     * setCheckpoint returns 1.
     */
    protected Long serial;
    /**
     * When true, addDocument also reads all part streams; the shorter constructors pass false.
     */
    protected final boolean processStream;
    /**
     * Guarded by the synchronized start and stop methods; no document method checks it.
     */
    protected boolean sessionStarted;    
    
    
    //----------------------------------------------------------------------
    // Getters
    protected Directory getDirectory(ReadLock lock, String dirName, boolean create) {
        // Looks up a directory under the caller's producers read lock, creating it when missing
        // and create is true, else returning null. The read lock is held again on return, but it
        // is released for a moment during creation, so state read before the call may have
        // changed.
        Directory dir = directories.get(dirName);
        if(dir == null && create)
            {
                // ReentrantReadWriteLock cannot upgrade, and asking for the write side while
                // holding the read side would wait forever, so the read side is dropped first.
                lock.unlock();
                WriteLock wlock = producers.writeLock();
                wlock.lock();
                try {
                    // Retaking the read side while holding the write side is an allowed downgrade,
                    // so the caller leaves holding the read lock with no writer able to run in
                    // between.
                    lock.lock();
                    // Another thread may have created it while no lock was held, so the lookup is
                    // repeated and an existing entry is kept.
                    dir = directories.get(dirName);
                    if (dir == null) {
                        dir = new Directory();
                        directories.put(dirName, dir);
                        } 
                    }
                finally {
                    wlock.unlock();
                    }
                }
        return dir;
        }
    
    protected Directory getDirectory(ReadLock lock, String dirName) {
        return getDirectory(lock, dirName, true);
        }
    
    /**
     * Callers pass the producers write lock they hold; returns the removed Directory, or null if
     * none was there.
     */
    protected Directory removeDirectory(WriteLock lock, String dirName) {
    	return directories.remove(dirName);
    	}
    
    protected Directory getDirectory(ReadLock lock, DirFile df, boolean create) {
        return getDirectory(lock, df.dir, create);
        }
    
    protected Directory getDirectory(ReadLock lock, DirFile df) {
        return getDirectory(lock, df.dir);
        }
    
    
    //----------------------------------------------------------------------
    // Constructors    
    public FakePushAPI(PushAPI parent, boolean processStream) 
        {
        super(parent);
        debug("Created FakePushAPI");
        directories = new ConcurrentHashMap <String, Directory> (); 
        producers = new ReentrantReadWriteLock();
        checkpoints = new ConcurrentHashMap < String, String > ();
        serial = new Long(0);
              
        if (parent != null)
            {
            connectorName = parent.getConnectorName();    
            }
        else
            {
            connectorName = "FakePushAPI-unknown";
            }
        
        this.processStream = processStream;
        this.sessionStarted = false;
        }
    
    public FakePushAPI(PushAPI parent) {
        this(parent, false);
        }
    
    public FakePushAPI() {
        this(null);
    	}
    
    public static PushAPI createPushAPIPlugin(PushAPI papi, String[] keys, String[] values) throws Exception {
        return new FakePushAPI(papi);
        }
    
    @Override
    protected void finalize() throws IOException { 
        }
    
    
    
    //----------------------------------------------------------------------
    // Real methods
    protected void eatDocumentStream(Document document) throws IOException {
        // Reads every part stream to its end in 32 KiB chunks, counting bytes only for the debug
        // line, and closes each stream even when a read throws. A null document or part container
        // does nothing; a part with a null stream aborts with IOException.
        if (document != null) {
            PartContainer pc = document.getPartContainer();
            if (pc != null) {
                for (Part p : pc)
                    {
                    InputStream inputStream = p.getStream();
                    if (inputStream == null) {
                        throw new IOException("can not get stream of "+document.getUri());
                    }
                    try {
                        long total = 0;
                        final int buffSize = 32*1024;
                        while (true) {
                            byte[] buffer = new byte[buffSize];
                            int code = inputStream.read(buffer);
                            if (code < 0) {
                                debug("eatDocumentStream: "+total+" bytes");
                                break;
                                }
                            // InputStream.read on a non-empty buffer returns at least one byte or
                            // -1, so a 0 would mean the loop makes no progress.
                            assert code != 0;
                            total += code;
                            }
                        }
                    finally {
                        inputStream.close(); 
                        }
                    } 
                }
            }
        }
    
    /// Documents pushers
    
    @Override
    public void addDocument(Document document) throws PushAPIException {
        // Stores the stamp under the uri's directory, creating the directory if needed, and
        // replaces any earlier stamp for the same uri. The producers read lock, held throughout,
        // keeps directory removal from running between lookup and put.
        debug("# addDocument()");
        ReadLock lock = producers.readLock();
        lock.lock();
        try {
            DirFile df = new DirFile(document);
            Directory dir = getDirectory(lock, df);
            // Shared with other producers; it only keeps enumerateSyncedEntries from iterating
            // this directory during the put.
            ReadLock dlock = dir.readLock();
            dlock.lock();
            try {
                String stamp = document.getStamp();
                dir.put(df, stamp);
                }
            finally {
                dlock.unlock();
                }
            // The stamp is already stored here, so a failing stream leaves the document listed
            // while the caller gets a PushAPIException wrapping the IOException.
            if (processStream) {
                // let's load the whole document
                try {
                    eatDocumentStream(document);
                    }
                catch(IOException e) {
                    throw new PushAPIException("IOException", e);
                    }
                }
            }
        finally {
            lock.unlock();
            }
        }
    
    /**
     * Batch form of addDocument that keeps the current directory and its read lock across
     * consecutive documents of the same directory; streams are never read here, whatever
     * processStream is.
     */
    @Override
    public void addDocumentList(Document[] documents) throws PushAPIException {
        debug("# addDocumentList()");
        ReadLock lock = producers.readLock();

        lock.lock();
        ReadLock dlock = null;
        try {
            String cachedDir = null;
            Directory dir = null;
            for (Document document : documents) 
                {
                DirFile df = new DirFile(document);
                // A new lookup happens only when the directory changes, e.g. uris a/x, a/y, b/z,
                // a/w cause three lookups: a, b, then a again.
                if(cachedDir == null || ( ! cachedDir.equals(df.dir)))
                    {
                    // Released before getDirectory, which may drop the producers read lock and
                    // wait for the write side.
                    if (dlock != null) {
                        dlock.unlock();
                        dlock = null;
                        }
                    dir = getDirectory(lock, df);
                    cachedDir = df.dir;
                    dlock = dir.readLock();
                    dlock.lock();
                    }

                String stamp = document.getStamp();
                assert stamp != null;
                dir.put(df, stamp);
                }
            }
        finally {
            if (dlock != null)  {
                dlock.unlock();
                }
            lock.unlock();
            }
        }
    
    /**
     * After two setCheckpoint calls the serial is 2, so asking with 1 or 2 gives true and 3 gives
     * false. longValue keeps only the low 64 bits of a larger BigInteger.
     */
    @Override
    public boolean areDocumentsSearchable(BigInteger serial) throws PushAPIException {
        boolean searchable;
        // Locks on this instance, the same monitor setCheckpoint uses around serial++.
        synchronized(this) {
            searchable = this.serial >= serial.longValue();
            }
        return searchable;
        }
    
    
    /// Checkpoints
    
    @Override
    public void clearAllCheckpoints() throws PushAPIException {
        debug("clearAllCheckpoints() called");
        checkpoints.clear();
        }

    @Override
    public void clearCheckpoints(String namePrefix) throws PushAPIException {
        debug("clearCheckpoints() called");
        // An empty prefix removes every checkpoint, since every name starts with "".
        checkpoints.keySet().removeIf(name -> name.startsWith(namePrefix));
        }
    
    @Override
    public long countSyncedEntries(String rootPath, EnumerationMode mode) throws PushAPIException {
        long count = 0;
        // Counts by running the full enumeration with the same arguments, so it costs and locks as
        // much as enumerateSyncedEntries.
        for (SyncedEntry e : enumerateSyncedEntries(rootPath, mode)) {
            ++count;
            }
        return count;
        } 
    
    /**
     * Drops a directory only if it is still empty once the producers write lock is held; callers
     * judge emptiness under the read lock and call this after releasing it, since a read lock
     * cannot be upgraded.
     */
    protected void removeDirectoryIfEmpty(String dirName) {
    	WriteLock wlock = producers.writeLock();
    	ReadLock lock = producers.readLock();

        // Write side first, then the read side that getDirectory expects; with create false
        // getDirectory never releases it.
        wlock.lock();
        lock.lock();
        try {
            final Directory dir = getDirectory(lock, dirName, false);
            // A producer may have added a file since the caller saw zero, so size is checked
            // again; an already removed directory comes back null.
            if(dir != null && dir.size() == 0) {
            	removeDirectory(wlock, dirName);
            	}
            }
        finally {
            lock.unlock();
            wlock.unlock();
        	}
    	}
    
    protected void removeDirectoryIfEmpty(DirFile df) {
    	removeDirectoryIfEmpty(df.dir);
    	}

    @Override
    public void deleteDocument(String uri) throws PushAPIException {
        debug("# deleteDocument()");

        // Stays -1 when the directory does not exist, since create is false and a delete never
        // creates one; 0 means this removal left it empty.
        int size = -1;
        ReadLock lock = producers.readLock();
        DirFile df = new DirFile(uri);
        lock.lock();
        try {
            final Directory dir = getDirectory(lock, df, false);
            if(dir != null)
                {
                ReadLock dlock = dir.readLock();
                dlock.lock();
                try {
                    dir.remove(df);
                    size = dir.size();
                    }
                finally {
                    dlock.unlock();
                    }
                }
            }
        finally {
            lock.unlock();
            }
        
        // Acted on only after the read lock is released, as removeDirectoryIfEmpty needs the write
        // side.
        if (size == 0) {
        	removeDirectoryIfEmpty(df);
        	}
        }
    
    @Override
    public void deleteDocumentList(String[] uris) throws PushAPIException {
        // Batch delete with the same directory caching as addDocumentList. Unknown uris are
        // ignored, but a missing directory is created by the lookup, found empty and queued for
        // removal.
        debug("# deleteDocumentList()");
        ReadLock lock = producers.readLock();
        lock.lock();
        ReadLock dlock = null;
        Vector <String> checkEmptyDirectory = new Vector<String>();
        try 
            {
            String cachedDir = null;
            Directory dir = null;
            for (String uri : uris) {
                DirFile df = new DirFile(uri);
                if(cachedDir == null || !cachedDir.equals(df.dir))
                    {
                    if (dlock != null) {
                        dlock.unlock();
                        dlock = null;
                        }
                    dir = getDirectory(lock, df);
                    cachedDir = df.dir;
                    dlock = dir.readLock();
                    dlock.lock();
                    }

                dir.remove(df);
                
                // Queued each time a removal leaves the directory empty, so it can appear more
                // than once; later calls find it gone and do nothing.
                if (dir.size() == 0) {
                	checkEmptyDirectory.add(df.dir);
                	}
                }
            }
        finally {
            if (dlock != null)  {
                dlock.unlock();
                dlock = null;
                }
            lock.unlock();
            }
        
        for(String dir : checkEmptyDirectory) {
        	removeDirectoryIfEmpty(dir);
        	}     
        }
    
    @Override
    public void deleteDocumentList(int[] did, int[] slices) throws PushAPIException {
        throw new PushAPIException("unsupported feature with FakePushAPI");
        }
    
    @Override
    public void deleteDocumentRootPath(String rootPath, boolean recursive) throws PushAPIException {
        // Holds the producers write lock throughout, so no producer runs during removal. Without
        // recursive, only the directory named exactly rootPath goes, i.e. the documents directly
        // under it; with rootPath "" and recursive, every directory is removed.
        debug("# deleteDocumentRootPath()");
        WriteLock lock = producers.writeLock();

        lock.lock();
        try {
            removeDirectory(lock, rootPath);
            if (recursive)
            {
                for (String dir : directories.keySet()) {
                    // A prefix test followed by a separator (or a rootPath ending in one), so
                    // rootPath "a/b" does not remove "a/bc". Removing keys while iterating is allowed because the map is
                    // concurrent.
                    if (dir.length() > rootPath.length()
                    		&& dir.substring(0, rootPath.length()).equals(rootPath)
                    		&& (rootPath.isEmpty() || rootPath.charAt(rootPath.length() - 1) == SEPARATOR
                    				|| dir.charAt(rootPath.length()) == SEPARATOR)) {
                    	directories.remove(dir);
                    	}
                	}
            	}
        	}
        finally {
            lock.unlock();
        	}
    	}

    @Override
    public Iterable<CheckpointInfo> enumerateCheckpointInfo() throws PushAPIException {
        // Copies checkpoints in unspecified map order, with null as the third argument of each
        // entry.
        Vector<CheckpointInfo> infos = new Vector<CheckpointInfo>();
        for (Map.Entry < String, String > entry : checkpoints.entrySet()) {
            CheckpointInfo info = new CheckpointInfo(entry.getKey(), entry.getValue(), null); 
            infos.add(info);
            }
        return infos;
        }
    
    @Override
    public Iterable<SyncedEntry> enumerateSyncedEntries(String rootPath, EnumerationMode mode) throws PushAPIException {
        // Builds a new list in two phases chosen by mode: documents directly in rootPath, then
        // directories below it. NOT_RECURSIVE_DOCUMENTS runs only the first; NOT_RECURSIVE_FOLDERS
        // lists only child folders; NOT_RECURSIVE_ALL gives direct documents, child folders and
        // the documents inside those children; RECURSIVE_DOCUMENTS gives the documents of rootPath
        // and of every directory below it. Any other mode, null included, yields an empty list.
        Vector <SyncedEntry> list = new Vector <SyncedEntry>();
        
        // enumerate documents

        if (mode == EnumerationMode.NOT_RECURSIVE_DOCUMENTS
                        || mode == EnumerationMode.NOT_RECURSIVE_ALL
                        || mode == EnumerationMode.RECURSIVE_DOCUMENTS) {
            ReadLock lock = producers.readLock();
            lock.lock();
            try
                {
                Directory dir = getDirectory(lock, rootPath, false);
                if (dir != null) {
                    // The directory's write side holds off producers, which take its read side,
                    // while its entries are copied.
                    WriteLock dlock = dir.writeLock();
                    dlock.lock();
                    try
                        {
                        for(Map.Entry < String, String > lentry : dir.entrySet())
                            {
                            String filename = lentry.getKey();
                            String stamp = lentry.getValue();
                            // Rebuilds the uri; with rootPath "" the file name is the uri.
                            String uri = rootPath.isEmpty() ? filename : rootPath+SEPARATOR+filename;
                            SyncedEntry se = new SyncedEntry(uri, stamp, false, null);                            
                            list.add(se);
                            }                        
                        }
                    finally {
                        dlock.unlock();
                        }
                    }
                }
            finally {
                lock.unlock();
                }
            }
        
        // enumerate folders

        if (mode == EnumerationMode.NOT_RECURSIVE_FOLDERS
                || mode == EnumerationMode.NOT_RECURSIVE_ALL
                || mode == EnumerationMode.RECURSIVE_DOCUMENTS) {

            // The global write side excludes every producer, so each directory's files are read
            // without its own lock.
            WriteLock lock = producers.writeLock();
            lock.lock();
            try {
                
                for (Map.Entry<String, Directory> entry : directories
                                .entrySet()) {
                    String dirName = entry.getKey();
                    // Keeps names that extend rootPath by a separator: rootPath "a" matches "a/b"
                    // and "a/b/c" but not "a" or "ab"; rootPath "" matches every non-empty name.
                    if (dirName.length() > rootPath.length()
                                    && dirName.substring(0, rootPath.length())
                                                    .equals(rootPath)
                                    && (rootPath.isEmpty() || dirName.charAt(rootPath.length()) == SEPARATOR)) {
                        if (mode==EnumerationMode.NOT_RECURSIVE_FOLDERS
                                || mode==EnumerationMode.NOT_RECURSIVE_ALL) {
                            // Non-recursive modes keep direct children only: for rootPath "a",
                            // "a/b/c" has a separator at index 3, at or past index 2, and is
                            // skipped, while "a/b" has none there and is kept.
                            if(dirName.indexOf(SEPARATOR, rootPath.length()+1) != -1) {
                                continue;
                            }
                        }

                        if (mode==EnumerationMode.NOT_RECURSIVE_FOLDERS
                                || mode==EnumerationMode.NOT_RECURSIVE_ALL) {
                            SyncedEntry se = new SyncedEntry(dirName, null, true, null);
                            list.add(se);
                            }
                        
                        if (mode == EnumerationMode.NOT_RECURSIVE_ALL
                                    || mode == EnumerationMode.RECURSIVE_DOCUMENTS) {
                            Directory dir = entry.getValue();
                            for (Map.Entry<String, String> lentry : dir
                                    .entrySet()) {
                                String filename = lentry.getKey();
                                String stamp = lentry.getValue();
                                String uri = dirName + SEPARATOR + filename;
                                SyncedEntry se = new SyncedEntry(uri, stamp, false, null);
                                list.add(se);
                            }
                        }
                    }
                }
            } finally {
                lock.unlock();
        }
        }

        return list;
    	}
    
    @Override
    public String getCheckpoint(String name) throws PushAPIException {
        // An unknown name gives "", the same as a checkpoint stored with value "", so the two
        // cannot be told apart.
        String cp = checkpoints.get(name);
        if(cp != null) {
        	return cp;
        	}
		return "";
		}
	
	/// Utility methods
    
    @Override
    public String getConnectorName() {
    	return connectorName;
    	}
    
    @Override
    public DocumentStatus getDocumentStatus(String uri) throws PushAPIException {
        String stamp = null;
        ReadLock lock = producers.readLock();
        lock.lock();
        try {
            DirFile df = new DirFile(uri);
            Directory dir = getDirectory(lock, df, false);
            if (dir != null) {
                ReadLock dlock = dir.readLock();
                dlock.lock();
                try {
                    stamp = dir.get(df);
                    }
                finally {
                    dlock.unlock();
                }
            }
        } finally {
            lock.unlock();
        }
        
        // Found means some stamp is stored; a missing directory or file gives a null stamp and
        // false.
        return new DocumentStatus(uri, stamp, (stamp != null));
        }

	@Override
    public DocumentStatus[] getDocumentStatusList(String[] uris) throws PushAPIException {
        // One status per requested uri, in request order, with unknown uris included as a null
        // stamp and false; consecutive uris in one directory share one lookup and one held
        // directory read lock.
        Vector<DocumentStatus> list = new Vector<DocumentStatus>();   
        ReadLock lock = producers.readLock();
        lock.lock();
        ReadLock dlock = null;
        try
            {
            String cachedDir = null;
            Directory dir = null;
            for (String uri : uris) 
                {
                String stamp = null;
                DirFile df = new DirFile(uri);
                if(cachedDir == null || ( ! cachedDir.equals(df.dir)))
                    {
                    dir = getDirectory(lock, df, false);
                    cachedDir = df.dir;
                    if (dlock != null) {
                        dlock.unlock();
                        dlock = null;
                        }
                    // A missing directory is cached as null, so later uris in it skip both lookup
                    // and locking.
                    if (dir != null) {
                        dlock = dir.readLock();
                        dlock.lock();
                        }
                    }
                
                if (dir != null)
                    {
                    stamp = dir.get(df);
                    }

                DocumentStatus status = new DocumentStatus(uri, stamp, (stamp != null));
                list.add(status);
                }
            }

        finally {
            if(dlock != null) {
                dlock.unlock();
                }
            lock.unlock();
            }
        return list.toArray(new DocumentStatus[0]);
        }
    
    @Override
    public void ping() throws PushAPIException {
        debug("# ping()");
        }
    
    /**
     * Stores the value, then returns a new serial that areDocumentsSearchable accepts at once; the
     * sync flag is not read. Concurrent calls each get a distinct serial from the synchronized
     * block.
     */
    @Override
    public BigInteger setCheckpoint(String value, String name, boolean sync) throws PushAPIException {
        debug("setCheckpoint() called");
        // Stored under its name, where getCheckpoint looks it up.
        checkpoints.put(name != null ? name : "", value);
        synchronized(this) {
            this.serial++;
            return new BigInteger(this.serial.toString());
            }
        }
    
    
    /// Session

    @Override
    public synchronized void startPushSession() throws PushAPISessionExistsException {
        debug("# startPushSession()");
        // A second start without an intervening stop throws.
        if (sessionStarted) {
            throw new PushAPISessionExistsException("session already exists");
        }
        sessionStarted = true;
        }

    @Override
    public synchronized void stopPushSession(boolean releaseConnections) throws PushAPISessionNotFoundException {
        debug("# stopPushSession()");
        // Stopping without a running session throws; releaseConnections is not read.
        if (!sessionStarted) {
            throw new PushAPISessionNotFoundException("session not opened");
        }
        sessionStarted = false;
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
    public void updateDocument(Document doc, String[] fields) throws PushAPIException {
        debug("# updateDocument()");
        // The field list is not read: the whole stamp is replaced as in addDocument, and streams
        // are read if processStream is set.
        addDocument(doc);
        }
    
    @Override
    public void updateDocumentList(Document[] docList, String[][] fieldsList) throws PushAPIException {
        debug("# updateDocumentList()");
        addDocumentList(docList);
        }
    
    @Override
    public void updateDocumentMetas(String uri, String stamp, MetaContainer metaContainer) throws PushAPIException {
        debug("# updateDocumentMetas()");
        // Records only uri and stamp: the passed meta container is not read, and a document with
        // newly built containers goes through addDocument.
        PartContainer pc = new PartContainer();
        MetaContainer mc = new MetaContainer();
        Document doc = new Document(uri, stamp, pc, mc);
        addDocument(doc);
        }
    
    @Override
    public void updateDocumentMetasList(String[] uriList, String[] stampList, MetaContainer[] metaContainerList) throws PushAPIException {
        debug("# updateDocumentMetasList()");
        Vector<Document> list = new Vector<Document>();
        // stampList is read at each uriList index, so a shorter stampList throws
        // ArrayIndexOutOfBoundsException; metaContainerList is not read, and all documents are
        // stored in one addDocumentList call.
        for (int i = 0; i < uriList.length; ++i) {
            String uri = uriList[i];
            String stamp = stampList[i]; 
            PartContainer pc = new PartContainer();
            MetaContainer mc = new MetaContainer();
            Document doc = new Document(uri, stamp, pc, mc);
            list.add(doc);
            }
        Document[] docs = list.toArray(new Document[0]);
        addDocumentList(docs);
        }
	
	}
