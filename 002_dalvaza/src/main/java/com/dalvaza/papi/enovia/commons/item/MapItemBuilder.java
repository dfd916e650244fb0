/*
 * Gathers an item's URI, stamp, types, multi-valued key/value pairs, links and binaries through
 * chained calls, then build() turns them into a MapItem. Each withBinary call creates its binary
 * through the BinaryManager right away and keeps only the returned reference. Those references are
 * attached to the item only inside build(), after the MapItem exists. Key/value pairs are gathered
 * per key in a map and frozen into an immutable map when the item is built.
 */
package com.dalvaza.papi.enovia.commons.item;

import com.dalvaza.papi.enovia.commons.helpers.MapHelper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class MapItemBuilder implements ItemBuilder<MapItem> {

  private final BinaryManager binaryManager;
  private final String source;

  /**
   * Stays null unless withURI is called; a later call replaces an earlier one, and the same holds
   * for the stamp.
   */
  private String uri = null;
  private String stamp = null;
  /**
   * withType and withTypes both append here, so order is kept and duplicates are not removed.
   */
  private List<String> types = Lists.newArrayList();
  private Collection<BinaryRef> binaries = Lists.newArrayList();
  private Collection<ItemLink> links = Lists.newArrayList();

  /**
   * Holds, for each key, the values passed to withKeyValue or withKeyValues.
   */
  private Map<String, Iterable<String>> keyValues = Maps.newHashMap();
  
  protected MapItemBuilder(BinaryManager binaryManager, String source) {
    this.binaryManager = binaryManager;
    this.source = source;
  }
  
  @Override
  public ItemBuilder<MapItem> withURI(String uri) {
    this.uri = uri;
    return this;
  }

  @Override
  public ItemBuilder<MapItem> withStamp(String stamp) {
    this.stamp = stamp;
    return this;
  }

  @Override
  public ItemBuilder<MapItem> withType(String type) {
    this.types.add(type);
    return this;
  }

  @Override
  public ItemBuilder<MapItem> withTypes(Iterable<String> typeValues) {
    Iterables.addAll(this.types, typeValues);
    return this;
  }

  @Override
  public ItemBuilder<MapItem> withKeyValue(String key, String value) {
    MapHelper.appendIterable(keyValues, key, value);
    return this;
  }

  @Override
  public ItemBuilder<MapItem> withKeyValues(String key, Iterable<String> values) {
    // Each value goes through the same helper call as withKeyValue, so passing a list behaves like
    // a series of single-value calls for the key.
    for (String value : values) {
      MapHelper.appendIterable(keyValues, key, value);
    }
    return this;
  }

  @Override
  public ItemBuilder<MapItem> withBinary(String name, String mimeHint, String fileName, boolean master, byte[] bytes) throws Exception {
    // The binary is created at this point, so a failure in createBinary is thrown from this call
    // as the declared Exception, before build() is ever reached.
    this.binaries.add(this.binaryManager.createBinary(name, mimeHint, fileName, master, bytes));
    return this;
  }

  @Override
  public ItemBuilder<MapItem> withBinary(String name, String mimeHint, String fileName, boolean master, InputStream inputStream) throws Exception {
    this.binaries.add(this.binaryManager.createBinary(name, mimeHint, fileName, master, inputStream));
    return this;
  }

  @Override
  public ItemBuilder<MapItem> withBinary(String name, String mimeHint, String fileName, boolean master, OutputStreamSource bundler) throws Exception {
    this.binaries.add(this.binaryManager.createBinary(name, mimeHint, fileName, master, bundler));
    return this;
  }

  @Override
  public ItemBuilder<MapItem> withLink(ItemLink link) {
    this.links.add(link);
    return this;
  }

  @Override
  public MapItem build() {

    ImmutableMap.Builder<String, Iterable<String>> immutableBuilder = ImmutableMap.builder();
    // Copies the key-to-values pairs into a Guava ImmutableMap, which throws on a null key or
    // value, so the item cannot gain or lose keys later; the value iterables themselves are not
    // copied.
    for (String key : this.keyValues.keySet()) { immutableBuilder.put(key, this.keyValues.get(key));}

    MapItem item = new MapItem(this.source, this.uri, this.stamp, this.types, immutableBuilder.build(), this.links, this.binaryManager);

    // Attaching has to follow construction because attach takes the item itself; each reference
    // created by a withBinary call is attached in the order it was added.
    for (BinaryRef ref : this.binaries) {
      this.binaryManager.attach(item, ref);
    }
    return item;
  }

}
