/*
 * Persists key-to-values mappings in a single SQLite table with one key column and ten value
 * columns, fronted by an in-memory cache. Each public call first runs init, which probes the table
 * and creates it under a class-wide lock if the probe fails. store skips the write when the cache
 * or the database already holds an equal list, otherwise it replaces the row; reads serve cached
 * keys from memory and fetch the rest in one IN query. Each database access opens its own
 * auto-commit connection and closes it afterwards.
 */
package com.dalvaza.enovia.commons.storage.impl;

import com.dalvaza.enovia.commons.config.CacheTTLConfig;
import com.dalvaza.enovia.commons.config.EnvironmentBasedCacheTTLConfig;
import com.dalvaza.enovia.commons.storage.KeyValuesStore;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * This class implements a key values store based on SQLLite.
 */
public class SQLLiteKeyValuesStore implements KeyValuesStore
{
    private static final Object TABLE_CREATION_LOCK = new Object();

    private static final String TABLE_NAME = "KeyValues";
    private static final String KEY_COLUMN_NAME = "Key";
    private static final String VALUE_COLUMN_NAME_PREFIX = "Value_";
    /**
     * Number of value columns, and so the largest list a key can hold.
     */
    private static final int MAX_VALUES = 10;
    
    private final static LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(SQLLiteKeyValuesStore.class);

    /**
     * In-memory copy of lists, filled by store only; rows loaded by reads are not added to it.
     */
    protected final Map<String, List<String>> cache = Maps.newHashMap();
    /**
     * Time each cache entry was last written; entries older than the cache TTL are pruned after a
     * store.
     */
    protected final Map<String, DateTimeWrapper> cacheLifeTime = Maps.newHashMap();

    /**
     * Cache TTL, 10 minutes unless the environment properties kvstore.cache.ttl and
     * kvstore.cache.ttl.timeunit say otherwise.
     */
    private final CacheTTLConfig cacheTTL = new EnvironmentBasedCacheTTLConfig("kvstore.cache.ttl", "kvstore.cache.ttl.timeunit", 10, TimeUnit.MINUTES);

    /**
     * Built from the absolute file path, e.g. a file /tmp/x.db gives jdbc:sqlite:/tmp/x.db.
     */
    private final String jdbcURL;
    
    /**
     * Volatile so a thread that sees true after another thread's init skips the probe.
     */
    private volatile boolean initialized = false;

    private final String connectorName;
    private final String storeName;
    
    public SQLLiteKeyValuesStore(File dbFile, String connectorName, String storeName)
    {
        this.connectorName = connectorName;
        this.storeName = storeName;
        this.jdbcURL = "jdbc:sqlite:"+dbFile.getAbsolutePath();
        this.initialized = false;
    }

    private void createTable() throws NoSuchElementException, IllegalStateException, Exception
    {
        // One lock shared by all instances of the class
        synchronized (TABLE_CREATION_LOCK)
        {
            // initialized is per instance, so this only skips work this store already did; CREATE
            // TABLE IF NOT EXISTS keeps a repeat run harmless when another store created the
            // table.
            if (initialized)
            {
                return;
            }
            try
            {
                // Loads the SQLite JDBC driver; without it on the classpath table creation fails
                // with IllegalStateException.
                Class.forName("org.sqlite.JDBC");
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException("Driver class 'org.sqlite.JDBC' does not exist", e);
            }
    
            info("Creating schema");
    
            Connection connection = getConnection();

            try
            {
                String[] columnDefinitions = new String[MAX_VALUES + 1];
                // ON CONFLICT REPLACE makes a second row for an existing key replace the old one,
                // which store relies on.
                columnDefinitions[0] = KEY_COLUMN_NAME + " VARCHAR(255) PRIMARY KEY ON CONFLICT REPLACE";
    
                for (int i=0; i<MAX_VALUES;i++)
                {
                    // Value columns Value_0 to Value_9 default to NULL so shorter lists leave the
                    // remaining columns empty.
                    columnDefinitions[i+1] = VALUE_COLUMN_NAME_PREFIX+i + " TEXT DEFAULT NULL";
                }
    
                StringBuilder query = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
    
                Joiner.on(',').appendTo(query, columnDefinitions).append(')');
    
                String q = query.toString();
                Statement ps = connection.createStatement();

                try
                {
                    if (logger.isVerboseEnabled())
                    {
                        verbose("Running create table query '{}'", q);
                    }
    
                    ps.execute(q);
                }
                finally
                {
                    ps.close();
                }
                info("Schema created");
            }
            finally
            {
                // Always closed, even when the CREATE fails.
                returnConnection(connection);
            }
        }
    }
    
    private void init() throws Exception
    {
        // Fast path once the table is known to exist; the flag is set only after the probe or
        // creation succeeded, so a failure leaves the next call to try again.
        if (initialized)
        {
            return;
        }
        Connection connection = getConnection();
        
        try
        {
            Statement statement = connection.createStatement();
            try
            {
                // Any failure here, not only a missing table, leads to createTable.
                statement.executeQuery("SELECT 1 FROM "+TABLE_NAME);
            }
            finally
            {
                statement.close();
            }
        }
        catch (Throwable t)
        {
            logger.info("Table '{}' does not exist creating it", t, TABLE_NAME);
            
            createTable();
        }
        finally
        {
            returnConnection(connection);
        }
        
        initialized = true;
    }
    
    
    @Override
    public void store(String key, List<String> values) throws Exception
    {
        // Rejects null keys, null or empty lists and lists longer than MAX_VALUES, e.g. 11 values
        // fail here before any database access.
        Preconditions.checkArgument(key != null, "key must no be null");
        Preconditions.checkArgument(values != null && !Iterables.isEmpty(values), "Cannot insert empty values for key");
        Preconditions.checkArgument(values.size() <= MAX_VALUES, "Too many values, max values size is "+MAX_VALUES);

        
        init();

        // An equal cached list ends the call with no database access and no cache pruning.
        if (isCached(key, values))
        {
            if (logger.isVerboseEnabled())
            {
                verbose("Key '{}' is cached", key);
            }
            return;
        }
        
        // On a cache miss the row is read back; an equal list only refreshes the cache entry and
        // its timestamp, skipping the write.
        List<String> currentValues = loadFromDB(key);

        if (currentValues != null)
        {
            if (currentValues.equals(values))
            {
                cache.put(key, values);
                cacheLifeTime.put(key, DateTimeWrapper.now());
                return;
            }
        }

        // For two values this builds INSERT OR REPLACE INTO KeyValues (Key,Value_0,Value_1)
        // VALUES(?,?,?); REPLACE drops the old row, so its unlisted value columns return to NULL.
        StringBuilder query = new StringBuilder("INSERT OR REPLACE INTO ")
        .append(TABLE_NAME).append(" (")
        .append(KEY_COLUMN_NAME).append(',');

        Joiner.on(',').appendTo(query, getValueColumnNames(values.size())).append(") VALUES(");

        Joiner.on(',').appendTo(query, Collections.nCopies(values.size() + 1, '?')).append(')');

        Connection connection = getConnection();

        try
        {
            PreparedStatement ps = connection.prepareStatement(query.toString());
            
            try
            {
                // Parameters are 1-based: the key takes slot 1 and the values follow in list
                // order.
                int index = 1;
                
                ps.setString(index++, key);
                
                for (String value: values)
                {
                    ps.setString(index++, value);
                }

                ps.executeUpdate();
            }
            finally
            {
                ps.close();
            }
        }
        finally
        {
            returnConnection(connection);
        }
        // The cache is updated only after the insert succeeded, then expired entries are pruned.
        cache.put(key, values);
        cacheLifeTime.put(key, DateTimeWrapper.now());
        cleanupCache();
    }

    @Override
    public List<String> getValues(String key) throws Exception
    {
        // Unlike getBatchValues, empty and null keys are rejected here.
        Preconditions.checkArgument(!StringUtils.isEmpty(key), "Empty key not supported");
       
        init();
        
        Map<String, List<String>> result = getBatchValues(Collections.singleton(key));
        if (!result.containsKey(key))
        {
            // A key with no row yields an empty list rather than null.
            return Collections.emptyList();
        }
        return result.get(key);
    }

    @Override
    public Map<String, List<String>> getBatchValues(Set<String> keys) throws Exception
    {
        init();
        
        // Cached keys are answered from memory regardless of age; only a store triggers TTL
        // pruning.
        Map<String, List<String>> result = Maps.newHashMapWithExpectedSize(keys.size());
        
        for (String s:keys)
        {
            List<String> cachedValue = cache.get(s);
            if (cachedValue != null)
            {
                result.put(s, cachedValue);
            }
        }
        
        // A live view of keys not yet in result; loadFromDB iterates it before putAll changes
        // result, so the set of keys queried is fixed.
        Set<String> toLoad = Sets.difference(keys, result.keySet());
        
        if (logger.isVerboseEnabled() && !toLoad.isEmpty())
        {
            verbose("The following keys are not cached '{}'", Joiner.on("', '").join(toLoad));
        }
        
        // Keys with no row in the table are simply absent from the returned map.
        result.putAll(loadFromDB(toLoad));
        return result;
    }
    
    private void cleanupCache()
    {
        // Iterates a copy of the key set so entries can be removed during the loop.
        for (String k:Sets.newHashSet(cache.keySet()))
        {
            DateTimeWrapper ttl = cacheLifeTime.get(k);
            
            if (ttl == null)
            {
                // An entry without a timestamp is dropped as if expired.
                cache.remove(k);
            }
            else
                if (cacheTTL.hasExpired(ttl))
                {
                    cacheLifeTime.remove(k);
                    cache.remove(k);
                }
        }
    }

    private final List<String> loadFromDB(String key) throws Exception
    {
        // Selects all ten value columns for one key: SELECT Value_0,...,Value_9 FROM KeyValues
        // WHERE Key=?.
        String q = "SELECT "+Joiner.on(',').join(getValueColumnNames(MAX_VALUES))+" FROM  "+TABLE_NAME+
                   " WHERE "+KEY_COLUMN_NAME+"=?";
        
        Connection connection = getConnection();
        try
        {
            PreparedStatement ps = connection.prepareStatement(q);
            
            ps.setString(1, key);
            try
            {
                ResultSet rs = ps.executeQuery();
                if (!rs.next())
                {
                    // No row for the key gives null, which store treats as a mismatch and writes.
                    return null;
                }
                List<String> result = Lists.newArrayListWithCapacity(MAX_VALUES);
                for (int i=1; i<=MAX_VALUES;i++)
                {
                    // Null or empty columns are skipped, so a list comes back without empty
                    // entries.
                    String value = rs.getString(i);
                    if (StringUtils.isNotEmpty(value))
                    {
                        result.add(value);
                    }
                }
                
                return result;
                
            }
            finally
            {
                ps.close();
            }
        }
        finally
        {
            returnConnection(connection);
        }
    }
    
    private final Map<String, List<String>> loadFromDB(Set<String> keys) throws Exception
    {
        Map<String, List<String>> result = Maps.newHashMapWithExpectedSize(keys.size());
        
        StringBuilder query = new StringBuilder("SELECT ").append(KEY_COLUMN_NAME).append(',');

        // For three keys this gives SELECT Key,Value_0,...,Value_9 FROM KeyValues WHERE Key IN
        // (?,?,?), with one placeholder per key.
        Joiner.on(',').appendTo(query, getValueColumnNames(MAX_VALUES)).append(" FROM ").append(TABLE_NAME).append(" WHERE ").append(KEY_COLUMN_NAME).append(" IN (");

        int len = Iterables.size(keys);
        
        Joiner.on(',').appendTo(query, Collections.nCopies(len, '?')).append(')');

        if (logger.isVerboseEnabled())
        {
            verbose("Running query '{}'", query);
        }

        Connection connection = getConnection();        

        try
        {
            PreparedStatement ps = connection.prepareStatement(query.toString());
            
            int index = 1;
            
            for (String key: keys)
            {
                // Placeholders are bound in the set's iteration order, matching the count built
                // above.
                ps.setString(index++, key);
            }
            
            try
            {
                ResultSet rs = ps.executeQuery();

                try
                {
                    while (rs.next())
                    {
                        index = 1;
                        // Column 1 is the key, columns 2 to 11 the values.
                        String key = rs.getString(index++);
                        List<String> values = Lists.newArrayListWithCapacity(MAX_VALUES);
                        
                        for (int i=0; i<MAX_VALUES;i++)
                        {
                            String value = rs.getString(index++);
                            if (StringUtils.isNotEmpty(value))
                            {
                                values.add(value);
                            }
                        }
                        result.put(key, values);
                    }
                }
                finally
                {
                    rs.close();
                }       
            }
            finally
            {
                ps.close();
            }
        }
        finally
        {
            returnConnection(connection);
        }
        return result;
    }

    private List<String> getValueColumnNames(int len)
    {
        // Caps at MAX_VALUES: len 3 gives [Value_0, Value_1, Value_2], len 15 gives ten names.
        String[] kv_columns = new String[Math.min(len, MAX_VALUES)];

        for (int i = 0; i < Math.min(len, MAX_VALUES); i++)
        {
            kv_columns[i] = VALUE_COLUMN_NAME_PREFIX + i;
        }
        
        return Arrays.asList(kv_columns);
    }

    private boolean isCached(String key, List<String> values)
    {
        Preconditions.checkArgument(key != null, "Null key not supported");
        Preconditions.checkArgument(values != null, "Null values not supported");
        
        List<String> cachedValues = cache.get(key);
        
        if (cachedValues  == null)
        {
            return false;
        }
        // List equality compares elements in order, so [a, b] and [b, a] differ.
        return cachedValues.equals(values);
    }

    private Connection getConnection() throws NoSuchElementException, IllegalStateException, Exception
    {
        // A new connection per call; auto-commit makes each statement persist immediately.
        Connection connection = DriverManager.getConnection(jdbcURL);
        connection.setAutoCommit(true);
        return connection;
    }

    private void returnConnection(Connection connection) throws Exception
    {
        // Closes rather than pooling, pairing with getConnection.
        connection.close();
    }

    private void verbose(String msg, Object... args)
    {
        if (logger.isVerboseEnabled())
        {
            // Prefixes each message with the connector and store, e.g. KVS(abc[ids]).
            logger.verbose("KVS("+connectorName+"["+storeName+"]) "+msg, args);
        }
    }
    private void info(String msg, Object... args)
    {
        if (logger.isInfoEnabled())
        {
            logger.info("KVS("+connectorName+"["+storeName+"]) "+msg, args);
        }
    }
}
