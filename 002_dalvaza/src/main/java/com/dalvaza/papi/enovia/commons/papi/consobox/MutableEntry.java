/*
 * Exposes the values stored under one name in a Document, either its meta values or its directive
 * values as chosen by MetaType, as a map entry whose value is a list. The constructor copies the
 * document's current values into a local list, and every list returned by getValue or setValue is
 * a view over that one shared list. Views read only from the local list. Their mutators change the
 * local list first and then write to the document, either by appending one value or by deleting
 * every value under the name and re-adding the whole list in order. For directive entries,
 * removing or replacing values throws IllegalAccessError.
 */
package com.dalvaza.papi.enovia.commons.papi.consobox;

import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.Meta;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class MutableEntry<V> implements Map.Entry<String, List<V>> {
    /**
     * Loads the values once, so later changes made to the document by other code are not seen by
     * this entry.
     */
    public MutableEntry(String name, MetaType metaType, Document document) {
        this.name = name;
        this.metaType = metaType;
        this.document = document;
        if(metaType == MetaType.meta) {
            // The raw casts let the meta collection be read as Meta, and each meta's value is
            // stored unchecked as V.
            for(Meta meta : (Collection<Meta>) (Collection) document.getMetaContainer().getMetaValues(name)) {
                values.add((V) meta.getValue());
            }
        } else if(metaType == MetaType.directive && document.getDirectiveContainer().getValues(name) != null) {
            for(String value : (List<String>) (List) document.getDirectiveContainer().getValues(name)) {
                values.add((V) value);
            }
        }
    }

    public String getKey() {
        return this.name;
    }

    /**
     * Each call returns a new view, but all views share the same values list, so a change through
     * one is seen by the others.
     */
    public List<V> getValue() {
        return new ObservableMetaList();
    }

    public List<V> setValue(List<V> value) {
        // The copy covers the case where value is a view of this same entry: without it,
        // values.clear() would empty the source before addAll reads it.
        List<V> copy = Lists.newArrayList(value);
        values.clear();
        values.addAll(copy);
        // All existing values under this name are deleted first (directive values before the
        // directive loop), so the document ends with exactly the new values in the new order.
        document.deleteMeta(name);
        if(metaType == MetaType.meta) {
            for(V o : values) {
                document.addMeta(name, (String) o);
            }
        }
        if(metaType == MetaType.directive) {
            document.getDirectiveContainer().setKeyValues(name, Lists.<String>newArrayList());
            for(V o : values) {
                document.addCustomDirective(name, (String) o);
            }
        }
        // Returns a view over the values just written.
        return new ObservableMetaList();
    }

    private final String name;
    /**
     * Local cache of the values in document order; it is the only state the views read, and the
     * document is rewritten from it.
     */
    private final List<V> values = Lists.newArrayList();
    private final Document document;
    private final MetaType metaType;

    /**
     * List view that keeps the document in step with values: appends are written directly, while
     * changes that shift or remove positions rebuild every value under the name.
     */
    private class ObservableMetaList implements List<V> {

        /**
         * Appending needs only one document call because the new value goes last; for a type other
         * than meta or directive it returns false with the local list already extended.
         */
        public boolean add(V item) {
            values.add(item);
            if(metaType == MetaType.meta) {
                document.addMeta(name, (String) item);
                return true;
            }
            if(metaType == MetaType.directive) {
                document.getDirectiveContainer().addKeyValue(name, (String) item);
                return true;
            }
            return false;
        }

        /**
         * Inserting in the middle cannot be done by appending, so the document is rebuilt: values
         * [a, c] with add(1, b) becomes [a, b, c], and the document's values under the name are
         * deleted and re-added as a, b, c.
         */
        public void add(int index, V element) {
            values.add(index, element);
            if(metaType == MetaType.meta) {
                document.deleteMeta(name);
                for(V v : values) {
                    document.addMeta(name, (String) v);
                }
                return;
            }
            if(metaType == MetaType.directive) {
                document.getDirectiveContainer().setKeyValues(name, Lists.<String>newArrayList());
                for(V v : values) {
                    document.addCustomDirective(name, (String) v);
                }
                return;
            }
            throw new IllegalAccessError("Not supported");
        }

        /**
         * Stops at the first item that add rejects; items before it are already written to the
         * document.
         */
        public boolean addAll(Collection<? extends V> items) {
            for(V item : items) {
                if(!this.add(item)) {
                    return false;
                }
            }
            return true;
        }

        public boolean addAll(int index, Collection<? extends V> items) {
            // An empty collection leaves values unchanged, so false is returned without touching
            // the document.
            if(!values.addAll(index, items)) {
                return false;
            }
            if(metaType == MetaType.meta) {
                document.deleteMeta(name);
                for(V v : values) {
                    document.addMeta(name, (String) v);
                }
                return true;
            }
            if(metaType == MetaType.directive) {
                document.getDirectiveContainer().setKeyValues(name, Lists.<String>newArrayList());
                for(V v : values) {
                    document.addCustomDirective(name, (String) v);
                }
                return true;
            }
            throw new IllegalAccessError("Not supported");
        }

        public void clear() {
            // deleteMeta runs for both types; directive entries also have their directive values
            // reset to empty.
            document.deleteMeta(name);
            if(metaType == MetaType.directive) {
                document.getDirectiveContainer().setKeyValues(name, Lists.<String>newArrayList());
            }
            values.clear();
        }

        public boolean contains(Object object) {
            // Queries read only the local list, not the document.
            return values.contains(object);
        }

        public boolean containsAll(Collection<?> objects) {
            return values.containsAll(objects);
        }

        public V get(int index) {
            return values.get(index);
        }

        public int indexOf(Object object) {
            return values.indexOf(object);
        }

        public boolean isEmpty() {
            return values.isEmpty();
        }

        public Iterator<V> iterator() {
            return values.iterator();
        }

        public int lastIndexOf(Object object) {
            return values.lastIndexOf(object);
        }

        public ListIterator<V> listIterator() {
            // Positional iterators are not offered and throw IllegalAccessError.
            throw new IllegalAccessError("Not supported");
        }

        public ListIterator<V> listIterator(int index) {
            throw new IllegalAccessError("Not supported");
        }

        public boolean remove(Object object) {
            // Nothing is rewritten when the object is absent; a directive entry throws
            // IllegalAccessError once the object is found.
            if(values.remove(object) != true) {
                return false;
            }
            if(metaType == MetaType.meta) {
                document.deleteMeta(name);
                for(V v : values) {
                    document.addMeta(name, (String) v);
                }
                return true;
            } else {
                throw new IllegalAccessError("Not supported");
            }
        }

        public V remove(int index) {
            // Removal by index rebuilds the document: values [a, b, c] with remove(1) returns b
            // and leaves a and c under the name.
            V toBeRemoved = values.remove(index);
            if(metaType == MetaType.meta) {
                document.deleteMeta(name);
                for(V v : values) {
                    document.addMeta(name, (String) v);
                }
                return toBeRemoved;
            } else {
                throw new IllegalAccessError("Not supported");
            }
        }

        public boolean removeAll(Collection<?> objects) {
            // Returns false and writes nothing when no element was removed; otherwise the meta
            // values are rebuilt from what remains.
            if(values.removeAll(objects) != true) {
                return false;
            }
            if(metaType == MetaType.meta) {
                document.deleteMeta(name);
                for(V v : values) {
                    document.addMeta(name, (String) v);
                }
                return true;
            } else {
                throw new IllegalAccessError("Not supported");
            }
        }

        public boolean retainAll(Collection<?> objects) {
            // Rebuilds only when the retain changed values; in that case directive entries throw
            // IllegalAccessError.
            if(values.retainAll(objects) != true) {
                return false;
            }
            if(metaType == MetaType.meta) {
                document.deleteMeta(name);
                for(V v : values) {
                    document.addMeta(name, (String) v);
                }
                return true;
            } else {
                throw new IllegalAccessError("Not supported");
            }
        }

        public V set(int index, V element) {
            // Returns the replaced element after rewriting every meta value, so the new one keeps
            // its position.
            V toBeReplaced = values.set(index, element);
            if(metaType == MetaType.meta) {
                document.deleteMeta(name);
                for(V v : values) {
                    document.addMeta(name, (String) v);
                }
                return toBeReplaced;
            } else {
                throw new IllegalAccessError("Not supported");
            }
        }

        public int size() {
            return values.size();
        }

        public List<V> subList(int start, int end) {
            return values.subList(start, end);
        }

        public Object[] toArray() {
            return Iterables.toArray(values, Object.class);
        }

        public <T> T[] toArray(T[] array) {
            // The typed form is not supported and throws IllegalAccessError.
            throw new IllegalAccessError("Not supported");
        }
    }
}
