/*
 * Holds one entry produced by a synced-entries enumeration: its URI, a stamp, whether it is a
 * folder, and the iterator that produced it. The setters are protected, so only subclasses or
 * package code change fields after construction.
 */
package com.dalvaza.papi.helper;

public class SyncedEntry {
  protected String uri;
  protected String stamp;
  protected boolean folder;
  protected SyncedEntriesIterator parentIterator;
  
  /**
   * Defaults are an empty URI, a null stamp, not a folder, and no parent iterator.
   */
  public SyncedEntry() {
    this("", null, false, null);
  }
  
  public SyncedEntry(SyncedEntriesIterator parentIterator) {
    this("", null, false, parentIterator);
  }
  
  public SyncedEntry(String uri, String stamp, boolean folder, SyncedEntriesIterator parentIterator) {
    this.uri = uri;
    this.stamp = stamp;
    this.folder = folder;
    this.parentIterator = parentIterator;
  }
  
  public boolean isFolder() {
    return folder;
  }
  
  protected void setFolder(boolean boolIsFolder) {
    this.folder = boolIsFolder;
  }
  
  public String getStamp() {
    return stamp;
  }
  
  protected void setStamp(String stamp) {
    this.stamp = stamp;
  }
  
  public String getUri() {
    return this.uri;
  }
  
  protected void setUri(String uri) {
    this.uri = uri;
  }
  
  public SyncedEntriesIterator getParentIterator() {
    return this.parentIterator;
  }
}
