package com.dalvaza.papi.helper.http.V2;

import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.UnknownErrorException;
import com.dalvaza.papi.helper.stream.ContentStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Class for collecting parameters given to one connector command.
 * <br/><br/>
 * A command parameter can be a string or a binary content. Those two kinds of parameters leads to a
 * multipart binary http message, using the parameter name.
 * <br/><br/>
 * Each name is prefixed by the PAPI prefix.
 */
class HTTPCommandParameterContainer {
  /**
   * Every parameter name is sent with this prefix. For example, "count" goes out as "PAPI_count".
   */
  private static final String COMMANDPARAMETER_HTTP_PREFIX = "PAPI_";

  private static final String TMP_BOUNDARY = "exa@@@123***$$$";
  /**
   * The boundary repeated twice; it must not appear in any parameter value.
   */
  private static final String MP_BOUNDARY = TMP_BOUNDARY + TMP_BOUNDARY;

  /**
   * Counted in the body length and written as the first bytes of the body.
   */
  private static final String MP_BODY_BEGIN = "Content-type: multipart/form-data; boundary=" + MP_BOUNDARY + "\r\n\r\n";
 
  private static final String MP_BODY_END = "--" + MP_BOUNDARY + "--";

  /**
   * These lengths are char counts, which match byte counts only because the literals are all
   * ASCII.
   */
  private static final int MP_BODY_BEGIN_LENGTH = MP_BODY_BEGIN.length();

  private static final int MP_BODY_END_LENGTH = MP_BODY_END.length();

  private static final String MP_PARAM_BEGIN = "--" + MP_BOUNDARY + "\r\n";

  private static final int MP_PARAM_BEGIN_LENGTH = MP_PARAM_BEGIN.length();

  private static final String MP_PARAM_END = "\r\n";

  private static final int MP_PARAM_END_LENGTH = MP_PARAM_END.length();

  private static final String MP_PARAM_STRING_BEGIN = "Content-Disposition: form-data; name=\"";

  private static final int MP_PARAM_STRING_BEGIN_LENGTH = MP_PARAM_STRING_BEGIN.length();

  private static final String MP_PARAM_STRING_END = "\"\r\n\r\n";

  private static final int MP_PARAM_STRING_END_LENGTH = MP_PARAM_STRING_END.length();

  private static final String MP_PARAM_BINARY_BEGIN = "Content-Disposition: form-data; name=\"";

  private static final int MP_PARAM_BINARY_BEGIN_LENGTH = MP_PARAM_BINARY_BEGIN.length();

  private static final String MP_PARAM_BINARY_END = "\"\r\n" +
  "Content-Transfer-Encoding: binary\r\n" +
  "Content-Type: application/octet-stream\r\n\r\n";
  
  private static final int MP_PARAM_BINARY_END_LENGTH = MP_PARAM_BINARY_END.length();
  
  private ArrayList<HTTPCommandParameter> parameters;
  
  /**
   * Abstract class defining operation needed to render the parameter in a http request.
   * <br/><br/>
   * This class is derived to implement different kind os parameter type.
   */
  protected abstract class HTTPCommandParameter {
    /**
     * Names are stored as UTF-8 bytes so the length count matches the bytes written.
     */
    protected byte[] nameBytes;
    
    protected HTTPCommandParameter(String name) throws UnsupportedEncodingException {
      this.nameBytes = name.getBytes("UTF-8");
    }
    
    /**
     * Returns the byte-length of this parameter as rendered in the http request.
     */
    protected abstract int getLength();
    
    /**
     * Render the parameter in the http request, adding some headers using the parameter name.
     * @param  out         the stream where the request will be written
     */
    protected abstract void writeTo(OutputStream out) throws IOException;
  }
  
  /**
   * Parameter of type string.
   */
  protected class HTTPCommandStringParameter extends HTTPCommandParameter {
    protected byte[] valueBytes;
    
    /**
     * Constructs an {@code HTTPCommandStringParameter} instance with the specified parameter name
     * and value.
     * @param name   the name of the parameter.
     * @param value  the value of the parameter as a string.
     */
    protected HTTPCommandStringParameter(String name, String value) throws UnsupportedEncodingException {
      super(name);
      this.valueBytes = value.getBytes("UTF-8");
    }
    
    @Override
    protected int getLength() {
      int length = 0;
      length += MP_PARAM_BEGIN_LENGTH;
      // The prefix is ASCII, so its char length is its byte length.
      length += COMMANDPARAMETER_HTTP_PREFIX.length() + nameBytes.length;
      // Each term must match one write in writeTo, or the fixed-length stream gets a wrong byte
      // count.
      length += MP_PARAM_STRING_BEGIN_LENGTH;
      length += valueBytes.length;
      length += MP_PARAM_STRING_END_LENGTH;
      length += MP_PARAM_END_LENGTH;
      
      return length;
    }
    
    @Override
    protected void writeTo(OutputStream out) throws IOException {
      // Content-Disposition: form-data; name="name"
      // 
      // content     
      
      out.write(MP_PARAM_STRING_BEGIN.getBytes("UTF-8"));
      // MP_PARAM_BEGIN and MP_PARAM_END are written by addRequestBody, but they are still counted
      // here.
      out.write(COMMANDPARAMETER_HTTP_PREFIX.getBytes("UTF-8"));
      out.write(nameBytes);
      out.write(MP_PARAM_STRING_END.getBytes("UTF-8"));      
      out.write(valueBytes);
    }
  }
  
  /**
   * Parameter holding an arbitrary-length binary content.
   * <br/><br/>
   * It can be used to push a full stream of data.
   */
  private class HTTPCommandStreamParameter extends HTTPCommandParameter {
    protected ContentStream contentStream;
    
    public HTTPCommandStreamParameter(String name, ContentStream contentStream) throws UnsupportedEncodingException {
      super(name);
      this.contentStream = contentStream;
    }
    
    @Override
    protected int getLength() {
      int length = 0;
      length += MP_PARAM_BEGIN_LENGTH;
      length += COMMANDPARAMETER_HTTP_PREFIX.length() + nameBytes.length;
      length += MP_PARAM_BINARY_BEGIN_LENGTH;
      // The length narrows from long to int, so the whole request must stay under 2 GB.
      length += contentStream.getStreamLength();
      length += MP_PARAM_BINARY_END_LENGTH;
      length += MP_PARAM_END_LENGTH;
      return length;
    }

    @Override
    protected void writeTo(OutputStream out) throws IOException {
      byte[] buffer = new byte[PushAPI.STREAMING_BLOCK_SIZE];
      // Content-Disposition: form-data; name="name"
      // Content-Transfer-Encoding: binary
      // Content-Type: application/octet-stream
      // content 

      // Header
      out.write(MP_PARAM_BINARY_BEGIN.getBytes("UTF-8"));
      out.write(COMMANDPARAMETER_HTTP_PREFIX.getBytes("UTF-8"));
      out.write(nameBytes);
      out.write(MP_PARAM_BINARY_END.getBytes("UTF-8"));
      
      // Content
      long size = contentStream.getStreamLength();
      long sizeWritten = 0;
      int sizeRead = 0;
      InputStream stream = contentStream.getStream();
      try {
        while (sizeWritten < size) {
          // A read of -1 at early end of stream is not checked; the stream must really hold the
          // declared size.
          sizeRead = stream.read(buffer);
          out.write(buffer, 0, sizeRead);
          sizeWritten += sizeRead;
        }
      } finally {
        // The content stream is always closed, even when writing fails.
        stream.close();
      }
    }
  }  

  
  /**
   * Parameter holding an arbitrary byte array for which size and content is known in advance.
   * <br/><br/>
   * The binary data is send as a block when writing to the stream in the
   * {@code HTTPCommandBytesParameter.writeTo(OutputStream)} method. 
   */
  private class HTTPCommandBytesParameter extends HTTPCommandParameter {
    protected byte[] bytes;
    
    /**
     * Constructs an {@code HTTPCommandBytesParameter} with the specified parameter name and byte array.
     * @param name    the name of the parameter.
     * @param bytes   the byte array of the parameter.
     */
    public HTTPCommandBytesParameter(String name, byte[] bytes) throws UnsupportedEncodingException {
      super(name);
      this.bytes = bytes;
    }
    
    @Override
    protected int getLength() {
      int length = 0;
      length += MP_PARAM_BEGIN_LENGTH;
      length += COMMANDPARAMETER_HTTP_PREFIX.length() + nameBytes.length;
      length += MP_PARAM_BINARY_BEGIN_LENGTH;
      length += bytes.length;
      length += MP_PARAM_BINARY_END_LENGTH;
      length += MP_PARAM_END_LENGTH;
      
      return length;
    }
    
    @Override
    protected void writeTo(OutputStream out) throws IOException {
      // Content-Disposition: form-data; name="name"
      // Content-Transfer-Encoding: binary
      // Content-Type: application/octet-stream
      //
      // content 
      
      // Header
      out.write(MP_PARAM_BINARY_BEGIN.getBytes("UTF-8"));
      out.write(COMMANDPARAMETER_HTTP_PREFIX.getBytes("UTF-8"));
      out.write(nameBytes);
      out.write(MP_PARAM_BINARY_END.getBytes("UTF-8"));
      
      // Content
      out.write(bytes);
    }
  }  
  
  /**
   * Takes the size of the multipart http request.
   * <br/><br/>
   * The size is used to set the content length before pushing the request.
   */
  private int getLength() {
    // The body opens with the begin marker and closes with the end marker, with each parameter's
    // framed length in between.
    int length = MP_BODY_BEGIN_LENGTH;
    for (int i = 0; i < parameters.size(); i++) {
      HTTPCommandParameter param = parameters.get(i); 
      length += param.getLength();
    }
    length += MP_BODY_END_LENGTH;
    
    return length;
  }

  /**
   * Initialize an empty list of parameters.
   */
  HTTPCommandParameterContainer() {
    this.parameters = new ArrayList<HTTPCommandParameter>();
  }
  
  /**
   * Add a new string parameter with given name and value.
   * <br/><br/>
   * If value is null, the parameter will not be added to the list.
   */
  void addParameter(String name, String value) throws PushAPIException{
	  // Null values are skipped, so optional arguments can be passed straight in.
	  if (value != null){
		try{
	      this.parameters.add(new HTTPCommandStringParameter(name, value));
		}
		catch( UnsupportedEncodingException e ){
		  throw new UnknownErrorException(e);
		}
	  }
  }
  
  /**
   * Add a new byte array parameter with given name.
   * <br/><br/>
   * If bytes is null, the parameter will not be added to the list.
   */
  void addParameter(String name, byte[] bytes) throws PushAPIException {
	  if (bytes != null){
		  try {
			  this.parameters.add(new HTTPCommandBytesParameter(name, bytes));
		  } catch ( UnsupportedEncodingException e ){
			  throw new UnknownErrorException( e );
		  }
	  }
  }
  
  /**
   * Add a new stream parameter with given name.
   */
  void addParameter(String name, ContentStream data) throws PushAPIException  {
    // No null check here; a null stream fails later when the length is computed.
    try {
      parameters.add(new HTTPCommandStreamParameter(name, data));
    }
    catch( UnsupportedEncodingException e ){
      throw new UnknownErrorException(e);
    }
  }
  
  /**
   * Builds the URL of a command.
   * @param  baseUrl     the generic url of the server
   * @param  command     the command to push with the request
   * @return the rooted URL
   */
  URL getURL(String baseUrl, String command) throws MalformedURLException {
    // The command name is appended to the server URL as a path segment.
    return new URL(baseUrl + '/' + command);
  }
  
  /**
   * Adds the headers to the HTTP request.
   * <br/><br/>
   * Those headers are Content-Length, Papi-Version and Content-Type
   * @param  conn        the connection carrying the request
   */
  void addRequestHeader(HttpURLConnection conn) throws IOException{
    // Call after every parameter has been added; the body must then be exactly this many bytes.
    int length = getLength();
    
    // Fixed-length mode streams the body without buffering it all, but the bytes written must
    // match this length.
    conn.setFixedLengthStreamingMode(length);
    
    conn.setRequestProperty("Content-Length", "" + length);
    conn.setRequestProperty("Papi-Version", "PAPI_v2.2");
    // This header uses a comma before the boundary, while the header line inside the body uses a
    // semicolon.
    conn.setRequestProperty("Content-Type", "multipart/form-data, boundary=" + MP_BOUNDARY);
  }
  
  /**
   * Write the request body using the given stream.
   */
  void addRequestBody(OutputStream out) throws IOException {
    // The write order here must mirror the lengths counted in getLength.
    out.write(MP_BODY_BEGIN.getBytes("UTF-8"));
    for (int i = 0; i < this.parameters.size(); i++) {
      out.write(MP_PARAM_BEGIN.getBytes("UTF-8"));
      
      HTTPCommandParameter param = this.parameters.get(i); 
      param.writeTo(out);
      
      out.write(MP_PARAM_END.getBytes("UTF-8"));
    }
    out.write(MP_BODY_END.getBytes("UTF-8"));
  }
  
}
