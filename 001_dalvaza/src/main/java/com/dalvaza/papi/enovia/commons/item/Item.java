package com.dalvaza.papi.enovia.commons.item;

import com.dalvaza.papi.enovia.commons.ctx.HasId;
import com.google.common.base.Optional;

import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;

/**
 *
 *<p>
 * Representation of an {@link Item} bean.
 *</p>
 *<p>
 * This bean respects the KEY/VALUE model.
 *</p>
 *<p>
 * A single {@code Item} could have multiple instances of key with a collection of values.
 * More over, it could contain binary data (files) as well as links.
 *</p>
 *
 */
public interface Item extends HasId
{

    @Override
    String getId();

	String getURI();

    List<String> getTypes();

	String getStamp();

	/**
	 * Keys present on the item; a key may be present with no usable value.
	 */
	Collection<String> getKeys();

    /**
     * Absent when the key is missing or has no values; for MapItem also when the first value is
     * empty.
     */
    Optional<String> getFirstValue(final String key);

	Iterable<String> getValues(final String key);

    Iterable<BinaryContainer> getBinaryContainers();

    void addBinaryContainers(final BinaryContainer container);

	boolean containsKey(final String key);

	String getSource();

	public EnumMap<ItemDirectives, String> getDirectives();

    Iterable<ItemLink> getLinks();

    Set<String> getSecurity();

}
