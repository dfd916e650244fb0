/*
 * Binds one source name to a RAMBudgetBinaryManagerHolder and passes every call on to it.
 * getInstance builds a new manager around the holder that RAMBudgetBinaryManagerHolder.getInstance
 * returns for the given directory, thresholds and logger. The three createBinary overloads take a
 * stream, a byte array or an OutputStreamSource, and each adds the bound source before delegating.
 * createLocalCopy passes on only the id and the stream, without the source.
 */
package com.dalvaza.papi.enovia.commons.item.impl;

import com.dalvaza.papi.enovia.commons.item.BinaryContainer;
import com.dalvaza.papi.enovia.commons.item.BinaryManager;
import com.dalvaza.papi.enovia.commons.item.OutputStreamSource;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.io.SizedInputStream;

import java.io.File;
import java.io.InputStream;

/**
 * A binary manager bound to a source, delegating to a shared RAM budgeted holder.
 */
public final class RAMBudgetBinaryManager implements BinaryManager {

	private final RAMBudgetBinaryManagerHolder holder;

	/**
	 * Source name added to each createBinary call sent to the holder.
	 */
	private final String source;

	private RAMBudgetBinaryManager(final RAMBudgetBinaryManagerHolder holder, final String source) {
		this.holder = holder;
		this.source = source;
	}

	public static RAMBudgetBinaryManager getInstance(final File destDir, final long lowerThreshold, final long upperThreshold, final LoggerWrapper logger, final String source) {
		// Each call creates a new manager, even when the holder it wraps is the same one.
		return new RAMBudgetBinaryManager(RAMBudgetBinaryManagerHolder.getInstance(destDir, lowerThreshold, upperThreshold, logger), source);
	}

	@Override
	public SizedInputStream createLocalCopy(final String id, final InputStream src) throws Exception {
		return this.holder.createLocalCopy(id, src);
	}

	@Override
	public BinaryContainer createBinary(final String name, final String fileName, final String mimetype, final boolean compressed, final InputStream originalInputStream) throws Exception {
		return this.holder.createBinary(this.source, name, fileName, mimetype, compressed, originalInputStream);
	}

	@Override
	public BinaryContainer createBinary(final String name, final String fileName, final String mimetype, final boolean compressed, final byte[] data) throws Exception {
		return this.holder.createBinary(this.source, name, fileName, mimetype, compressed, data);
	}

	@Override
	public BinaryContainer createBinary(final String name, final String fileName, final String mimetype, final boolean compressed, final OutputStreamSource src) throws Exception {
		return this.holder.createBinary(this.source, name, fileName, mimetype, compressed, src);
	}	
}
