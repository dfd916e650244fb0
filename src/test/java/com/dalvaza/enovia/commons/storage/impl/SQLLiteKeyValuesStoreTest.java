/*
 * Checks that the SQLite key-values store returns the same instance for the same connector and
 * store name, writes values to its database file, and keeps serving values after old entries are
 * pruned from its in-memory cache.
 */
package com.dalvaza.enovia.commons.storage.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvaza.enovia.commons.storage.KeyValueStoreFactory;
import com.dalvaza.enovia.commons.storage.KeyValuesStore;
import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;

public class SQLLiteKeyValuesStoreTest {

    @Test
    public void storesReadsBackAndExpiresTheCache() throws Exception {
        // A random connector name gives a fresh database directory, so values left over from
        // earlier runs are not read.
        String connector = "kv-" + UUID.randomUUID();
        KeyValuesStore store = KeyValueStoreFactory.getInstance().getKeyValueStore(connector, "ids");
        assertTrue(store == KeyValueStoreFactory.getInstance().getKeyValueStore(connector, "ids"));

        store.store("doc1", Arrays.asList("a", "b"));
        store.store("doc2", Arrays.asList("c"));
        assertEquals(Arrays.asList("a", "b"), store.getValues("doc1"));
        // A key with no stored values gives an empty list, not null.
        assertEquals(Collections.emptyList(), store.getValues("missing"));

        // the values are in the database file, not only in the cache
        File db = new File(new File(ConnectorsEnvironment.getInstance().getBuildDir(), connector), "ids.db");
        // A second instance opened on the same file bypasses the first instance's cache and reads
        // only from the database.
        SQLLiteKeyValuesStore reopened = new SQLLiteKeyValuesStore(db, connector, "ids");
        assertEquals(Arrays.asList("c"), reopened.getBatchValues(Collections.singleton("doc2")).get("doc2"));

        // with a TTL of zero, the next store prunes the older cache entries; the values stay readable
        SQLLiteKeyValuesStore kv = (SQLLiteKeyValuesStore) store;
        assertTrue(kv.cache.containsKey("doc1"));
        // With a TTL of zero, the 20 ms sleep makes doc1's cache entry old enough to be pruned by
        // the next store; the finally block restores the value of 10 for later tests.
        ConnectorsEnvironment.getInstance().setEnvironmentProperty("kvstore.cache.ttl", "0");
        try {
            Thread.sleep(20);
            store.store("doc3", Arrays.asList("d"));
        } finally {
            ConnectorsEnvironment.getInstance().setEnvironmentProperty("kvstore.cache.ttl", "10");
        }
        assertFalse(kv.cache.containsKey("doc1"));
        // doc1 is gone from the cache but is still read back from the database.
        assertEquals(Arrays.asList("a", "b"), store.getValues("doc1"));
    }
}
