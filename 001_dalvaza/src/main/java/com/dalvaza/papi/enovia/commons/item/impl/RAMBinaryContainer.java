/*
 * Holds binary content in a byte array and counts it against a shared AtomicLong RAM budget.
 * getBytes returns the held array itself, and getInputStream wraps that same array. Finalizing
 * subtracts the array length from the pool, returning the share that was counted when the bytes
 * were buffered. Creating a container does not add to the pool.
 */
package com.dalvaza.papi.enovia.commons.item.impl;

import com.dalvaza.papi.enovia.commons.item.AbstractBinaryContainer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

public class RAMBinaryContainer extends AbstractBinaryContainer {
	private final byte[] datas;
	private final AtomicLong usedRAM;

	protected RAMBinaryContainer(final String name, final String fileName, final String mimeType, final boolean compressed, final byte[] datas, final AtomicLong pool) {
		super(name, fileName, mimeType, compressed);
		this.datas = datas;
		this.usedRAM = pool;
	}

	@Override
	public byte[] getBytes() throws Exception {
		return this.datas;
	}

	@Override
	public long getSize() {
		return this.datas.length;
	}

	@Override
	public InputStream getInputStream() {
		return new ByteArrayInputStream(this.datas);
	}

	@Override
	protected void finalize() {
		// Subtracts exactly the array length; the pool is the same counter that was passed in at
		// creation.
		this.usedRAM.addAndGet(-getSize());
	}

	protected static RAMBinaryContainer create(final String source, final String name, final String fileName, final String mimeType, final boolean compressed, final byte[] data, final AtomicLong pool) throws Exception {
		return new RAMBinaryContainer(name, fileName, mimeType, compressed, data, pool);
	}
}
