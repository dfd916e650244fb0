/*
 * Enumerates XML filesystem keys: the constructor hands every setting to the base enumerator, and
 * each folder key is walked by an XMLFilesystemFolderIterator using the inherited filter and
 * indexNames flag.
 */
package com.dalvaza.papi.connectors.filesystem.xml;

import com.dalvaza.papi.connectors.filesystem.FileInterfaceFilter;
import com.dalvaza.papi.connectors.filesystem.FilesystemSourceEnumerator;

import java.util.Iterator;

public class XMLFilesystemSourceEnumerator extends FilesystemSourceEnumerator<XMLFilesystemKey> {
    public XMLFilesystemSourceEnumerator (FileInterfaceFilter filter, boolean indexNames, boolean enableSecurity, boolean skipDirectorySymbolicLinks, boolean recursive, long maxInputSize) {
        super(filter, indexNames, enableSecurity, skipDirectorySymbolicLinks, recursive, maxInputSize);
    }
    @Override
    public Iterator<XMLFilesystemKey> enumerates(XMLFilesystemKey key) throws Exception {
        return new XMLFilesystemFolderIterator(key, filter, indexNames);
    }    
}
