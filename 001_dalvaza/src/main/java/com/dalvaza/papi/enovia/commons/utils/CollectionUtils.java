package com.dalvaza.papi.enovia.commons.utils;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Null-tolerant helpers. Many return the argument itself or a shared immutable empty collection
 * rather than a copy, so callers must not assume a result is fresh or mutable.
 */
public final class CollectionUtils {

    // Avoid any instanciation
    private CollectionUtils() {

    }

    /**
     * A {@link Predicate} implementation that is true for strings that are neither null nor empty.
     */
    public static final Predicate<String> IsNotNullOrEmptyString = new Predicate<String>() {
        @Override
        public boolean apply(String input) {
            return !Strings.isNullOrEmpty(input);
        }
    };

    /**
     * A {@link Predicate} implementation that is true for strings that are null or empty.
     */
    public static final Predicate<String> IsNullOrEmptyString = new Predicate<String>() {
        @Override
        public boolean apply(String input) {
            return Strings.isNullOrEmpty(input);
        }
    };

    /**
     * A null input gives false. str must not be null, since String.contains throws on a null
     * argument.
     */
    public static final Predicate<String> containsPredicate(final String str) {
        return new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                return input != null && input.contains(str);
            }
        };
    }

    /**
     * Returns the first element in iterable that satisfies the given predicate; use defaultValue if no such element exists or the iterable is empty.
     * The behavior of this method is undefined if iterable is modified after this method is invoked.
     *
     * @param iterable     To be inspected object list
     * @param predicate    predicate that have to be applied to inspect elements of iterable
     * @param defaultValue A default value to be returned if no object was found
     * @return First object found in iterable being accepted by predicate, or defaultValue
     */
    public static <T> T find(Collection<T> iterable, Predicate<? super T> predicate, T defaultValue) {
        // iterable must not be null. Null elements are handed to the predicate, and the first
        // match wins even if it is null.
        for (T element : iterable) {
            if (predicate.apply(element)) {
                return element;
            }
        }
        return defaultValue;
    }

    /**
     * @param list An array of <b>any</b> type
     * @return true if the array is empty, or null
     */
    public static final <T> boolean isEmpty(T[] list) {
        return (list == null) || (list.length == 0);
    }

    /**
     * @param list An array of <b>any</b> type
     * @return true if the array is not empty, nor null
     */
    public static final <T> boolean isNotEmpty(T[] list) {
        return !isEmpty(list);
    }

    /**
     * @param list A collection of <b>any</b> type
     * @return true if the list is empty, null or has no element inside
     */
    public static final <T> boolean isEmpty(Collection<T> list) {
        // A List or Set argument resolves to this overload rather than the Iterable one, because
        // Collection is more specific.
        return (list == null) || list.isEmpty();
    }

    /**
     * @param list A collection of <b>any</b> type
     * @return true if the list is empty, null or has no element inside
     */
    public static final <T> boolean isEmpty(Iterable<T> list) {
        // Iterable has no size, so emptiness is tested by asking a fresh iterator for a first
        // element.
        return (list == null) || !list.iterator().hasNext();
    }

    /**
     * @param map A map of <b>any</b> types (key and value)
     * @return true if the map is empty, null or has no element inside
     */
    public static final <K, V> boolean isEmpty(Map<K, V> map) {
        return (map == null) || map.isEmpty();
    }

    /**
     * @param list A collection of <b>any</b> type
     * @return true if the list is not empty, nor null (i.e. has at least one element inside)
     */
    public static final <T> boolean isNotEmpty(Collection<T> list) {
        return !isEmpty(list);
    }

    /**
     * @param list A collection of <b>any</b> type
     * @return true if the list is not empty, nor null (i.e. has at least one element inside)
     */
    public static final <T> boolean isNotEmpty(Iterable<T> list) {
        return !isEmpty(list);
    }

    /**
     * @param map A map of <b>any</b> types (key and value)
     * @return true if the map is not empty, nor null
     */
    public static final <K, V> boolean isNotEmpty(Map<K, V> map) {
        return !isEmpty(map);
    }

    /**
     * Build a (not immutable) collection from two others, the first one, then the second.
     * Calling this method is equivalent to call:
     * <pre>
     *     List<T> myList = new ArrayList<T>(firstList.size() + secondList.size());
     *     myList.addAll(firstList);
     *     myList.addAll(secondList);
     * </pre>
     *
     * @param firstList  The first {@link Collection} object that will be added into the resulting (new) list
     * @param secondList The second {@link Collection} that will be added after the first one
     * @return A new collection (well, actually a {@link List}, but can be easily cast into
     */
    public static final <T> Collection<T> concat(Collection<T> firstList, Collection<T> secondList) {
        // When either side is empty, the other side itself, or a shared immutable empty list, is
        // returned. Only when both are non-empty is a new ArrayList built, so mutating the result
        // may change an argument or throw.
        if (isEmpty(firstList)) {
            return orEmptyCollection(secondList);
        }
        if (isEmpty(secondList)) {
            return firstList;
        }
        List<T> list = Lists.newArrayListWithCapacity(firstList.size() + secondList.size());
        list.addAll(firstList);
        list.addAll(secondList);
        return list;
    }

    /**
     * Build a (not immutable) collection from two others, the first one, then the second.
     * Calling this method is equivalent to call:
     * <pre>
     *     List<T> myList = new ArrayList<T>(firstList.size() + secondList.size());
     *     myList.addAll(firstList);
     *     myList.addAll(secondList);
     * </pre>
     *
     * @param firstList  The first {@link List} object that will be added into the resulting (new) list
     * @param secondList The second {@link List} that will be added after the first one
     * @return A new collection (well, actually a {@link List}, but can be easily cast into
     */
    public static final <T> List<T> concat(List<T> firstList, List<T> secondList) {
        // If firstList is empty, a one-element secondList comes back as an immutable singleton
        // copy; in other single-sided cases the argument itself is returned.
        if (isEmpty(firstList)) {
            return orEmptyList(secondList);
        }
        if (isEmpty(secondList)) {
            return firstList;
        }
        List<T> list = Lists.newArrayListWithCapacity(firstList.size() + secondList.size());
        list.addAll(firstList);
        list.addAll(secondList);
        return list;
    }

    /**
     * Merge a collection of collection in a single flat collection.
     * <pre>
     *     {
     *         {'a', 'b', 'c'},
     *         {'e', 'r', 't', 'y'},
     *         {'u', 'i', 'o', 'p'}
     *     }
     * </pre>
     * Will be transformed into the single list:
     * <pre>
     *     {'a', 'b', 'c', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p'}
     * </pre>
     *
     * @param data The collection of collection (the object that supports {@code .size()} should be at the first level)
     * @param <T>  Elements types
     * @return A flat collection
     */
    public static final <T> List<T> flatten(Collection<Collection<T>> data) {
        // The capacity is the sum of the inner sizes, 3 + 4 + 4 = 11 for the example above. Inner
        // collections must not be null. Integer::sum only merges partial sums in a parallel
        // stream.
        ArrayList<T> list = Lists.newArrayListWithCapacity(data.stream().reduce(0, (o, collection) -> o + collection.size(), Integer::sum));
        data.forEach(list::addAll);
        return list;
    }

    /**
     * @see #flatten(Collection)
     */
    public static final <T> Iterable<T> flattenAsIterable(Collection<Collection<T>> data) {
        // A lazy view: later changes to the inner collections show through.
        return Iterables.concat(data);
    }

    /**
     * Build a (not immutable) iterable from two others, the first one, then the second.
     * Calling this method is equivalent to call:
     * <pre>
     *     List<T> myList = new ArrayList<T>(firstList.size() + secondList.size());
     *     myList.addAll(firstList);
     *     myList.addAll(secondList);
     * </pre>
     *
     * @param firstIterable  The first {@link Iterable} object that will be added into the resulting (new) list
     * @param secondIterable The second {@link Iterable} that will be added after the first one
     * @return A new iterable
     */
    public static final <T> Iterable<T> concat(Iterable<T> firstIterable, Iterable<T> secondIterable) {
        // Both arguments are probed with iterator() before the lazy concatenated view is built.
        if (isEmpty(firstIterable)) {
            return orEmptyCollection(secondIterable);
        }
        if (isEmpty(secondIterable)) {
            return firstIterable;
        }
        return Iterables.concat(firstIterable, secondIterable);
    }

    /**
     * Convert a collection into an empty Iterable.
     * <p>The resulting list is <em>immutable</em></p>
     *
     * @param collection The modified {@link List}
     * @return The list to use
     */
    public static final <T> Iterable<T> orEmptyCollection(Iterable<T> collection) {
        // Only called when the argument is statically an Iterable; a Collection argument goes to
        // the overload below.
        if (isEmpty(collection)) {
            return Collections.emptyList();
        }
        return collection;
    }

    /**
     * Convert a collection into an empty Collection.
     * <p>The resulting list is <em>immutable</em></p>
     *
     * @param collection The modified {@link List}
     * @return The list to use
     */
    public static final <T> Collection<T> orEmptyCollection(Collection<T> collection) {
        if (isEmpty(collection)) {
            return Collections.emptyList();
        }
        return collection;
    }

    /**
     * Convert an array into a Collection list, if valid and not empty, or by {@link Collections#emptyList()}
     *
     * @param list The original list
     * @return An empty list if the list is empty, or a {@link Collection}
     */
    public static final <T> Collection<T> orEmptyCollection(T[] list) {
        if (isEmpty(list)) {
            return Collections.emptyList();
        }
        // A single element is copied into an immutable singleton. Larger arrays are wrapped by
        // Arrays.asList, which is fixed-size and writes through to the array.
        if (list.length == 1) {
            return Collections.singletonList(list[0]);
        }
        return Arrays.asList(list);
    }

    /**
     * Convert a list into an empty list, if null or empty, or by {@link Collections#emptyList()}
     *
     * @param list The original list
     * @return An empty list if the list is empty, or a {@link List}
     */
    public static final <T> List<T> orEmptyList(List<T> list) {
        if (isEmpty(list)) {
            return Collections.emptyList();
        }
        // Whether the result is mutable depends on size: one element gives an immutable singleton,
        // while larger lists are returned as they are.
        if (list.size() == 1) {
            return Collections.singletonList(list.get(0));
        }
        return list;
    }

    /**
     * Convert an array into a Collection list, if valid and not empty, or by {@link Collections#emptyList()}
     *
     * @param list The original list
     * @return An empty list if the list is empty, or a {@link Collection}
     */
    public static final <T> List<T> orEmptyList(T[] list) {
        if (isEmpty(list)) {
            return Collections.emptyList();
        }
        if (list.length == 1) {
            // Same size-dependent result as orEmptyCollection(T[]): an immutable singleton, or a
            // fixed-size Arrays.asList view backed by the array.
            return Collections.singletonList(list[0]);
        }
        return Arrays.asList(list);
    }

    /**
     * Convert a set into an empty set if the set is null OR the set is empty, or by {@link Collections#emptySet()}.
     *
     * @param data The set
     * @param <T>  The contained data type
     * @return The set itself, or an empty set
     */
    public static final <T> Set<T> orEmptySet(Set<T> data) {
        if (isEmpty(data)) {
            return Collections.emptySet();
        }
        return data;
    }

    /**
     * Convert a map into an empty map if the map is null OR the map is empty, or by {@link Collections#emptyMap()}.
     *
     * @param data The map
     * @param <K>  Map Key type
     * @param <V>  Map Value type
     * @return The map itself if not null nor empty, or the empty map
     */
    public static final <K, V> Map<K, V> orEmptyMap(Map<K, V> data) {
        if (isEmpty(data)) {
            return Collections.emptyMap();
        }
        return data;
    }

    /**
     * Retourne le plus élevé des éléments définis par le comparateur.
     *
     * @param iterable   L'{@link Iterable Iterable} contenant les éléments a comparer
     * @param comparator Le comparator a appliquer entre les éléments.
     * @return L'élément le "plus grand" suivant le comparateur, ou rien si la liste est vide.
     * @throws NullPointerException Lance une exception <em>NullPointerException</em> si l'objet <i>Iterable</i> contient un élément, et que le comparateur ne le gère pas.
     */
    public static final <T> T maxIterable(Iterable<T> iterable, Comparator<T> comparator) {
        // A null iterable, or one with no non-null element, gives null.
        if (iterable == null) {
            return null;
        }

        T m = null;
        for (T i : iterable) {
            // Null doubles as "no maximum yet": a null element before any other is skipped, while
            // a null after one is passed to the comparator.
            if (m == null) {
                m = i;
            } else {
                // Max between m & i
                if (comparator.compare(m, i) < 0) {
                    m = i;
                }
            }
        }
        return m;
    }

    /**
     * Find in map all items and merge them into a single list.
     * The keys collection can contain values not mapped in the map
     *
     * @param keys A set of keys to be looked for in the map
     * @param map  The source map
     * @param <T>  Map value type
     * @return The values of the map found for the given keys
     */
    public static <T> Collection<T> findByKey(Set<String> keys, Map<String, T> map) {
        // map must not be null once keys is non-empty. Keys mapped to null are skipped just like
        // absent keys, so the result may be shorter than keys.
        if (keys == null || keys.isEmpty()) {
            return Collections.emptyList();
        }
        List<T> values = Lists.newArrayListWithCapacity(keys.size());
        T value;
        for (String k : keys) {
            // Fast lookup of elements
            value = map.get(k);
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * Return the first element of the list, or null if the list is null or empty
     *
     * @param list The presumably not null list
     * @param <T>  List objects type
     * @return object at index 0 of the list or null
     */
    public static final <T> T firstOrNull(List<T> list) {
        // A null result does not distinguish an empty list from a first element that is null.
        if (isEmpty(list)) {
            return null;
        }
        return list.get(0);
    }

    /**
     * Return the first elemenet of a list, being one value in the map Map<K,List<V>>
     *
     * @param key             The key for which we want to collect the first element
     * @param rawKeyValueList In-memory fake DB
     * @param <K>             Key type : in the case of an in-memory DB, this should be the namespace in which is stored the key
     * @param <V>             Value type
     * @return The first element of a key
     * @throws IllegalArgumentException No matching data found in the 'DB'
     */
    public static <K, V> V firstKeyOfListOrError(K key, Map<K, List<V>> rawKeyValueList) throws IllegalArgumentException {
        // A null map is treated like an empty one. The three messages distinguish an empty map, a
        // missing key and an empty list.
        if (rawKeyValueList == null || rawKeyValueList.isEmpty()) {
            throw new IllegalArgumentException("No value to be found for key '" + key + "' because the source map is empty");
        }

        List<V> firstNamespace = rawKeyValueList.get(key);
        if (null == firstNamespace) {
            throw new IllegalArgumentException("No value to be found for key '" + key + "'");
        } else if (firstNamespace.isEmpty()) {
            throw new IllegalArgumentException("Key '" + key + "' is mapped to an empty list");
        }

        return firstNamespace.get(0);
    }

    /**
     * Retrieve a value stored by the following path : key / id
     *
     * @param key             The first key
     * @param rawKeyValueList The map being queried
     * @param <K>             Key type
     * @param <V>             Value type
     * @return The value stored at the given location
     * @throws IllegalArgumentException Thrown when no results found for key / id
     */
    public static <K, V> List<V> keyOfListOrError(K key, Map<K, List<V>> rawKeyValueList) throws IllegalArgumentException {
        if (rawKeyValueList == null || rawKeyValueList.isEmpty()) {
            throw new IllegalArgumentException("No value to be found for key '" + key + "' because the source map is empty");
        }

        // Unlike firstKeyOfListOrError, an empty list is returned rather than rejected. The stored
        // list itself is returned, so changes to it affect the map.
        List<V> firstNamespace = rawKeyValueList.get(key);
        if (null == firstNamespace) {
            throw new IllegalArgumentException("No value to be found for key '" + key + "'");
        }

        return firstNamespace;
    }
}
