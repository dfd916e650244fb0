/*
 * Creates item builders and modifiers that share one binary manager, obtained from
 * RAMBudgetBinaryManager.getInstance with the given temp directory, RAM and binary limits, logger
 * and name. The name also becomes the source of every builder made here.
 */
package com.dalvaza.papi.enovia.commons.item;

import com.dalvaza.papi.enovia.commons.item.impl.RAMBudgetBinaryManager;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;

import java.io.File;

public class ItemManager {

	private final BinaryManager binaryManager;

    private final String source;

    public ItemManager(final String name, final long maxRAM, final long maxBinary, final File tmpDir, final LoggerWrapper log) {
        binaryManager = RAMBudgetBinaryManager.getInstance(tmpDir, maxRAM, maxBinary, log, name);
        this.source = name;
    }

    public ItemBuilder<? extends Item> newItemBuilder() {
        return new MapItemBuilder(binaryManager, source);
    }

    public ItemModifier newItemModifier(final Item item, final String source) {
        return new StackItemModifier(source, item, binaryManager);
    }
}
