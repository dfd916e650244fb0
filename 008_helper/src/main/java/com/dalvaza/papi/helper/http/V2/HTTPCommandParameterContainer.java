/*
 * Collects named command parameters and turns them into a multipart/form-data request for the PAPI
 * HTTP client. Callers add string or byte-array parameters, then use getURL for the target,
 * addRequestHeader to set Content-Length, version and content type, and addRequestBody to write
 * the bytes. Each parameter both predicts its byte length and writes its own part headers and
 * value, while the container wraps every part in a boundary line and a trailing CRLF. All
 * parameters must be added before addRequestHeader, because Content-Length is computed from the
 * list at that moment and has to match what addRequestBody later writes.
 */
package com.dalvaza.papi.helper.http.V2;

import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.UnknownErrorException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Multipart building blocks of the commands message to be sent to the server.
 * Class used internally by the HttpPushAPI for building message to be sent to the server.
 *
 * # The message is build like this:
 * # uri: "[base url]/[command name]"
 * # content type: "multipart/form-data, boundary=exa@@@123***$$$exa@@@123***$$$"
 * # body begin: "Content-type: multipart/form-data; boundary=exa@@@123***$$$exa@@@123***$$$\r\n\r\n"
 * # body end: "--exa@@@123***$$$exa@@@123***$$$--"
 * # parameters: list of HTTPCommandParameter (naming convention "PAPI_" + name of the command field)
 *
 * Command parameter is added only if its value is not null.
 *
 */
class HTTPCommandParameterContainer {

    // Inner classes

    protected abstract class HTTPCommandParameter {
        /**
         * The name is encoded once in UTF-8, so that getLength and writeTo both use the same
         * bytes, even for non-ASCII names.
         */
        protected byte[] nameBytes;

        protected HTTPCommandParameter(String name) throws UnsupportedEncodingException {
            nameBytes = name.getBytes("UTF-8");
        }

        /**
         * Must count the bytes writeTo emits plus the boundary line and the trailing CRLF that
         * addRequestBody writes around the part; any mismatch makes the declared Content-Length
         * wrong.
         */
        protected abstract int getLength();
        protected abstract void writeTo(OutputStream out) throws IOException;

    }

    protected class HTTPCommandStringParameter extends HTTPCommandParameter {
        protected byte[] valueBytes;

        protected HTTPCommandStringParameter(String name, String value) throws UnsupportedEncodingException {
            super(name);
            this.valueBytes = value.getBytes("UTF-8");
        }

        /**
         * Example for name "count" and value "5": 34 for the boundary line, 5+5 for the prefixed
         * name, 38 for the disposition opening, 1 for the value, 5 for the closing quote and blank
         * line, and 2 for the final CRLF, giving 90.
         */
        protected int getLength() {
            int length = 0;
            length += MP_PARAM_BEGIN_LENGTH;
            // The prefix's character count stands for its byte count because it is ASCII, while
            // the name uses its encoded byte length.
            length += COMMANDPARAMETER_HTTP_PREFIX.length() + nameBytes.length;
            length += MP_PARAM_STRING_BEGIN_LENGTH;
            length += valueBytes.length;
            length += MP_PARAM_STRING_END_LENGTH;
            length += MP_PARAM_END_LENGTH;
            return length;
        }

        /**
         * Writes only the part headers and the value; the leading boundary and the trailing CRLF
         * come from addRequestBody.
         */
        protected void writeTo(OutputStream out) throws IOException {
            out.write(MP_PARAM_STRING_BEGIN.getBytes("UTF-8"));
            out.write(COMMANDPARAMETER_HTTP_PREFIX.getBytes("UTF-8"));
            out.write(nameBytes);
            out.write(MP_PARAM_STRING_END.getBytes("UTF-8"));
            out.write(valueBytes);
        }

    }

    /**
     * Same layout as the string parameter, except that transfer-encoding and octet-stream headers
     * come before the raw bytes.
     */
    private class HTTPCommandBytesParameter extends HTTPCommandParameter {
        protected byte[] bytes;

        public HTTPCommandBytesParameter(String name, byte[] bytes) throws UnsupportedEncodingException {
            super(name);
            this.bytes = bytes;
        }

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

        protected void writeTo(OutputStream out) throws IOException {
            out.write(MP_PARAM_BINARY_BEGIN.getBytes("UTF-8"));
            out.write(COMMANDPARAMETER_HTTP_PREFIX.getBytes("UTF-8"));
            out.write(nameBytes);
            out.write(MP_PARAM_BINARY_END.getBytes("UTF-8"));
            out.write(bytes);
        }

    }

    // Internal constants

    private static final String COMMANDPARAMETER_HTTP_PREFIX = "PAPI_";

    // Parameter kinds
    private static final int URL = 0;
    private static final int HEADER = 1;
    private static final int FORM = 2;

    // Multipart
    private static final String TMP_BOUNDARY = "exa@@@123***$$$";
    private static final String MP_BOUNDARY = TMP_BOUNDARY+TMP_BOUNDARY;
    private static final String MP_BODY_BEGIN = "Content-type: multipart/form-data; boundary="+MP_BOUNDARY+"\r\n\r\n";
    private static final String MP_BODY_END = "--"+MP_BOUNDARY+"--";
    /**
     * These lengths are character counts of ASCII-only strings, which equal their UTF-8 byte
     * counts.
     */
    private static final int MP_BODY_BEGIN_LENGTH = MP_BODY_BEGIN.length();
    private static final int MP_BODY_END_LENGTH = MP_BODY_END.length();
    private static final String MP_PARAM_BEGIN = "--"+MP_BOUNDARY+"\r\n";
    private static final int MP_PARAM_BEGIN_LENGTH = MP_PARAM_BEGIN.length();
    private static final String MP_PARAM_END = "\r\n";
    private static final int MP_PARAM_END_LENGTH = MP_PARAM_END.length();
    private static final String MP_PARAM_STRING_BEGIN = "Content-Disposition: form-data; name=\"";
    private static final int MP_PARAM_STRING_BEGIN_LENGTH = MP_PARAM_STRING_BEGIN.length();
    private static final String MP_PARAM_STRING_END = "\"\r\n\r\n";
    private static final int MP_PARAM_STRING_END_LENGTH = MP_PARAM_STRING_END.length();
    private static final String MP_PARAM_BINARY_BEGIN = "Content-Disposition: form-data; name=\"";
    private static final int MP_PARAM_BINARY_BEGIN_LENGTH = MP_PARAM_BINARY_BEGIN.length();
    private static final String MP_PARAM_BINARY_END = "\"\r\nContent-Transfer-Encoding: binary\r\nContent-Type: application/octet-stream\r\n\r\n";
    private static final int MP_PARAM_BINARY_END_LENGTH = MP_PARAM_BINARY_END.length();

    // Implementation

    // Constructor

    HTTPCommandParameterContainer() {
        super();
        parameters = new ArrayList();
    }

    // Length

    private int getLength() {
        // Adds body begin, every parameter (each including its own boundary and CRLF) and body
        // end, step for step as addRequestBody writes them.
        int length = MP_BODY_BEGIN_LENGTH;
        for (int i=0; i<parameters.size(); i++) {
            HTTPCommandParameter param = (HTTPCommandParameter)(parameters.get(i));
            length += param.getLength();
        }
        length += MP_BODY_END_LENGTH;
        return length;
    }

    // Data insertion

    void addParameter(String name, String value) throws PushAPIException {
        // A null value is dropped, so optional fields can be passed unconditionally and are then
        // absent from the request.
        if (value != null) {
            try {
                parameters.add(new HTTPCommandStringParameter(name, value));
            }
            catch (UnsupportedEncodingException uee) {
                // Wraps the encoding failure in the package's own exception type, so callers of
                // either overload handle a single checked exception.
                throw new UnknownErrorException(uee);
            }
        }
    }

    void addParameter(String name, byte[] bytes) throws PushAPIException {
        if (bytes != null) {
            try {
                parameters.add(new HTTPCommandBytesParameter(name, bytes));
            }
            catch (UnsupportedEncodingException uee) {
                throw new UnknownErrorException(uee);
            }
        }
    }

    // URL
    URL getURL(String baseUrl, String command)
        throws MalformedURLException
    {
        // Exactly one slash is inserted between the base URL and the command, so a base URL that
        // already ends in a slash gives a doubled slash.
        return new URL(baseUrl + '/' + command);
    }

    // Headers

    void addRequestHeader(HttpURLConnection conn)
        throws IOException
    {
        // Content-Length is fixed here from the current parameter list, so any parameter added
        // after this call makes the header disagree with the body.
        int len = getLength();
        conn.setRequestProperty("Content-Length", "" + len);
        conn.setRequestProperty("Papi-Version", "PAPI_v2.0");
        conn.setRequestProperty("Content-Type", "multipart/form-data, boundary=" + MP_BOUNDARY);
    }

    // Body
    void addRequestBody(OutputStream out)
        throws IOException
    {
        // The write order has to stay in step with getLength, since the byte total was already
        // sent as Content-Length.
        out.write(MP_BODY_BEGIN.getBytes("UTF-8"));
        for (int i=0; i<parameters.size(); i++) {
            out.write(MP_PARAM_BEGIN.getBytes("UTF-8"));
            HTTPCommandParameter param = (HTTPCommandParameter)parameters.get(i);
            param.writeTo(out);
            out.write(MP_PARAM_END.getBytes("UTF-8"));
        }
        out.write(MP_BODY_END.getBytes("UTF-8"));
    }

    //
    // Member definitions
    //

    private ArrayList parameters;
}
