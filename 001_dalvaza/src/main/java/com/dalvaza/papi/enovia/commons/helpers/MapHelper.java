/*
 * Static helpers that group, merge, search and copy Java maps, mostly built on Guava collections.
 * The append methods add a value or collection under a key and create the bucket on first use. The
 * index methods walk an input once and bucket each element under a key computed from it, either
 * through those append methods or with the same logic inline. The merge methods copy two maps into
 * a fresh HashMap, each with its own rule for shared keys, and the predicate lookups scan keys in
 * the map's own iteration order. No state is kept between calls, and methods that take an output
 * map change it in place.
 */
package com.dalvaza.papi.enovia.commons.helpers;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class MapHelper {

    /**
     * A null map returns null and nothing else happens; otherwise a missing bucket is created as
     * an ArrayList, so repeated values are kept in the order they arrive.
     */
    public static <K, V> Collection<V> appendList(Map<K, Collection<V>> out, K name, V toappend) {
        if (out == null) {
            return null;
        }
        Collection<V> ret = out.get(name);
        if (ret == null) {
            ret = Lists.newArrayList();
            out.put(name, ret);
        }
        ret.add(toappend);

        return ret;
    }

    /**
     * Creates the bucket the same way as the single-value overload before addAll, so an empty
     * toAdd still leaves an empty bucket under the key.
     */
    public static <K,V> Collection<V> appendList(Map<K,Collection<V>> out, K name, Collection<V> toAdd) {
        if (out == null) {
            return null;
        }
        Collection<V> ret = out.get(name);
        if (ret == null) {
            ret = Lists.newArrayList();
            out.put(name, ret);
        }
        ret.addAll(toAdd);

        return ret;
    }

    /**
     * Buckets are HashSets, so values already under the key are not added twice; the bucket is
     * returned so the caller can keep adding to it.
     */
    public static <K, V> Set<V> appendSet(Map<K, Set<V>> out, K name, Collection<V> toappend) {
        if (out == null) {
            return null;
        }
        Set<V> ret = out.get(name);
        if (ret == null) {
            ret = Sets.newHashSet();
            out.put(name, ret);
        }
        ret.addAll(toappend);

        return ret;
    }

    /**
     * Each element goes into the ArrayList of its computed key, so order within a key follows the
     * input.
     */
    public static <K, V> Map<K, Collection<V>> indexCollection(Collection<V> in, Function<V, K> indexGenerator) {
        Map<K, Collection<V>> out = Maps.newHashMap();
        for (V val : in) {
            appendList(out, indexGenerator.apply(val), val);
        }
        return out;
    }

    /**
     * A new key gets an ArrayList holding the value. An existing List bucket is appended in place.
     * Any other Iterable is copied into a new ArrayList with the value added, and that list
     * replaces it in the map.
     */
    public static <K, V, I extends Iterable<V>> void appendIterable(Map<K, I> out, K name, V toappend) {
        if (out == null) {
            return;
        }

        if (!out.containsKey(name)) {
            out.put(name, (I) Lists.newArrayList(toappend));
        } else {
            I iterable = out.get(name);
            if (iterable instanceof List) {
                ((List<V>) iterable).add(toappend);
            } else {
                ArrayList<V> alternateData = Lists.newArrayList(iterable);
                alternateData.add(toappend);
                out.put(name, (I) alternateData);
            }
        }
    }

    /**
     * Unlike the collection overload, nothing is returned; the bucket is a HashSet, so a value
     * already present is ignored.
     */
    public static <K, V> void appendSet(Map<K, Set<V>> out, K name, V toappend) {
        if (out == null) {
            return;
        }

        if (!out.containsKey(name)) {
            out.put(name, Sets.<V>newHashSet());
        }
        Set<V> iterable = out.get(name);
        iterable.add(toappend);

    }

    /**
     * Each bucket is built by appendIterable, so every value in the result is an ArrayList in
     * input order.
     */
    public static <K, V> Map<K, Iterable<V>> indexIterable(Iterable<V> in, Function<V, K> indexGenerator) {
        Map<K, Iterable<V>> out = Maps.newHashMap();
        for (V val : in) {
            appendIterable(out, indexGenerator.apply(val), val);
        }
        return out;
    }


    /**
     * Each bucket is a HashSet, so equal elements under one key collapse to one and their input
     * order is not kept.
     */
    public static <K, V> Map<K, Collection<V>> indexUnSorted(Collection<V> in, Function<V, K> indexGenerator) {
        Map<K, Collection<V>> out = Maps.newHashMap();
        for (V val : in) {
            K key = indexGenerator.apply(val);
            if (!out.containsKey(key)) {
                out.put(key, Sets.<V>newHashSet());
            }
            Collection<V> get = out.get(key);
            get.add(val);
        }
        return out;
    }

    /**
     * The LinkedHashMap keeps keys in first-seen order and each bucket is an ArrayList, so ab, c,
     * ad keyed by first letter give {a: [ab, ad], c: [c]}.
     */
    public static <K, V> Map<K, Iterable<V>> indexSorted(Iterable<V> in, Function<V, K> indexGenerator) {
        Map<K, Iterable<V>> out = Maps.newLinkedHashMap();
        for (V val : in) {
            K key = indexGenerator.apply(val);
            if (!out.containsKey(key)) {
                out.put(key, Lists.<V>newArrayList());
            }
            List<V> get = (List<V>)out.get(key);//That's dangerous ... not a good code
            get.add(val);
        }
        return out;
    }

    /**
     * Only the first element for each key is stored; ab then ad keyed by first letter give {a:
     * ab}.
     */
    public static <K, V> Map<K, V> indexFirstValue(Iterable<V> in, Function<V, K> indexGenerator) {
        Map<K, V> out = Maps.newLinkedHashMap();
        for (V val : in) {
            K key = indexGenerator.apply(val);
            if (!out.containsKey(key)) {
                out.put(key, val);
            }
        }
        return out;
    }

    /**
     * A value may produce several keys, and each key keeps the first value that produced it; keys
     * stay in first-seen order.
     */
    public static <K,V> Map<K,V> indexAllFirstValue(final Iterable<V> set, Function<V, Iterable<K>> indexGenerator) {
    	Map<K,V> map = Maps.newLinkedHashMap();
    	
    	for (V value : set) {    		
    		for (K index : indexGenerator.apply(value)) {
    			if (!map.containsKey(index)) {
    				map.put(index, value);
    			}
    		}
    	}

    	return map;
    }

    
    /**
     * Gives the same result as indexAllFirstValue: first value wins per key, in first-seen key
     * order.
     */
    public static <K, V> Map<K, V> indexFirstValueFromIterable(Iterable<V> in, Function<V, Iterable<K>> indexGenerator) {
        Map<K, V> out = Maps.newLinkedHashMap();
        for (V val : in) {
            for (K key : indexGenerator.apply(val)) {
                if (!out.containsKey(key)) {
                    out.put(key, val);
                }
            }
        }
        return out;
    }

    /**
     * The transformer is called once per entry, and the result is a HashMap, so the source map's
     * order is not kept.
     */
    public static <K, V, T> Map<K, T> transformValues(Map<K, V> map, Function<V, T> transformer) {
        Map<K, T> out = Maps.newHashMap();
        for (Entry<K, V> entry : map.entrySet()) {
            out.put(entry.getKey(), transformer.apply(entry.getValue()));
        }
        return out;
    }

    public static <K, V, T> Map<T, V> transformKeys(Map<K, V> map, Function<K, T> transformer) {
        Map<T, V> out = Maps.newHashMap();
        for (K key : map.keySet()) {
            T newkey = transformer.apply(key);
            // Two source keys that map to one new key stop the whole call, and the partly filled
            // map is discarded.
            if (out.containsKey(newkey)) {
                throw new IllegalArgumentException("Collision generated by your transform function");
            }
            out.put(newkey, map.get(key));
        }
        return out;
    }

    /**
     * Keys are copied in the map's own iteration order and no sorting happens here; ImmutableList
     * rejects a null key.
     */
    public static <K, V> Iterable<K> getSortedKeys(Map<K, V> in) {
        Builder<K> addAll = ImmutableList.builder();
        for (Entry<K, ?> entry : in.entrySet()) {
            addAll.add(entry.getKey());
        }
        return addAll.build();
    }


    
    /**
     * Absent when the key is missing or when every value under it is null or empty; otherwise the
     * first non-empty value in iteration order.
     */
    public static Optional<String> getFirstValue(Map<String, Iterable<String>> in, String name) {
        if (!in.containsKey(name)) {
            return Optional.absent();
        }
        for (String val : in.get(name)) {
            if (StringUtils.isNotEmpty(val)) {
                return Optional.of(val);
            }
        }
        return Optional.absent();
    }

    /**
     * Append two map. If a key is found in both map, an IllegalArgumentException is thrown
     */
    public static <K, V> Map<K, V> appendUnique(Map<K, V> arg0, Map<K, V> arg1) {
        // Because all of arg0 is copied first, each arg1 key is checked against arg0 and against
        // the arg1 keys already added; neither input map is changed.
        Map<K, V> ret = Maps.newHashMap();
        for (Entry<K, V> entry : arg0.entrySet()) {
            ret.put(entry.getKey(), entry.getValue());
        }
        for (Entry<K, V> entry : arg1.entrySet()) {
            if (ret.containsKey(entry.getKey())) {
                throw new IllegalArgumentException("arg1 contains a key named '" + entry.getKey()
                        + "' that is also availble in arg2");
            }
            ret.put(entry.getKey(), entry.getValue());
        }
        return ret;
    }
    
    /**
     * This methode appends arg0 and arg1. if a key is found both maps, the value of arg0 is kept
     */
    public static <K, V> Map<K, V> appendFirst(Map<K, V> arg0, Map<K, V> arg1) {
    	Map<K, V> ret = Maps.newHashMap();
    	// arg1 is written first so that the later writes from arg0 overwrite it on shared keys.
    	for (Entry<K, V> entry : arg1.entrySet()) {
    		ret.put(entry.getKey(), entry.getValue());
    	}
    	for (Entry<K, V> entry : arg0.entrySet()) {
    		ret.put(entry.getKey(), entry.getValue());
    	}
    	return ret;
    } 
    
    /**
     * This methode appends arg0 and arg1. if a key is found both maps, the value of arg1 is kept
     */
    public static <K, V> Map<K, V> appendLast(Map<K, V> arg0, Map<K, V> arg1) {
    	Map<K, V> ret = Maps.newHashMap();
    	for (Entry<K, V> entry : arg0.entrySet()) {
    		ret.put(entry.getKey(), entry.getValue());
    	}
    	for (Entry<K, V> entry : arg1.entrySet()) {
    		ret.put(entry.getKey(), entry.getValue());
    	}
    	return ret;
    }

    /**
     * A null or empty map returns false before the predicate is checked, so a null predicate only
     * throws when the map has entries.
     */
    public static final <K, V> boolean containsKey(final Map<K, V> in, Predicate<K> pred) {
        if (in == null || in.isEmpty()) {
            return false;
        }
        if (pred == null) {
            throw new IllegalArgumentException("Null predicate not allowed");
        }
        for (K key : in.keySet()) {
            if (pred.apply(key)) {
                return true;
            }
        }
        return false;
    }

    public static final <V> boolean containsKeyPattern(final Map<String, V> in, Pattern pattern) {
        return containsKey(in, IterableHelper.PatternFilter(pattern));
    }
    
    /**
     * Accepts a key equal to the pattern's source text, or one accepted by
     * IterableHelper.PatternFilter.
     */
    public static final <V> boolean containsKeyPatternOrExact(final Map<String, V> in, Pattern pattern) {
        return containsKey(in, Predicates.or(Predicates.equalTo(pattern.pattern()), IterableHelper.PatternFilter(pattern)));
    }


    /**
     * Returns the value of the first accepted key in iteration order; null covers no match, a null
     * or empty map, and a matching key mapped to null.
     */
    public static final <K, V> V get(final Map<K, V> in, Predicate<K> pred) {
        if (in == null || in.isEmpty()) {
            return null;
        }
        if (pred == null) {
            throw new IllegalArgumentException("Null predicate not allowed");
        }
        for (K key : in.keySet()) {
            if (pred.apply(key)) {
                return in.get(key);
            }
        }
        return null;
    }

    public static final <V> V getPattern(final Map<String, V> in, Pattern pattern) {
        return get(in, IterableHelper.PatternFilter(pattern));
    }

    /**
     * Builds an ImmutableMap copy, whose builder fails on a null key or value.
     */
    public static <K, V> Map<K, V> makeImutable(final Map<K, V> in) {
        return ImmutableMap.<K, V>builder().putAll(in).build();
    }

    /**
     * Ten distinct keys each get a one-element ArrayList through appendIterable, and the pairs
     * print in HashMap order.
     */
    public static void main(String[] args) {
        Map<String, Iterable<String>> out = Maps.newHashMap();
        int count = 10;
        for (int i= 0; i < count; i++) {
            appendIterable(out, "Key-" + i, "Value-" + i);
        }
        for (String key : out.keySet()) {
            for (String val: out.get(key)) {
                System.out.println("'" + key + "'->'" + val + "'");
            }
        }

    }

    /**
     * Stops at the first key found in the map; an empty keys iterable gives false.
     */
    public static <K,V> boolean containsOneKey(final Map<K,V> in, final Iterable<K> keys) {
        for (K key : keys) {
            if (in.containsKey(key)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if none of the keys is in the map
     */
    public static <K,V> boolean containsAnyKey(final Map<K,V> in, final Iterable<K> keys) {
        // Stops at the first key found, and an empty keys iterable gives true.
        for (K key : keys) {
            if (in.containsKey(key)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true only when no predicate matches any key; a null or empty map makes each
     * containsKey false, so the result is true.
     */
    public static <K,V> boolean containsAnyPredicateKey(final Map<K,V> in, final Iterable<Predicate<K>> preds) {
        for (Predicate<K> pred : preds) {
            if (containsKey(in, pred)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Keys missing from the map are skipped, and a key listed twice adds its values twice.
     */
    public static <K,V> Iterable<V> getAllValues(Map<K, Iterable<V>> in, Iterable<K> keys) {
        Builder<V> ret = ImmutableList.<V>builder();
        for (K key : keys) {
            if (in.containsKey(key)) {
                ret.addAll(in.get(key));
            }
        }
        return ret.build();
    }
    
    /**
     * Example :
     * Map1 = { K1: [1,2,3] }
     * Map2 = { K2: [2,4] }
     * Map3 = { K1: [4], K3: [5] }
     * IgnoreKeys = { K2 }
     * Result : { K1: [1,2,3,4], K3: [5] }
     */
    public static <K,V, I extends Iterable<V>> Map<K,I> consolidate(final Iterable<Map<K,I>> in, final Iterable<K> IgnoreKeys) {
    	Map<K,I> map = Maps.newHashMap();
    	for (Map<K,I> m : in) {
    		for (K k : m.keySet()) {
    			// Iterables.contains scans IgnoreKeys for every key, and values go through
    			// appendIterable, so each merged bucket is an ArrayList in map-then-value order.
    			if (!Iterables.contains(IgnoreKeys, k)) {
    				I iList = m.get(k); 
    				
    				for(V v : iList) {
    					appendIterable(map, k, v);
    				}
    			}
    		}
    	}
    	// The returned map is immutable, but the ArrayList buckets inside it are the ones built
    	// above.
    	return ImmutableMap.<K,I>builder().putAll(map).build();
    }
    
}
