/*
 * Holds a binary entirely in memory as a byte array paired with its ref. The size is the array
 * length, and each getInputStream call returns a fresh stream over the same array. create checks
 * only that a file name is given.
 */
package com.dalvaza.papi.enovia.commons.item.impl;

import com.dalvaza.papi.enovia.commons.item.BinaryContainer;
import com.dalvaza.papi.enovia.commons.item.BinaryRef;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;

public class RAMBinaryContainer implements BinaryContainer {

	private final SimpleBinaryRef binaryRef;
	private final byte[] datas;

	protected RAMBinaryContainer(byte[] datas, SimpleBinaryRef binaryRef) {
		this.binaryRef = binaryRef;
		this.datas = datas;
	}

	@Override
	public BinaryRef getRef() {
		return this.binaryRef;
	}

	@Override
	public byte[] getBytes() throws Exception {
		// Returns the held array itself, not a copy, so writes by a caller change the stored
		// binary.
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

	/**
	 * Unlike FileBinaryContainer.create, an empty source is accepted; it still goes into the ref
	 * key hash.
	 */
	protected static RAMBinaryContainer create(String source, String name,
			String fileName, String mimeType, boolean master, byte[] datas)
			throws Exception {

		if (StringUtils.isEmpty(fileName)) {
			throw new Exception("File name is required");
		}

		SimpleBinaryRef binaryRef = new SimpleBinaryRef(source, fileName, name,
				mimeType, master);
		return new RAMBinaryContainer(datas, binaryRef);
	}

}
