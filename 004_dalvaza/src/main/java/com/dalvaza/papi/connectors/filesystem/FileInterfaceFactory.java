package com.dalvaza.papi.connectors.filesystem;

import java.io.IOException;

/**
 * First version of file interface factories, which are used to get
 * file interface according to one or more root paths.
 */
public interface FileInterfaceFactory {

  /**
   * Returns true if the FileInterfaceFactory can handle a filesystemRootPathConfig.
   * @param filesystemRootPathConfig, the pathConfig supposed to be handled.
   * @return true if this factory can handle the filesystemRootPathConfig, false otherwise.
   */
  public boolean canHandle(FilesystemRootPathConfig filesystemRootPathConfig);

  /**
   * Create a new file interface.
   * @param filesystemRootPathConfig, the pathConfig
   *
   * @return a file interface, pointing to the root element of a filesystem, directory exploration
   * will be started with.
   * @throws IOException if an IO error occurs or the file is unavailable
   * @throws IllegalArgumentException if one rule is not matched
   */
  public FileInterface build(FilesystemRootPathConfig filesystemRootPathConfig)
      throws IOException, IllegalArgumentException;

}
