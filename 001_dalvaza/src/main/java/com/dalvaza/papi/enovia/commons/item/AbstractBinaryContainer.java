package com.dalvaza.papi.enovia.commons.item;

import java.io.InputStream;

/**
 * Binary container
 */
public abstract class AbstractBinaryContainer implements BinaryContainer {
	/**
	 * Fields are final and set once in the constructor, so every getter returns the value passed
	 * at construction, including null.
	 */
	protected final String fileName;
	protected final String name;
	protected final String mimeType;
	protected final boolean isMaster;

	/**
	 * No argument is checked; null names, file names or mime types are stored as given.
	 */
	protected AbstractBinaryContainer(String name, String fileName, String mimeType, boolean isMaster) {
		this.name = name;
		this.fileName = fileName;
		this.mimeType = mimeType;
		this.isMaster = isMaster;
	}

	/**
	 * Inner volatile content.
	 * @return volatile content.
	 */
	abstract public byte[] getBytes() throws Exception;

	/**
	 * Stream on the inner volatile content.
	 * @return inner content as a stream.
	 */
	abstract public InputStream getInputStream() throws Exception;

	/**
	 * Returns size of binary data.
	 *
	 * @return size.
	 */
	abstract public long getSize();

	/**
	 * Retrieves file name
	 * @return the file name.
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Retrieves mime type
	 * @return the mime type.
	 */
	public String getMimeType() {
		return mimeType;
	}

	/**
	 * Retrieves binary field name
	 * @return the binary name of the field.
	 */
	public String getName() {
		return name;
	}

	@Override
	public boolean isMaster() {
		return isMaster;
	}
}
