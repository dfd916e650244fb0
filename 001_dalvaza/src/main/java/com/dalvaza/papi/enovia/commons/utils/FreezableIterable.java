/*
 * Collects single elements and whole iterables while mutable, then freeze builds one iterable: the
 * elements in add order, followed by each iterable in concat order. add and concat work only
 * before freeze, iterator only after it, and freeze runs once; result being non-null marks the
 * frozen state.
 */
package com.dalvaza.papi.enovia.commons.utils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FreezableIterable<T> implements Iterable<T>
{
	// TODO: Make it thread safe !
	public FreezableIterable()
	{
		head = Lists.newArrayList();
		tail = Lists.newArrayList();
		result = null;
	}
	
	public void add(T elt)
	{
		Preconditions.checkState(!isFrozen(), "Cannot modify a frozen instance");
		head.add(elt);
	}
	
	public void concat(Iterable<T> iterable)
	{
		Preconditions.checkState(!isFrozen(), "Cannot modify a frozen instance");
		tail.add(iterable);
	}

	public boolean isFrozen()
	{
		return result != null;
	}
	
	@SuppressWarnings("unchecked")
	public Iterable<T> freeze()
	{
		Preconditions.checkState(!isFrozen(), "Can only freeze once");
		// Picks the simplest shape: nothing collected gives an empty set, and a lone iterable is
		// returned as is.
		if(CollectionUtils.isEmpty(head))
		{
			if(tail.size() == 0)
			{
				result = Collections.<T>emptySet();
			}
			else if (tail.size() == 1)
			{
				result = tail.get(0);				
			}
			else
			{
				List<Iterable<T>> ll = Lists.newArrayListWithCapacity(tail.size());
				ll.addAll(tail);
				result = Iterables.concat(ll);
			}
			
		}
		else
		{
			// A single element becomes an immutable singleton list; more are copied into a new
			// list sized to head.
			List<T> l = head.size() == 1 ? Collections.singletonList(head.get(0)) : Lists.newArrayListWithCapacity(head.size());
			if(head.size() != 1) l.addAll(head);
		
			if(tail.size() == 0)
			{
				result = l;
			}
			else if (tail.size() == 1)
			{
				// Iterables.concat is lazy, so iterables given to concat are read at iteration
				// time, not at freeze.
				result = Iterables.concat(l, tail.get(0));				
			}
			else
			{
				List<Iterable<T>> ll = Lists.newArrayListWithCapacity(tail.size());
				ll.addAll(tail);
				result = Iterables.concat(l, Iterables.concat(ll));
			}
		}
		
		// Later add or concat calls fail the frozen check before touching these fields.
		head = null;
		tail = null;
		return result;
	}
	
	@Override
	public Iterator<T> iterator()
	{
		if(!isFrozen())
			throw new IllegalStateException("This instance must be built before use");
		
		return result.iterator();
	}
	
	private List<T> head;
	private List<Iterable<T>> tail;
	private Iterable<T> result;
}
