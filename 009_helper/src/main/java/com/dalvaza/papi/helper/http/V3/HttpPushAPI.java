/*
 * Implements the push API over HTTP. Each remote operation creates a new HttpSender, adds
 * parameters whose names start with PAPI_, and calls processRequest with an HTTP method, this
 * instance and a command name. It then either reads the answer, closes it unread, or hands it to
 * an iterable. Connection settings are fixed by the constructors, and the base url joins protocol,
 * encoded host, port, url prefix, the version and the encoded connector name. Batch adds and
 * updates number each document's parameters by its array index, so a failing body part can be
 * traced back to its document. Session state sits in two volatile fields that the synchronized
 * start and stop methods change.
 */
package com.dalvaza.papi.helper.http.V3;

import com.dalvaza.papi.helper.CheckpointInfo;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.DocumentStatus;
import com.dalvaza.papi.helper.DocumentsPushAPIException;
import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.KeyValuesContainer;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PartContainer;
import com.dalvaza.papi.helper.Protocol;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.PushAPISessionExistsException;
import com.dalvaza.papi.helper.PushAPISessionNotFoundException;
import com.dalvaza.papi.helper.SyncedEntry;
import com.dalvaza.papi.helper.UnknownErrorException;
import com.dalvaza.papi.helper.stream.ContentInputStream;
import com.dalvaza.papi.helper.stream.ContentStreamSafe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Http implementation of PushApi.
 */
public class HttpPushAPI extends PushAPI implements IHttpPushAPI {
    /**
     * Prefix used when setting http parameters.
     */
    public final static String PREFIX_PARAMETER = "PAPI_";
    /**
     * Default url prefix.
     */
    public final static String DEFAULT_URL_PREFIX = "papi";
    /**
     * Parameter name used for checking the version of the http api.
     */
    public final static String HTTPPAPI_VERSION_KEY = "X-Papi-Version";
    /**
     * Version segment of the url path, placed between the url prefix and "/connectors". It is also
     * the constructor argument of the HttpSender that ping uses, and no other request here passes
     * it.
     */
    public final static String HTTP_PAPI_VERSION = "4";

    /**
     * Base url computed once by the main constructor and returned by getUrl; every request passes
     * this instance to processRequest.
     */
    private String url;
    private String connectorType;
    private String login;
    private String password;
    private String connectorName;
    /**
     * Starts false and can only be switched on through setAcceptAllCertificate; this class has no
     * way to switch it back off.
     */
    private boolean acceptAllCertificate = false;

    public boolean acceptAllCertificate() {
        return acceptAllCertificate;
    }

    public void setAcceptAllCertificate() {
        acceptAllCertificate = true;
    }


    /**
     * Volatile so that hasSession() and getSessionId(), which are not synchronized, see the values
     * last written by startPushSession or stopPushSession.
     */
    volatile boolean hasSession;
    volatile long sessionId;

    /**
     * Http PushApi constructor.
     *
     * @param protocol        Protocol used (http or https)
     * @param host            Host to connect to
     * @param port            Port to connect to
     * @param urlPrefix       Prefix of the path used to connect to push api
     * @param connectorName   The name of the connector
     * @param connectorType   The type of the connector
     * @param login           The login for the connection (may be null)
     * @param password        The password for the connection (may be null)
     */
    public HttpPushAPI(Protocol protocol, String host, String port, String urlPrefix, String connectorName, String connectorType, String login, String password) {
        // All other constructors delegate here, so this is the only place where the url and
        // credentials are stored.
        try {
            // Host, url prefix and connector name are URL-encoded, while the port and version are
            // not; for example, host "h", port "8080", default prefix "papi" and connector "my
            // conn" give the protocol string followed by "h:8080/papi/4/connectors/my+conn".
            // URLEncoder turns spaces into '+'.
            this.url = protocol.toString()+ URLEncoder.encode(host, "UTF-8")+ ":" + port + "/" + URLEncoder.encode(urlPrefix, "UTF-8")
                    + "/" + HTTP_PAPI_VERSION + "/connectors" + "/" + URLEncoder.encode(connectorName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this wrap only satisfies the
            // checked-exception signature of URLEncoder.encode.
            throw new RuntimeException(e);
        }
        // The raw, unencoded connector name is kept for getConnectorName; only the copy inside url
        // is encoded.
        this.connectorName = connectorName;
        this.connectorType = connectorType;
        this.login = login;
        this.password = password;
    }

    /**
     * Http PushApi constructor.
     *
     * @param protocol        Protocol used (http or https)
     * @param host            Host to connect to
     * @param port            Port to connect to
     * @param connectorName   The name of the connector
     * @param connectorType   The type of the connector
     * @param login           The login for the connection (may be null)
     * @param password        The password for the connection (may be null)
     */
    public HttpPushAPI(Protocol protocol, String host, String port, String connectorName, String connectorType, String login, String password) {
        this(protocol, host, port, DEFAULT_URL_PREFIX, connectorName, connectorType, login, password);
    }


    /**
     * Http PushApi constructor.
     *
     * @param host            Host to connect to
     * @param port            Port to connect to
     * @param urlPrefix       Prefix of the path used to connect to push api
     * @param connectorName   The name of the connector
     * @param connectorType   The type of the connector
     * @param login           The login for the connection (may be null)
     * @param password        The password for the connection (may be null)
     */
    @Deprecated
    public HttpPushAPI(String host, String port, String urlPrefix, String connectorName, String connectorType, String login, String password) {
        this(Protocol.HTTP, host, port, urlPrefix, connectorName, connectorType, login, password);
    }


    /**
     * Http PushApi constructor.
     *
     * @param host            Host to connect to
     * @param port            Port to connect to
     * @param connectorName   The name of the connector
     * @param connectorType   The type of the connector
     * @param login           The login for the connection (may be null)
     * @param password        The password for the connection (may be null)
     */
     @Deprecated
    public HttpPushAPI(String host, String port, String connectorName, String connectorType, String login, String password) {
        this(Protocol.HTTP, host, port, DEFAULT_URL_PREFIX, connectorName, connectorType, login, password);
    }

    /**
     * Turn escaped "\r" and "\n" sequences back into carriage returns and line feeds.
     *
     * @param source The string to unescape
     * @return the unescaped string
     */
    protected static String escape(String source) {
        // Reverses two-character escapes from server answers; for example, the text a\nb, with a
        // real backslash, becomes "a", a line feed, then "b". getDocumentStatusList applies it to
        // stamps.
        String result = source;
        // Each replace is a literal, non-regex substitution, so other backslash sequences in the
        // source stay as they are.
        result = result.replace("\\r", "\r");
        result = result.replace("\\n", "\n");
        return result;
    }

    public String getConnectorType() {
        return connectorType;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Reads the volatile flag without locking; the value may change right after the call if
     * another thread starts or stops a session.
     */
    public boolean hasSession() {
        return hasSession;
    }

    public long getSessionId() {
        return sessionId;
    }

    public String getUrl() {
        return url;
    }

    /* (non-Javadoc)
     * @see com.dalvaza.papi.helper.PushAPI#addDocument(com.dalvaza.papi.helper.Document)
     */
    @Override
    public void addDocument(Document document) throws PushAPIException {
        addDocumentList(new Document[] { document });
    }

    /**
     * Extract parts to a vector.
     *
     * @param doc Document to extract the parts from
     * @return A vector containing the parts from a document
     */
    protected static Vector<Part> extractParts(Document doc) {
        // Copies the part container into an indexable vector, so extractStreams and the add/update
        // loops can match part j with stream j by position.
        Vector<Part> parts = new Vector<Part>();
        for (Part part : doc.getPartContainer())
            parts.add(part);
        return parts;
    }

    /**
     * Transform a vector of parts in an array of streams.
     *
     * @param parts Vector of parts to work on
     * @return Array of streams
     * @throws IOException thrown when a stream cannot be opened
     */
    protected static ContentInputStream[] extractStreams(Vector<Part> parts) throws IOException {
        // The result array has exactly one slot per part, in the same order as the parts vector.
        ContentInputStream streams[];
        streams = new ContentInputStream[parts.size()];
        try {
            for (int i = 0; i < parts.size(); i++) {
                Part part = parts.get(i);
                ContentStreamSafe stream = part.getContentStreamSafe();
                // Each stream is opened right away, so every stream of a document is open before
                // any request is built.
                ContentInputStream input = stream.getContentInputStream();
                streams[i] = input;
            }
            return streams;
        } catch (IOException e) {
            // On failure the streams opened so far are closed before rethrowing; the slots not yet
            // filled are null, and closeStreams skips them.
            closeStreams(streams);
            throw e;
        }
    }

    /**
     * Close array of streams.
     *
     * @param streams Array of streams to close
     */
    protected static void closeStreams(ContentInputStream[] streams) {
        // Closes streams on a best-effort basis: null slots are skipped, and an IOException from
        // one stream does not stop the others from being closed.
        for (ContentInputStream stream : streams) {
            if (stream == null)
                continue;
            try {
                stream.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Rethrow a bodypart exception as a document push api exception.
     *
     * @param title Name of the operation
     * @param e Bodypart exception
     * @param documents List of documents involved
     * @throws DocumentsPushAPIException when the failing part name identifies one of the documents
     */
    protected static void rethrowDocumentsPushAPIException(String title, HttpSender.BodyPartPushAPIException e, Document[] documents) throws DocumentsPushAPIException {
        // Maps a failed body part back to a document through its name; for example,
        // "PAPI_3:part_bytes:body" yields the digits "3" and therefore documents[3].
        String part = e.getPartName();
        // Finds the first colon, which ends the numeric document index that addDocumentList and
        // updateDocumentList put right after the prefix.
        int dot = part.indexOf(':');
        int prefLen = PREFIX_PARAMETER.length();
        // If the part name lacks the prefix or a colon, or the text between them is not a number,
        // the method returns without throwing and the caller carries on as if the request had
        // succeeded.
        if (part.startsWith(PREFIX_PARAMETER) && dot != -1) {
            String snum = part.substring(prefLen, dot);
            try {
                int num = Integer.parseInt(snum);
                DocumentsPushAPIException dp = new DocumentsPushAPIException(title + " error");
                // The cause of the body-part exception is attached to the document at the decoded
                // index, so the index must refer to the caller's original array.
                dp.add(documents[num], (Exception)e.getCause());
                dp.fillInStackTrace();
                throw dp;
            } catch (NumberFormatException fe) {
             // ignore
            }
        }
    }

    /* (non-Javadoc)
     * @see com.dalvaza.papi.helper.PushAPI#addDocumentList(com.dalvaza.papi.helper.Document[])
     */
    @Override
    public void addDocumentList(Document[] documents) throws PushAPIException {
        // One sender gathers the parameters of every document, and the whole batch goes out as a
        // single add_documents request.
        HttpSender sender = new HttpSender();
        // Collects documents whose streams could not be opened; it is thrown only after the
        // request for the remaining documents has been sent.
        DocumentsPushAPIException errors = new DocumentsPushAPIException("addDocumentList errors");

        // A null array is rejected before any stream is opened, so nothing needs to be closed at
        // this point.
        if (documents == null) {
            throw new PushAPIException("addDocumentList: null documents");
        }

        // Keeps every stream opened for the batch, so the finally block can close all of them
        // whether the request succeeds, fails, or a null document stops the loop.
        Vector<ContentInputStream> allStreams = new Vector<ContentInputStream>();
        try {
            // Parameter names use i, the document's position in the caller's array, even when
            // earlier documents were skipped, so index gaps can occur and the names still match
            // what rethrowDocumentsPushAPIException looks up.
            for (int i=0; i<documents.length; ++i) {
                Document doc = documents[i];
                if (doc == null)
                    throw new PushAPIException("addDocumentList: null document at index " + i);

                // open streams
                Vector<Part> parts = extractParts(doc);
                ContentInputStream streams[];
                try {
                    streams = extractStreams(parts);
                } catch (IOException e) {
                    // A document whose parts cannot all be opened is recorded and left out of the
                    // request; extractStreams has already closed its partial streams.
                    errors.add(doc, e, false);
                    streams = null;
                }
                if (streams == null)
                    continue;
                // Streams are registered for closing before any parameter uses them, so even a
                // failure later in the loop does not leave them open.
                for (ContentInputStream stream : streams) {
                    allStreams.add(stream);
                }

                // Document URI
                sender.addParameter(new HttpSender.HTTPCommandStringParameter(PREFIX_PARAMETER + i + ":uri", doc.getUri()));
                // Document stamp
                if (doc.getStamp() != null)
                    sender.addParameter(new HttpSender.HTTPCommandStringParameter(PREFIX_PARAMETER + i + ":stamp", doc.getStamp()));
                // Document metas
                for (Meta meta : doc.getMetaContainer()) {
                    // Each meta becomes its own parameter, named PAPI_<i>:meta:<name>; for
                    // example, meta "title" of document 0 is sent as PAPI_0:meta:title.
                    sender.addParameter(new HttpSender.HTTPCommandStringParameter(
                            PREFIX_PARAMETER + i + ":meta:" + meta.getName(),
                            meta.getValue()));
                }
                // Document directives
                KeyValuesContainer<String, String> documentDirectives = doc.getDirectiveContainer();
                // A directive key can carry several values, and each non-null value is added as a
                // separate parameter with the same name.
                for (Map.Entry<String, List<String>> directive : documentDirectives) {
                    for (String directiveValue : directive.getValue()) {
                        // Null directive values are dropped instead of being sent.
                        if (directiveValue == null) {
                            continue;
                        }
                        HttpSender.HTTPCommandStringParameter p = new HttpSender.HTTPCommandStringParameter(
                                PREFIX_PARAMETER + i + ":directive:" + directive.getKey(),
                                directiveValue);
                        sender.addParameter(p);
                    }
                }
                // Parts
                for (int j=0; j < parts.size(); j++) {
                    // parts and streams share their order from extractParts and extractStreams, so
                    // index j pairs a part with its own stream.
                    Part part = parts.get(j);
                    ContentInputStream stream = streams[j];
                    // Only a non-null stream is attached as part_bytes, but the part's directives
                    // are still sent either way.
                    if (stream != null) {
                        HttpSender.HTTPCommandStreamParameter hStream = new HttpSender.HTTPCommandStreamParameter(
                                PREFIX_PARAMETER + i + ":part_bytes:" + part.getName(),
                                stream);
                        sender.addParameter(hStream);
                    }
                    // Part directive names nest the part name before the key, for example
                    // PAPI_0:part_directive:body:mime for key "mime" of part "body" in document 0.
                    KeyValuesContainer <String, String>partDirectives = part.getDirectiveContainer();
                    for (Map.Entry<String, List<String>> directive : partDirectives) {
                        for (String propertyValue : directive.getValue()) {
                            if (propertyValue == null) {
                                continue;
                            }
                            HttpSender.HTTPCommandStringParameter p = new HttpSender.HTTPCommandStringParameter(
                                    PREFIX_PARAMETER + i + ":part_directive:" + part.getName() + ":" +  directive.getKey(),
                                    propertyValue);
                            sender.addParameter(p);
                        }
                    }
                }
            }

            // The request is sent only once all parameters are built; the answer body is not read,
            // only closed.
            try {
                // Each stream parameter is handed to the sender, which consumes it during this
                // call; the streams are closed afterwards in the finally block.
                InputStream answer = sender.processRequest(HttpSender.HttpMethod.POST,this, "add_documents");
                try {
                    answer.close();
                } catch (IOException e) {
                    throw new UnknownErrorException(e);
                }
            } catch (HttpSender.BodyPartPushAPIException e) {
                // A body-part failure is mapped to a per-document exception when its part name can
                // be decoded; otherwise this catch lets the method continue.
                rethrowDocumentsPushAPIException("add_documents", e, documents);
            }
        } finally {
            // Runs after the request or after any exception, so the streams of every included
            // document are closed exactly once here.
            closeStreams(allStreams.toArray(new ContentInputStream[0]));
        }
        // Open failures are reported only after the other documents were sent and all streams were
        // closed.
        if (errors.size() != 0) {
            throw errors;
        }
    }


    /* (non-Javadoc)
     * @see com.dalvaza.papi.helper.PushAPI#clearAllCheckpoints()
     */
    @Override
    public void clearAllCheckpoints() throws PushAPIException {
        HttpSender sender;
        InputStream answer;
        sender = new HttpSender();
        // Takes no parameters; the answer is only closed, and a close failure is wrapped as
        // UnknownErrorException.
        answer = sender.processRequest(HttpSender.HttpMethod.POST,this, "clear_all_checkpoints");
        try {
            answer.close();
        } catch(IOException e) {
            throw new UnknownErrorException(e);
        }
    }

    @Override
    public void clearCheckpoints(String namePrefix) throws PushAPIException {
        HttpSender sender = new HttpSender();
        // The prefix is sent as given; this method does not check it for null or emptiness.
        sender.addParameter(new HttpSender.HTTPRequestParameter(PREFIX_PARAMETER + "prefix", namePrefix));
        InputStream answer = sender.processRequest(HttpSender.HttpMethod.POST, this, "clear_checkpoints");
        try {
            answer.close();
        } catch(IOException e) {
            throw new UnknownErrorException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.dalvaza.papi.helper.PushAPI#countSyncedEntries(java.lang.String, com.dalvaza.papi.helper.EnumerationMode)
     */
    @Override
    public long countSyncedEntries(String rootPath, EnumerationMode mode) throws PushAPIException {
        HttpSender sender = new HttpSender();
        InputStream answer;

        // Sends rootPath and mode as request parameters; the mode is sent as its toString() form.
        sender.addParameter(new HttpSender.HTTPRequestParameter(PREFIX_PARAMETER + "rootPath", rootPath));
        sender.addParameter(new HttpSender.HTTPRequestParameter(PREFIX_PARAMETER + "mode", mode.toString()));
        answer = sender.processRequest(HttpSender.HttpMethod.GET,this, "count_synced_entries");
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(answer, "UTF-8"));
            // Only the first line of the answer is read and must be a decimal long; a missing line
            // or non-numeric text makes parseLong fail, and the catch below wraps that failure.
            long result = Long.parseLong(reader.readLine());
            reader.close();
            answer.close();
            return result;
        } catch (Exception e) {
            // Catches every Exception, so read, parse and close failures all reach the caller as
            // UnknownErrorException.
            throw new UnknownErrorException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.dalvaza.papi.helper.PushAPI#deleteDocument(java.lang.String)
     */
    @Override
    public void deleteDocument(String uri) throws PushAPIException {
        deleteDocumentList(new String[] { uri });
    }


    /**
     * Selects the parameter kind: true yields a command string parameter, false a request
     * parameter. The list methods pass true when more than one value is sent.
     */
    private static HttpSender.HTTPParameter buildHTTPParameter(boolean usePost, String name, String value) throws PushAPIException {
        if (usePost) {
            return new HttpSender.HTTPCommandStringParameter(name, value);
        } else {
            return new HttpSender.HTTPRequestParameter(name, value);
        }
    }

    /* (non-Javadoc)
     * @see com.dalvaza.papi.helper.PushAPI#deleteDocumentList(java.lang.String[])
     */
    @Override
    public void deleteDocumentList(String[] uris) throws PushAPIException {
        // A single URI is sent as a request parameter and two or more as command string
        // parameters; the HTTP method is POST in both cases.
        boolean usePost = (uris.length > 1);
        HttpSender sender = new HttpSender();
        // Each URI adds one more parameter with the same name PAPI_uri, so the server receives
        // them as repeated values.
        for (String uri : uris) {
            sender.addParameter(buildHTTPParameter(usePost, PREFIX_PARAMETER + "uri", uri));
        }

        InputStream answer = sender.processRequest(HttpSender.HttpMethod.POST,this, "delete_documents");
        try {
            answer.close();
        } catch (IOException e) {
            throw new UnknownErrorException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.dalvaza.papi.helper.PushAPI#deleteDocumentList(int[], int[])
     */
    @Override
    public void deleteDocumentList(int[] dids, int[] slices) throws PushAPIException {
        // Uses the same parameter-kind rule as the URI form, based on the number of dids.
        boolean usePost = (dids.length > 1);
        HttpSender sender = new HttpSender();
        // slices is read in parallel with dids, so it must have at least dids.length entries; for
        // example, dids {7, 9} with slices {0, 1} send did 7 with slice 0, then did 9 with slice
        // 1.
        for (int i=0; i<dids.length; i++) {
            sender.addParameter(buildHTTPParameter(usePost, PREFIX_PARAMETER + "did", Integer.toString(dids[i])));
            sender.addParameter(buildHTTPParameter(usePost, PREFIX_PARAMETER + "slice", Integer.toString(slices[i])));
        }

        InputStream answer = sender.processRequest(HttpSender.HttpMethod.POST, this, "delete_documents");
        try {
            answer.close();
        } catch (IOException e) {
            throw new UnknownErrorException(e);
        }
    }


    /* (non-Javadoc)
     * @see com.dalvaza.papi.helper.PushAPI#deleteDocumentRootPath(java.lang.String, boolean)
     */
    @Override
    public void deleteDocumentRootPath(String rootPath, boolean recursive) throws PushAPIException {
        HttpSender sender = new HttpSender();
        InputStream answer;

        sender.addParameter(new HttpSender.HTTPRequestParameter(PREFIX_PARAMETER + "rootPath", rootPath));
        // The boolean is sent as the literal text "true" or "false".
        sender.addParameter(new HttpSender.HTTPRequestParameter(PREFIX_PARAMETER + "recursive", recursive?"true":"false"));
        answer = sender.processRequest(HttpSender.HttpMethod.POST,this, "delete_documents_root_path");
        try {
            answer.close();
        } catch(Exception e) {
            throw new UnknownErrorException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.dalvaza.papi.helper.PushAPI#getDocumentDidsAndSlices(java.lang.String[])
     */
    @Override
    public Document.DidAndSlice[] getDocumentDidsAndSlices(String[] uris) throws PushAPIException {
        HttpSender sender = new HttpSender();
        for (int i=0; i<uris.length; i++) {
            // Always uses command string parameters, whatever the number of URIs.
            sender.addParameter(buildHTTPParameter(true, PREFIX_PARAMETER + "uri", uris[i]));
        }

        InputStream answer = sender.processRequest(HttpSender.HttpMethod.POST, this, "get_dids");
        try {
            List<Document.DidAndSlice> ret = new ArrayList<Document.DidAndSlice>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(answer, "UTF-8"));
            while(true) {
                String line= reader.readLine();
                if (line == null)
                    break;
                // Each answer line must hold exactly two space-separated fields, did then slice;
                // for example, "42 3" gives did 42 and slice 3. Any other shape throws
                // UnknownErrorException.
                String chunks[] = line.split(" ");
                if (chunks.length != 2)
                    throw new UnknownErrorException("Unexpected answer to getDocumentDidsAndSlice: " + line);
                // Results follow the order of the answer lines; this method does not check that
                // their number matches uris.length.
                ret.add(new Document.DidAndSlice(Long.parseLong(chunks[0]),Integer.parseInt(chunks[1])));
            }
            answer.close();

            return ret.toArray(new Document.DidAndSlice[0]);
        } catch (IOException e) {
            throw new UnknownErrorException(e);
        }
    }

    /**
     * Basic wrapper for CheckpointInfo iterators.
     *
     */
    public static class CheckpointInfoIterable implements Iterable<CheckpointInfo> {
        /**
         * Answer stream that is passed to the iterator when it is created.
         */
        private InputStream stream;
        /**
         * Created lazily by iterator(); it stays null until the first call.
         */
        private HttpCheckpointIterator it;

        /**
         * CheckpointInfoIterable constructor.
         *
         * @param stream Stream to use for backend
         */
        protected CheckpointInfoIterable(InputStream stream) {
            this.stream=stream;
            it=null;
        }

        @Override
        public Iterator<CheckpointInfo> iterator() {
            try {
                // Only one iterator is ever built; later calls return that same object, so a
                // second loop resumes where the first one stopped instead of starting over.
                if(it==null) {
                    it=new HttpCheckpointIterator(stream);
                }
                return it;
            } catch(Exception e) {
                // ignore
            }
            // Reached only when building the iterator throws; the caller then gets null instead of
            // an exception.
            return null;
        }

        /**
         * Acts only on the iterator, so it has an effect only after iterator() has been called.
         */
        public void close() {
            if(it!=null) {
                try {
                    it.close();
                } catch(Exception e) {
                    // ignore
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.dalvaza.papi.helper.PushAPI#enumerateCheckpointInfo()
     */
    @Override
    public Iterable<CheckpointInfo> enumerateCheckpointInfo() throws PushAPIException {
        HttpSender sender = new HttpSender();
        // The answer is not read or closed here; the returned iterable holds the open stream.
        InputStream answer = sender.processRequest(HttpSender.HttpMethod.GET, this, "enumerate_checkpoints_info");
        // The caller walks the checkpoints through the iterable and closes the stream through its
        // close().
        return new CheckpointInfoIterable(answer);
    }


    /**
     * Basic wrapper for the SyncedEntries iterators.
     *
     */
    public static class SyncedEntriesIterable implements Iterable<SyncedEntry> {
        /**
         * Answer stream that is passed to the iterator when it is created.
         */
        private InputStream stream;
        private HttpSyncedEntriesIterator it;

        /**
         * SyncedEntriesIterable constructor.
         *
         * @param stream Stream to use for backend
         */
        protected SyncedEntriesIterable(InputStream stream) {
            this.stream=stream;
            it=null;
        }

        /**
         * Same lazy single-iterator rule as CheckpointInfoIterable: repeated calls return one
         * shared iterator, or null if it could not be built.
         */
        @Override
        public Iterator<SyncedEntry> iterator() {
            try {
                if(it==null) {
                    it=new HttpSyncedEntriesIterator(stream);
                }
                return it;
            } catch(Exception e) {
                // ignore
            }
            return null;
        }

        /**
         * Closes the iterator only if one was created.
         */
        public void close() {
            if(it!=null) {
                try {
                    it.close();
                } catch(Exception e) {
                    // ignore
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.dalvaza.papi.helper.PushAPI#enumerateSyncedEntries(java.lang.String, com.dalvaza.papi.helper.EnumerationMode)
     */
    @Override
    public Iterable<SyncedEntry> enumerateSyncedEntries(String rootPath, EnumerationMode mode) throws PushAPIException {
        HttpSender sender = new HttpSender();
        InputStream answer;

        // Same parameters as countSyncedEntries, but the answer is streamed as entries instead of
        // parsed as a count.
        sender.addParameter(new HttpSender.HTTPRequestParameter(PREFIX_PARAMETER + "rootPath", rootPath));
        sender.addParameter(new HttpSender.HTTPRequestParameter(PREFIX_PARAMETER + "mode", mode.toString()));
        answer = sender.processRequest(HttpSender.HttpMethod.GET,this, "enumerate_synced_entries");

        // The answer stream stays open inside the returned iterable until the caller closes it.
        return new SyncedEntriesIterable(answer);
    }

    /* (non-Javadoc)
     * @see com.dalvaza.papi.helper.PushAPI#getCheckpoint(java.lang.String)
     */
    @Override
    public String getCheckpoint(String name) throws PushAPIException {
        HttpSender sender = new HttpSender();
        InputStream answer;

        // The checkpoint name is sent as a request parameter on a GET.
        sender.addParameter(new HttpSender.HTTPRequestParameter(PREFIX_PARAMETER + "name", name));
        answer = sender.processRequest(HttpSender.HttpMethod.GET,this, "get_checkpoint");
        String result;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(answer, "UTF-8"));
            // Only the first answer line is read; an empty answer gives null here.
            result = reader.readLine();
            reader.close();
            answer.close();
        } catch (Exception e) {
            throw new UnknownErrorException(e);
        }
        // A missing line becomes the empty string, so callers never receive null.
        if (result == null)
            result = "";
        return result;
    }

    /* (non-Javadoc)
     * @see com.dalvaza.papi.helper.PushAPI#getDocumentStatus(java.lang.String)
     */
    @Override
    public DocumentStatus getDocumentStatus(String uri) throws PushAPIException {
        // Wraps the single URI in a one-element list and returns the one status produced for it.
        DocumentStatus []result = getDocumentStatusList(new String [] {uri});
        return result[0];
    }

    /* (non-Javadoc)
     * @see com.dalvaza.papi.helper.PushAPI#getDocumentStatusList(java.lang.String[])
     */
    @Override
    public DocumentStatus[] getDocumentStatusList(String [] uris) throws PushAPIException {
        // Parameter kind follows buildHTTPParameter: one URI gives a request parameter, several
        // give command string parameters; the method is GET in both cases.
        boolean usePost = (uris.length>1);
        ArrayList<DocumentStatus> result = new ArrayList<DocumentStatus>(uris.length);
        HttpSender sender = new HttpSender();
        for (String uri : uris) 
            sender.addParameter(buildHTTPParameter(usePost, PREFIX_PARAMETER + "uri", uri));

        InputStream answer = sender.processRequest(HttpSender.HttpMethod.GET,this, "get_documents_status");
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(answer, "UTF-8"));
            // Reads exactly one line per requested URI, in request order; a missing line makes
            // readLine return null and the access that follows fails, which the catch below wraps.
            for (int i = 0;i < uris.length;i++) {
                String statusLine = reader.readLine();
                // A leading 'D' marks a document that exists; any other first character is treated
                // as not existing. In both cases the URI starts at offset 2.
                boolean dsExist= statusLine.charAt(0) == 'D';
                String dsStamp;
                String dsUri;
                if (dsExist) {
                    // The stamp begins after the first space found from offset 2; for "D a%2Fb
                    // 123", that space is at 7, so the stamp is "123".
                    int stampIndex = statusLine.indexOf(" ", 2) + 1;
                    dsStamp = escape(statusLine.substring(stampIndex));
                    // The URI lies between offset 2 and the space before the stamp; in the
                    // example, "a%2Fb" decodes to "a/b".
                    dsUri = URLDecoder.decode(statusLine.substring(2, stampIndex - 1), "UTF-8");
                } else {
                    // Lines without 'D' hold only the encoded URI, and the stamp is set to empty.
                    dsUri = URLDecoder.decode(statusLine.substring(2), "UTF-8");
                    dsStamp = "";
                }
                result.add(new DocumentStatus(dsUri,dsStamp,dsExist));
            }
            reader.close();
            answer.close();
        } catch (Exception e) {
            throw new UnknownErrorException(e);
        }
        return result.toArray(new DocumentStatus[result.size()]);
    }

    /* (non-Javadoc)
     * @see com.dalvaza.papi.helper.PushAPI#ping()
     */
    @Override
    public void ping() throws PushAPIException {
        // The only sender here built with the version string.
        HttpSender sender = new HttpSender(HTTP_PAPI_VERSION);
        InputStream answer;

        answer = sender.processRequest(HttpSender.HttpMethod.GET,this, "ping");
        try {
            answer.close();
        } catch(Exception e) {
            throw new UnknownErrorException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.dalvaza.papi.helper.PushAPI#setCheckpoint(java.lang.String, java.lang.String, boolean)
     */
    @Override
    public BigInteger setCheckpoint(String value, String name, boolean sync) throws PushAPIException {
        HttpSender sender = new HttpSender();
        InputStream answer;

        // The checkpoint value is sent as a command string parameter, while name and sync go as
        // request parameters.
        sender.addParameter(new HttpSender.HTTPCommandStringParameter(PREFIX_PARAMETER + "checkpoint", value));
        sender.addParameter(new HttpSender.HTTPRequestParameter(PREFIX_PARAMETER + "name", name));
        sender.addParameter(new HttpSender.HTTPRequestParameter(PREFIX_PARAMETER + "sync", sync ? "true" : "false"));
        answer = sender.processRequest(HttpSender.HttpMethod.POST, this, "set_checkpoint");
        String result;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(answer, "UTF-8"));
            // The first line of the answer carries the serial that setCheckpoint returns.
            result = reader.readLine();
            reader.close();
            answer.close();
        } catch (Exception e) {
            throw new UnknownErrorException(e);
        }
        // The serial is parsed as an arbitrary-size decimal integer, so it is not limited to the
        // range of a long.
        return new BigInteger(result);
    }

    /* (non-Javadoc)
     * @see com.dalvaza.papi.helper.PushAPI#updateDocument(com.dalvaza.papi.helper.Document, java.lang.String[])
     */
    @Override
    public void updateDocument(Document doc, String[] fields) throws PushAPIException {
        // Wraps the document and its field list into parallel one-element arrays.
        updateDocumentList(new Document [] {doc}, new String[][] {fields});
    }

    /* (non-Javadoc)
     * @see com.dalvaza.papi.helper.PushAPI#updateDocumentList(com.dalvaza.papi.helper.Document[], java.lang.String[][])
     */
    @Override
    public void updateDocumentList(Document[] documents, String[][] fieldsList) throws PushAPIException {
        // Builds one update_documents request with the same parameter layout as addDocumentList,
        // plus one field directive per entry of fieldsList[i].
        HttpSender sender = new HttpSender();
        DocumentsPushAPIException errors = new DocumentsPushAPIException("addDocumentList errors");

        if (documents == null) {
            throw new PushAPIException("addDocumentList: null documents");
        }

        Vector<ContentInputStream> allStreams = new Vector<ContentInputStream>();
        try {
            // fieldsList is indexed by the same i as documents, so it must have an entry for every
            // document that is not skipped.
            for (int i=0; i<documents.length; ++i) {
                Document doc = documents[i];
                if (doc == null)
                    throw new PushAPIException("addDocumentList: null document at index " + i + "/" + documents.length);

                // open streams
                Vector<Part> parts = extractParts(doc);
                ContentInputStream streams[];
                try {
                    streams = extractStreams(parts);
                } catch (IOException e) {
                    errors.add(doc, e, false);
                    streams = null;
                }
                if (streams == null)
                    continue;
                for (ContentInputStream stream : streams) {
                    allStreams.add(stream);
                }

                // Document URI
                sender.addParameter(new HttpSender.HTTPCommandStringParameter(PREFIX_PARAMETER + i + ":uri", doc.getUri()));
                // Document stamp
                if (doc.getStamp() != null)
                    sender.addParameter(new HttpSender.HTTPCommandStringParameter(PREFIX_PARAMETER + i + ":stamp", doc.getStamp()));
                // Document metas
                for (Meta meta : doc.getMetaContainer()) {
                    sender.addParameter(new HttpSender.HTTPCommandStringParameter(
                            PREFIX_PARAMETER + i + ":meta:" + meta.getName(),
                            meta.getValue()));
                }
                // Document directives
                KeyValuesContainer<String, String> documentDirectives = doc.getDirectiveContainer();
                for (Map.Entry<String, List<String>> directive : documentDirectives) {
                    for (String directiveValue : directive.getValue()) {
                        if (directiveValue == null) {
                            continue;
                        }
                        HttpSender.HTTPCommandStringParameter p = new HttpSender.HTTPCommandStringParameter(
                                PREFIX_PARAMETER + i + ":directive:" + directive.getKey(),
                                directiveValue);
                        sender.addParameter(p);
                    }
                }
                // Document fields
                for (String fieldValue: fieldsList[i]) {
                    // Each field name is sent as another value of PAPI_<i>:directive:field; unlike
                    // the directive values above, these are not checked for null.
                    HttpSender.HTTPCommandStringParameter p = new HttpSender.HTTPCommandStringParameter(
                            PREFIX_PARAMETER + i + ":directive:field",
                            fieldValue);
                    sender.addParameter(p);
                }
                // Parts
                for (int j=0; j < parts.size(); j++) {
                    Part part = parts.get(j);
                    // Part j is paired with its own stream in the same way as in addDocumentList.
                    ContentInputStream stream = streams[j];
                    if (stream != null) {
                        HttpSender.HTTPCommandStreamParameter hStream = new HttpSender.HTTPCommandStreamParameter(
                                PREFIX_PARAMETER + i + ":part_bytes:" + part.getName(),
                                stream);
                        sender.addParameter(hStream);
                    }
                    KeyValuesContainer <String, String>partDirectives = part.getDirectiveContainer();
                    for (Map.Entry<String, List<String>> directive : partDirectives) {
                        for (String propertyValue : directive.getValue()) {
                            if (propertyValue == null) {
                                continue;
                            }
                            HttpSender.HTTPCommandStringParameter p = new HttpSender.HTTPCommandStringParameter(
                                    PREFIX_PARAMETER + i + ":part_directive:" + part.getName() + ":" +  directive.getKey(),
                                    propertyValue);
                            sender.addParameter(p);
                        }
                    }
                }
            }

            // Sent once all documents are processed; the answer is only closed.
            try {
                InputStream answer = sender.processRequest(HttpSender.HttpMethod.POST,this, "update_documents");
                try {
                    answer.close();
                } catch (IOException e) {
                    throw new UnknownErrorException(e);
                }
            } catch (HttpSender.BodyPartPushAPIException e) {
                // Decodes the failing part name back to an index into documents, as in
                // addDocumentList.
                rethrowDocumentsPushAPIException("update_documents", e, documents);
            }
        } finally {
            // Closes every stream opened for the batch, whether the request succeeded or not.
            closeStreams(allStreams.toArray(new ContentInputStream[0]));
        }
        if (errors.size() != 0) {
            throw errors;
        }
    }

    /* (non-Javadoc)
     * @see com.dalvaza.papi.helper.PushAPI#updateDocumentMetas(java.lang.String, java.lang.String, com.dalvaza.papi.helper.MetaContainer)
     */
    @Override
    public void updateDocumentMetas(
            String uri,
            String stamp,
            MetaContainer metaContainer) throws PushAPIException {
        // Wraps one URI, stamp and meta container into parallel one-element arrays.
        updateDocumentMetasList(new String[] {uri}, new String[] {stamp}, new MetaContainer[] {metaContainer});
    }

    /* (non-Javadoc)
     * @see com.dalvaza.papi.helper.PushAPI#updateDocumentMetasList(java.lang.String[], java.lang.String[], com.dalvaza.papi.helper.MetaContainer[])
     */
    @Override
    public void updateDocumentMetasList(
            String[] uriList,
            String[] stampList,
            MetaContainer[] metaContainerList
            ) throws PushAPIException {
        // The three input arrays are read in parallel, so stampList and metaContainerList must be
        // at least as long as uriList.
        Document []docs = new Document[uriList.length];
        String [][]fields = new String[uriList.length][];

        for (int i = 0;i < uriList.length;i++) {
            MetaContainer mc = metaContainerList[i];
            // Each synthetic document gets an empty part container, so updateDocumentList sends no
            // part bytes or part directives for it.
            docs[i] = new Document(uriList[i], stampList[i], new PartContainer(), mc);
            // Metas can repeat a name; the set keeps each field name only once.
            Set<String> seenField = new HashSet<String>();
            List<String> dedupFields = new ArrayList<String>();

            // Keeps the first-seen order; for example, metas title, author, title give the fields
            // [title, author].
            for (Meta meta : mc) {
                String name = meta.getName();
                if (!seenField.contains(name)) {
                    seenField.add(name);
                    dedupFields.add(name);
                }
            }
            fields[i] = dedupFields.toArray(new String[0]);
        }
        // The deduplicated names become the fields to update, and the metas themselves travel as
        // meta parameters.
        updateDocumentList(docs, fields);
    }

    /* (non-Javadoc)
     * @see com.dalvaza.papi.helper.PushAPI#areDocumentsSearchable(java.math.BigInteger)
     */
    @Override
    public boolean areDocumentsSearchable(BigInteger serial) throws PushAPIException {
        HttpSender sender = new HttpSender();
        InputStream answer;

        // The serial is sent in decimal form as produced by BigInteger.toString().
        sender.addParameter(new HttpSender.HTTPRequestParameter(PREFIX_PARAMETER + "serial", serial.toString()));
        answer = sender.processRequest(HttpSender.HttpMethod.POST, this, "are_documents_searchable");
        String result;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(answer, "UTF-8"));
            result = reader.readLine();
            reader.close();
            answer.close();
        } catch(Exception e) {
            throw new UnknownErrorException(e);
        }
        // Only the text "true", in any letter case, counts as searchable; any other first line
        // gives false.
        return result.equalsIgnoreCase("true");
    }

    /* (non-Javadoc)
     * @see com.dalvaza.papi.helper.PushAPI#triggerIndexingJob()
     */
    @Override
    public void triggerIndexingJob() throws PushAPIException {
        HttpSender sender = new HttpSender();
        InputStream answer;

        // Takes no parameters, unlike triggerIndexingJobWhenIdle, which calls the same command
        // with wait_idle set.
        answer = sender.processRequest(HttpSender.HttpMethod.GET,this, "trigger_indexing_job");
        try {
            answer.close();
        } catch(Exception e) {
            throw new UnknownErrorException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.dalvaza.papi.helper.PushAPI#triggerIndexingJobWhenIdle()
     */
    @Override
    public void triggerIndexingJobWhenIdle() throws PushAPIException {
        HttpSender sender = new HttpSender();
        // Same command as triggerIndexingJob, plus PAPI_wait_idle=true.
        sender.addParameter(new HttpSender.HTTPRequestParameter(PREFIX_PARAMETER + "wait_idle", Boolean.toString(true)));
        InputStream answer = sender.processRequest(HttpSender.HttpMethod.GET,this, "trigger_indexing_job");
        try {
            answer.close();
        } catch(Exception e) {
            throw new UnknownErrorException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.dalvaza.papi.helper.PushAPI#sync()
     */
    @Override
    public void sync() throws PushAPIException {
        HttpSender sender = new HttpSender();
        // Takes no parameters; the answer is only closed.
        InputStream answer = sender.processRequest(HttpSender.HttpMethod.GET,this, "sync");
        try {
            answer.close();
        } catch(Exception e) {
            throw new UnknownErrorException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.dalvaza.papi.helper.PushAPI#getConnectorName()
     */
    @Override
    public String getConnectorName() {
        return connectorName;
    }

    /* (non-Javadoc)
     * @see com.dalvaza.papi.helper.PushAPI#startPushSession()
     */
    @Override
    public synchronized void startPushSession() throws PushAPIException {
        // Checked while holding the lock, so two threads cannot both start a session; the
        // exception message is the current session id.
        if (hasSession)
            throw new PushAPISessionExistsException("" + sessionId);

        HttpSender sender = new HttpSender();
        // The session id comes from the server rather than being created locally.
        InputStream answer = sender.processRequest(HttpSender.HttpMethod.GET,this, "get_current_session_id");
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(answer, "UTF-8"));
            // The first answer line must be a decimal long; any failure to read or parse is
            // wrapped below.
            sessionId = Long.parseLong(reader.readLine());
            reader.close();
            answer.close();
        } catch(Exception e) {
            throw new UnknownErrorException(e);
        }

        // Set only after the id was parsed, so a failed start leaves hasSession false and
        // startPushSession can be tried again.
        hasSession = true;
    }

    /* (non-Javadoc)
     * @see com.dalvaza.papi.helper.PushAPI#stopPushSession(boolean)
     */
    @Override
    public synchronized void stopPushSession(boolean releaseConnections)
            throws PushAPIException {
        // Stopping without a started session throws instead of being ignored.
        if (!hasSession)
            throw new PushAPISessionNotFoundException("no session was previously created");

        // Only local state is reset, and no request is sent; the id goes back to 0, the same value
        // an instance has before any session starts.
        hasSession = false;
        sessionId = 0;
    }
}
