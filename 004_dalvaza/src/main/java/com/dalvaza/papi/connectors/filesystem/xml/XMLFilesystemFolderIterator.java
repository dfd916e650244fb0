/*
 * Walks the files under an XML root key. It lets FilesystemFolderIterator do the traversal and
 * rewraps each FilesystemKey it returns as an XMLFilesystemKey. The security flag passed to the
 * parent is read from the configuration of the root key's connector.
 */
package com.dalvaza.papi.connectors.filesystem.xml;

import com.dalvaza.papi.connectors.filesystem.FileInterfaceFilter;
import com.dalvaza.papi.connectors.filesystem.FilesystemFolderIterator;
import com.dalvaza.papi.connectors.filesystem.FilesystemKey;

import java.io.IOException;

public class XMLFilesystemFolderIterator extends 
    FilesystemFolderIterator<XMLFilesystemKey>
{

  public XMLFilesystemFolderIterator(
      XMLFilesystemKey rootEntry,
      FileInterfaceFilter filter,
      boolean indexNames) throws Exception {
    // Only the security flag comes from configuration. The two trailing flags and the long are
    // fixed.
    super(rootEntry, filter,
        indexNames  ,
        isSecurityEnabled(rootEntry),
        true, 
        true, 
        0L );
  }

  @Override
  public XMLFilesystemKey next() {
    final FilesystemKey fsKey = super.next();
    try {

      // Entries directly under "/" are rebuilt with the flag set to true, as buildStartKeyFromConf
      // does for root keys. Other entries go through the copy constructor.
      if ("/".equals(fsKey.getParentUri())){
        return new XMLFilesystemKey(
            XMLConnector.class.cast(fsKey.connector),
            fsKey.getId(), fsKey.getFile(),
            true,
            enableSecurity);
      }else {
        return new XMLFilesystemKey(fsKey);
      }
    } catch ( final IOException io) {
      // next cannot declare the checked IOException, so it is rethrown unchecked.
      throw new RuntimeException(io);
    }
  }

  protected static boolean isSecurityEnabled(final XMLFilesystemKey key)
  {
    // Static so it can be called in the super() arguments. The cast throws ClassCastException if
    // the key's connector is not an XMLConnector.
    final XMLConnector connector = XMLConnector.class.cast(key.connector);
    return XMLConnectorConfig.class.cast(connector.getConnectorConfig()).getEnableSecurity();
  }

}
