package com.dalvaza.papi.enovia.commons.item;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Representation of an item.
 * An item contains :
 * - A uid which is the physical identifier in dalvaza ecosystem
 * - A String used to resolve source of document (optional : can be null)
 * - A set of values by key
 * - A set of linked items
 */
public class MapItem implements Item {

    private final String source;
    private final String uid;
    private final String stamp;
    private final List<String> types = Lists.newArrayList();
    private final Map<String, Iterable<String>> valuesByKey;
    private final Collection<ItemLink> links = Lists.newArrayList();
    /**
     * Filled only by ItemSerializer, with the security of a parsed item.
     */
    final Collection<String> security = Lists.newArrayList();
    private final BinaryManager binaryManager;

    /**
     * Build an item from metas, links and binaries.
     * @param source Source of item, can be null
     * @param uid Physical identifier of the item in applicative datasource
     * @param stamp Physical stamp of item in applicative datasource
     * @param types Types of the item
     * @param metas Metas describing the item
     * @param linksCollection Links around the object
     * @param binaryManager Manager giving access to the item binaries, can be null
     */
    protected MapItem(final String source, final String uid, final String stamp,
            final Iterable<String> types, final Map<String, Iterable<String>> metas,
            final Collection<ItemLink> linksCollection, final BinaryManager binaryManager) {
        this.source = source;
        this.uid = uid;
        this.stamp = stamp;
        // types must not be null; Iterables.addAll throws on null.
        Iterables.addAll(this.types, types);
        this.valuesByKey = metas;
        this.binaryManager = binaryManager;
        // linksCollection must not be null. The parser passes an empty list instead.
        links.addAll(linksCollection);
    }

    @Override
    public String getURI() {
        return uid;
    }

    @Override
    public String getStamp() {
        return stamp;
    }

    @Override
    public Iterable<String> getTypes() {
        return types;
    }    

    @Override
    public Collection<String> getKeys() {
        // Returns a snapshot, so changes made during iteration do not affect the map.
        return ImmutableSet.<String>builder().addAll(valuesByKey.keySet()).build();
    }

    @Override
    public Optional<String> getFirstValue(final String key) {
        if (valuesByKey.containsKey(key) && !Iterables.isEmpty(valuesByKey.get(key))) {
            String firstValue = Iterables.getFirst(valuesByKey.get(key), null);
            // An empty first value is treated as absent, even though getValues still returns it.
            if (StringUtils.isEmpty(firstValue)) {
                return Optional.<String>absent();
            }
            return Optional.of(firstValue);
        }
        return Optional.<String>absent();
    }

    @Override
    public Iterable<String> getValues(final String key) {
        if (!valuesByKey.containsKey(key)) {
            return Collections.<String>emptyList();
        }
        // Copies the values so callers cannot change the stored iterable. ImmutableList rejects
        // null elements, so a null value throws here.
        return ImmutableList.<String>builder().addAll(valuesByKey.get(key)).build();
    }

    @Override
    public Iterable<BinaryContainer> getBinaryContainers() {
        // Without a manager the item has no binaries.
        if (binaryManager == null) {
            return Collections.<BinaryContainer>emptyList();
        }
        return ImmutableList.<BinaryContainer>builder().addAll(binaryManager.getBinaries(this)).build();
    }

    @Override
    public boolean containsKey(final String key) {
        return valuesByKey.containsKey(key);
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public Iterable<ItemLink> getLinks() {
        return links;
    }

    @Override
    public Iterable<String> getSecurity() {
        return security;
    }
}
