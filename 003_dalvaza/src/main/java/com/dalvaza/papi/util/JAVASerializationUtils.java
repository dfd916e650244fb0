/*
 * Converts a Serializable object to Base64 text of its Java serialization and back, chaining an
 * object stream over a Base64 stream over an in-memory byte buffer. Output from toString is what
 * fromString expects as input.
 */
package com.dalvaza.papi.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.codec.binary.Base64OutputStream;

public abstract class JAVASerializationUtils {

	private JAVASerializationUtils() {

	}

	/**
	 * Serialize an object to a string
	 */
	public static <T extends Serializable> String toString(T object) throws Exception {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		Base64OutputStream base64OutputStream = new Base64OutputStream(byteArrayOutputStream);
		ObjectOutputStream oos = null;
		// Writes the serialization header to the Base64 stream as soon as it is constructed.
		oos = new ObjectOutputStream(base64OutputStream);
		oos.writeObject(object);
		// Closing the Base64 stream emits the last encoded block and padding before the buffer is
		// read.
		base64OutputStream.close();
		return new String(byteArrayOutputStream.toByteArray());
	}

	/**
	 * Deserialize string to object
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Serializable> T fromString(String objectString) throws Exception {
		ByteArrayInputStream bis = new ByteArrayInputStream(objectString.getBytes());
		Base64InputStream base64InputStream = new Base64InputStream(bis);
		ObjectInputStream ois = null;
		// Bytes are decoded from Base64 on the fly as the object stream reads them.
		ois = new ObjectInputStream(base64InputStream);
		try {
			T result = (T) ois.readObject();
			return result;
		} finally {
			// The stream is closed even when readObject throws, for example when the class of the
			// stored object cannot be found.
			ois.close();
		}
	}

}
