/*
 * Implements a Set of HasId objects keyed by their id string in a HashMap, so objects with equal
 * ids count as one member, and a later add replaces the earlier one. Membership, removal and
 * containsAll compare only ids. Iteration and arrays come from the stored values, in hash-map
 * order.
 */
package com.dalvaza.papi.enovia.commons.utils;

import com.dalvaza.papi.enovia.commons.ctx.HasId;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class IdSet <T extends HasId> implements Set<T>
{
	public IdSet()
	{
		data = Maps.newHashMap();
	}

	public IdSet(int size)
	{
		data = Maps.newHashMapWithExpectedSize(size);
	}

	/**
	 * Copies by id, so a later element with an id already seen replaces the earlier one, and size
	 * can be smaller than the collection's.
	 */
	public IdSet(Collection<T> collection)
	{
		if(collection == null || collection.isEmpty())
		{
			data = Maps.newHashMap();
		}
		else
		{
			data = Maps.newHashMapWithExpectedSize(collection.size());

			for(T hid : collection)
			{
				data.put(hid.getId(), hid);
			}
		}
	}

	/**
	 * Drains the iterator and skips null elements; a null iterator gives an empty set.
	 */
	public IdSet(Iterator<T> iter)
	{
		if(iter == null)
		{
			data = Maps.newHashMap();
		}
		else
		{
			data = Maps.newHashMap();
			while(iter.hasNext())
			{
				T hid = iter.next();
				if(hid != null)
					data.put(hid.getId(), hid);
			}
		}
	}

	@Override
	public int size()
	{
		return data.size();
	}

	@Override
	public boolean isEmpty()
	{
		return data.isEmpty();
	}

	@Override
	public boolean contains(Object o)
	{
		// Any non-HasId argument, null included, throws ClassCastException rather than returning
		// false.
		if(o instanceof HasId)
		{
			return data.containsKey(HasId.class.cast(o).getId());
		}
		else
		{
			throw new ClassCastException("Only instances of " + HasId.class + " are supported");
		}
	}

	@Override
	public Iterator<T> iterator()
	{
		return data.values().iterator();
	}

	@Override
	public Object[] toArray()
	{
		return data.values().toArray();
	}

	@Override
	public <TT> TT[] toArray(TT[] a)
	{
		return data.values().toArray(a);
	}

	@Override
	public boolean add(T t)
	{
		// Returns true only when no element with the same id was present; a replacement returns false.
		return data.put(t.getId(), t) == null;
	}

	@Override
	public boolean remove(Object o)
	{
		if(o instanceof HasId)
		{
			return data.remove(HasId.class.cast(o).getId()) != null;
		}
		else
		{
			throw new ClassCastException("Only instances of " + HasId.class + " are supported");
		}
	}

	@Override
	public boolean containsAll(Collection<?> c)
	{
		// Stops at the first missing id; an empty collection gives true.
		Set<String> keys = data.keySet();
		for (Object o : c)
		{
			if(o instanceof HasId)
			{
				if(!keys.contains(HasId.class.cast(o).getId()))
					return false;
			}
			else
			{
				throw new ClassCastException("Only instances of " + HasId.class + " are supported");
			}
		}
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends T> c)
	{
		boolean ret = false;

		for (T t : c)
		{
			// Follows add(), so true means at least one new id was added.
			ret |= add(t);
		}

		return ret;
	}

	@Override
	public boolean retainAll(Collection<?> c)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeAll(Collection<?> c)
	{
		boolean ret = false;

		for(Object o : c)
		{
			// True if at least one id was removed; a non-HasId element throws partway, and earlier
			// removals stay done.
			ret |= remove(o);
		}

		return ret;
	}

	@Override
	public void clear()
	{
		data.clear();
	}

	/**
	 * Maps each id to the element last stored under it.
	 */
	private final Map<String, T> data;
}
