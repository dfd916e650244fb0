/*
 * Presents an existing Item through plain delegation, except that binaries come from the supplied
 * BinaryManager, queried with the wrapped item. Every other getter forwards to the wrapped source,
 * so the wrapper keeps no state besides its two references.
 */
package com.dalvaza.papi.enovia.commons.item;

import com.google.common.base.Optional;

import java.util.Collection;

/**
 * This class wraps an item instance and encapsulates real binary access.
 */
public class ItemWrapper implements Item {

    private final BinaryManager binaryManager;
    private final Item source;

    public ItemWrapper(final BinaryManager binaryManager, final Item source) {
        this.binaryManager = binaryManager;
        this.source = source;
    }

    @Override
    public String getURI() {
        return source.getURI();
    }

    @Override
    public Iterable<String> getTypes() {
        return source.getTypes();
    }
    
    @Override
    public String getStamp() {
        return source.getStamp();
    }
    
    @Override
    public Collection<String> getKeys() {
        return source.getKeys();
    }

    @Override
    public Optional<String> getFirstValue(final String key) {
        return source.getFirstValue(key);
    }

    @Override
    public Iterable<String> getValues(final String key) {
        return source.getValues(key);
    }

    @Override
    public boolean containsKey(final String key) {
        return source.containsKey(key);
    }

    @Override
    public Iterable<BinaryContainer> getBinaryContainers() {
        // The manager is asked about the wrapped source, not this wrapper, and its result is
        // returned as is.
        return binaryManager.getBinaries(source);
    }

    @Override
    public String getSource() {
        return source.getSource();
    }

    @Override
    public Iterable<ItemLink> getLinks() {
        return source.getLinks();
    }

    @Override
    public Iterable<String> getSecurity() {
        return source.getSecurity();
    }
}
