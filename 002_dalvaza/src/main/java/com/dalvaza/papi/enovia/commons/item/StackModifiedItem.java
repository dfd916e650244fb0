/*
 * Presents a source Item overlaid with recorded changes. A non-empty replacement URI, stamp or
 * type list takes the place of the source's. Deleted keys hide the source's values for those keys,
 * and added values follow whatever source values remain. Binaries are fetched from the binary
 * manager for this item rather than from the source. Security is fixed at construction, and links
 * list the source's first and then the added ones.
 */
package com.dalvaza.papi.enovia.commons.item;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class StackModifiedItem implements Item {

  private final String modifier;
  private final Item source;
  private final BinaryManager binaryManager;

  private final String modifiedUID;
  private final List<String> modifiedTypes = Lists.newArrayList();
  private final String modifiedStamp;
  private final Collection<String> deletedKeys;
  private final Map<String, Iterable<String>> addedKeys;
  private final Collection<ItemLink> addedLinks = Lists.newArrayList();
  private final Collection<String> security;

  protected StackModifiedItem(String modifier, Item source, BinaryManager binaryManager,
                              String modifiedUID, Iterable<String> modifiedTypes, String modifiedStamp,
                              Iterable<String> deletedKeys, Map<String, Iterable<String>> addedKeys,
                              Iterable<ItemLink> addedLinks, Iterable<String> security) {
    
    this.modifier = modifier;
    this.source = source;
    this.binaryManager = binaryManager;
    
    this.modifiedUID = modifiedUID;
    
    // Types, deleted keys, links and security are copied into lists owned by this item, but the
    // added-values map is kept by reference.
    Iterables.addAll(this.modifiedTypes, modifiedTypes);
    
    this.modifiedStamp = modifiedStamp;
    
    this.deletedKeys = Lists.newArrayList();
    Iterables.addAll(this.deletedKeys, deletedKeys);
    
    this.addedKeys = addedKeys;
    
    Iterables.addAll(this.addedLinks, addedLinks);

    this.security = Lists.newArrayList();
    // A null or empty security argument means the source's security is copied once, here; later
    // changes to the source's security are not seen.
    if (security == null || Iterables.isEmpty(security)) {
      Iterables.addAll(this.security, source.getSecurity());
    } else {
      Iterables.addAll(this.security, security);
    }
  }

  @Override
  public String getURI() {
    // An empty replacement URI counts as unset, so the source URI is returned; the stamp follows
    // the same rule.
    if (StringUtils.isNotEmpty(this.modifiedUID)) {
      return this.modifiedUID;
    }
    return this.source.getURI();
  }

  @Override
  public Iterable<String> getTypes() {
    if (!Iterables.isEmpty(this.modifiedTypes)) {
      return this.modifiedTypes;
    } 
    return this.source.getTypes();
  }

  @Override
  public String getStamp() {
    if (StringUtils.isNotEmpty(this.modifiedStamp)) {
      return this.modifiedStamp;
    }
    return this.source.getStamp();
  }

  @Override
  public Collection<String> getKeys() {
    // The set removes duplicates, so a key both kept from the source and added appears once.
    ImmutableSet.Builder<String> builder = ImmutableSet.builder();
    // Remove keys presents in deletedKeys
    builder.addAll(Collections2.filter(source.getKeys(), new Predicate<String>() {
      @Override
      public boolean apply(String input) {
        return !StackModifiedItem.this.deletedKeys.contains(input);
      }
    }));
    // Add all added keys
    builder.addAll(this.addedKeys.keySet());
    return builder.build();
  }

  @Override
  public Optional<String> getFirstValue(String key) {
    // Source wins unless the key is deleted. With source k=[a] and added k=[b], the result is "a";
    // if k is deleted it is "b". Empty added values are skipped.
    Optional<String> firstValue = this.source.getFirstValue(key);
    if (firstValue.isPresent() && !this.deletedKeys.contains(key)) {
      return firstValue;
    } else if (this.addedKeys.containsKey(key)) {
      for (String v : this.addedKeys.get(key)) {
        if (StringUtils.isNotEmpty(v)) {
          return Optional.of(v);
        }
      }
    }
    return Optional.absent();
  }

  @Override
  public Iterable<String> getValues(String key) {
    ImmutableList.Builder<String> builder = ImmutableList.builder();
    // Source values come first, then added ones: source k=[a], added k=[b] gives [a, b], or [b]
    // when k is deleted. Unlike getFirstValue, empty strings are kept.
    if (!this.deletedKeys.contains(key)) { 
      builder.addAll(this.source.getValues(key));
    } 
    if (this.addedKeys.containsKey(key)) {
      builder.addAll(this.addedKeys.get(key));
    }
    return builder.build();
  }

  @Override
  public boolean containsKey(String key) {
    // A deleted key still counts as present if values were added for it.
    if (!this.deletedKeys.contains(key) && this.source.containsKey(key)) {
      return true;
    } else if (this.addedKeys.containsKey(key)) {
      return true;
    }
    return false;
  }

  @Override
  public Iterable<BinaryContainer> getBinaryContainers() {
    // Copies whatever the binary manager holds for this item at call time into an immutable list.
    return ImmutableList.<BinaryContainer>builder().addAll(this.binaryManager.getBinaries(this)).build();
  }

  @Override
  public Iterable<String> getSecurity() {
    return this.security;
  }

  @Override
  public String getSource() {
    return this.source.getSource();
  }
  
  @Override
  public Iterable<ItemLink> getLinks() {
    ImmutableList.Builder<ItemLink> builder = ImmutableList.builder();
    builder.addAll(this.source.getLinks());
    builder.addAll(this.addedLinks);
    return builder.build();
  }
  
  public String getModifier() {
    return this.modifier;
  }

  public BinaryManager getBinaryManager() {
    return this.binaryManager;
  }
  
  /**
   * These protected getters hand out the internal collections and map themselves, not copies.
   */
  protected String getModifiedUID() {
    return this.modifiedUID;
  }

  protected Iterable<String> getModifiedTypes() {
    return this.modifiedTypes;
  }
  
  protected String getModifiedStamp() {
    return this.modifiedStamp;
  }
  
  protected Collection<String> getDeletedKeys() {
    return this.deletedKeys;
  }
  
  protected Map<String, Iterable<String>> getAddedKeys() {
    return this.addedKeys;
  }
  
  protected Collection<ItemLink> getAddedLinks() {
    return this.addedLinks;
  }

  protected Item getSourceItem() {
    return this.source;
  }

}
