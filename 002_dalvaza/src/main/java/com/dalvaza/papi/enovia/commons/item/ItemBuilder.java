/*
 * Fluent builder for an item of type I: each with-method returns the builder so calls chain, and
 * build() produces the item. Binary content may come from a byte array, an InputStream or an
 * OutputStreamSource.
 */
package com.dalvaza.papi.enovia.commons.item;

import java.io.InputStream;

public interface ItemBuilder<I extends Item> {

	public ItemBuilder<I> withURI(String uri);
	
	public ItemBuilder<I> withStamp(String stamp);
	
	public ItemBuilder<I> withType(String type);
	
	public ItemBuilder<I> withTypes(Iterable<String> type);
	
	public ItemBuilder<I> withKeyValue(String key, String value);
	
	public ItemBuilder<I> withKeyValues(String key, Iterable<String> values);
	
	/**
	 * The three withBinary variants differ only in how content is supplied, and each may throw.
	 */
	public ItemBuilder<I> withBinary(String name, String format, String fileName, boolean isZip, byte [] content) throws Exception;
	
	public ItemBuilder<I> withBinary(String name, String format, String fileName, boolean isZip, InputStream content) throws Exception;
	
	public ItemBuilder<I> withBinary(String name, String format, String fileName, boolean isZip, OutputStreamSource content) throws Exception;
	
	public ItemBuilder<I> withLink(ItemLink link);
	
	public I build();
	
}
