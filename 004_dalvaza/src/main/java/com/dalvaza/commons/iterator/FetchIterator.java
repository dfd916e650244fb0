package com.dalvaza.commons.iterator;

import java.util.Iterator;

/**
 * <p>An Iterator implementation that overrides fetchNext to return an many items iterator</p>
 */
public abstract class FetchIterator<T> implements Iterator<T>{

	protected Iterator<? extends T> currentIt = null;
	protected Iterator<? extends T> lastItemIt = null;
	
	@Override
	public void remove() {
		// Removal goes to the batch that produced the last element, so it needs a prior successful
		// next().
		if (lastItemIt != null){
			lastItemIt.remove();
		} else {
			throw new IllegalStateException();
		}
	}

	@Override
	public T next() {
		// Past the end this returns null instead of throwing, and it clears lastItemIt so a
		// following remove() fails.
		if (hasNext()){
			lastItemIt = currentIt;
			return currentIt.next();
		} else {
			lastItemIt = null;
			return null;
		}
	}

	@Override
	public boolean hasNext() {
		if (currentIt != null && currentIt.hasNext()){
			return true;
		} else {
			// Skips empty batches until one has an element; a null from fetchNext() ends
			// iteration, and fetchNext() is called again on every later hasNext().
			do{
				currentIt = fetchNext();
				if (currentIt == null){
					return false;
				}
			} while( ! currentIt.hasNext());
			return true;
		}
	}

	/**
	 * Fetches the iterator on the next items. Empty iterators are skipped.
	 * @return an iterator on the next items, or null if no more item.
	 */
	protected abstract Iterator<? extends T> fetchNext();
}
