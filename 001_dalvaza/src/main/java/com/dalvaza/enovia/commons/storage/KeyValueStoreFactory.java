/*
 * Hands out one shared key-value store per connector and store name, creating the connector folder
 * and the SQLite-backed store on first request and returning the same instance afterwards. A
 * single static instance holds the map of stores.
 */
package com.dalvaza.enovia.commons.storage;

import com.dalvaza.enovia.commons.storage.impl.SQLLiteKeyValuesStore;
import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.protocols.URLPathResolver;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Map;

public class KeyValueStoreFactory
{
    private final static KeyValueStoreFactory INSTANCE = new KeyValueStoreFactory();

    /**
     * Concurrent map: writes happen only under the lock below, while the first check reads without
     * it.
     */
    final private Map<String, KeyValuesStore> STORES = Maps.newConcurrentMap();
    
    public final static KeyValueStoreFactory getInstance()
    {
        return INSTANCE;
    }
    
    public KeyValuesStore getKeyValueStore(String connectorName, String storeName) throws Exception
    {
        // The map key joins both names with a slash, e.g. connector "abc" and store "ids" give
        // "abc/ids".
        final String key = new StringBuilder(connectorName).append('/').append(storeName).toString();

        if (STORES.containsKey(key))
        {
            return  STORES.get(key);
        }
        
        synchronized (STORES)
        {
            // Checked again under the lock so two threads that both miss the fast path create only
            // one store for a key.
            if (STORES.containsKey(key))
            {
                return  STORES.get(key);
            }
            
            KeyValuesStore kv = new SQLLiteKeyValuesStore(getStoreFile(connectorName, storeName), connectorName, storeName);
            
            STORES.put(key, kv);
            
        }
        
        return STORES.get(key);
    }

    private File getStoreFile(String connectorName, String storeName) throws Exception
    {
        File baseFolder = null;
        
        try
        {
            // Prefers the writable data build path; any failure resolving it falls back to the
            // environment's build directory.
            baseFolder = URLPathResolver.resolvePathRW("data:///build");
        }
        catch (Throwable t)
        {
            baseFolder = ConnectorsEnvironment.getInstance().getBuildDir();
        }
        
        final File connectorFolder = new File(baseFolder, connectorName);
        
        if (!connectorFolder.exists())
        {
            // mkdir creates only one level, so the base folder must already exist; the store file
            // ends up at <base>/<connector>/<store>.db.
            if (!connectorFolder.mkdir())
            {
                throw new Exception("Cannot create dir '"+connectorFolder.getAbsolutePath()+"'");
            }
        }
        
        return new File(connectorFolder, storeName+".db");
    }
}
