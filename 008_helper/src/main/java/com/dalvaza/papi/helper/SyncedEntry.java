/*
 * Describes one synced entry: its URI, its stamp, whether it is a folder, and the
 * SyncedEntriesIterator that produced it. The parent iterator is fixed at construction and has no
 * setter.
 */
package com.dalvaza.papi.helper;

/**
 * Information about a synced entry.
 */
public class SyncedEntry
{
    protected String uri;
    protected String stamp;
    protected boolean folder;
    
    protected SyncedEntriesIterator parentIterator;
    
    public SyncedEntry()
    {
        // The default entry has an empty URI, no stamp, is not a folder and has no parent
        // iterator.
        this("", null, false, null);
    }


    public SyncedEntry(SyncedEntriesIterator parentIterator)
    {
        // Same defaults as the no-argument constructor, but linked to the given iterator.
        this("", null, false, parentIterator);
    }
    
    public SyncedEntry(String uri, String stamp, boolean folder, SyncedEntriesIterator parentIterator)
    {
        this.uri = uri;
        this.stamp = stamp;
        this.folder = folder;
        this.parentIterator = parentIterator;
    }
    
    public boolean isFolder()
    {
        return folder;
    }
    public void setFolder(boolean folder)
    {
        this.folder = folder;
    }
    public String getStamp()
    {
        return stamp;
    }
    public void setStamp(String stamp)
    {
        this.stamp = stamp;
    }
    public String getUri()
    {
        return uri;
    }
    public void setUri(String uri)
    {
        this.uri = uri;
    }

    public SyncedEntriesIterator getParentIterator()
    {
        return parentIterator;
    }
}
