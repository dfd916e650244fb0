/*
 * Implements a Set of HasName objects keyed by their name string in a HashMap, so one member is
 * kept per name, and adding another with the same name replaces it. An optional predicate filters
 * what add and addAll accept. Lookups and removal compare only names and reject non-HasName
 * arguments with ClassCastException. Iteration follows hash-map order.
 */
package com.dalvaza.papi.enovia.commons.utils;

import com.dalvaza.papi.enovia.commons.ctx.HasName;
import com.google.common.base.Predicate;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class NameSet<T extends HasName> implements Set<T>
{

	/**
	 * A null predicate accepts every element.
	 */
	public NameSet(Predicate<T> predicate) {
		this.predicate = predicate;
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
		if(o instanceof HasName)
		{
			return data.containsKey(HasName.class.cast(o).getName());
		}
		else
		{
			throw new ClassCastException("Only instances of " + HasName.class + " are supported");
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
		// An element the predicate rejects is dropped and reports false, leaving the set
		// unchanged.
		if(predicate != null) {
			if(!predicate.apply(t)) {
				return false;
			}
		}
		
		// Returns true only when the name is new, not when an element with the same name was replaced.
		return data.put(t.getName(), t) == null;
	}

	@Override
	public boolean remove(Object o)
	{
		if(o instanceof HasName)
		{
			return data.remove(HasName.class.cast(o).getName()) != null;
		}
		else
		{
			throw new ClassCastException("Only instances of " + HasName.class + " are supported");
		}
	}

	@Override
	public boolean containsAll(Collection<?> c)
	{
		// Stops at the first missing name; an empty collection gives true.
		Set<String> keys = data.keySet();
		for (Object o : c)
		{
			if(o instanceof HasName)
			{
				if(!keys.contains(HasName.class.cast(o).getName()))
					return false;
			}
			else
			{
				throw new ClassCastException("Only instances of " + HasName.class + " are supported");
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
			// Follows add(), so true means some new name was added; rejected or replacing elements do not
			// count.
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
			// True if at least one name was removed; a non-HasName element throws, and earlier
			// removals stay in place.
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
	 * Maps each name to the element last stored under it.
	 */
	private final Map<String, T> data = Maps.newHashMap();
	private final Predicate<T> predicate;
}
