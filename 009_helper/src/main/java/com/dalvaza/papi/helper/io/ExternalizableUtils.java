/*
 * Writes primitive values, strings, arrays and the document model to a DataOutput and reads them
 * back from a DataInput in the same byte layout. Nullable scalars and strings carry a leading
 * presence boolean, and arrays and lists carry an int length where -1 means null. Containers are
 * runs of entries, each preceded by true and closed by false, and streams are a long byte count
 * followed by the raw bytes. Writers take model objects, while readers push what they decode into
 * handler callbacks and call each handler's endHandler once its container ends, so each reader
 * must consume fields in exactly the order its writer emits them.
 */
package com.dalvaza.papi.helper.io;

import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.KeyValuesContainer;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PartContainer;
import com.dalvaza.papi.helper.io.handlers.DirectiveHandler;
import com.dalvaza.papi.helper.io.handlers.DocumentHandler;
import com.dalvaza.papi.helper.io.handlers.DocumentListHandler;
import com.dalvaza.papi.helper.io.handlers.MetaHandler;
import com.dalvaza.papi.helper.io.handlers.PartContainerHandler;
import com.dalvaza.papi.helper.io.handlers.PartHandler;
import com.dalvaza.papi.helper.stream.ContentStream;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CountingInputStream;

/**
 * Offers various helpers to read and write primitive types and PAPI model element from and to {@link DataOutput}
 */
public class ExternalizableUtils {
	public static final Charset UTF8 = Charset.forName("utf-8");
	
	/** Upper bound on the room reserved up front for a length read from the input; storage grows as data arrives */
	private static final int MAX_PREALLOCATED_ELEMENTS = 8192;
	
	/**
	 * Reads exactly len bytes. The buffer starts at no more than 8192 bytes and grows as copyBytes
	 * appends, and an input that ends early stops with the EOFException of readFully.
	 */
	private static byte[] readBytes(DataInput in, int len) throws IOException {
		if (len < 0) {
			throw new IOException("Length of a byte sequence cannot be negative, declared length is " + len);
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(len, MAX_PREALLOCATED_ELEMENTS));
		copyBytes(in, len, new DataOutputStream(buffer));
		return buffer.toByteArray();
	}
	
	/**
	 * The presence flag comes first, then the value; the nullable Integer, BigInteger, Long,
	 * String and enum helpers below follow the same pairing with their writers.
	 */
	public static Boolean readBoolean(DataInput in) throws IOException {
		boolean exists = in.readBoolean();
		if (exists) {
			return in.readBoolean();
		}
		return null;
	}
	
	public static void writeBoolean(DataOutput out, Boolean b) throws IOException {
		out.writeBoolean(b != null);
		if (b != null) {
			out.writeBoolean(b);
		}
	}
	
	public static Integer readInteger(DataInput in) throws IOException {
		boolean exists = in.readBoolean();
		if (exists) {
			return in.readInt();
		}
		return null;
	}
	
	public static void writeInteger(DataOutput out, Integer i) throws IOException {
		out.writeBoolean(i != null);
		if (i != null) {
			out.writeInt(i);
		}
	}
	
	/**
	 * The value is a presence flag, an int byte count and the big-endian two's-complement bytes of
	 * toByteArray; for example, 255 is written as count 2 and bytes 0x00 0xFF.
	 */
	public static BigInteger readBigInteger(DataInput in) throws IOException {
		boolean exists = in.readBoolean();
		if (exists) {
			int size = in.readInt();
			byte[] ba = readBytes(in, size);
			return new BigInteger(ba);
		}
		return null;
	}
	
	public static void writeBigInteger(DataOutput out, BigInteger i) throws IOException {
		out.writeBoolean(i != null);
		if (i != null) {
			byte[] ba = i.toByteArray();
			out.writeInt(ba.length);
			out.write(ba);
		}
	}
	
	/**
	 * Read a long value
	 */
	public static Long readLong(DataInput in) throws IOException {
		boolean exists = in.readBoolean();
		if (exists) {
			return in.readLong();
		}
		return null;
	}
	
	public static void writeLong(DataOutput out, Long l) throws IOException {
		out.writeBoolean(l != null);
		if (l != null) {
			out.writeLong(l);
		}		
	}
	
	/**
	 * Read a string value
	 */
	public static String readString(DataInput in) throws IOException {
		// The length is the UTF-8 byte count, not the character count, so "é" is stored with
		// length 2.
		boolean exists = in.readBoolean();
		if (exists) {
			int len = in.readInt();
			byte[] data = readBytes(in, len);
			return new String(data, UTF8);
		}
		return null;
	}
	
	public static void writeString(DataOutput out, String str) throws IOException {
		out.writeBoolean(str != null);
		if (str != null) {
			byte[] data = str.getBytes(UTF8);
			out.writeInt(data.length);
			out.write(data);
		}
	}
	
	/**
	 * A negative size means null. Room is reserved for at most 8192 elements and grows as elements
	 * actually arrive: for size 20000 the array goes 8192, then 16384, then 20000. Each element
	 * may itself be null.
	 */
	public static String[] readStringArray(DataInput in) throws IOException {
		int size = in.readInt();
		if (size < 0) {
			return null;
		}
		String[] result = new String[Math.min(size, MAX_PREALLOCATED_ELEMENTS)];
		for (int i = 0; i < size; i++) {
			if (i == result.length) {
				// The doubling is computed in long, so 2 * length cannot overflow before it is
				// capped at size.
				result = Arrays.copyOf(result, (int) Math.min(size, 2L * result.length));
			}
			result[i] = readString(in);
		}
		return result;
	}
	
	public static void writeStringArray(DataOutput out, String[] str) throws IOException {
		// -1 marks a null array and an empty array is written as 0, so readers can tell the two
		// apart.
		out.writeInt(str == null ? -1 : str.length);
		if (str != null) {
			for (String s : str) {
				writeString(out, s);
			}
		}
	}
	
	public static String[][] readStringMatrix(DataInput in) throws IOException {
		int size = in.readInt();
		if (size < 0) {
			return null;
		}
		// Each row is itself a length-prefixed array, so rows may differ in length or be null.
		String[][] result = new String[Math.min(size, MAX_PREALLOCATED_ELEMENTS)][];
		for (int i = 0; i < size; i++) {
			if (i == result.length) {
				result = Arrays.copyOf(result, (int) Math.min(size, 2L * result.length));
			}
			result[i] = readStringArray(in);
		}
		return result;
	}
	
	public static void writeStringMatrix(DataOutput out, String[][] str) throws IOException {
		out.writeInt(str == null ? -1 : str.length);
		if (str != null) {
			for (String[] s : str) {
				writeStringArray(out, s);
			}
		}
	}
	
	public static List<String> readStringList(DataInput in) throws IOException {
		String[] result = readStringArray(in);
		if (result == null) {
			return null;
		}
		// Arrays.asList gives a fixed-size list backed by the array, so callers cannot add or
		// remove entries.
		return Arrays.asList(result);
	}
	
	public static void writeStringList(DataOutput out, List<String> str) throws IOException {
		// Null elements survive the round trip because each string carries its own presence flag.
		writeStringArray(out, str == null ? null : str.toArray(new String[0]));
	}
	
	/**
	 * Elements are raw ints with no presence flags, unlike readIntList, so the two formats cannot
	 * be read with each other's method.
	 */
	public static int[] readIntArray(DataInput in) throws IOException {
		int size = in.readInt();
		
		if (size < 0) {
			return null;
		}
		
		int[] result = new int[Math.min(size, MAX_PREALLOCATED_ELEMENTS)];
		
		for (int i = 0; i < size; i++) {
			if (i == result.length) {
				result = Arrays.copyOf(result, (int) Math.min(size, 2L * result.length));
			}
			result[i] = in.readInt();
		}

		return result;
	}
	
	public static void writeIntArray(DataOutput out, int[] intList) throws IOException {
		out.writeInt(intList == null ? -1 : intList.length);
		
		if (intList != null) {
			for (int i = 0; i < intList.length; i++) {
				out.writeInt(intList[i]);
			}
		}
	}
	
	
	public static List<Integer> readIntList(DataInput in) throws IOException {
		int size = in.readInt();
		
		if (size < 0) {
			return null;
		}
		
		List<Integer> result = Lists.newArrayListWithCapacity(Math.min(size, MAX_PREALLOCATED_ELEMENTS));
		
		for (int i = 0; i < size; i++) {
			// Each element is read with readInteger, so it carries its own presence flag and may
			// be null.
			result.add(readInteger(in));
		}

		return result;
	}
	
	public static void writeIntList(DataOutput out, List<Integer> intList) throws IOException {
		out.writeInt(intList == null ? -1 : intList.size());
		
		if (intList != null) {
			for (Integer i : intList) {
				writeInteger(out, i);
			}
		}
	}
	
	
	/**
	 * Read a list of element from a {@link KeyValuesContainer}
	 * 
	 * @param in the data input to read from
	 * @param handler the handler of element
	 * @return the number of parameter found.
	 * @throws IOException high level caller can decide the meaning
	 * @throws Exception whenever anything bad happen during handler processing
	 */
	public static int readKeyValueContainer(DataInput in, DirectiveHandler handler) throws Exception {
	    int count = 0;
	    
		// Each entry is a true flag, a name and a value list, and the values are null when the
		// writer sent length -1. The handler's endHandler runs once after the false terminator,
		// even for an empty container.
		while (in.readBoolean()) {
			String name = readString(in);
			List<String> values = readStringList(in);
			
			handler.onKeyValue(name, values);
			count++;
		}
		handler.endHandler();
		
		return count;
	}
	
	public static void writeKeyValueContainer(DataOutput out, KeyValuesContainer<String, String> kvContainer) throws IOException {
		Preconditions.checkArgument(kvContainer != null, "Key value container cannot be null");
		
		// Each key is written once, with all of its values as one list.
		for (Map.Entry<String, List<String>> entry : kvContainer) {
			out.writeBoolean(true);
			writeString(out, entry.getKey());
			writeStringList(out, entry.getValue());
		}
		out.writeBoolean(false);
	}
	
	public static <T extends Enum<T>> T readEnum(DataInput in, Class<T> cls) throws IOException {
		boolean exist = in.readBoolean();
		if (exist) {
			// Enums travel by name in modified UTF-8, not by ordinal. Enum.valueOf throws
			// IllegalArgumentException for a name the class lacks, so renaming a constant breaks
			// reading data written before the rename.
			String name = in.readUTF();
			return Enum.valueOf(cls, name);
		}
		return null;
	}
	
	public static void writeEnum(DataOutput out, Enum<?> enumeration) throws IOException {
		out.writeBoolean(enumeration != null);
		if (enumeration != null) {
			out.writeUTF(enumeration.name());
		}
	}
	
	
	/**
	 * Remarks: as per the PAPI model, the stream cannot be null, it only the size that can be 0L
	 */
	public static void readStream(DataInput ins, final PartHandler handler) throws Exception {
	    Preconditions.checkArgument(handler != null, "The part handler cannot be null");
	    
	    // A size of 0 means an empty stream, and onStream is then not called at all; a positive
	    // size copies exactly that many bytes into the stream the handler supplies.
	    long size = ins.readLong();
	    
	    if (size > 0) {
	        DataOutputStream outs = new DataOutputStream(handler.onStream(size));
	        copyBytes(ins, size, outs);
	    }
	    else if(size < 0) {
	        throw new IllegalStateException("Size of a stream cannot be ngative, declared size is "+size+" bytes");
	    }
	}
	
	/**
     * Write stream to a 'raw' format. 
     * If the content length is unknown, this method will first count the number of bytes to 
     * copy. It is up to clients to consume the content stream.
     * 
     * Remarks: as per the PAPI model, the stream cannot be null, it only the size that can be 0L
     */
    public static void writeStream(DataOutput out, ContentStream stream) throws IOException {
        // A null stream is written exactly like an empty one, so readers cannot tell the two
        // apart.
        if (stream == null) {
            out.writeLong(0);
            return;
        }
        long size = stream.getStreamLength();
        
        // When the length is unknown, the content is read once only to count bytes, then getStream
        // is called again for the copy, so the stream must deliver its full content a second time.
        if (size < 0) {
        	CountingInputStream counter = new CountingInputStream(stream.getStream());
        	size = IOUtils.copyLarge(counter, ByteStreams.nullOutputStream());
        	
        	if (size != counter.getByteCount()) {
        		throw new IllegalStateException("Differing number of bytes copied, CountingInputStream: " + counter.getByteCount() + " VS IOUtils#copyLarge: " + size);
        	}
        }
        
        out.writeLong(size);
        // Exactly size bytes are copied; readFully throws EOFException if the second read yields
        // fewer.
        copyBytes(new DataInputStream(stream.getStream()), size, out);
    }
	
	/**
	 * Relays one stream record from input to output without decoding it, in chunks of up to 8192
	 * bytes.
	 */
	public static void copyStream(DataInput in, DataOutput out) throws IOException {
		final long size = in.readLong();
		
		out.writeLong(size);
		
		if (size > 0) {
			copyBytes(in, size, out);
		}
		else if(size < 0) {
			throw new IllegalStateException("Size of a stream cannot be negative, declared size is "+size+" bytes");
		}
	}
	
	private static void copyBytes(DataInput in, final long size, DataOutput out) throws IOException {
		long leftToRead = size;
        // The buffer holds min(8192, size) bytes. For size 20000 the loop copies 8192, 8192 and
        // 3616 bytes; for size 0 the buffer is empty and the loop does not run.
        final byte[] buffer = new byte[(int)Math.min(8192L, leftToRead)];
        
        while (leftToRead > 0) {
        	int nbBytes = (int)Math.min(buffer.length, leftToRead);
        	in.readFully(buffer, 0, nbBytes);
        	out.write(buffer, 0, nbBytes);
        	leftToRead -= nbBytes;
        }
	}
	
	/**
	 * Read a meta container.
	 * 
	 * @param in the data input to read from
	 * @param handler a handler to process meta element
	 * @return the number of metas found.
	 * @throws IOException high level caller can decide the meaning
	 */
	public static int readMetaContainer(DataInput in, MetaHandler handler) throws Exception {
	    int count = 0;
	    
		while (in.readBoolean()) {
			// Arguments are evaluated left to right, so the name is read before the value,
			// matching writeMetaContainer.
			handler.onMeta(readString(in), readString(in));
			count++;
		}
		
		handler.endHandler();
		
		return count;
	}
	
	public static void writeMetaContainer(DataOutput out, MetaContainer container) throws IOException {
		Preconditions.checkArgument(container != null, "Must be non null meta container");
		
		for (Meta meta : container) {
			// Null metas are skipped entirely, so the count read back can be smaller than the
			// number of entries in the container.
			if (meta != null) {
				out.writeBoolean(true);
				writeString(out, meta.getName());
				writeString(out, meta.getValue());
			}
		}
		out.writeBoolean(false);
	}
	
	
	/**
	 * Read a part container.
	 * 
     * @param in the data source to read from
     * @param handler the container handler
	 * @return the number of parts found.
     * @throws IOException high level caller can decide the meaning
	 */
	public static int readPartContainer(DataInput in, PartContainerHandler handler) throws Exception {
	    int count = 0;
	    
		while (in.readBoolean()) {
		    // Each part is a name, a directive container and then a stream. startPart supplies the
		    // handler for that part, whose endHandler runs after its stream; the container
		    // handler's endHandler runs after the false terminator.
		    PartHandler prtHdlr = handler.startPart();
		    prtHdlr.onName(readString(in));
		    readKeyValueContainer(in, prtHdlr.startDirective());
		    readStream(in, prtHdlr);
			prtHdlr.endHandler();
			
			count++;
		}
		
        handler.endHandler();
        
		return count;
	}
	
	
	public static void writePartContainer(DataOutput out, PartContainer pc) throws IOException {
		Preconditions.checkArgument(pc != null, "Must be non null part container");
		
		for (Part part : pc) {
			if (part != null) {
				out.writeBoolean(true);
				writeString(out, part.getName());
				writeKeyValueContainer(out, part.getDirectiveContainer());
				// A null result here reaches writeStream, which writes it as size 0.
				writeStream(out, part.getContentStreamSafe());
			}
		}
		
		out.writeBoolean(false);
	}
	
	public static void readDocument(DataInput in, DocumentHandler handler) throws Exception {
		Preconditions.checkArgument(handler != null, "An handler to process document must be provided");
		// Field order must match writeDocument: uri, stamp, directives, metas, parts.
		handler.onUri(readString(in));
		handler.onStamp(readString(in));
		readKeyValueContainer(in, handler.startDirective());
		readMetaContainer(in, handler.startMeta());
		readPartContainer(in, handler.startPartContainer());
		
		handler.endHandler();
	}
	
	public static void writeDocument(DataOutput out, Document doc) throws Exception {
		Preconditions.checkArgument(doc != null, "A document to send must be provided");
		
		// No flag or terminator surrounds a single document; writeDocumentList adds the true flags
		// that readDocumentList expects.
		writeString(out, doc.getUri());
		writeString(out, doc.getStamp());
		writeKeyValueContainer(out, doc.getDirectiveContainer());
		writeMetaContainer(out, doc.getMetaContainer());
		writePartContainer(out, doc.getPartContainer());
	}
	
	public static void writeDocumentList(DataOutput outs, Document[] docList) throws Exception {
	    for (Document doc : docList) {
            // Null documents are skipped, so readDocumentList counts only the non-null ones.
            if (doc != null) {
                outs.writeBoolean(true);
                writeDocument(outs, doc);
            }
        }
	    outs.writeBoolean(false);
	}
	
	/**
	 * Read a list of documents
	 * 
     * @param ins the data input to read from
     * @param handler the handler of documents
	 * @return the number of documents found.
     * @throws IOException high level caller can decide the meaning
	 */
	public static int readDocumentList(DataInput ins, DocumentListHandler handler) throws IOException, Exception {
	    int count = 0;
	    
	    while(ins.readBoolean()) {
	        readDocument(ins, handler.startDocument());
	        count++;
	    }
	    
	    handler.endHandler();
	    
	    return count;
	}
}
