/*
 * Implements a Map keyed by HasName objects that are matched by name string, not by equality. Two
 * hash maps share the name as key: keyMap holds the key object last put under a name and valueMap
 * its value. Each mutating method updates both maps, so their name sets stay the same. keySet
 * returns a detached NameSet copy, values is a live view of valueMap, and entrySet walks keyMap
 * and looks up each value.
 */
package com.dalvaza.papi.enovia.commons.utils;

import com.dalvaza.papi.enovia.commons.ctx.HasName;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class NameMap <K extends HasName, V> implements Map<K, V>
{
	@Override
	public int size()
	{
		return keyMap.size();
	}

	@Override
	public boolean isEmpty()
	{
		return keyMap.isEmpty();
	}

	@Override
	public boolean containsKey(Object key)
	{
		// A non-HasName key, null included, is reported absent.
		if(key instanceof HasName)
		{
			HasName name = HasName.class.cast(key);

			return keyMap.containsKey(name.getName());
		}
		else
		{
			return false;
		}
	}

	@Override
	public boolean containsValue(Object value)
	{
		return valueMap.containsValue(value);
	}

	@Override
	public V get(Object key)
	{
		if(key instanceof HasName)
		{
			HasName name = HasName.class.cast(key);
			return valueMap.get(name.getName());
		}
		else
		{
			return null;
		}
	}

	@Override
	public V put(K key, V value)
	{
		// A key whose name already exists replaces both the stored key object and the value; the
		// old value or null is returned.
		Preconditions.checkArgument(key != null, "Map key cannot be null");

		String kname = key.getName();

		keyMap.put(kname, key);
		return valueMap.put(kname, value);
	}

	@Override
	public V remove(Object key)
	{
		// Unlike get and containsKey, a non-HasName key here throws IllegalArgumentException.
		Preconditions.checkArgument(key instanceof HasName, "key must " +
				"be instance of com.dalvaza.papi.enovia.commons.ctx.HasName");

		HasName name = HasName.class.cast(key);

		String nvalue = name.getName();
		
		keyMap.remove(nvalue);
		return valueMap.remove(nvalue);
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m)
	{
		for(Entry<? extends K, ? extends V> t : m.entrySet())
		{
			put(t.getKey(), t.getValue());
		}
	}

	@Override
	public void clear()
	{
		keyMap.clear();
		valueMap.clear();
	}

	@Override
	public Set<K> keySet()
	{
		// A null predicate accepts every key; changes to this copy do not reach the map.
		NameSet<K> ks = new NameSet<K>(null);

		ks.addAll(keyMap.values());

		return ks;
	}

	@Override
	public Collection<V> values()
	{
		return valueMap.values();
	}

	final class EntrySet extends AbstractSet<Entry<K,V>>
	{

		@Override
		public final int size()
		{
			return NameMap.this.size();
		}

		@Override
		public final void clear()
		{
			NameMap.this.clear();
		}

		@Override
		public final Iterator<Entry<K, V>> iterator()
		{
			return new Iterator<Entry<K, V>>()
			{

				@Override
				public boolean hasNext()
				{
					return keyIter.hasNext();
				}

				@Override
				public Entry<K, V> next()
				{
					Entry<String, K> nentry = keyIter.next();

					// SimpleEntry holds its own key and value, so setValue leaves the map
					// unchanged; this iterator has no remove, so the default throws
					// UnsupportedOperationException.
					return new AbstractMap.SimpleEntry<K, V>(nentry.getValue(),
							valueMap.get(nentry.getKey()));
				}

				private final Iterator<Entry<String, K>> keyIter = keyMap.entrySet().iterator();
			};
		}

		@Override
		public final boolean contains(Object o)
		{
			if(!(o instanceof Entry<?, ?>))
			{
				return false;
			}

			Object tkey = Entry.class.cast(o).getKey();

			if(!(tkey instanceof HasName))
			{
				return false;
			}

			V value = get(HasName.class.cast(tkey));

			// A null stored value never matches, so entries holding null are reported absent.
			return (value != null &&
					value.equals(Entry.class.cast(o).getValue()));
		}

		@Override
		public final boolean remove(Object o)
		{
			if(!(o instanceof Entry<?, ?>)  ||
					!(Entry.class.cast(o).getKey() instanceof HasName))
				return false;

			// Removes by key name alone and returns true only when a non-null value was stored.
			return NameMap.this.remove(Entry.class.cast(o).getKey()) != null;
		}

	}

	@Override
	public Set<Entry<K, V>> entrySet()
	{
		return new EntrySet();
	}

	private final Map<String, K> keyMap = Maps.newHashMap();
	private final Map<String, V> valueMap = Maps.newHashMap();
}
