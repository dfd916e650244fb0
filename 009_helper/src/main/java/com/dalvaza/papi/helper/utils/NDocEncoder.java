/*
 * Builds an NDoc byte stream, a tagged chunk format, in one in-memory buffer and wraps the result
 * as a document part. Each public add method appends one chunk to the shared output buffer: a
 * one-byte type, then length-prefixed buffers or small integers. Lengths and language ids use a
 * variable-length integer encoding. The currentContext field lets consecutive text share one
 * context chunk. The static helpers turn a document's metadata into such a part and place it first
 * among the document's parts, and main assembles a stream from command-line options and writes it
 * to standard output.
 */
package com.dalvaza.papi.helper.utils;

import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PartContainer;
import com.dalvaza.papi.helper.PushAPIException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Holds one growing stream, so an instance can be reused for another stream only after reset,
 * which writes a new header.
 */
public class NDocEncoder {

	public static final String MIME_APPLICATION_X_DALVAZA_NDOC = "application/x-dalvaza-ndoc";

	/**
	 * Each id is written as one raw byte after chunk type 5, not as a variable-length integer, so
	 * SENTENCE becomes 0x05 0x01.
	 */
	static public enum SeparatorType {
		SENTENCE(1),
		PARAGRAPH(2),
		PAGE(3),
		BREAK(4)
		;

		private int id;

		SeparatorType(int id) {
			this.id = id;
		}

		protected int getId() {
			return this.id;
		}
	}

	/**
	 * These are Unicode Private Use Area characters; when embedded in a text string each one takes
	 * three bytes in the UTF-8 buffer.
	 */
	static public class CharSeparatorType {
		public static final char SENTENCE						= 0xE004;
		public static final char PARAGRAPH						= 0xE005;
		public static final char PAGE							= 0xE00D;
	}


	/**
	 * Ids run from 0 for XX to 139 for ZU and follow declaration order; newContextEx writes them
	 * as variable-length integers, so ids up to 127 take one byte and higher ids two.
	 */
	static public enum LanguageId {

		// Standard languages
		XX(0), // Unknown
		EN(1),
		DE(2),
		FR(3),
		SV(4),
		ES(5),
		IT(6),
		NL(7),
		PT(8),
		NO(9),
		FI(10),
		DA(11),
		IS(12),
		AR(13),

		// Other ISO 639-1 languages
		AA(14),
		AB(15),
		AF(16),
		AM(17),
		AS(18),
		AY(19),
		AZ(20),
		BA(21),
		BE(22),
		BG(23),
		BH(24),
		BI(25),
		BN(26),
		BO(27),
		BR(28),
		CA(29),
		CO(30),
		CS(31),
		CY(32),
		DZ(33),
		EL(34),
		EO(35),
		ET(36),
		EU(37),
		FA(38),
		FJ(39),
		FO(40),
		FY(41),
		GA(42),
		GD(43),
		GL(44),
		GN(45),
		GU(46),
		HA(47),
		HE(48),
		HI(49),
		HR(50),
		HU(51),
		HY(52),
		IA(53),
		ID(54),
		IE(55),
		IK(56),
		IU(57),
		JA(58),
		JW(59),
		KA(60),
		KK(61),
		KL(62),
		KM(63),
		KN(64),
		KO(65),
		KS(66),
		KU(67),
		KY(68),
		LA(69),
		LN(70),
		LO(71),
		LT(72),
		LV(73),
		MG(74),
		MI(75),
		MK(76),
		ML(77),
		MN(78),
		MO(79),
		MR(80),
		MS(81),
		MT(82),
		MY(83),
		NA(84),
		NE(85),
		OC(86),
		OM(87),
		OR(88),
		PA(89),
		PL(90),
		PS(91),
		QU(92),
		RM(93),
		RN(94),
		RO(95),
		RU(96),
		RW(97),
		SA(98),
		SD(99),
		SG(100),
		SH(101),
		SI(102),
		SK(103),
		SL(104),
		SM(105),
		SN(106),
		SO(107),
		SQ(108),
		SR(109),
		SS(110),
		ST(111),
		SU(112),
		SW(113),
		TA(114),
		TE(115),
		TG(116),
		TH(117),
		TI(118),
		TK(119),
		TL(120),
		TN(121),
		TO(122),
		TR(123),
		TS(124),
		TT(125),
		TW(126),
		UG(127),
		UK(128),
		UR(129),
		UZ(130),
		VI(131),
		VO(132),
		WO(133),
		XH(134),
		YI(135),
		YO(136),
		ZA(137),
		ZH(138),
		ZU(139)
		;


		private int id;

		LanguageId(int id) {
			this.id = id;
		}

		protected int getId() {
			return this.id;
		}
	}

	/**
	 * These strings serve as context names: addMeta opens a context under a meta name, and addText
	 * uses TEXT.
	 */
	public static class CommonMetaNames {
		/** Utf-8 document content */
		public static final String TEXT              		= "text";

		/* Utility stamps */
		public static final String SIZE              		= "std:inputSize";          // Total size of the file
		public static final String FILE_DATE         		= "std:inputDate";          // File modification date (GMT) for file systems
		                                                                             // or creation date for databases

		/* Standard text properties */
		public static final String TITLE             		= "title";
		public static final String SUBJECT           		= "std:subject";
		public static final String COMMENTS          		= "std:comments";
		public static final String PUBLISHER         		= "std:publisher";

		/* Common properties */
		public static final String DOCUMENT_MIME     		= "std:mime";             // internal mime type (ex: image/tiff)
		public static final String DOCUMENT_SIZE     		= "std:documentSize";
		
		public static final String CREATION_DATE     		= "std:creationDate";
		public static final String MODIFICATION_DATE 		= "std:modificationDate";
		public static final String REVISION_NUMBER   		= "std:revisionNumber";
		public static final String PRODUCER          		= "std:producer";
		public static final String KEYWORDS          		= "std:keywords";
		public static final String CATEGORIES        		= "std:categories";
		public static final String LANGUAGE          		= "std:language";

		public static final String AUTHOR            		= "std:author"; // people, organization
		public static final String CREATOR           		= "std:creator";         // software
		public static final String SOURCE            		= "std:source";          // source: news agency, web site...
		public static final String COPYRIGHT         		= "std:copyright";
		public static final String IS_COPYRIGHTED    		= "std:isCopyrighted";

		/* Email */
		public static final String RECIPIENTS					= "std:recipients";
		public static final String FROM_EMAIL        		= "std:authorEmail";
		public static final String TO_EMAIL          		= "std:recipientsEmail";
		public static final String CC_EMAIL          		= "std:recipientsEmail";

		/* Geo */
		public static final String LOCATION_CITY				= "std:city";
		public static final String LOCATION_STATE				= "std:state";
		public static final String LOCATION_COUNTRY				= "std:country";
		public static final String COMPANY						= "std:company";
		public static final String LATITUDE_LONGITUDE		= "std:latitude-longitude";
		
		/* Text documents */
		public static final String NUM_PAGES         		= "std:numpages";         // number of pages lines and paragraphs
		public static final String NUM_LINES         		= "std:numlines";
		public static final String NUM_PARAGRAPHS    		= "std:numparagraphs";
		public static final String NUM_PRODUCED_PAGES		= "std:numproducedpages";   // number of pages produced during parsing

		/* Video + Images */
		public static final String WIDTH             		= "std:width";
		public static final String HEIGHT            		= "std:height";
		public static final String PIXEL_DEPTH       		= "std:depth";
		public static final String CHANNELS          		= "std:channels";
		public static final String CHANNEL_DEPTH     		= "std:channelDepth";
		public static final String COLORS            		= "std:colors";
		public static final String COLOR_MODEL       		= "std:colorModel";
		public static final String PIXEL_PER_METER_X 		= "std:pixel-per-meter-X";
		public static final String PIXEL_PER_METER_Y 		= "std:pixel-per-meter-Y";
		public static final String PIXEL_ASPECT_RATIO		= "std:pixel-aspect-ratio";
		public static final String SCREEN_WIDTH      		= "std:screen-width";
		public static final String SCREEN_HEIGHT     		= "std:screen-height";

		/* Video */
		public static final String DURATION          		= "std:duration";
		public static final String FPS               		= "std:fps";
		public static final String AVG_BPS					= "std:avgBytesPerSec";
		public static final String MAX_BPS					= "std:maxBytesPerSec";

		/* Audio */
		public static final String AUDIO_MODE        		= "std:audioMode";
		public static final String AUDIO_FREQUENCY   		= "std:audioFreq";
		public static final String AUDIO_BITRATE				= "std:audioBitrate";
		public static final String AUDIO_MIN_BITRATE		= "std:audioMinBitrate";
		public static final String AUDIO_MAX_BITRATE		= "std:audioMaxBitrate";

		/* Other Media */
		public static final String MEDIA_RATING      		= "std:rating";
		public static final String MEDIA_BROADCAST   		= "std:broadcast";
		public static final String MEDIA_SEEKABLE    		= "std:seekable";
		public static final String MEDIA_HAS_SUBTITLES	= "std:hasSubtitles";
		public static final String MEDIA_TRACK				= "std:track";
		public static final String MEDIA_ISRC				= "std:isrc";

		/* Artificial properties */
		public static final String DOCSRC				= "docsrc";
		public static final String MIME				= "mime";
	}

	/*
	 * CHUNK TYPES
	 */
	protected static final int   NDOC_CHUNK					= 1;
	protected static final int   NDOC_CONTEXT					= 2;
	protected static final int   NDOC_ANNOTATION_START		= 3;
	protected static final int   NDOC_ANNOTATION_END		= 4;
	protected static final int   NDOC_SEPARATOR				= 5;
	protected static final int   NDOC_SCORE					= 6;
	protected static final int   NDOC_MOT_BINARY			= 7;
	protected static final int   NDOC_MAX					= 8;


	/*
	 * NDOC FORMAT
	 * 	=> stream = <signature chunk> <chunk>* .
	 *  => <chunk> = <type> <data>* Accepted types are:
	 *			0x01 document content (followed by a buffer)
	 *			0x02 new context (followed by a buffer and an internal lang code)
	 *			0x03 begin annotation (followed by two buffers: name and value)
	 *			0x04 end annotation (followed by a buffer)
	 *			0x05 separator (followed by a separator id)
	 *			0x06 score
	 *			0x07 document content binary (followed by a buffer)
	 *			0xFF signature (followed by mandatory signature)
	 *  * Buffer format:
	 *		BufferSize data*
	 *	* Variable-length integers (at least in buffer sizes)
	 *		7 bits of integer per octet, least significant group first, stored in the
	 *		upper 7 bits. The lowest bit of an octet is set when more octets follow.
	 *	* Signature:
	 *		0xFF SIGNATURE (8bits major version, 8bits minor version)
	 *	* Notes:
	 *		* New contexts by default have the language XX (unknown)
	 *		* 0xFF starts the buffer
	 */


	protected static final int   NDOC_SIGNATURE		= 0xFF; // always in the beginning of the stream
	/**
	 * Written raw, with no length prefix, immediately after the 0xFF type byte, so a reader must
	 * know its length in advance.
	 */
	public static final byte[]  SIGNATURE				= { 0x15, (byte)0xE7, 0x2B, 0x65, (byte)0xFA, (byte)0xA1, (byte)0xD6, (byte)0xEE, 0x35, 0x49, (byte)0xEA, (byte)0xFB, (byte)0x93, 0x22, 0x04 };
	/**
	 * Both version bytes are pushed raw after the signature, one byte each.
	 */
	protected static final byte  NDOC_MAJOR_VERSION	= 0x01;
	protected static final byte  NDOC_MINOR_VERSION	= 0x01;

	/*
	 * LOW LEVEL OUTPUT FUNCTIONS
	 */
	protected final ByteArrayOutputStream output = new ByteArrayOutputStream();

	/**
	 * ByteArrayOutputStream keeps only the low 8 bits, so a negative byte such as (byte)0xFF is
	 * stored as 0xFF.
	 */
	protected void push(byte c) // push a byte
	{
		this.output.write(c);
	}

	/**
	 * The narrowing cast keeps only the low 8 bits; memRefWrite8 relies on this to drop the bits
	 * that belong to later octets.
	 */
	protected void push(long c) // push a byte
	{
		push((byte) c);
	}

	/**
	 * ByteArrayOutputStream.write(byte[]) inherits a checked IOException from OutputStream, so it
	 * is rethrown unchecked to keep callers' signatures free of it.
	 */
	protected void pushRawData(byte[] data) // push raw data
	{
		try {
			this.output.write(data);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The octet count returned by memRefWrite8 is not needed here and is dropped.
	 */
	protected void pushSize(long size) // push a variable length integer
	{
		memRefWrite8(size);
	}

	/**
	 * The prefix is the byte length of the array, written before the raw bytes.
	 */
	protected void pushData(byte[] data) {
		pushSize(data.length);
		pushRawData(data);
	}

	/**
	 * The size prefix counts UTF-8 bytes, not chars, so "é" is written with size 2.
	 */
	protected void pushData(String text) {
		pushData(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Writes src as 1 to 10 octets and returns how many it wrote. Negative input is rejected
	 * because the unsigned shifts would otherwise take the full 10 octets. Example for 300: the
	 * low group 44 gives (44<<1)|1 = 0x59, and the next group 2 gives 0x04 with a clear low bit,
	 * so a decoder computes 44 + 2*128 = 300.
	 */
	protected int memRefWrite8(long src) {
		if (src < 0)
		{
			throw new RuntimeException("negative");
		}
		// The multiplication binds tighter than the shift, so this tests src >>> 35. It splits
		// values that fit in five 7-bit groups from larger ones before the nested tests pick the
		// exact octet count.
		if (src >>>  7 * 5 == 0)
		{
			if (src >>> 7 == 0)
			{
				// A value below 128 fits in one octet with the continuation bit clear; 5 becomes
				// 0x0A.
				push(src << 1);
				return 1;
			}
			else if  (src >>> 7 * 2 == 0)
			{
				// The first octet holds bits 0 to 6 plus a continuation bit. The second holds bits
				// 7 to 13 in its upper seven bits, and the mask clears its low bit to end the
				// number.
				push(1 | ((src & 0x7F) << 1));
				push(src >>> 6 & 0xFE);
				return 2;
			}
			else if  (src >>> 7 * 3 == 0)
			{
				// Middle octets OR in 1 without masking: the continuation bit replaces whatever
				// bit the shift left at position 0, and the byte cast drops the higher bits.
				push(1 |  ((src & 0x7F) << 1));
				push(1 |  (src >>> 6));
				push(src >>> 13 & 0xFE);
				return 3;
			}
			else if  (src >>> 7 * 4 == 0)
			{
				push(1 |  ((src & 0x7F) << 1));
				push(1 |  ((src >>> 6)));
				push(1 |  (src >>> 13));
				push(src >>> 20 & 0xFE);
				return 4;
			}
			else
			{
				push(1 |  ((src & 0x7F) << 1));
				push(1 |  (src >>> 6));
				push(1 |  (src >>> 13));
				push(1 |  (src >>> 20));
				// Only the final octet is masked with 0xFE, clearing the continuation bit that
				// marks the end of the number.
				push(src >>> 27 & 0xFE);
				return 5;
			}
		}
		else
		{
			if (src >>> 7 * 8 == 0)
			{
				if (src >>> 7 * 6 == 0)
				{
					push(1 |  ((src & 0x7F) << 1));
					push(1 |  (src >>> 6));
					push(1 |  (src >>> 13));
					push(1 |  (src >>> 20));
					push(1 |  (src >>> 27));
					push(src >>> 34 & 0xFE);
					return 6;
				}
				else if  (src >>> 7 * 7 == 0)
				{
					push(1 |  ((src & 0x7F) << 1));
					push(1 |  (src >>> 6));
					push(1 |  (src >>> 13));
					push(1 |  (src >>> 20));
					push(1 |  (src >>> 27));
					push(1 |  (src >>> 34));
					push(src >>> 41 & 0xFE);
					return 7;
				}
				else
				{
					push(1 |  ((src & 0x7F) << 1));
					push(1 |  (src >>> 6));
					push(1 |  (src >>> 13));
					push(1 |  (src >>> 20));
					push(1 |  (src >>> 27));
					push(1 |  (src >>> 34));
					push(1 |  (src >>> 41));
					push(src >>> 48 & 0xFE);
					return 8;
				}
			}
			else
			{
				if  (src >>> 7 * 9 == 0)
				{
					push(1 |  ((src & 0x7F) << 1));
					push(1 |  (src >>> 6));
					push(1 |  (src >>> 13));
					push(1 |  (src >>> 20));
					push(1 |  (src >>> 27));
					push(1 |  (src >>> 34));
					push(1 |  (src >>> 41));
					push(1 |  (src >>> 48));
					push(src >>> 55 & 0xFE);
					return 9;
				}
				else
				{
					// Values of 2^63 and above cannot occur after the negative check, so the tenth
					// octet carries only bit 63, which is zero.
					push(1 |  ((src & 0x7F) << 1));
					push(1 |  (src >>> 6));
					push(1 |  (src >>> 13));
					push(1 |  (src >>> 20));
					push(1 |  (src >>> 27));
					push(1 |  (src >>> 34));
					push(1 |  (src >>> 41));
					push(1 |  (src >>> 48));
					push(1 |  (src >>> 55));
					push(src >>> 62 & 0xFE);
					return 10;
				}
			}
		}
	}

	protected void pushType(int type)
	{
		// Types are limited to 0 through 255 so the byte cast cannot lose information; 0xFF, the
		// signature type, is the highest allowed.
		if (type < 0 || type > NDOC_SIGNATURE)
		{
			throw new RuntimeException("bad type");
		}
		push((byte) type);
	}

	/*
	 * SIGNATURE FUNCTIONS
	 */

	protected void addSignature()
	{
		// reset writes this header at the start of every stream; main's --signature option can
		// also append it in the middle of a stream.
		pushType(NDOC_SIGNATURE);
		pushRawData(SIGNATURE);
		push(NDOC_MAJOR_VERSION);
		push(NDOC_MINOR_VERSION);
	}

	/*
	 * TEXT & META FUNCTIONS
	 */

	public void addString(String string)
	{
		// Writes the text into whatever context is currently open and does not check or change
		// currentContext.
		pushType(NDOC_CHUNK);
		pushData(string);
	}

	public void addBinary(byte[] binary)
	{
		// Uses chunk type 7, whose buffer holds bytes as given, with no text encoding.
		pushType(NDOC_MOT_BINARY);
		pushData(binary);
	}

	// create text context unless current context is text
	public void addText(String text)
	{
		// Consecutive calls write one context chunk followed by several type 1 chunks. An
		// intervening addMeta or newContext changes currentContext, so the next addText opens a
		// new text context.
		ensureContext(CommonMetaNames.TEXT);
		addString(text);
	}

	/**
	 * Writes a context chunk with an explicit language code and records the name as currentContext.
	 */
	public void newContextEx(String name, LanguageId id)
	{
		// currentContext is updated here, so both newContext and addMeta take part in the check
		// that ensureContext makes.
		this.currentContext = name;
		pushType(NDOC_CONTEXT);
		pushData(name);
		// The language id is written as a variable-length integer, unlike separator ids; EN
		// becomes 0x02 and ZU becomes 0x17 0x02.
		pushSize(id.getId());
	}

	/**
	 * Starts empty after construction and after reset. ensureContext("") therefore writes nothing
	 * until some other context has been opened.
	 */
	protected String currentContext = "";


	public void newContext(String name)
	{
		// Uses language XX, id 0, which is written as the single byte 0x00.
		newContextEx(name, LanguageId.XX);
	}

	/**
	 * Opens a context only when the name differs from the last one opened through newContext or newContextEx.
	 * Consecutive text additions therefore share one context chunk.
	 */
	public void ensureContext(String name)
	{
		// The comparison is exact and case-sensitive; asking for the open context again writes
		// nothing.
		if (! this.currentContext.equals(name))
		{
			newContext(name);
		}
	}

	public void addMeta(String name, String value)
	{
		// Calls newContext rather than ensureContext, so two metas with the same name yield two
		// separate context chunks, each followed by its own value chunk.
		newContext(name);
		addString(value);
	}

	public void addMeta(Meta meta)
	{
		final String name = meta.getName();
		final String value = meta.getValue();
		// A meta with a null name or value is skipped silently instead of writing a partial chunk.
		if (null != name && null != value) {
			addMeta(name, value);
		}
	}

	public void addMetas(MetaContainer metas)
	{
		// Chunks are written in the container's iteration order.
		for (Meta meta : metas) {
			addMeta(meta);
		}
	}

	public void addSeparator(SeparatorType sep)
	{
		pushType(NDOC_SEPARATOR);
		// The id is cast to one raw byte; all SeparatorType ids fit in a single byte.
		push((byte) sep.getId());
	}

	public void startAnnotate(String name, String value /* optional */ )
	{
		pushType(NDOC_ANNOTATION_START);
		pushData(name);
		// A null value is written as an empty buffer, whose size octet is 0x00, so a reader always
		// finds two buffers after type 3.
		pushData(value != null ? value : "");
	}

	public void endAnnotate(String name)
	{
		// Only the name is written; matching it to an earlier startAnnotate is left to the caller.
		pushType(NDOC_ANNOTATION_END);
		pushData(name);
	}

	/*
	 * FULL STREAM ASSEMBLING
	 */

	public NDocEncoder()
	{
		// A fresh encoder already holds the signature header, so getBytes never returns an empty
		// array.
		reset();
	}

	public void reset()
	{
		// The buffer must be cleared before addSignature so the header lands at offset 0.
		// currentContext is cleared too, so the first ensureContext call writes a context again.
		this.output.reset();
		this.currentContext = "";
		addSignature();
	}

	public byte[] getBytes()
	{
		// toByteArray returns a copy, so later additions do not change arrays already returned.
		return this.output.toByteArray();
	}

	public Part getNDocPart()
	{
		final byte[] bytes = getBytes();
		// The part is named "metas" and carries the whole stream, including any text chunks, not
		// only metadata.
		final Part metaPart = new Part("metas", bytes);
		metaPart.setCertifiedMime(MIME_APPLICATION_X_DALVAZA_NDOC);
		return metaPart;
	}

	public static Part getNDocPartFromMetas(MetaContainer metas)
	{
		// A null container yields null. An empty container still yields a part that holds only the
		// header.
		if (null != metas) {
			final NDocEncoder encoder = new NDocEncoder();
			encoder.addMetas(metas);
			final Part part = encoder.getNDocPart();
			return part;
		}
		return null;
	}

	public static Document getDocumentWithNDocMetas(Document doc)
			throws PushAPIException
	{
		// create part with ndoc metas
		final Part metaPart = getNDocPartFromMetas(doc.getMetaContainer());

		// put this part at the beginning of the list
		PartContainer partContainer = new PartContainer();
		// metaPart is null only when the document had no meta container, and in that case only the
		// original parts are copied.
		if (null != metaPart) {
			partContainer.addPart(metaPart);
		}
		// add all other parts
		final PartContainer originalPartContainer = doc.getPartContainer();
		if (null != originalPartContainer) {
			for (Part part : originalPartContainer) {
				partContainer.addPart(part);
			}
		}
		// construct the new Document
		final Document newDoc = new Document(doc.getUri(), doc.getStamp(), partContainer, new MetaContainer());
		// The new document gets an empty MetaContainer, so its metadata lives only in the NDoc
		// part; the custom directives are copied entry by entry.
		for (Map.Entry<String, List<String>> directive : doc.getDirectiveContainer()) {
			newDoc.setCustomDirectives(directive.getKey(),  directive.getValue());
		}
		return newDoc;
	}

	// --------------------------------------------------------------------------
	//
	// main
	//
	// --------------------------------------------------------------------------

	public static void main(String[] args) throws IOException {

		// parse the arguments

		if (args.length == 0) {
			// The usage text is only printed; execution continues, and with no arguments the
			// output is just the header.
			System.err.println("usage: ... [text|--text|--binary binary|--context context|--ensure-context context|--context-lang context lang|--sep (sentence|paragraph|page|break)|--start name value|--end name|--meta name value]");
		}


		final NDocEncoder encoder = new NDocEncoder();


		for (int i = 0; i < args.length; ++i) {
			String arg = args[i];

			// Options that take values advance i past them; any other argument, including a bare
			// word, becomes a type 1 chunk in the current context.
			if (arg.equals("--binary")) {
				++i;
				// ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the argument's
				// chars pass through as raw bytes.
				encoder.addBinary(args[i].getBytes(StandardCharsets.ISO_8859_1));
			}
			else if (arg.equals("--text")) {
				encoder.ensureContext(CommonMetaNames.TEXT);
			}
			else if (arg.equals("--context")) {
				++i;
				String name = args[i];

				encoder.newContext(name);
			}
			else if (arg.equals("--ensure-context")) {
				++i;
				String name = args[i];
				encoder.ensureContext(name);
			}
			else if (arg.equals("--context-lang")) {
				++i;
				String name = args[i];

				++i;
				// The language argument is upper-cased, so "en" matches EN; a name that is not a
				// constant makes valueOf throw IllegalArgumentException.
				String lang = args[i].toUpperCase();

				encoder.newContextEx(name, LanguageId.valueOf(lang));
			}
			else if (arg.equals("--sep")) {
				++i;
				// The separator name is upper-cased the same way, so "paragraph" selects
				// PARAGRAPH.
				String type = args[i].toUpperCase();
				encoder.addSeparator(SeparatorType.valueOf(type));
			}
			else if (arg.equals("--start")) {
				++i;
				String name = args[i];
				++i;
				String value = args[i];
				encoder.startAnnotate(name, value);
			}
			else if (arg.equals("--end")) {
				++i;
				String name = args[i];
				encoder.endAnnotate(name);
			}
			else if (arg.equals("--meta")) {
				++i;
				String name = args[i];
				++i;
				String value = args[i];
				encoder.addMeta(name, value);
			}
			else if (arg.equals("--signature")) {
				// Appends a second signature chunk after whatever has been written, without
				// resetting the buffer.
				encoder.addSignature();
			}
			else {
				// plain text
				encoder.addString(arg);
			}
		}

		// Writes the raw bytes with no newline or text conversion, so the output can be redirected
		// straight to a file.
		System.out.write(encoder.getBytes());
	}
}
