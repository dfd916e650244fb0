/*
 * Presents a source item with a layer of edits on top. A URI, stamp or type list that is set
 * replaces the source's. Deleted keys hide the source's values, and added values, binaries and
 * links come after the source's. Each read checks the layer first or combines it with the source,
 * so the source item's own data shows through at read time. getSource, getId and getDirectives
 * delegate unchanged.
 */
package com.dalvaza.papi.enovia.commons.item;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Item that layers modifications over a source item.
 */
public class StackModifiedItem implements Item {

    private final String modifier;
    private final Item source;
    private final String modifiedUID;
    private final List<String> modifiedTypes;
    private final String modifiedStamp;

    private final Collection<String> deletedKeys;
    private final Map<String, Iterable<String>> addedKeys;
    private final Collection<BinaryContainer> addedData;
    private final Collection<ItemLink> addedLinks;

    private final Set<String> security;

    protected StackModifiedItem(String modifier, Item source, String modifiedUID,
                                Iterable<String> modifiedTypes, String modifiedStamp,
                                Iterable<String> deletedKeys, Map<String, Iterable<String>> addedKeys,
                                Collection<BinaryContainer> addedData, Iterable<ItemLink> addedLinks,
                                Set<String> security) {

        // Every collection argument except security must also be non-null, since the Guava and
        // HashMap copy constructors throw NullPointerException on null.
        Preconditions.checkArgument(source != null, "source item must not be null");

        this.modifier = modifier;
        this.source = source;
        this.modifiedUID = modifiedUID;
        this.modifiedTypes = Lists.newArrayList(modifiedTypes);
        this.modifiedStamp = modifiedStamp;
        this.deletedKeys = Lists.newArrayList(deletedKeys);
        this.addedKeys = Maps.newHashMap(addedKeys);
        this.addedData = Lists.newArrayList(addedData);
        this.addedLinks = Lists.newArrayList(addedLinks);
        this.security = Sets.newHashSet();

        //If no security is provided, just use the item one
        if (security == null || Iterables.isEmpty(security)) {
            Iterables.addAll(this.security, source.getSecurity());
        } else {
            Iterables.addAll(this.security, security);
        }
    }

    @Override
    public String getURI() {
        // A null or empty UID falls back to the source URI.
        if (StringUtils.isNotEmpty(modifiedUID)) {
            return modifiedUID;
        }
        return source.getURI();
    }

    @Override
    public List<String> getTypes() {
        // A non-empty list replaces the source's types entirely rather than adding to them.
        if (!Iterables.isEmpty(modifiedTypes)) {
            return modifiedTypes;
        }
        return source.getTypes();
    }

    @Override
    public String getStamp() {
        if (StringUtils.isNotEmpty(modifiedStamp)) {
            return modifiedStamp;
        }
        return source.getStamp();
    }

    @Override
    public Collection<String> getKeys() {
        // Source keys minus deleted ones, plus added ones, deduplicated by the set. Example:
        // source {a,b}, deleted {b} and added {b,c} give {a,b,c}.
        return ImmutableSet.<String>builder()
                .addAll(Iterables.filter(source.getKeys(), Predicates.not(Predicates.in(deletedKeys))))
                .addAll(addedKeys.keySet())
                .build();
    }

    @Override
    public Optional<String> getFirstValue(String key) {
        // A present source value wins over added ones unless the key is deleted. Example: source
        // k=[x] with added k=[y] gives x; with k deleted it gives y. Null added values are
        // skipped.
        if (!deletedKeys.contains(key)) {
            Optional<String> sourceValue = source.getFirstValue(key);
            if (sourceValue.isPresent()) {
                return sourceValue;
            }
        }
        Iterable<String> added = addedKeys.get(key);
        if (added != null) {
            return Optional.fromNullable(Iterables.getFirst(Iterables.filter(added, Predicates.notNull()), null));
        }

        return Optional.absent();
    }

    @Override
    public Iterable<String> getValues(String key) {
        ImmutableList.Builder<String> builder = ImmutableList.builder();
        // Source values come first, then added ones, the same precedence getFirstValue uses.
        if (!deletedKeys.contains(key)) {
            builder.addAll(source.getValues(key));
        }
        if (addedKeys.containsKey(key)) {
            builder.addAll(addedKeys.get(key));
        }
        return builder.build();
    }

    @Override
    public boolean containsKey(String key) {
        // Agrees with getKeys: a deleted key still counts if values were added for it.
        return (!deletedKeys.contains(key) && source.containsKey(key)) || addedKeys.containsKey(key);
    }

    @Override
    public Iterable<BinaryContainer> getBinaryContainers() {
        // Iterables.concat is a lazy view, so binaries added later through addBinaryContainers
        // also appear in an iterable already returned.
        return Iterables.concat(source.getBinaryContainers(), addedData);
    }

    @Override
    public void addBinaryContainers(BinaryContainer binary) {
        addedData.add(binary);
    }


    @Override
    public String getSource() {
        return source.getSource();
    }

    @Override
    public String getId() {
        return source.getId();
    }

    @Override
    public EnumMap<ItemDirectives, String> getDirectives() {
        return source.getDirectives();
    }

    public String getModifier() {
        return modifier;
    }

    /**
     * These accessors expose the raw edit layer, without the fallback to the source item.
     */
    protected String getModifiedUID() {
        return modifiedUID;
    }

    protected Iterable<String> getModifiedTypes() {
        return modifiedTypes;
    }

    protected String getModifiedStamp() {
        return modifiedStamp;
    }

    protected Collection<String> getDeletedKeys() {
        return deletedKeys;
    }

    protected Map<String, Iterable<String>> getAddedKeys() {
        return addedKeys;
    }

    protected Collection<ItemLink> getAddedLinks() {
        return addedLinks;
    }

    protected Item getSourceItem() {
        return source;
    }

    @Override
    public Iterable<ItemLink> getLinks() {
        return Iterables.concat(source.getLinks(), addedLinks);
    }

    @Override
    public Set<String> getSecurity() {
        return security;
    }
}
