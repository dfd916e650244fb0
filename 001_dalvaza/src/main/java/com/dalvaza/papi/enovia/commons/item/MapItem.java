/*
 * Holds an item's key/value data as a map of value lists, alongside its id, source, URI, stamp,
 * types, binaries, links, directives and security set, and answers the Item queries from those
 * fields. Types and links are copied on construction, while the key/value map, binary list and
 * directives map are kept as passed; MapItemBuilder hands in an immutable copy of its keys and
 * values.
 */
package com.dalvaza.papi.enovia.commons.item;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class MapItem implements Item {

    private final String id;

    private final String source;

    private final String uid;

    private final String stamp;

    private final List<String> types;

    private final Map<String, Iterable<String>> keyValues;

    private Collection<BinaryContainer> container;

    private final Collection<ItemLink> links;

    /**
     * Starts empty on every construction; getSecurity returns this mutable set itself, so callers
     * fill it in place.
     */
    private final Set<String> security;

    private final EnumMap<ItemDirectives, String> directives;

    public MapItem(final String id, final String source, final String uid,
                   final String stamp, final Iterable<String> typeNames,
                   final Map<String, Iterable<String>> keyValues,
                   final Collection<BinaryContainer> container,
                   final EnumMap<ItemDirectives, String> directives,
                   final Collection<ItemLink> links) {
        super();
        this.id = id;
        this.source = source;
        this.uid = uid;
        this.stamp = stamp;
        // Copied, so later changes to the caller's iterable do not reach the item; getTypes
        // returns this copy itself.
        this.types = Lists.newArrayList(typeNames);
        this.keyValues = keyValues;
        // Kept as given, since addBinaryContainers adds to it; the second constructor passes a
        // mutable empty list.
        this.container = container;
        this.directives = directives;
        this.links = Lists.newArrayList(links);
        this.security = Sets.newHashSet();
    }

    public MapItem(final String id, final String source, final String uid,
                   final String stamp, final String typeNames, final Map<String, Iterable<String>> keyValues,
                   final Collection<ItemLink> links) {
        // Wraps the single type name in a one-element list and supplies a fresh mutable binary
        // list and an empty directives map.
        this(id, source, uid, stamp, Collections.singleton(typeNames),
                keyValues, Lists.<BinaryContainer> newArrayList(),
                new EnumMap<ItemDirectives, String>(ItemDirectives.class), links);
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
    public List<String> getTypes() {
        return this.types;
    }

    @Override
    public Collection<String> getKeys() {
        // Returns an immutable snapshot of the keys, so it neither follows nor alters later
        // changes to the map.
        return ImmutableSet.<String> builder().addAll(keyValues.keySet())
                .build();
    }

    @Override
    public Optional<String> getFirstValue(final String key) {
        // Absent when the key is missing, maps to an empty list, or has a null or empty first
        // value. Values ["", "x"] give absent, not "x", and ExpressionParser.evaluate then treats
        // the key as missing.
        if (this.keyValues.containsKey(key)
                && !Iterables.isEmpty(this.keyValues.get(key))) {
            String val = Iterables.getFirst(this.keyValues.get(key), null);
            if (StringUtils.isEmpty(val)) {
                return Optional.absent();
            } else {
                return Optional.of(val);
            }
        } else {
            return Optional.absent();
        }
    }

    @Override
    public Iterable<String> getValues(final String key) {
        // Never null: a missing key gives an empty list.
        final Iterable<String> value = this.keyValues.get(key);
        if (value == null) {
            return Collections.emptyList();
        } else {
            return value;
        }
    }

    @Override
    public Iterable<BinaryContainer> getBinaryContainers() {
        return this.container;
    }

    @Override
    public void addBinaryContainers(final BinaryContainer container) {
        // Needs a mutable container; the shorter constructor supplies one.
        this.container.add(container);

    }

    @Override
    public boolean containsKey(final String key) {
        // True even when the key's values are empty, a case where getFirstValue is absent.
        return keyValues.containsKey(key);
    }

    @Override
    public String getSource() {
        return this.source;
    }

    @Override
    public Iterable<ItemLink> getLinks() {
        return this.links;
    }

    @Override
    public Set<String> getSecurity() {
        return this.security;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public EnumMap<ItemDirectives, String> getDirectives() {
        return directives;
    }
}
