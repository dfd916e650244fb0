/*
 * Ties item builders and modifiers to one binary manager: the constructor gets a RAM-budgeted
 * manager for the source, builders and modifiers share it, and freeItem asks it to release an
 * item's binaries.
 */
package com.dalvaza.papi.enovia.commons.item;

import com.dalvaza.papi.enovia.commons.item.impl.RAMBudgetBinaryManager;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;

import java.io.File;

public class ItemManager {
		
	private final BinaryManager binaryManager;
	private final String source;
	
	public ItemManager(String source, long ramBudget, File repository, LoggerWrapper logger) {
		this.binaryManager = RAMBudgetBinaryManager.getInstance(repository, ramBudget, logger,  source);
		this.source = source;
	}
	
	public ItemBuilder<? extends Item> newItemBuilder() {
		return new MapItemBuilder(binaryManager, source);
	}
	
	/**
	 * The modifier gets the source passed here, not the constructor's.
	 */
	public ItemModifier newItemModifier(Item item, String source) {
		return new StackItemModifier(source, item, binaryManager);
	}
	
	public void freeItem(Item item) {
		binaryManager.releaseBinaries(item);
	}
	
}
