/*
 * Holds named object pools and singleton beans in two mutable maps that callers fill through the
 * getters; destroyPools closes every pool but leaves both maps populated.
 */
package com.dalvaza.papi.enovia.commons.ctx;

import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.pool.ObjectPool;

/**
 * This class is a container for pools and singleton beans.
 */
public class SingletonsContainer {
    private final Map<String, ObjectPool> pools;
    private final Map<String, Object> beans;

    public SingletonsContainer() {
        this.pools = Maps.newHashMap();
        this.beans = Maps.newHashMap();
    }

    /**
     * Returns the live map, so callers add and remove pools directly.
     */
    public Map<String, ObjectPool> getPools() {
        return pools;
    }

    public Map<String, Object> getBeans() {
        return beans;
    }

    public boolean isEmpty() {
        return this.pools.isEmpty() && this.beans.isEmpty();
    }

    public void destroyPools() throws Exception {
        // An exception from one close propagates at once, leaving the remaining pools unclosed.
        for (ObjectPool pool : this.pools.values()) {
            pool.close();
        }
    }
}
