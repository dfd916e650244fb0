/*
 * Records changes to an existing Item without touching it: a replacement URI, stamp and types,
 * keys whose source values are hidden, added values, links, binaries and security keys. modify()
 * wraps the source and these records in a StackModifiedItem that overlays them on the source's
 * data. In modify() every source binary is reattached to the new item first, followed by the
 * binaries created through attachBinary. deleteBinary is the exception, since it acts on the
 * binary manager at once instead of being recorded.
 */
package com.dalvaza.papi.enovia.commons.item;

import com.dalvaza.papi.enovia.commons.helpers.MapHelper;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class StackItemModifier implements ItemModifier {

  private final String modifierName;
  private final Item source;
  private final BinaryManager binaryManager;

  private String modifiedURI = null;
  private String modifiedStamp = null;
  /**
   * changeType appends; once this list is non-empty the modified item reports these types in place
   * of the source's types.
   */
  private List<String> modifiedTypes = Lists.newArrayList();
  private Map<String, Iterable<String>> addedKeyValues = Maps.newHashMap();
  /**
   * A set, so deleting one key several times records it once.
   */
  private Collection<String> deletedKeys = Sets.newHashSet();
  private Collection<BinaryRef> attachedRefs = Lists.newArrayList();
  private Collection<ItemLink> addedLinks = Lists.newArrayList();
  private Collection<String> security = Lists.newArrayList();

  public StackItemModifier(String modifierName, Item source, BinaryManager binaryManager) {
    this.modifierName = modifierName;
    this.source = source;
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
    // Only the source's values are hidden; values added through this modifier for the same key
    // stay visible in the modified item.
    this.deletedKeys.add(key);
    return this;
  }

  @Override
  public ItemModifier addKeyValue(String key, String value) {
    MapHelper.appendIterable(this.addedKeyValues, key, value);
    return this;
  }

  @Override
  public ItemModifier addKeyValues(String key, Iterable<String> valueList) {
    for (String value : valueList) {
      addKeyValue(key, value);
    }
    return this;
  }

  @Override
  public ItemModifier overwrtiteKeyValue(String key, String value) {
    // Hides the source's values and adds the new one; values already added through this modifier
    // for the key are not cleared, so an earlier addKeyValue("k","a") is still there after
    // overwrtiteKeyValue("k","b").
    this.deletedKeys.add(key);
    this.addKeyValue(key, value);
    return this;
  }

  @Override
  public ItemModifier overwrtiteKeyValues(String key, Iterable<String> valueList) {
    this.deletedKeys.add(key);
    this.addKeyValues(key, valueList);
    return this;
  }

  @Override
  public ItemModifier attachBinary(String name, String mimeHint, String fileName, boolean master, byte[] bytes) throws Exception {
    // The binary is created now, and modify() later attaches its reference to the new item.
    this.attachedRefs.add(this.binaryManager.createBinary(name, mimeHint, fileName, master, bytes));
    return this;
  }

  @Override
  public ItemModifier attachBinary(String name, String mimeHint, String fileName, boolean master, InputStream inputStream) throws Exception {
    this.attachedRefs.add(this.binaryManager.createBinary(name, mimeHint, fileName, master, inputStream));
    return this;
  }

  @Override
  public ItemModifier attachBinary(String name, String mimeHint, String fileName, boolean master, OutputStreamSource bundler) throws Exception {
    this.attachedRefs.add(this.binaryManager.createBinary(name, mimeHint, fileName, master, bundler));
    return this;
  }

  @Override
  public ItemModifier deleteBinary(BinaryContainer binaryContainer) {
    // Runs immediately against the binary manager instead of being deferred to modify().
    this.binaryManager.delete(binaryContainer);
    return this;
  }

  @Override
  public ItemModifier withSecurity(String securityKey) {
    this.security.add(securityKey);
    return this;
  }

  @Override
  public ItemModifier withSecurity(Iterable<String> securityKeys) {
    Iterables.addAll(this.security, securityKeys);
    return this;
  }

  @Override
  public Item modify() {
    // StackModifiedItem copies types, deleted keys, links and security into its own lists but
    // keeps this added-values map itself, so addKeyValue calls made after modify() still change
    // the returned item's values; an empty security list makes it take the source's security.
    StackModifiedItem item = new StackModifiedItem(this.modifierName, this.source, this.binaryManager,
        this.modifiedURI, this.modifiedTypes, this.modifiedStamp, this.deletedKeys, this.addedKeyValues, this.addedLinks, this.security);

    // Source binaries are attached to the new item so that its getBinaryContainers, which asks the
    // binary manager, lists them along with the new ones.
    for (BinaryContainer container : this.source.getBinaryContainers()) {
      this.binaryManager.attach(item, container.getRef());
    }
    for (BinaryRef ref : this.attachedRefs) {
      this.binaryManager.attach(item, ref);
    }
    return item;
  }

  @Override
  public ItemModifier addLink(ItemLink link) {
    this.addedLinks.add(link);
    return this;
  }

}
