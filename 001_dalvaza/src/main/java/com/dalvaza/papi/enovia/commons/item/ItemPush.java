/*
 * Contract for pushing items singly or in bulk, with ItemPushStatus results, and for deleting by
 * URI, root path or prefix; pushCommands returns an ItemCommandBuilder.
 */
package com.dalvaza.papi.enovia.commons.item;

/**
 * 
 * Interface to push {@link Item} objects
 *
 */
public interface ItemPush {

	ItemPushStatus addItem(final Item item) throws Exception;

	Iterable<ItemPushStatus> addItemList(final Iterable<Item> item) throws Exception;

	void deleteItem(final String uri) throws Exception;

	void deletePath(String rootUri) throws Exception;

	void deleteWithPrefix(final String uid) throws Exception;

    ItemCommandBuilder pushCommands() throws Exception;
}
