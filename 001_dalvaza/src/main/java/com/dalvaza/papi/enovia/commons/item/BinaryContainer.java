package com.dalvaza.papi.enovia.commons.item;

import java.io.InputStream;

/**
 * Base API in order to access binaries and some metadata.
 *
 */
public interface BinaryContainer {

	/**
	 * Inner volatile content.
	 * @return volatile content.
	 */
	public byte[] getBytes() throws Exception;

	/**
	 * Stream on the inner volatile content.
	 * @return inner content as a stream.
	 */
	public InputStream getInputStream() throws Exception;

	/**
	 * Returns size of binary data.
	 *
	 * @return size.
	 */
	public long getSize();

	/**
	 * Retrieves file name
	 * @return the file name.
	 */
	public String getFileName();

	/**
	 * Retrieves mime type
	 * @return the mime type.
	 */
	public String getMimeType();

	/**
	 * Retrieves binary field name
	 * @return the binary name of the field.
	 */
	public String getName();

	/**
	 * Does this binary file will be marked as master?
	 *
	 * @return true if this is the master replica of the document
	 */
	public boolean isMaster();
}
