/*
 * Keeps a set of recently added items bounded both in count and in age: each add stamps the item
 * with the current instant, and cleanupTooOld drops entries older than the delay. newBoundedLRU
 * picks the implementation from the bounds. Size or delay zero gives a variant that stores
 * nothing, size 1 gives a one-slot variant that replaces its item, and larger sizes give a map
 * from item to last-add instant that evicts when full. Age is only checked in cleanupTooOld and
 * during eviction, so callers must invoke cleanupTooOld themselves to expire entries.
 */
package com.dalvaza.papi.enovia.commons.utils;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.lang.reflect.Array;
import java.time.Instant;
import java.time.temporal.TemporalUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BoundedLRU<T> implements Set<T> {

    /**
     * Used when size or delay is zero: nothing is ever stored, so queries report absence and
     * mutators report no change, though add still rejects null like the other variants.
     */
    private static final class EmptyBoundedLRU<T> extends BoundedLRU<T> {
        @Override
        public int size() {
            return 0;
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public boolean contains(Object o) {
            return false;
        }

        @Override
        public Iterator<T> iterator() {
            return Collections.emptyIterator();
        }

        @Override
        public Object[] toArray() {
            return new Object[0];
        }

        @Override
        public <E> E[] toArray(E[] a) {
            // spawnArray returns a fresh zero-length array of a's component type rather than a
            // itself.
            return spawnArray(a, 0);
        }

        @Override
        public boolean add(T t) {
            if (t == null) {
                throw new NullPointerException("Cannot add null entry into this LRU");
            }
            return false;
        }

        @Override
        public boolean remove(Object o) {
            return false;
        }

        @Override
        public boolean containsAll(Collection<?> c) {
            return false;
        }

        @Override
        public boolean addAll(Collection<? extends T> c) {
            return false;
        }

        @Override
        public boolean retainAll(Collection<?> c) {
            return false;
        }

        @Override
        public boolean removeAll(Collection<?> c) {
            return false;
        }

        @Override
        public void clear() {
            // Do nothing
        }

        @Override
        public boolean cleanupTooOld() {
            return false;
        }
    }

    /**
     * Holds at most one item and the instant of its last add; adding a different item replaces the
     * previous one instead of evicting.
     */
    private static final class SingleBoundedLRU<T> extends BoundedLRU<T> {
        private final int delay;
        private final TemporalUnit timeUnit;
        /**
         * null means empty; instant only matters while data is non-null.
         */
        private T data;
        private Instant instant;

        private SingleBoundedLRU(int delay, TemporalUnit timeUnit) {
            this.delay = delay;
            this.timeUnit = timeUnit;
        }

        @Override
        public int size() {
            return data == null ? 0 : 1;
        }

        @Override
        public boolean isEmpty() {
            return data == null;
        }

        @Override
        public boolean contains(Object o) {
            return Objects.equal(data, o);
        }

        @Override
        public Iterator<T> iterator() {
            if (data == null) {
                return Collections.emptyIterator();
            }
            return Collections.singleton(data).iterator();
        }

        @Override
        public Object[] toArray() {
            if (data == null) {
                return new Object[0];
            }
            return new Object[] { data };
        }

        @Override
        public <E> E[] toArray(E[] a) {
            if (data == null) {
                return spawnArray(a, 0);
            }
            E[] result = spawnArray(a, 1);
            result[0] = (E) data;
            return result;
        }

        @SuppressWarnings("squid:S3655")
        @Override
        public boolean add(T t) {
            if (t == null) {
                throw new NullPointerException("Cannot add null entry into this LRU");
            }

            // The timestamp is refreshed even when the same item is re-added, which keeps it alive
            // against cleanupTooOld.
            instant = Instant.now();
            // This compares identity, not equals: an equal but distinct object replaces data and
            // returns true, while contains and remove use equals.
            if (this.data == t) {
                // No modification here
                return false;
            }
            this.data = t;
            return true;
        }

        @Override
        public boolean remove(Object o) {
            if (o == null) {
                throw new NullPointerException("Cannot remove null entry into this LRU");
            }
            if (Objects.equal(data, o)) {
                this.data = null;
                return true;
            }
            return false;
        }

        @Override
        public boolean containsAll(Collection<?> c) {
            if (data == null) {
                // With nothing stored, only an empty collection counts as fully contained.
                return c.isEmpty();
            }
            for (Object o : c) {
                if (!Objects.equal(o, this.data)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean addAll(Collection<? extends T> c) {
            if (c.isEmpty()) {
                return false;
            }
            // Only the last element in iteration order ends up stored, because each add would
            // replace the one before; e.g. [a, b, c] leaves c.
            return add(Iterables.getLast(c));
        }

        @Override
        public boolean retainAll(Collection<?> c) {
            if (c.contains(data)) {
                // No modification
                return false;
            }
            // In any other case, remove the only element that was in the list foundable
            this.data = null;
            return true;
        }

        @Override
        public boolean removeAll(Collection<?> c) {
            if (data == null || c.isEmpty()) {
                return false;
            }
            if (c.contains(data)) {
                data = null;
                return true;
            }
            return false;
        }

        @Override
        public void clear() {
            this.data = null;
        }

        @Override
        public boolean cleanupTooOld() {
            // A non-null data implies instant is set, because add stamps instant before assigning
            // data. Example: with delay 5 MINUTES, an item added at t=0 and checked at t=6 min has
            // a cutoff of t=1 min, so it is dropped. Checked at t=4 min, the cutoff falls before
            // the add and the item stays.
            if (data != null && instant.isBefore(Instant.now().minus(delay, timeUnit))) {
                this.data = null;
                // We removed an element (since exist and is too old)
                return true;
            }
            return false;
        }
    }

    /**
     * Bounded by maxSize, with each key mapped to the instant of its latest add; iteration follows
     * HashMap order, not recency.
     */
    private static final class HashBoundedLRU<T> extends BoundedLRU<T> {
        private final int maxSize;
        private final int delay;
        private final TemporalUnit timeUnit;
        private final Map<T, Instant> data;

        public HashBoundedLRU(int maximumSize, int delay, TemporalUnit timeUnit) {
            // Size 1 goes to SingleBoundedLRU, so this variant requires at least two slots.
            Preconditions.checkArgument(maximumSize > 1, "Use SingleBoundedLRU for size = 1");
            this.maxSize = maximumSize;
            this.delay = delay;
            this.timeUnit = timeUnit;
            this.data = Maps.newHashMapWithExpectedSize(this.maxSize);
        }

        @Override
        public boolean cleanupTooOld() {
            if (data.isEmpty()) {
                return false;
            }
            boolean updated = false;
            // Entries stamped strictly before now minus delay are expired; removal goes through
            // the iterator so the map can be changed during the loop.
            Instant idx = Instant.now().minus(delay, timeUnit);
            for (Iterator<Map.Entry<T, Instant>> it = this.data.entrySet().iterator(); it.hasNext(); ) {
                if (it.next().getValue().isBefore(idx)) {
                    it.remove();
                    updated = true;
                }
            }
            return updated;
        }

        @Override
        public int size() {
            return this.data.size();
        }

        @Override
        public boolean isEmpty() {
            return this.data.isEmpty();
        }

        @Override
        public boolean contains(Object o) {
            return this.data.containsKey(o);
        }

        @Override
        public Iterator<T> iterator() {
            // The iterator walks keySet, so its remove also removes the map entry.
            return this.data.keySet().iterator();
        }

        @Override
        public Object[] toArray() {
            return data.keySet().toArray();
        }

        @Override
        public <X> X[] toArray(X[] a) {
            return data.keySet().toArray(a);
        }

        /**
         * Frees enough slots for s new entries. It first drops expired entries met during the
         * scan, then, if still short, removes the oldest remaining entries by timestamp. Returns
         * false when no removal was needed.
         */
        private boolean evict(int s) {
            // Nothing to do for a non-positive request, or when the free slots (maxSize minus
            // size) already cover it.
            if (s <= 0 || this.maxSize - this.data.size() >= s) {
                return false;
            }
            // A request for maxSize or more slots can only be met by emptying the map.
            if (s >= this.maxSize) {
                this.data.clear();
                return true;
            }
            // s becomes the number of entries that must go. Example: maxSize 4, size 4 and s 1
            // leave s at 1; size 3 and s 2 also leave 1.
            s -= this.maxSize - this.data.size();
            List<Map.Entry<T, Instant>> tmp = new ArrayList<>();
            Instant idx = Instant.now().minus(delay, timeUnit);
            // The scan stops once s reaches zero, so tmp holds only the unexpired entries seen so
            // far. If the scan runs out while s is still positive, tmp holds every remaining
            // entry.
            for (Iterator<Map.Entry<T, Instant>> it = this.data.entrySet().iterator(); it.hasNext() && s > 0; ) {
                Map.Entry<T, Instant> e = it.next();
                if (e.getValue().isBefore(idx)) {
                    it.remove();
                    --s;
                } else {
                    tmp.add(e);
                }
            }
            // Now, remove the oldest remaining elements
            tmp.sort(Map.Entry.comparingByValue());
            // tmp is sorted oldest first, so this removes the least recently added entries until s
            // reaches zero.
            for (Map.Entry<T, Instant> i : tmp) {
                if (s <= 0) {
                    break;
                }
                this.data.remove(i.getKey());
                --s;
            }
            return true;
        }

        @Override
        public boolean add(T t) {
            if (t == null) {
                throw new NullPointerException("Cannot add null entry into this LRU");
            }

            // Re-adding a present key only refreshes its instant, needs no free slot and returns
            // false.
            boolean present = this.data.containsKey(t);
            if (!present) {
                // Making room before put keeps the size at or below maxSize.
                evict(1);
            }
            this.data.put(t, Instant.now());
            return !present;
        }

        @Override
        public boolean remove(Object o) {
            // Stored instants are never null, so a non-null result means the key was present.
            return this.data.remove(o) != null;
        }

        @Override
        public boolean containsAll(Collection<?> c) {
            for (Object o : c) {
                if (!this.data.containsKey(o)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean addAll(Collection<? extends T> c) {
            if (c.isEmpty()) {
                return false;
            }
            // Prepare eviction: only the elements not yet present need a slot
            int fresh = 0;
            // Keys already present only get their timestamp refreshed, so only absent ones count
            // toward the slots that evict must free.
            for (T t : c) {
                if (!this.data.containsKey(t)) {
                    ++fresh;
                }
            }
            evict(fresh);
            // All elements of one call share this instant, so their relative order among the
            // oldest entries is arbitrary in a later eviction.
            Instant now = Instant.now();
            // When c alone fills the set, only its last maxSize elements in iteration order are
            // put. Example: maxSize 3 and [a, b, c, d, e] skip a and b and store c, d, e. If all
            // five were absent, evict(5) has already cleared the map.
            if (c.size() >= this.maxSize) {
                // More elements to add than the maximum size
                Iterator<? extends T> iterator = c.iterator();
                // Skip elements that will be the oldest one
                for (int i = 0; i < c.size() - this.maxSize; ++i) {
                    iterator.next();
                }
                for (T t; iterator.hasNext(); ) {
                    t = iterator.next();
                    this.data.put(t, now);
                }
            } else {
                // Common case
                for (T t : c) {
                    this.data.put(t, now);
                }
            }
            // Reports true for any non-empty c, even when every element was already present.
            return true;
        }

        @Override
        public boolean retainAll(Collection<?> c) {
            if (this.data.isEmpty()) {
                return false;
            }
            // We will create a new map, with only retained elements
            Map<T, Instant> tmp = Maps.newHashMapWithExpectedSize(c.size());
            // Only elements of c whose lookup finds an instant are kept; values are never null, so
            // get doubles as a presence test, and the size comparison afterwards tells whether
            // anything was dropped.
            int sz = this.data.size();
            for (Object o : c) {
                Instant tmpInstant = this.data.get(o);
                if (tmpInstant != null) {
                    tmp.put((T) o, tmpInstant);
                }
            }
            this.data.clear();
            this.data.putAll(tmp);

            // Check if we really removed elements
            return sz != this.data.size();
        }

        @Override
        public boolean removeAll(Collection<?> c) {
            if (this.data.isEmpty()) {
                return false;
            }
            boolean updated = false;
            for (Object o : c) {
                // Compound assignment always evaluates the removal, so every element of c is
                // removed, not just those up to the first hit.
                updated |= this.data.remove(o) != null;
            }

            return updated;
        }

        @Override
        public void clear() {
            this.data.clear();
        }
    }

    /**
     * Drops entries whose last add is older than the configured delay and reports whether anything
     * was removed; apart from eviction, nothing else expires entries by age.
     */
    public abstract boolean cleanupTooOld();

    /**
     * Negative size or delay and a null unit throw IllegalArgumentException through Preconditions.
     */
    public static <T> BoundedLRU<T> newBoundedLRU(int size, int delay, TemporalUnit timeUnit) {
        Preconditions.checkArgument(size >= 0, "Maximum size must be 0 ore more");
        Preconditions.checkArgument(delay >= 0, "Delay must be 0 ore more");
        Preconditions.checkArgument(timeUnit != null, "time-unit must be specified");

        // Either bound at zero means nothing may be retained; e.g. size 10 with delay 0 gives the
        // empty variant.
        if (size == 0 | delay == 0) {
            return new EmptyBoundedLRU<>();
        }

        if (size == 1) {
            return new SingleBoundedLRU<>(delay, timeUnit);
        }

        return new HashBoundedLRU<>(size, delay, timeUnit);
    }

    @SuppressWarnings("unchecked")
    static final <E> E[] spawnArray(E[] array, int size) {
        return (E[]) Array.newInstance(array.getClass().getComponentType(), size);
    }
}
