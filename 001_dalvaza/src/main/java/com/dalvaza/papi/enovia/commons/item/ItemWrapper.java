/*
 * Decorates an Item by forwarding every Item method to a wrapped source, so a subclass overrides
 * only the methods whose behavior it changes and inherits the rest. Results come back exactly as
 * the source returns them, with nothing copied or cached here.
 */
package com.dalvaza.papi.enovia.commons.item;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;

/**
 * A wrapper that delegates all calls to a source {@link Item}. 
 * <br />
 * <br />
 * Classes that extend {@link ItemWrapper} can selectively override methods to provide their own behavior
 */
public class ItemWrapper implements Item {

	/**
	 * Fixed at construction and never null, since every method dereferences it.
	 */
	private final Item source;
	
	/**
	 * A null source fails here with IllegalArgumentException rather than later, at the first
	 * forwarded call.
	 */
	public ItemWrapper(final Item source) {
		Preconditions.checkArgument(source != null, "source item must not be null");
		this.source = source;
	}
	
	@Override
	public String getURI() {
		return source.getURI();
	}

	@Override
	public List<String> getTypes() {
		return source.getTypes();
	}

	@Override
	public String getStamp() {
		return source.getStamp();
	}

	@Override
	public Collection<String> getKeys() {
		return source.getKeys();
	}

	@Override
	public Optional<String> getFirstValue(final String key) {
		return source.getFirstValue(key);
	}

	@Override
	public Iterable<String> getValues(final String key) {
		return source.getValues(key);
	}

	@Override
	public boolean containsKey(final String key) {
		return source.containsKey(key);
	}

	@Override
	public Iterable<BinaryContainer> getBinaryContainers() {
	    return source.getBinaryContainers();
	}

	@Override
	public void addBinaryContainers(final BinaryContainer container) {
	    // The container is added to the wrapped item itself, so it shows both through the source
	    // and through this wrapper.
	    source.addBinaryContainers(container);
	}

	@Override
	public String getSource() {
		return source.getSource();
	}

	@Override
	public Iterable<ItemLink> getLinks() {
		return source.getLinks();
	}

	@Override
	public Set<String> getSecurity() {
		return source.getSecurity();
	}

	@Override
	public String getId() {
		return source.getId();
	}

	@Override
	public EnumMap<ItemDirectives, String> getDirectives() {
	    return source.getDirectives();
	}
}
