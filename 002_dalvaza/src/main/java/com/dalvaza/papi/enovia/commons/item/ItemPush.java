package com.dalvaza.papi.enovia.commons.item;

public interface ItemPush {
	
	/**
	 * Returns one status per pushed item; addItemList returns one status for each element of the
	 * input.
	 */
	public ItemPushStatus addItem(Item item) throws Exception;
	
	public Iterable<ItemPushStatus> addItemList(Iterable<Item> item) throws Exception;
	
	public ItemPushStatus updateItem(Item item) throws Exception;
	
	public void deleteItem(String uriOrId) throws Exception;
	
	public void deletePath(String path) throws Exception;
	
	/**
	 * Delete all elements in index where URI starts with given prefix
	 */
	public void deleteWithPrefix(String prefix) throws Exception;
	
}
