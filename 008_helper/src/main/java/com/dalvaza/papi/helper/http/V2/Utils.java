package com.dalvaza.papi.helper.http.V2;

import com.dalvaza.papi.helper.CheckpointInfo;
import com.dalvaza.papi.helper.CheckpointInfoIterator;
import com.dalvaza.papi.helper.DocumentStatus;
import com.dalvaza.papi.helper.SyncedEntriesIterator;
import com.dalvaza.papi.helper.SyncedEntry;
import com.dalvaza.papi.helper.utils.ObjectListParserContext;
import com.dalvaza.papi.helper.utils.SimpleXMLReader;
import com.dalvaza.papi.helper.utils.SimpleXMLReaderCallback;
import com.dalvaza.papi.helper.utils.SimpleXMLReaderFactory;
import com.dalvaza.papi.helper.utils.SimpleXMLReaderStartCallback;
import com.dalvaza.papi.helper.utils.XMLUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Utils {
	
   /**
    * This version of the push api use its own SimpleXMLReaderFactory, do not pollute
    * the general factory (for other push API)
    */
   private static SimpleXMLReaderFactory factory_;
	
   /**
    * These parsers are shared statics, set only by init(); every read method below fails until
    * init() has run.
    */
   private static SimpleXMLReader errorParser_;
   private static SimpleXMLReader documentStatusParser_;
   private static SimpleXMLReader taskStatusParser_;
   private static SimpleXMLReader documentStatusListParser_;
   private static SimpleXMLReader checkpointParser_;
   private static SimpleXMLReader checkpointListParser_;
   
   /**
    * Static initializer of the parsers needed by this API.
    * 
    * @throws UnsupportedOperationException if the SAXParserFactory cannot be instantiated
    */
   public static void init() throws UnsupportedOperationException{
	   // factory initialization
	   try{
		   factory_ = new SimpleXMLReaderFactory();
	   }
	   catch (Exception e) {
		   throw new UnsupportedOperationException("error while instanciating a new sax parser factory");		
	   }

	   // parsers instantiation
	   errorParser_ = factory_.newSimpleXMLReader();
	   documentStatusParser_ = factory_.newSimpleXMLReader();
	   taskStatusParser_ = factory_.newSimpleXMLReader();
	   documentStatusListParser_ = factory_.newSimpleXMLReader();
	   checkpointParser_ = factory_.newSimpleXMLReader();
	   checkpointListParser_ = factory_.newSimpleXMLReader();

	   // parsers initialization
	   errorParser_.register("error", new SimpleXMLReaderCallback() {
		   public void call(String content, Object ctx) throws SAXException {}
	   });
	   errorParser_.register("type", new SimpleXMLReaderCallback() {
		   public void call(String content, Object ctx) throws SAXException {
			   ((Error)ctx).type = content; 
		   }
	   });
	   errorParser_.register("short_message", new SimpleXMLReaderCallback() {
		   public void call(String content, Object ctx) throws SAXException {
			   ((Error)ctx).shortMessage = content; 
		   }
	   });
	   errorParser_.register("message", new SimpleXMLReaderCallback() {
		   public void call(String content, Object ctx) throws SAXException {
			   ((Error)ctx).message = content.toString();
		   }
	   });
	   
	   // An explicit null element makes the parse throw, and readDocumentStatus turns that
	   // exception into a null result.
	   documentStatusParser_.register("null", new SimpleXMLReaderCallback() {
		   public void call(String content, Object ctx) throws SAXException {
			   throw new SAXException("null element");
		   }
	   });
	   documentStatusParser_.register("DocumentStatus", new SimpleXMLReaderCallback() {
		   public void call(String content, Object ctx) throws SAXException {}
	   });
	   documentStatusParser_.register("uri", new SimpleXMLReaderCallback() {
		   public void call(String content, Object ctx) throws SAXException {
			   ((DocumentStatus)ctx).setUri(content);
		   }
	   });
	   documentStatusParser_.register("stamp", new SimpleXMLReaderCallback() {
		   public void call(String content, Object ctx) throws SAXException {
			   ((DocumentStatus)ctx).setStamp(content); 
		   }
	   });
	   documentStatusParser_.register("status", new SimpleXMLReaderCallback() {
		   public void call(String content, Object ctx) throws SAXException {
			   ((DocumentStatus)ctx).setExist(Utils.parseStatus(content)); 
		   }
	   });

	   // The start of each DocumentStatus creates the current object, which the uri, stamp and
	   // status callbacks then fill in; the end callback pushes it onto the list.
	   documentStatusListParser_.registerStart("DocumentStatus", new SimpleXMLReaderStartCallback(){ 
		   public void call(Attributes att, Object ctx) throws SAXException {
			  ((ObjectListParserContext)ctx).setNewCurrentObject(new DocumentStatus()); 
		   }
	   });
	   documentStatusListParser_.register("DocumentStatusList", new SimpleXMLReaderCallback() {
		   public void call(String content, Object ctx) throws SAXException {}
	   });
	   documentStatusListParser_.register("DocumentStatus", new SimpleXMLReaderCallback() {
		   public void call(String content, Object ctx) throws SAXException {
			   ((ObjectListParserContext)ctx).pushCurrentObject();
		   }
	   });
	   documentStatusListParser_.register("uri", new SimpleXMLReaderCallback() {
		   public void call(String content, Object ctx) throws SAXException {
			   ((DocumentStatus)((ObjectListParserContext)ctx).getCurrentObject()).setUri(content);; 
		   }
	   });
	   documentStatusListParser_.register("stamp", new SimpleXMLReaderCallback() {
		   public void call(String content, Object ctx) throws SAXException {
			   ((DocumentStatus)((ObjectListParserContext)ctx).getCurrentObject()).setStamp(content); 
		   }
	   });
	   documentStatusListParser_.register("status", new SimpleXMLReaderCallback() {
		   public void call(String content, Object ctx) throws SAXException {
			   ((DocumentStatus)((ObjectListParserContext)ctx).getCurrentObject()).setExist(Utils.parseStatus(content)); 
		   }
	   });

	   checkpointParser_.register("CheckpointInfo", new SimpleXMLReaderCallback(){
		   public void call(String content, Object ctx) throws SAXException{
			   ((CheckpointInfo)ctx).setValue(content); 
		   }
	   });
	   // The name comes from the element's attribute at start, while the value comes from the text
	   // content at the end callback.
	   checkpointParser_.registerStart("CheckpointInfo", new SimpleXMLReaderStartCallback(){ 
		   public void call(Attributes att, Object ctx) throws SAXException {
			  ((CheckpointInfo)ctx).setName(att.getValue("name")); 
		   }
	   });
	   
	   // The value is set before the push because pushCurrentObject adds the current object to the
	   // list; setting it later would be too late for this entry.
	   checkpointListParser_.register("CheckpointInfo", new SimpleXMLReaderCallback(){
		   public void call(String content, Object ctx) throws SAXException{
			  ((CheckpointInfo)((ObjectListParserContext)ctx).getCurrentObject()).setValue(content); 
			  ((ObjectListParserContext)ctx).pushCurrentObject();
		   }
	   });
	   // A fresh CheckpointInfo is made at each start tag, so a list with no CheckpointInfo
	   // elements yields an empty list.
	   checkpointListParser_.registerStart("CheckpointInfo", new SimpleXMLReaderStartCallback(){ 
		   public void call(Attributes att, Object ctx) throws SAXException {
			  ((ObjectListParserContext)ctx).setNewCurrentObject(new CheckpointInfo()); 
			  ((CheckpointInfo)((ObjectListParserContext)ctx).getCurrentObject()).setName(att.getValue("name"));
		   }
	   });

   }

  /**
   * The status is told apart by text length only: length 6 maps to true, lengths 5 and 7 to false,
   * and any other length throws a SAXException.
   */
  final static boolean parseStatus(String str) throws SAXException {
	  // the status value is told apart by its length only
	  switch (str.length()) {
	  case 5: 
		  return false;
	  case 6:
		  return true;
	  case 7:
		  return false;
	  default:
		  throw new SAXException("invalid status: " + str);
	  }
  }
   
  /**
   * Only the first line is returned, and null is returned if the stream is empty; the reader wraps
   * the stream, so bytes after that line may be buffered and lost.
   */
  static String readString(InputStream in) throws IOException {
	 InputStreamReader ird = new InputStreamReader(in, "UTF-8");
	 BufferedReader brd = new BufferedReader(ird);
	 return brd.readLine();
  }
  
  /** The filter on a root path: the path as a quoted string, its backslashes and quotes escaped. */
  static String rootPathFilter(String rootPath) {
	 return "rootPath(\"" + String.valueOf(rootPath).replace("\\", "\\\\").replace("\"", "\\\"") + "\")";
  }

  /**
   * Integer.parseInt throws NumberFormatException when the line is not a number or when it is null
   * on an empty stream.
   */
  static int readInt(InputStream in) throws IOException {
	 InputStreamReader ird = new InputStreamReader(in, "UTF-8");
	 BufferedReader brd = new BufferedReader(ird);
	 return Integer.parseInt(brd.readLine());
  }

	/**
	 * Parse the stream in parameter to transform it into an exception object
	 * 
	 * @param in the stream to parse
	 * 
	 * @return the representation of the exception
	 * 
	 * @throws IOException if an IOException occurs
	 * @throws SAXException if an SAXException occurs
	 * @throws ParserConfigurationException
	 */
 	public static Error readError(InputStream in) 
 			throws IOException, SAXException, ParserConfigurationException {
 		Error error = new Error();
 		errorParser_.parse(in, error);
 		return error;
 	}
   
 	/**
 	 * Parse the stream in parameter to transform it into a document status object
 	 * 
 	 * @param in the stream to parse
 	 * 
 	 * @return the representation of the document status
 	 * 
 	 * @throws IOException if an IOException occurs
 	 * @throws SAXException if an SAXException occurs
 	 * @throws ParserConfigurationException
 	 */
 	static DocumentStatus readDocumentStatus(InputStream in) 
 			throws IOException, SAXException, ParserConfigurationException {
 		// Any SAXException, including one caused by a null element, gives null instead of being
 		// thrown to the caller.
 		try {
 			DocumentStatus documentStatus = new DocumentStatus();
 			documentStatusParser_.parse(in, documentStatus);
 			return documentStatus;
 		} catch (SAXException e) {
 			// Returns null on a null element or a parse error
 			return null;
 		}
 	}
 	
 	static DocumentStatus[] readDocumentStatusList(InputStream in) throws IOException, SAXException, ParserConfigurationException {
 		ObjectListParserContext ctx = new ObjectListParserContext();
 		documentStatusListParser_.parse(in, ctx);
 		// An empty list gives an empty array, never null.
 		return (DocumentStatus[]) ctx.getObjectList().toArray(new DocumentStatus[ctx.getObjectList().size()]);
 	}
 	  

	/**
	 * Parse the stream in parameter into a CheckpointInfo object
	 * 
	 * @param in the stream to parse
	 * 
	 * @return a CheckpointInfo object
	 * 
	 * @throws IOException if an IOException occurs
	 * @throws SAXException if an SAXException occurs
	 * @throws ParserConfigurationException
	 */
 	static CheckpointInfo readCheckpoint(InputStream in, CheckpointInfoIterator parent) 
	throws IOException, SAXException, ParserConfigurationException {
 		CheckpointInfo checkpoint = new CheckpointInfo(parent);
 		checkpointParser_.parse(in, checkpoint);
 		return checkpoint;
 	}
    
 	/**
 	 * Parse the stream in parameter into a list of CheckpointInfo objects
 	 * @param in the stream to parse
 	 * 
 	 * @return a list of CheckpointInfo objects
 	 * 
 	 * @throws IOException if an IOException occurs
 	 * @throws SAXException if an SAXException occurs
 	 * @throws ParserConfigurationException
 	 */
	 @SuppressWarnings("unchecked")
	static ArrayList readCheckpointList(InputStream in) throws IOException, SAXException, ParserConfigurationException {
		 ObjectListParserContext ctx = new ObjectListParserContext();
		 checkpointListParser_.parse(in, ctx);
		 return ctx.getObjectList();
	}
	 
	/**
	 * Transforms a list of uri into a string that can be transmitted through the V2 API
	 * 
	 * @param uris a list of uris
	 * 
	 * @return a string representing the list of uris in parameter
	 * 
	 * @throws IOException if an IOException occurs
	 */
	static String writeURIList(String[] uris) 
			throws IOException {

		// Each uri is XML-escaped so that markup characters cannot break the uriList element; an
		// empty array still gives <uriList></uriList>.
		StringBuffer buffer = new StringBuffer();
		buffer.append("<uriList>");
		for (String uri : uris) {
			buffer.append("<uri>" + XMLUtil.xmlEscape(uri) + "</uri>");
		}
		buffer.append("</uriList>");
		return buffer.toString();
	}
   
	/**
	 * Transform a DocumentStatus object into a SyncedEntry object.
	 * 
	 * @param ds the DocumentStatus object to transform
	 * 
	 * @param it the SyncedEntriesIterator the status belongs to
	 * 
	 * @return a SyncedEntry object
	 */
	static SyncedEntry toSyncedEntry(DocumentStatus ds, SyncedEntriesIterator it) {
		// A null status maps to a null entry, so the list built below can contain null elements.
		if(ds == null) {
			return null;
		}
		
		return new SyncedEntry(ds.getUri(), ds.getStamp(), false, it);
	}
	
	/**
	 * Transform an array of DocumentStatus object into a list of SyncedEntry objects.
	 * 
	 * @param ds the array of DocumentStatus objects to transform
	 * 
	 * @param it the SyncedEntriesIterator the status belongs to
	 * 
	 * @return a list of SyncedEntry objects
	 */
	static List<SyncedEntry> toSyncedEntries(DocumentStatus[] ds, SyncedEntriesIterator it){
		// A null array gives null rather than an empty list.
		if(ds == null) {
			return null;
		}

		ArrayList<SyncedEntry> result = new ArrayList<SyncedEntry>();
		for(DocumentStatus d : ds){
			result.add(toSyncedEntry(d, it));
		}
		return result;
	}
   
}
