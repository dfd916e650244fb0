package com.dalvaza.papi.enovia.commons.item;

import com.dalvaza.papi.enovia.commons.utils.io.SizedInputStream;

import java.io.InputStream;

/**
 * A basic binary manager
 *
 */
public interface BinaryManager {

	/**
	 * Creates local copy of the specified input stream
	 *
	 * @param id Identifier of the local copy
	 * @param input Stream you want to copy
	 * @return Sized input stream
	 * @throws Exception
	 */
	SizedInputStream createLocalCopy(String id, InputStream input) throws Exception;

	/**
	 * Create a binary representation of the specified file
	 *
	 * @param binaryName Name of the binary
	 * @param fileName File's name
	 * @param mimeType File's mime type
	 * @param isMaster Specify if this binary is the master copy of the all binary files
	 * @param input Input stream to read your data
	 * @return Binary container
	 * @throws Exception
	 */
	BinaryContainer createBinary(String binaryName, String fileName, String mimeType, boolean isMaster, InputStream input) throws Exception;

	/**
	 * Create a binary representation of the specified file
	 *
	 * @param binaryName Name of the binary
	 * @param fileName File's name
	 * @param mimeType File's mime type
	 * @param isMaster Specify if this binary is the master copy of the all binary files
	 * @param bytes Bytes you want to set
	 * @return Binary container
	 * @throws Exception
	 */
	BinaryContainer createBinary(String binaryName, String fileName, String mimeType, boolean isMaster, byte[] bytes) throws Exception;

	/**
	 * Create a binary representation of the specified file
	 *
	 * @param binaryName Name of the binary
	 * @param fileName File's name
	 * @param mimeType File's mime type
	 * @param isMaster Specify if this binary is the master copy of the all binary files
	 * @param container Output stream source
	 * @return Binary container
	 * @throws Exception
	 */
	BinaryContainer createBinary(String binaryName, String fileName, String mimeType, boolean isMaster, OutputStreamSource container) throws Exception;
}
