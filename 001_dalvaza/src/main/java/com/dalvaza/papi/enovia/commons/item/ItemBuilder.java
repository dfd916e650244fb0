/*
 * Fluent contract for assembling an Item of type I: each with-method records one part of the item
 * and returns a builder so calls can chain, and build creates the item from the recorded parts.
 */
package com.dalvaza.papi.enovia.commons.item;

import java.util.EnumMap;

/**
 * 
 * Items should be built using this ItemBuilder
 *
 * @param <I> An implementation of an Item
 */
public interface ItemBuilder<I extends Item> {

    public ItemBuilder<I> withURI(String uri);

    public ItemBuilder<I> withId(String id);

    public abstract ItemBuilder<I> withStamp(String stamp);

    public abstract ItemBuilder<I> withType(String typeName);

    public abstract ItemBuilder<I> withTypes(Iterable<String> typeNames);

    public abstract ItemBuilder<I> withKeyValue(String key, String value);

    public abstract ItemBuilder<I> withKeyValues(String key,
                                                 Iterable<String> values);

    /**
     * The binary's content is supplied by an OutputStreamSource, and creating it may throw any
     * Exception.
     */
    public abstract ItemBuilder<I> withBinary(String key, String filename,
                                              String mime, boolean zipped, OutputStreamSource source)
            throws Exception;

    public abstract ItemBuilder<I> withDirectives(
            EnumMap<ItemDirectives, String> directives);

    public abstract ItemBuilder<I> withLink(ItemLink link);

    public abstract I build();

}
