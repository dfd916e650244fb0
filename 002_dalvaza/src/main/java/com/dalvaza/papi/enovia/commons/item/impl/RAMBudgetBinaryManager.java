/*
 * Adapts the shared RAMBudgetBinaryManagerHolder to the BinaryManager API. The only thing it adds
 * is a fixed source string, which every createBinary call passes on and which therefore becomes
 * part of each ref key. All storage, lookup, attachment and release are delegated to the holder.
 * As a result, managers with different sources share one memory budget and one set of maps.
 */
package com.dalvaza.papi.enovia.commons.item.impl;

import com.dalvaza.papi.enovia.commons.item.BinaryContainer;
import com.dalvaza.papi.enovia.commons.item.BinaryManager;
import com.dalvaza.papi.enovia.commons.item.BinaryRef;
import com.dalvaza.papi.enovia.commons.item.Item;
import com.dalvaza.papi.enovia.commons.item.ItemWrapper;
import com.dalvaza.papi.enovia.commons.item.OutputStreamSource;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;

public final class RAMBudgetBinaryManager extends BinaryManager {

	private final RAMBudgetBinaryManagerHolder holder;
	/**
	 * Identical name, file name and MIME type under two different sources give two different ref
	 * keys.
	 */
	private final String source;

	private RAMBudgetBinaryManager(RAMBudgetBinaryManagerHolder holder,
			String source) {
		this.holder = holder;
		this.source = source;
	}

	/**
	 * storeDir, maxDatasInMemory and logger only matter on the call that first creates the holder;
	 * later calls reuse it and only source differs per manager.
	 */
	public static RAMBudgetBinaryManager getInstance(File storeDir,
			long maxDatasInMemory, LoggerWrapper logger, String source) {
		return new RAMBudgetBinaryManager(RAMBudgetBinaryManagerHolder
				.getInstance(storeDir, maxDatasInMemory, logger), source);
	}

	@Override
	protected BinaryRef createBinary(String name, String mimeType,
			String fileName, boolean master, InputStream stream)
			throws Exception {
		return this.holder.createBinary(this.source, name, fileName, mimeType,
				master, stream);
	}

	@Override
	protected BinaryRef createBinary(String name, String mimeType,
			String fileName, boolean master, byte[] datas) throws Exception {
		return this.holder.createBinary(this.source, name, fileName, mimeType,
				master, datas);
	}

	@Override
	protected BinaryRef createBinary(String name, String mimeType,
			String fileName, boolean master, OutputStreamSource source)
			throws Exception {
		return this.holder.createBinary(this.source, name, fileName, mimeType,
				master, source);
	}

	@Override
	protected BinaryContainer getBinary(BinaryRef ref) {
		// Null when the ref was never stored, was deleted, or was aged out by the holder's
		// cleaner.
		return this.holder.getBinary(ref);
	}

	@Override
	protected void delete(BinaryContainer binary) {
		this.holder.delete(binary);
	}

	@Override
	protected void delete(BinaryRef binaryRef) {
		this.holder.delete(binaryRef);
	}

	/**
	 * Records the link in the holder, then returns a new ItemWrapper built from this manager and
	 * the item, instead of the item itself.
	 */
	@Override
	public Item attach(Item item, BinaryRef binaryRef) {
		this.holder.attach(item, binaryRef);
		return new ItemWrapper(this, item);
	}

	@Override
	public Collection<BinaryContainer> getBinaries(Item item) {
		return this.holder.getBinaries(item);
	}

	@Override
	public Collection<BinaryContainer> getBinariesByNamePrefix(Item item,
			String namePrefix) {
		return this.holder.getBinariesByNamePrefix(item, namePrefix);
	}

	@Override
	public void releaseBinaries(Item item) {
		// Drops this item's links; binaries that no other item is linked to are deleted from the
		// holder.
		this.holder.releaseBinaries(item);
	}

}
