/*
 * Abstract contract for storing binary content and tying it to items. Subclasses create a binary
 * from an InputStream, a byte array or an OutputStreamSource and return a BinaryRef, resolve a ref
 * to a BinaryContainer, and delete by container or ref. They also attach a ref to an item and
 * list, filter by name prefix or release an item's binaries.
 */
package com.dalvaza.papi.enovia.commons.item;

import java.io.InputStream;
import java.util.Collection;

public abstract class BinaryManager {

    protected abstract BinaryRef createBinary(String name, String mimeType, String fileName, boolean isMaster, InputStream inputStream) throws Exception;
    protected abstract BinaryRef createBinary(String name, String mimeType, String fileName, boolean isMaster, byte[] data) throws Exception;
    protected abstract BinaryRef createBinary(String name, String mimeType, String fileName, boolean isMaster, OutputStreamSource data) throws Exception;
    protected abstract BinaryContainer getBinary(BinaryRef binary);
    protected abstract void delete(BinaryContainer container);
    protected abstract void delete(BinaryRef ref);
    public abstract Item attach(Item item, BinaryRef binary);
    public abstract Collection<BinaryContainer> getBinaries(Item item);
    public abstract Collection<BinaryContainer> getBinariesByNamePrefix(Item item, String prefix);
    public abstract void releaseBinaries(Item item);
}
