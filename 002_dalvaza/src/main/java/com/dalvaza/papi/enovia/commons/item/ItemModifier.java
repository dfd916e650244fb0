/*
 * Fluent edits to an existing Item: each call returns the modifier so edits chain, and modify()
 * returns the resulting Item. Key values can be deleted, added or overwritten, binaries attached
 * from three kinds of source or deleted, links added and security users set.
 */
package com.dalvaza.papi.enovia.commons.item;

import java.io.InputStream;

public interface ItemModifier {

	public ItemModifier changeURI(String uri);
	
	public ItemModifier changeStamp(String stamp);
	
	public ItemModifier changeType(String type);
	
	public ItemModifier deleteKeyValues(String key);
	
	public ItemModifier addKeyValue(String key, String value);
	
	public ItemModifier addKeyValues(String key, Iterable<String> values);
	
	public ItemModifier overwrtiteKeyValue(String key, String value);
	
	public ItemModifier overwrtiteKeyValues(String key, Iterable<String> values);
	
	/**
	 * The three attachBinary variants differ only in how the content is supplied, and each may
	 * throw.
	 */
	public ItemModifier attachBinary(String key, String type, String fileName, boolean compressed, byte [] binary) throws Exception ;
	
	public ItemModifier attachBinary(String key, String type, String fileName, boolean compressed, InputStream binary) throws Exception;
	
	public ItemModifier attachBinary(String key, String type, String fileName, boolean compressed, OutputStreamSource binarySource) throws Exception ;
	
	public ItemModifier deleteBinary(BinaryContainer binary);
	
	public ItemModifier addLink(ItemLink link);
	
	public ItemModifier withSecurity(String users);
	
	public ItemModifier withSecurity(Iterable<String> users);
	
	public Item modify();
	
}
