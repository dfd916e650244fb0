/*
 * Static helpers that group values into per-key buckets, index values by a key function, merge two
 * maps with different rules for shared keys, and search keys by predicate or regular expression.
 * The append methods create a bucket the first time a key is seen and then add to it. The index
 * and consolidate methods are loops over those same steps. Pattern lookups reuse
 * IterableHelper.PatternFilter, so a key must fully match the expression, and null or empty keys
 * never match.
 */
package com.dalvaza.papi.enovia.commons.helpers;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class MapHelper {

  /**
   * Creates an ArrayList bucket on first use and keeps duplicates, so appending x twice leaves [x,
   * x]. A null map is silently ignored.
   */
  public static <K, V> void appendList(Map<K, Collection<V>> map, K key, V newValue) {
    if (map == null) {
      return;
    }
    if (!map.containsKey(key)) {
      map.put(key, Lists.<V> newArrayList());
    }
    map.get(key).add(newValue);
  }

  /**
   * An existing List bucket grows in place. Any other Iterable is copied into a new ArrayList with
   * the value added, and that list replaces the old value under the key.
   */
  @SuppressWarnings("unchecked")
  public static <K, V, I extends Iterable<V>> void appendIterable(Map<K, I> map, K key, V newValue) {
    if (map == null) {
      return;
    }
    if (!map.containsKey(key)) {
      map.put(key, (I) Lists.newArrayList(newValue));
      return;
    }
    I currentValues = map.get(key);
    if (currentValues instanceof List) {
      ((List<V>) currentValues).add(newValue);
    } else {
      List<V> newList = Lists.newArrayList(currentValues);
      newList.add(newValue);
      map.put(key, (I) newList);
    }
  }

  // Serves maps of collections and maps of sets alike: a new bucket is always a hash set.
  @SuppressWarnings("unchecked")
  public static <K, V, C extends Collection<V>> void appendSet(Map<K, C> map, K key, V newValue) {
    if (map == null) {
      return;
    }
    if (!map.containsKey(key)) {
      map.put(key, (C) Sets.<V> newHashSet());
    }
    // Set buckets drop a value that is already present by equals, so appending x twice leaves one
    // x.
    map.get(key).add(newValue);
  }

  /**
   * A List input gives list buckets, which keep duplicates. Any other collection gives hash-set
   * buckets. For example, [a, a] keyed by identity gives {a:[a, a]} from a list but {a:[a]} from a
   * set.
   */
  public static <K, V> Map<K, Collection<V>> indexCollection(Collection<V> values, Function<V, K> indexFunction) {
    Map<K, Collection<V>> results = Maps.newHashMap();
    if (values instanceof List) {
      for (V value : values) {
        appendList(results, indexFunction.apply(value), value);
      }
    } else {
      for (V value : values) {
        appendSet(results, indexFunction.apply(value), value);
      }
    }
    return results;
  }

  public static <K, V> Map<K, Iterable<V>> indexIterable(Iterable<V> values, Function<V, K> indexFunction) {
    Map<K, Iterable<V>> results = Maps.newHashMap();
    for (V value : values) {
      appendIterable(results, indexFunction.apply(value), value);
    }
    return results;
  }

  /**
   * Buckets are always hash sets, whatever the input type, so equal values under one key collapse
   * and the order inside a bucket is unspecified.
   */
  public static <K, V> Map<K, Collection<V>> indexUnSorted(final Collection<V> values, final Function<V, K> indexFunction) {
    Map<K, Collection<V>> results = Maps.newHashMap();

    for (V value : values) {
      K key = indexFunction.apply(value);

      if (!results.containsKey(key)) {
        results.put(key, Sets.<V> newHashSet());
      }
      results.get(key).add(value);
    }
    return results;
  }

  /**
   * The LinkedHashMap keeps keys in first-seen order, and each bucket keeps input order.
   */
  public static <K, V> Map<K, Iterable<V>> indexSorted(Iterable<V> values, Function<V, K> indexFunction) {
    Map<K, Iterable<V>> results = Maps.newLinkedHashMap();

    for (V value : values) {
      K key = indexFunction.apply(value);

      // Buckets are created only here and only as ArrayLists, which is why the List cast below
      // holds.
      if (!results.containsKey(key)) {
        results.put(key, Lists.<V> newArrayList());
      }
      ((List<V>) results.get(key)).add(value);
    }
    return results;
  }

  /**
   * Only the first value per key is kept. For example, apple, avocado and banana keyed by first
   * letter give {a:apple, b:banana}.
   */
  public static <K, V> Map<K, V> indexFirstValue(Iterable<V> values, Function<V, K> indexFunction) {
    Map<K, V> results = Maps.newLinkedHashMap();

    for (V value : values) {
      K key = indexFunction.apply(value);

      if (!results.containsKey(key)) {
        results.put(key, value);
      }
    }
    return results;
  }

  /**
   * Each key returned for a value keeps the earliest value that listed it. For example, v1 with
   * [x, y] then v2 with [y, z] give {x:v1, y:v1, z:v2}.
   */
  public static <K, V> Map<K, V> indexAllFirstValue(Iterable<V> values, Function<V, Iterable<K>> indexFunction) {
    Map<K, V> results = Maps.newLinkedHashMap();

    for (V value : values) {
      for (K key : indexFunction.apply(value)) {
        if (!results.containsKey(key)) {
          results.put(key, value);
        }
      }
    }
    return results;
  }

  public static <K, V> Map<K, V> indexFirstValueFromIterable(Iterable<V> values, Function<V, Iterable<K>> indexFunction) {
    Map<K, V> results = Maps.newLinkedHashMap();

    for (V value : values) {
      for (K key : indexFunction.apply(value)) {
        if (!results.containsKey(key)) {
          results.put(key, value);
        }
      }
    }
    return results;
  }

  public static <K, V, T> Map<K, T> transformValues(Map<K, V> map, Function<V, T> function) {
    Map<K, T> result = Maps.newHashMap();
    for (Map.Entry<K, V> entry : map.entrySet()) {
      result.put(entry.getKey(), function.apply(entry.getValue()));
    }
    return result;
  }

  public static <K, V, T> Map<T, V> transformKeys(Map<K, V> map, Function<K, T> function) {
    Map<T, V> result = Maps.newHashMap();
    for (K key : map.keySet()) {
      T newKey = function.apply(key);
      // Two source keys that map to one new key abort the whole transform instead of overwriting
      // each other.
      if (result.containsKey(newKey)) {
        throw new IllegalArgumentException("Collision generated by your transform function");
      }
      result.put(newKey, map.get(key));
    }
    return result;
  }

  /**
   * The keys come out in the map's own iteration order, so they are sorted only if the map
   * iterates that way.
   */
  public static <K, V> Iterable<K> getSortedKeys(Map<K, V> map) {
    ImmutableList.Builder<K> res = ImmutableList.builder();
    for (Map.Entry<K, V> e : map.entrySet()) {
      res.add(e.getKey());
    }
    return res.build();
  }

  /**
   * Null and empty strings are skipped. The result is absent when the key is missing or has no
   * non-empty value.
   */
  public static Optional<String> getFirstValue(Map<String, Iterable<String>> metaValues, String key) {
    if (!metaValues.containsKey(key)) {
      return Optional.absent();
    }

    for (String e : metaValues.get(key)) {
      if (StringUtils.isNotEmpty(e)) {
        return Optional.of(e);
      }
    }
    return Optional.absent();
  }

  /**
   * Throws on any key found in both maps, so a successful result holds exactly size(m1) + size(m2)
   * entries.
   */
  public static <K, V> Map<K, V> appendUnic(Map<K, V> m1, Map<K, V> m2) {
    Map<K, V> result = Maps.newHashMap();
    for (Map.Entry<K, V> e : m1.entrySet()) {
      result.put(e.getKey(), e.getValue());
    }
    for (Map.Entry<K, V> e : m2.entrySet()) {
      if (result.containsKey(e.getKey())) {
        throw new IllegalArgumentException("arg1 contains a key named '" + e.getKey() + "' that is also availble in arg2");
      }
      result.put(e.getKey(), e.getValue());
    }
    return result;
  }

  /**
   * m1 is copied last and so wins on shared keys. For example, m1 {a:1} and m2 {a:2, b:3} give
   * {a:1, b:3}.
   */
  public static <K, V> Map<K, V> appendFirst(Map<K, V> m1, Map<K, V> m2) {
    Map<K, V> result = Maps.newHashMap();
    for (Map.Entry<K, V> e : m2.entrySet()) {
      result.put(e.getKey(), e.getValue());
    }
    for (Map.Entry<K, V> e : m1.entrySet()) {
      result.put(e.getKey(), e.getValue());
    }
    return result;
  }

  /**
   * m2 is copied last here, so m1 {a:1} and m2 {a:2} give {a:2}.
   */
  public static <K, V> Map<K, V> appendLast(Map<K, V> m1, Map<K, V> m2) {
    Map<K, V> result = Maps.newHashMap();
    for (Map.Entry<K, V> e : m1.entrySet()) {
      result.put(e.getKey(), e.getValue());
    }
    for (Map.Entry<K, V> e : m2.entrySet()) {
      result.put(e.getKey(), e.getValue());
    }
    return result;
  }

  /**
   * A null or empty map returns false before the filter is checked, so a null filter throws only
   * for a non-empty map.
   */
  public static final <K, V> boolean containsKey(Map<K, V> map, Predicate<K> filter) {
    if (map == null || map.isEmpty()) {
      return false;
    }
    if (filter == null) {
      throw new IllegalArgumentException("Null predicate not allowed");
    }
    for (K key : map.keySet()) {
      if (filter.apply(key)) {
        return true;
      }
    }
    return false;
  }

  public static final <V> boolean containsKeyPattern(Map<String, V> map, final Pattern pattern) {
    return containsKey(map, IterableHelper.PatternFilter(pattern));
  }

  /**
   * For example, the pattern a+b finds the key aab through the expression, and the key a+b only
   * through the exact-text test.
   */
  public static final <V> boolean containsKeyPatternOrExact(Map<String, V> map, final Pattern pattern) {
    return containsKey(map, Predicates.or(Predicates.equalTo(pattern.pattern()), IterableHelper.PatternFilter(pattern)));
  }

  /**
   * Returns the value of the first accepted key in iteration order, which is unspecified for a
   * HashMap. A null result can also mean that the matching key maps to null.
   */
  public static final <K, V> V get(Map<K, V> map, Predicate<K> filter) {
    if (map == null || map.isEmpty()) {
      return null;
    }
    if (filter == null) {
      throw new IllegalArgumentException("Null predicate not allowed");
    }
    for (K key : map.keySet()) {
      if (filter.apply(key)) {
        return map.get(key);
      }
    }
    return null;
  }

  public static final <V> V getPattern(Map<String, V> map, final Pattern pattern) {
    return get(map, IterableHelper.PatternFilter(pattern));
  }

  /**
   * Guava's ImmutableMap rejects null keys and null values.
   */
  public static <K, V> Map<K, V> makeImutable(Map<K, V> map) {
    return ImmutableMap.<K, V> builder().putAll(map).build();
  }

  public static void main(String[] args) {
    Map<String, Iterable<String>> map = Maps.newHashMap();
    int x = 10;
    for (int i = 0; i < x; i++) {
      MapHelper.appendIterable(map, "Key-" + i, "Value-" + i);
    }
    for (String k : map.keySet()) {
      for (String v : map.get(k)) {
        System.out.println("'" + k + "'->'" + v + "'");
      }
    }
  }

  public static <K, V> boolean containsOneKey(Map<K, V> map, Iterable<K> iterable) {
    for (K key : iterable) {
      if (map.containsKey(key)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true only when no listed key is present, the inverse of containsOneKey. An empty
   * iterable gives true.
   */
  public static <K, V> boolean containsAnyKey(Map<K, V> map, Iterable<K> iterable) {
    for (K key : iterable) {
      if (map.containsKey(key)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns true only when no predicate accepts any key. A null or empty map therefore yields
   * true.
   */
  public static <K, V> boolean containsAnyPredicateKey(Map<K, V> map, Iterable<Predicate<K>> itable) {
    for (Predicate<K> key : itable) {
      if (MapHelper.containsKey(map, key)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Buckets are concatenated in the order the keys are given, and absent keys are skipped. A key
   * requested twice adds its bucket twice.
   */
  public static <K, V> Iterable<V> getAllValues(Map<K, Iterable<V>> tableToMatch, Iterable<K> iterable) {
    ImmutableList.Builder<V> res = ImmutableList.builder();
    for (K key : iterable) {
      if (tableToMatch.containsKey(key)) {
        res.addAll(tableToMatch.get(key));
      }
    }
    return res.build();
  }

  /**
   * Keys listed in globalFilter are left out. Each kept key ends with one ArrayList holding its
   * values from every map in map order, duplicates included.
   */
  public static <K, V, I extends Iterable<V>> Map<K, I> consolidate(Iterable<Map<K, I>> maps, Iterable<K> globalFilter) {
    Map<K, I> result = Maps.newHashMap();
    for (Map<K, I> tmap : maps) {
      for (K key : tmap.keySet()) {
        if (!Iterables.contains(globalFilter, key)) {
          for (V value : tmap.get(key)) {
            MapHelper.appendIterable(result, key, value);
          }
        }
      }
    }

    return ImmutableMap.<K, I> builder().putAll(result).build();
  }

}
