package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.stream.ContentStreamSafe;

import java.io.IOException;
import java.util.Iterator;

/**
 * FileInterface<br>
 * Interface to access files, directories and links.
 *
 */
public interface FileInterface {

  /**
   * Gets absolute path.
   *
   * @return the absolute path.
   */
  public String getAbsolutePath();
  
  /**
   * Tests if it is a file.
   *
   * @return true if it is a file
   */
  public boolean isFile() throws IOException;
  
  /**
   * Tests if it is a directory.
   *
   * @return true if it is a directory
   */
  public boolean isDirectory() throws IOException;
  
  /**
   * Tests if it is a symbolic link (or similar link) <br>
   * (a link is a file whose contents is a name of another file) .
   *
   * @return true if it is a link
   */
  public boolean isLink() throws IOException;

  /**
   * Gets name.
   *
   * @return the name
   */
  public String getName();

  /**
   * Gets the last time when the file was modified.
   *
   * @return The number of milliseconds between the last modification and midnight, January 1, 1970 UTC.
   */
  public long lastModified() throws IOException;

  /**
   * Gets the last time when the file was read.
   *
   * @return The number of milliseconds between the last access and midnight, January 1, 1970 UTC.
   */
  public long lastAccess() throws IOException;

  /**
   * Gets the time when the file was created.
   *
   * @return The number of milliseconds between the creation and midnight, January 1, 1970 UTC.
   */
  public long creation() throws IOException;

  /**
   * Gets the length of file.
   *
   * @return the length
   */
  public long length() throws IOException;

  /**
   * Checks if the file exists
   *
   * @return true if the file exists (or is searched)
   */
  public boolean exists() throws IOException;

  /**
   * Checks if the file could be read
   *
   * @return true if the file could be read
   */
  public boolean canRead() throws IOException;

  /**
   * Gets security metas.
   *
   * @return the security metas
   */
  public Meta[] getSecurityMetas() throws IOException;

  /**
   * Gets additional metas (file size for example)
   *
   * @return the additional metas
   */
  public Meta[] getAdditionalMetas() throws IOException;

  /**
   * Gets contents of a file.
   *
   * @return the contents of the file
   */
  public ContentStreamSafe getContents() throws Exception;

  /**
   * Get children of directory.
   *
   * @param filter the filter
   * @return the children iterator
   */
  public Iterator<FileInterface> enumerateFiles(FileInterfaceFilter filter) throws IOException;
  
  /**
   * Get children of directory.
   *
   * @return the children iterator
   */
  public Iterator<FileInterface> enumerateFiles() throws IOException;

  /**
   * Get a child of directory.
   * @param name, child name
   * 
   * @return the child
   */
  public FileInterface getChild(String name);

}
