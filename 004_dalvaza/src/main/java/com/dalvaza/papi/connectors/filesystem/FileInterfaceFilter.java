package com.dalvaza.papi.connectors.filesystem;

import java.io.IOException;

/**
 *
 * FileInterfaceFilter<br>
 * Interface to filter FileInterface objects.
 *
 */
public interface FileInterfaceFilter {

  /**
   * Tests whether the file is accepted.
   *
   * @param file the file to check
   */
  public boolean accept(FileInterface file) throws IOException;
}
