package com.dalvaza.papi.connectors.filesystem;

import java.io.IOException;

/**
 * File interface factory which also receives the connector configuration.
 *
 */
public interface FileInterfaceFactory2
    extends FileInterfaceFactory {

  /**
   * Create a new file interface.
   * @param filesystemConnectorConfig, the connectorConfig
   * @param filesystemRootPathConfig, the pathConfig
   *
   * @return a file interface, pointing to the root element of a filesystem, directory exploration
   * will be started with.
   * @throws IOException if an IO error occurs or the file is unavailable
   * @throws IllegalArgumentException if one rule is not matched
   */
  public FileInterface build(FilesystemConnectorConfig filesystemConnectorConfig,
      FilesystemRootPathConfig filesystemRootPathConfig)
      throws IOException, IllegalArgumentException;
}
