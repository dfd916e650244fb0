/*
 * Collects edits to a source item in its own fields and builds a StackModifiedItem from them when
 * modify is called. The source item itself is never written. The edit methods return this so calls
 * can be chained. Binaries are created through the BinaryManager at the moment they are attached.
 */
package com.dalvaza.papi.enovia.commons.item;

import com.dalvaza.papi.enovia.commons.helpers.MapHelper;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ItemModifier that collects changes and stacks them over the source item.
 */
public class StackItemModifier implements ItemModifier {

    private final String modifierName;
    private final Item source;
    private final BinaryManager binaryManager;
    /**
     * Null keeps the source URI. The built item also falls back on an empty string, and the stamp
     * follows the same rule.
     */
    private String modifiedURI = null;
    private String modifiedStamp = null;
    /**
     * Each changeType appends. A non-empty list replaces all of the source item's types.
     */
    private List<String> modifiedTypes = Lists.newArrayList();
    private Map<String, Iterable<String>> addedKeyValues = Maps.newHashMap();
    private Collection<String> deletedKeys = Sets.newHashSet();
    private Collection<BinaryContainer> addedData = Lists.newArrayList();
    private Collection<ItemLink> addedLinks = Lists.newArrayList();
    /**
     * An empty set makes the built item use the source item's security.
     */
    private Set<String> security = Sets.newHashSet();

    /**
     * Creates the item modifier.
     *
     * @param modifierName name of the modifier
     * @param item modified item
     * @param binaryManager manager for binary data
     */
    public StackItemModifier(String modifierName, Item item, BinaryManager binaryManager) {
        this.modifierName = modifierName;
        this.source = item;
        this.binaryManager = binaryManager;
    }

    @Override
    public ItemModifier changeURI(String uri) {
        this.modifiedURI = uri;
        return this;
    }

    @Override
    public ItemModifier changeStamp(String stamp) {
        this.modifiedStamp = stamp;
        return this;
    }

    @Override
    public ItemModifier changeType(String type) {
        this.modifiedTypes.add(type);
        return this;
    }

    @Override
    public ItemModifier deleteKeyValues(String key) {
        deletedKeys.add(key);
        return this;
    }

    @Override
    public ItemModifier addKeyValue(String key, String value) {
        MapHelper.appendIterable(addedKeyValues, key, value);
        return this;
    }

    @Override
    public ItemModifier addKeyValues(String key, Iterable<String> values) {
        for (String value : values) {
            this.addKeyValue(key, value);
        }
        return this;
    }

    /**
     * Marking the key deleted hides only the source item's values. Values added earlier through
     * this modifier are not cleared, so they stay next to the new one.
     */
    @Override
    public ItemModifier overwrtiteKeyValue(String key, String value) {
        deletedKeys.add(key);
        return this.addKeyValue(key, value);
    }

    @Override
    public ItemModifier overwrtiteKeyValues(String key, Iterable<String> values) {
        deletedKeys.add(key);
        return this.addKeyValues(key, values);
    }


    @Override
    public ItemModifier attachBinary(String logicalPath, String physicalPath, String contentType, boolean compressible, byte[] content) throws Exception {
        // The binary is built immediately. If createBinary throws, nothing is added and the
        // exception reaches the caller.
        addedData.add(binaryManager.createBinary(logicalPath, physicalPath, contentType, compressible, content));
        return this;
    }

    @Override
    public ItemModifier attachBinary(String logicalPath, String physicalPath, String contentType, boolean compressible, OutputStreamSource fileSource) throws Exception {
        addedData.add(binaryManager.createBinary(logicalPath, physicalPath, contentType, compressible, fileSource));
        return this;
    }

    @Override
    public Item modify() {
        // StackModifiedItem copies these collections into new ones, sharing only the map's value
        // iterables. Later edits here therefore do not change the lists or sets of an item already
        // built, and each call builds a new item from the edits so far.
        return new StackModifiedItem(modifierName, source, modifiedURI, modifiedTypes, modifiedStamp, deletedKeys, addedKeyValues, addedData, addedLinks, security);
    }

    @Override
    public ItemModifier addLink(ItemLink link) {
        this.addedLinks.add(link);
        return this;
    }

    @Override
    public ItemModifier withSecurity(String s) {
        this.security.add(s);
        return this;
    }

    @Override
    public ItemModifier withSecurity(Iterable<String> s) {
        Iterables.addAll(this.security, s);
        return this;
    }

}
