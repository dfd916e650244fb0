/*
 * Accumulates the parts of a MapItem in mutable fields and creates the item on build; source is
 * fixed at construction, and binaries are created through the binary manager as they are added.
 * build copies the key/value map, and MapItem copies types and links, but the binaries list and
 * directives map are passed as they are, so reusing the builder after build keeps sharing them
 * with the built item.
 */
package com.dalvaza.papi.enovia.commons.item;

import com.dalvaza.papi.enovia.commons.helpers.MapHelper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Simple Model builder (provides KEY/<VALUE ... VALUES>)
 *
 */
public class MapItemBuilder implements ItemBuilder<MapItem> {
	private final BinaryManager binaryManager;

	private final String source;

	private String uri = null;

    private String id = null;

	private String stamp = null;

	private List<String> types = Lists.newArrayList();

	private Collection<BinaryContainer> binaries = Lists.newArrayList();

	private Collection<ItemLink> links = Lists.newArrayList();

	private Map<String, Iterable<String>> keyValues = Maps.newHashMap();

	private EnumMap<ItemDirectives, String> directive = new EnumMap<ItemDirectives, String>(
			ItemDirectives.class);

	/**
	 * Protected: ItemManager creates builders, passing its binary manager and its name as the
	 * source.
	 */
	protected MapItemBuilder(final BinaryManager binaryManager, final String source) {
		this.binaryManager = binaryManager;
		this.source = source;
	}

	@Override
	public ItemBuilder<MapItem> withURI(final String uri) {
		this.uri = uri;
		return this;
	}

    @Override
    public ItemBuilder<MapItem> withId(String id) {
        this.id = id;
        return this;
    }

	@Override
	public ItemBuilder<MapItem> withStamp(final String timestamp) {
		this.stamp = timestamp;
		return this;
	}

	@Override
	public ItemBuilder<MapItem> withType(final String typeName) {
		this.types.add(typeName);
		return this;
	}

	@Override
	public ItemBuilder<MapItem> withTypes(final Iterable<String> typeNames) {
		Iterables.addAll(this.types, typeNames);
		return this;
	}

	@Override
	public ItemBuilder<MapItem> withKeyValue(final String key, final String value) {
		MapHelper.appendIterable(this.keyValues, key, value);
		return this;
	}

	@Override
	public ItemBuilder<MapItem> withKeyValues(final String key,
			final Iterable<String> values) {
		// Each value is appended separately through the same helper that withKeyValue uses.
		for (final String v : values) {
			MapHelper.appendIterable(this.keyValues, key, v);
		}
		return this;
	}

	@Override
	public ItemBuilder<MapItem> withBinary(final String key, final String filename,
			final String mime, final boolean zipped,
			final OutputStreamSource source) throws Exception {
		// The binary is created at once, not at build, and any exception from the manager
		// propagates to the caller.
		this.binaries.add(this.binaryManager.createBinary(key, filename, mime, zipped,
				source));
		return this;
	}

	@Override
	public ItemBuilder<MapItem> withDirectives(final EnumMap<ItemDirectives, String> directive) {
		// null keeps the current map; otherwise the given map replaces it whole rather than being
		// merged.
		if (directive != null)
			this.directive = directive;
		return this;
	}

	@Override
	public ItemBuilder<MapItem> withLink(final ItemLink link) {
		this.links.add(link);
		return this;
	}

	@Override
	public MapItem build() {
		// id, URI and stamp stay null if never set; ImmutableMap.copyOf throws
		// NullPointerException on a null key or value, and it copies only the map, not the value
		// lists.
		return new MapItem(id, source, uri, stamp, types,
				ImmutableMap.copyOf(keyValues), binaries, directive, links);
	}
}
