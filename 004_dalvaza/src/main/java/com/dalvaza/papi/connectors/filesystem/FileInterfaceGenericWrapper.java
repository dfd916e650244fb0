/*
 * Forwards every FileInterface call unchanged to the wrapped object held in parent. It is a base
 * for wrappers that override only the calls whose behaviour they change and inherit plain
 * delegation for the rest. Results, exceptions and iterators come straight from the wrapped
 * object.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.stream.ContentStreamSafe;

import java.io.IOException;
import java.util.Iterator;

/**
 * FileInterfaceGenericWrapper.
 * Wraps a FileInterface.
 *
 **/
public class FileInterfaceGenericWrapper
  implements FileInterface {

  /** The parent object. */
  protected final FileInterface parent;

  /**
   * Instantiates a new file interface generic wrapper.
   *
   * @param  parent Parent.
   */
  public FileInterfaceGenericWrapper(FileInterface parent) {
    // The wrapped object is stored as given and is final, so each delegated call reaches the same
    // instance for the wrapper's whole life.
    this.parent = parent;
  }

  @Override
  public boolean canRead() throws IOException {
    return parent.canRead();
  }

  @Override
  public long creation() throws IOException {
    return parent.creation();
  }

  /**
   * The filter is handed on as it is, so the iterator yields the wrapped object's own children,
   * not wrappers. A subclass that needs its wrapping to reach the children must override both
   * enumerateFiles methods, as FileTruncatorWrapper does.
   */
  @Override
  public Iterator<FileInterface> enumerateFiles(FileInterfaceFilter filter) throws IOException {
    return parent.enumerateFiles(filter);
  }
  
  @Override
  public Iterator<FileInterface> enumerateFiles() throws IOException {
    return parent.enumerateFiles();
  }

  @Override
  public boolean exists() throws IOException {
    return parent.exists();
  }

  @Override
  public String getAbsolutePath() {
    return parent.getAbsolutePath();
  }

  /**
   * Returns the wrapped object's child without wrapping it, so wrapper behaviour stops here unless
   * a subclass overrides this.
   */
  @Override
  public FileInterface getChild(String name) {
    return parent.getChild(name);
  }

  @Override
  public ContentStreamSafe getContents() throws Exception {
    return parent.getContents();
  }

  @Override
  public String getName() {
    return parent.getName();
  }

  @Override
  public Meta[] getSecurityMetas() throws IOException {
    return parent.getSecurityMetas();
  }
  
  @Override
  public boolean isDirectory() throws IOException {
    return parent.isDirectory();
  }

  @Override
  public boolean isFile() throws IOException {
    return parent.isFile();
  }

  @Override
  public boolean isLink() throws IOException {
    return parent.isLink();
  }

  @Override
  public long lastAccess() throws IOException {
    return parent.lastAccess();
  }

  @Override
  public long lastModified() throws IOException {
    return parent.lastModified();
  }

  @Override
  public long length() throws IOException {
    return parent.length();
  }

  @Override
  public Meta[] getAdditionalMetas() throws IOException {
    return parent.getAdditionalMetas();
  }
  
}
