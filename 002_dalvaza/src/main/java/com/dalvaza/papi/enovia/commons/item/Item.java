/*
 * Read access to an item's URI, types, stamp, multi-valued string keys, binaries, links, source
 * and security values; getFirstValue answers with an Optional rather than null.
 */
package com.dalvaza.papi.enovia.commons.item;

import com.google.common.base.Optional;

import java.util.Collection;

public interface Item {

	String getURI();
	
	Iterable<String> getTypes();
	
	String getStamp();
	
	Collection<String> getKeys();
	
	Optional<String> getFirstValue(String key);
	
	Iterable<String> getValues(String key);
	
	boolean containsKey(String key);
	
	Iterable<BinaryContainer> getBinaryContainers();
	
	Iterable<ItemLink> getLinks();
	
	String getSource();
	
	Iterable<String> getSecurity();
	
}
