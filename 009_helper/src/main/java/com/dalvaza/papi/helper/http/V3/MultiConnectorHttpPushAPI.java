/*
 * Talks to a remote push API over HTTP on behalf of named connectors, turning each operation into
 * one request and, where needed, parsing the UTF-8 text reply. Remote operations build a fresh
 * HttpSender, add named "PAPI_" parameters (URL request parameters, or string and stream body
 * parameters), call processRequest with a command name and this instance, then either close the
 * returned stream or read its lines. Batch add and update encode every document under an index
 * prefix "PAPI_<i>:", so a server error that names a body part can be traced back to the document
 * at that index. Part content streams are opened before the request and closed in a finally once
 * it has run. Session state lives in two volatile fields that only the synchronized start and stop
 * methods change. Enumerations return lazy iterables over the still-open reply, and the caller
 * must close them.
 */
package com.dalvaza.papi.helper.http.V3;

import com.dalvaza.papi.helper.CheckpointInfo;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.Document.DidAndSlice;
import com.dalvaza.papi.helper.DocumentStatus;
import com.dalvaza.papi.helper.DocumentsPushAPIException;
import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.KeyValuesContainer;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.MultiConnectorPushAPI;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PartContainer;
import com.dalvaza.papi.helper.Protocol;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.PushAPISessionExistsException;
import com.dalvaza.papi.helper.PushAPISessionNotFoundException;
import com.dalvaza.papi.helper.SyncedEntry;
import com.dalvaza.papi.helper.UnknownErrorException;
import com.dalvaza.papi.helper.http.V3.HttpSender.BodyPartPushAPIException;
import com.dalvaza.papi.helper.http.V3.HttpSender.HTTPCommandStreamParameter;
import com.dalvaza.papi.helper.http.V3.HttpSender.HTTPCommandStringParameter;
import com.dalvaza.papi.helper.http.V3.HttpSender.HTTPParameter;
import com.dalvaza.papi.helper.http.V3.HttpSender.HTTPRequestParameter;
import com.dalvaza.papi.helper.stream.ContentInputStream;
import com.dalvaza.papi.helper.stream.ContentStreamSafe;
import com.dalvaza.papi.helper.utils.NDocEncoder;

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

/** This class is responsible to handle interactions with an instance of
 * a multi-connectors powered HTTP PAPI.
 * 
 *  All the PAPI calls are done by delegating to an HttpSender object.
 *  For each HTTP PAPI request, an HttpSender object is mainly used to
 *  callback on the http server and to return results by parsing the
 *  http text flux.
 * 
 */

public class MultiConnectorHttpPushAPI extends MultiConnectorPushAPI implements IHttpPushAPI {

    // The base url of the connectors
    private String url;
    // The connector type.
    private final String connectorType;
    // The authentication parameters
    private final String login;
    /**
     * Exposed through getPassword() alongside the login, since this class itself never puts
     * credentials into a request.
     */
    private final String password;
    // whether all certificate should be accepted
    private boolean acceptAllCertificate = false;
    /** Should the document support N-doc compaction. N-doc compaction allows to put
     * meta-data within the document content. */
    private final boolean ndocCompaction;
    /**
     * Read without a lock by hasSession(), written only inside the synchronized startPushSession
     * and stopPushSession; volatile makes those writes visible to other threads.
     */
    volatile boolean hasSession;
    /**
     * Holds the id parsed from the server by startPushSession, and is reset to 0 by
     * stopPushSession.
     */
    volatile long sessionId;
    
    /**  constructor.
     *   @param protocol protocol.
     *   @param host host adress.
     *   @param port listening port of the connector.
     *   @param urlPrefix The url prefix with which the servlet dealing with PAPI is abled.
     *   @param connectorType Name of the connector to access.
     *   @param login login for the authentication.
     *   @param password password for the authentication.
     *   @param ndocCompaction whether documents can contains ndoc metas in text format.
     */
    public MultiConnectorHttpPushAPI(Protocol  protocol, String host, String port, String urlPrefix, String connectorType, String login, String password, boolean ndocCompaction) {
        try {
            // Builds the base address from the protocol's string form, the URL-encoded host, the
            // raw port, the URL-encoded prefix and the fixed segments "4" and "connectors"; for
            // example prefix "papi" and port "10002" end the address with
            // ":10002/papi/4/connectors".
            url = protocol.toString()+URLEncoder.encode(host, "UTF-8")+":"+port+"/"+URLEncoder.encode(urlPrefix, "UTF-8")+"/"+"4"+"/connectors";
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e); // Doesn't happen.
        }
        this.connectorType = connectorType;
        this.login = login;
        this.password = password;
        this.ndocCompaction = ndocCompaction;
    }
    
    /**  constructor.
     *   @param protocol protocol.
     *   @param host host adress.
     *   @param port listening port of the connector.
     *   @param urlPrefix The url prefix with which the servlet dealing with PAPI is abled.
     *   @param connectorType Name of the connector to access.
     *   @param login login for the authentication.
     *   @param password password for the authentication.
     */
    public MultiConnectorHttpPushAPI(Protocol  protocol, String host, String port, String urlPrefix, String connectorType, String login, String password) {
        // Turns N-doc compaction on by default, so addDocumentList re-encodes every document
        // through NDocEncoder unless the eight-argument constructor is given false.
        this(protocol, host, port, urlPrefix, connectorType, login, password, true);

    }
    
    /**  constructor.
    *   @param protocol protocol.
    *   @param host host adress.
    *   @param port listening port of the connector.
    *   @param connectorType Name of the connector to access.
    *   @param login login for the authentication.
    *   @param password password for the authentication.
    */
   public MultiConnectorHttpPushAPI(Protocol  protocol, String host, String port, String connectorType, String login, String password) {
      // Supplies "papi" as the URL prefix.
      this(protocol, host, port, "papi", connectorType, login, password);
   }
    
    /** not used anymore, use a constructor taking a Protocol */
    @Deprecated
    public MultiConnectorHttpPushAPI(String host, String port, String urlPrefix, String connectorType, String login, String password) {
        // Defaults the protocol to Protocol.HTTP and keeps the caller's URL prefix.
        this(Protocol.HTTP, host, port, urlPrefix, connectorType, login, password);
    }
    
   /** not used anymore, use a constructor taking a Protocol */
   @Deprecated
   public MultiConnectorHttpPushAPI(String host, String port, String connectorType, String login, String password) {
      this(Protocol.HTTP, host, port, "papi", connectorType, login, password);
   }
    
    @Override
    public boolean hasSession() {
        return hasSession;
    }
    
    @Override
    public long getSessionId() {
        return sessionId;
    }
    
    @Override
    public boolean acceptAllCertificate() {
        return acceptAllCertificate;
    }

    /**
     * A one-way switch: nothing in this class sets the flag back to false once it is on.
     */
    public void setAcceptAllCertificate() {
        this.acceptAllCertificate = true;
    }

    @Override
    public String getConnectorType() {
        return connectorType;
    }

    @Override
    public String getLogin() {
        return login;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void addDocument(String connectorName, Document document) throws PushAPIException {
        // Wraps the document in a one-element array, so a failure is reported through the batch
        // path with the document at index 0.
        addDocumentList(connectorName, new Document[] {document});
    }

    /**
     * Copies the parts into an indexable Vector in the container's iteration order; extractStreams
     * and the part loops rely on that same order to pair parts.get(j) with streams[j].
     */
    protected static Vector<Part> extractParts(Document doc) {    
        Vector<Part> parts = new Vector<Part>();
        for (Part part : doc.getPartContainer()) {
            parts.add(part);
        }
        return parts;
    }
    
    /**
     * Opens one content stream per part, keeping the part order, so streams[i] belongs to
     * parts.get(i); an empty vector yields an empty array.
     */
    protected static ContentInputStream[] extractStreams(Vector<Part> parts) throws IOException {
        ContentInputStream[] streams = new ContentInputStream[parts.size()];
        try {
            for (int i = 0; i < parts.size(); i++) {
                Part part = parts.get(i);
                ContentStreamSafe stream = part.getContentStreamSafe();
                ContentInputStream input = stream.getContentInputStream();
                streams[i] = input;
            }
        } catch (IOException e) {
            // Closes the streams opened before the failure (later slots are still null and
            // skipped), so on an exception the caller owns no open stream.
            closeStreams(streams);
            throw e;
        }
        return streams;
    }
    
    /**
     * Tries every slot: null entries are skipped and close failures are swallowed, so one bad
     * stream does not leave the rest open.
     */
    protected static void closeStreams(ContentInputStream[] streams) {
        for(ContentInputStream stream : streams ) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // ok
                }
            }
        }
    }
    
    /**
     * Maps a failing body part back to its document by parsing the index between "PAPI_" and the
     * first colon; for example "PAPI_3:meta:title" gives "3", so documents[3] is reported with the
     * cause of e. A name with no colon, or with a non-numeric index, makes the method return
     * without throwing.
     */
    protected static void rethrowDocumentsPushAPIException(String title, BodyPartPushAPIException e, Document[] documents) throws DocumentsPushAPIException {
        String part = e.getPartName();
        int dot = part.indexOf(':');
        int prefLen = "PAPI_".length();
        if (part.startsWith("PAPI_") && dot != -1) {
            String snum = part.substring(prefLen, dot);
            try {
                int num = Integer.parseInt(snum);
                DocumentsPushAPIException dp = new DocumentsPushAPIException(title + " error");
                dp.add(documents[num], (Exception)e.getCause());
                // Records the stack at the point of the throw on the freshly built exception.
                dp.fillInStackTrace();
                throw dp;
            } catch (NumberFormatException e1) {
                // the part name does not carry a document index
            }
        }
    }

    @Override
    public void addDocumentList(String connectorName, Document[] documents) throws PushAPIException {
        HttpSender r = new HttpSender();
        // Gathers the documents whose streams could not be opened; it is thrown only after the
        // request has been sent and every stream closed, so the remaining documents still reach
        // the server.
        DocumentsPushAPIException errors = new DocumentsPushAPIException("addDocumentList errors");
        if (documents == null) { throw new PushAPIException("addDocumentList: null documents"); }
        // Collects every stream opened for any document, because the streams must stay open until
        // processRequest has read them and are closed together in the finally.
        Vector<ContentInputStream> allStreams = new Vector<ContentInputStream>();
        try {
            for (int i=0; i < documents.length; i++) {
                Document doc = documents[i];
                // A null element aborts the whole batch before any request is sent; the finally
                // still closes the streams already opened for earlier documents.
                if (doc == null) { throw new PushAPIException("addDocumentList: null document at index " + i); }
                
                if (ndocCompaction) {
                    // Replaces the document with its encoded form before its parts are read, so
                    // the parts and metas sent are those of the encoded document.
                    doc = NDocEncoder.getDocumentWithNDocMetas(doc);                    
                }
                
                Vector<Part> parts = extractParts(doc);
                
                ContentInputStream[] streams;
                try {
                    streams = extractStreams(parts);
                } catch (IOException e) {
                    // The document is recorded and skipped, but i still advances, so later
                    // documents keep prefixes equal to their array index, which
                    // rethrowDocumentsPushAPIException relies on.
                    errors.add(doc, e, false);
                    streams = null;
                }
    
                if (streams != null) {
                    for (ContentInputStream stream : streams) {
                        allStreams.add(stream);
                    }

                    // Uri
                    r.addParameter(new HTTPCommandStringParameter("PAPI_"+i+":uri", doc.getUri()));
                    
                    // Stamp
                    if (doc.getStamp() != null) {
                        // The stamp parameter is omitted when the stamp is null.
                        r.addParameter(new HTTPCommandStringParameter("PAPI_"+i+":stamp", doc.getStamp()));
                    }
            
                    // Metas
                    for (Meta meta: doc.getMetaContainer()) {
                        r.addParameter(new HTTPCommandStringParameter("PAPI_"+i+":meta:"+meta.getName(), meta.getValue()));
                    }
                    
                    // Directives
                    KeyValuesContainer<String, String> documentDirectives = doc.getDirectiveContainer();
                    // A directive with several values becomes one parameter per value under the
                    // same name; null values are dropped.
                    for(Map.Entry<String, List<String> > directive: documentDirectives) {
                       for (String directiveValue: directive.getValue()) {
                          if (null != directiveValue) {
                             HTTPCommandStringParameter p = new HTTPCommandStringParameter("PAPI_"+i+":directive:"+directive.getKey(), directiveValue); 
                             r.addParameter(p);
                          }
                       }
                    }
                    
                    // Parts
                    for (int j = 0; j < parts.size(); j++) {
                        Part part = parts.get(j);
                        // Pairs this part with the stream opened for it at the same index; when
                        // that stream is null, no bytes are sent, but the part's directives still
                        // are.
                        ContentInputStream stream = streams[j];
                        if (stream != null) {                            
                            HTTPCommandStreamParameter hStream = new HTTPCommandStreamParameter("PAPI_"+i+":part_bytes:"+part.getName(), stream);
                            r.addParameter(hStream);                            
                        }        

                        KeyValuesContainer<String, String> partDirectives = part.getDirectiveContainer();
                        for(Map.Entry<String, List<String> > directive: partDirectives) {
                           for (String propertyValue: directive.getValue()) {
                              if (null != propertyValue) {
                                 // Keys carry both the part name and the directive key; for
                                 // example directive "encoding" on part "master" of document 0
                                 // becomes "PAPI_0:part_directive:master:encoding".
                                 HTTPCommandStringParameter p = new HTTPCommandStringParameter("PAPI_"+i+":part_directive:"+part.getName()+":"+directive.getKey(), propertyValue);
                                 r.addParameter(p);
                              }
                           }
                        }

                    }
                }
            }
            try {
                // Sends all documents in a single POST "add_documents" only after every document
                // is encoded; the stream parameters are read during this call.
                InputStream answer = r.processRequest(HttpSender.HttpMethod.POST, this, connectorName, "add_documents");
                try {
                        // The reply body carries nothing used here; closing it releases the
                        // response.
                        answer.close();
                } catch (IOException e) {
                    throw new UnknownErrorException(e);
                }             
            } catch(BodyPartPushAPIException e) {
                // Converts a part-level failure into a DocumentsPushAPIException tied to the
                // document whose index the part name carries.
                rethrowDocumentsPushAPIException("add_documents", e, documents);
            }
        } finally {
            // Runs on success and on every exception, so no content stream outlives the call.
            closeStreams(allStreams.toArray(new ContentInputStream[0]));
        }
        // Reached only when nothing was thrown earlier; reports the documents whose content could
        // not be opened.
        if (errors.size() != 0) {
            throw errors;
        }
    }

    @Override
    public void clearAllCheckpoints(String connectorName) throws PushAPIException {
        HttpSender r = new HttpSender();
        // Sends no parameters; the reply is closed unread.
        InputStream answer = r.processRequest(HttpSender.HttpMethod.POST, this, connectorName, "clear_all_checkpoints");
            try {
                answer.close();
            } catch (IOException e) {
                throw new UnknownErrorException(e);
            }             
    }

    @Override
    public void clearCheckpoints(String connectorName, String checkpointNamePrefix) throws PushAPIException {
        HttpSender r = new HttpSender();        
        // The prefix travels as a URL request parameter, not in the body.
        r.addParameter(new HTTPRequestParameter("PAPI_prefix", checkpointNamePrefix));
        InputStream answer = r.processRequest(HttpSender.HttpMethod.POST, this, connectorName, "clear_checkpoints");
            try {
                answer.close();
            } catch (IOException e) {
                throw new UnknownErrorException(e);
            }             
    }

    @Override
    public long countSyncedEntries(String connectorName, String rootPath, EnumerationMode mode) throws PushAPIException {
        HttpSender r = new HttpSender();
        r.addParameter(new HTTPRequestParameter("PAPI_rootPath", rootPath));
        r.addParameter(new HTTPRequestParameter("PAPI_mode", mode.toString()));
        // The mode is sent as its toString() form.
        InputStream answer = r.processRequest(HttpSender.HttpMethod.GET, this, connectorName, "count_synced_entries");
           try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(answer, "UTF-8"));
                // The count is the first line of the reply; a missing or non-numeric line fails to
                // parse and, like any exception here, is wrapped in UnknownErrorException.
                long result = Long.parseLong(reader.readLine());
                reader.close();
                answer.close();
                return result;
            } catch (Exception e) {
                throw new UnknownErrorException(e);
            }
    }

    @Override
    public void deleteDocument(String connectorName, String uri) throws PushAPIException {
        // Delegates with a one-element array, so the URI travels as a URL request parameter rather
        // than in the body.
        deleteDocumentList(connectorName, new String[] {uri});
    }
    
    /**
     * Creates the correct type of HTTPParameter depending on usePost.
     * @param usePost if true a post parameter will be created, if false an url parameter will be created
     * @param name name of the parameter
     * @param value value of the parameter
     * @return the correct parameter depending on usePost.
     */
    private static HTTPParameter buildHTTPParameter(boolean usePost, String name, String value) throws PushAPIException {
       // Picks the body for true and the URL query for false, under the same name either way.
       return usePost? new HTTPCommandStringParameter(name, value) : new HTTPRequestParameter(name, value);
    }

    @Override
    public void deleteDocumentList(String connectorName, String[] uris) throws PushAPIException {
        // Only a batch of more than one URI goes in the POST body; a single URI, or none, goes as
        // a request parameter, and each URI repeats the name "PAPI_uri".
        final boolean usePost = uris.length > 1;
        HttpSender r = new HttpSender();
        for (String uri : uris) {
           r.addParameter(buildHTTPParameter(usePost, "PAPI_uri", uri));
        }
        InputStream answer = r.processRequest(HttpSender.HttpMethod.POST, this, connectorName, "delete_documents");
        try {
            answer.close();
        } catch (IOException e) {
            throw new UnknownErrorException(e);
        }             
    }
    
    @Override
    public void deleteDocumentList(String connectorName, int[] dids, int[] slices) throws PushAPIException {
       // Pairs dids[i] with slices[i] by index, so slices must be at least as long as dids; for
       // example dids {7, 9} and slices {0, 1} send PAPI_did=7, PAPI_slice=0, PAPI_did=9,
       // PAPI_slice=1 in that order.
       final boolean usePost = dids.length > 1;
        HttpSender r = new HttpSender();
        for (int i=0; i<dids.length; i++) {
           r.addParameter(buildHTTPParameter(usePost, "PAPI_did", Integer.toString(dids[i])));
           r.addParameter(buildHTTPParameter(usePost, "PAPI_slice", Integer.toString(slices[i])));
        }
        InputStream answer = r.processRequest(HttpSender.HttpMethod.POST, this, connectorName, "delete_documents");
        try {
            answer.close();
        } catch (IOException e) {
            throw new UnknownErrorException(e);
        }
    }

    @Override
    public void deleteDocumentRootPath(String connectorName, String rootPath, boolean recursive, boolean clearCache) throws PushAPIException {
        HttpSender r = new HttpSender();
        r.addParameter(new HTTPRequestParameter("PAPI_rootPath", rootPath));
        // Booleans are sent as the literal strings "true" and "false".
        r.addParameter(new HTTPRequestParameter("PAPI_recursive", recursive?"true":"false"));
        r.addParameter(new HTTPRequestParameter("PAPI_clearCache", clearCache?"true":"false"));
        InputStream answer = r.processRequest(HttpSender.HttpMethod.POST, this, connectorName, "delete_documents_root_path");
        try {
            answer.close();
        } catch (Exception e) {
            throw new UnknownErrorException(e);
        }
    }

    @Override
    public DidAndSlice[] getDocumentDidsAndSlices(String connectorName, String[] uris) throws PushAPIException {
        HttpSender r = new HttpSender();
        for (int i=0; i < uris.length; i++) {
           // Unlike the other URI lists, these always go in the POST body, whatever their count.
           r.addParameter(buildHTTPParameter(true, "PAPI_uri", uris[i]));
        }
        InputStream answer = r.processRequest(HttpSender.HttpMethod.POST, this, connectorName, "get_dids");
        try {
            List<DidAndSlice> ret = new ArrayList<DidAndSlice>();
            BufferedReader stream = new BufferedReader(new InputStreamReader(answer, "UTF-8"));
            // Reads the reply to its end; the number of results follows the reply's line count,
            // not the number of URIs sent.
            No_line:
            while (true) {
                String line =  stream.readLine();
                if (line == null) {
                    break No_line;
                }
                // Each line must hold exactly two space-separated fields; for example "1234 2"
                // becomes DidAndSlice(1234, 2), while "1234" or "1 2 3" aborts the whole call.
                String[] chunks = line.split(" ");
                if (chunks.length != 2) {
                    throw new UnknownErrorException("Unexpected answer to getDocumentDidsAndSlice: " + line);
                }
                ret.add(new DidAndSlice(Long.parseLong(chunks[0]), Integer.parseInt(chunks[1])));              
            }
            answer.close();
            return ret.toArray(new DidAndSlice[0]);
        } catch (IOException e) {
            throw new UnknownErrorException(e);
        }
    }

    /** Iterable class for a Checkpoint Info iterator given by the 
     * http request. 
     * 
     * return null if an error occurs.
     * 
     */
    public static class CheckpointInfoIterable implements Iterable<CheckpointInfo>{
        private final InputStream stream;
        private HttpCheckpointIterator it;
        /**
         * Forwarded to HttpCheckpointIterator to select how each reply line is parsed.
         */
        private final boolean stated;
        
        protected CheckpointInfoIterable(InputStream stream, boolean stated) {
            this.stream = stream;
            it = null;
            this.stated = stated;
        }
        
        @Override
        public Iterator<CheckpointInfo> iterator() {
            try {
                if (it == null) {
                    it = new HttpCheckpointIterator(stream, stated);
                }
                return it;
            } catch (Exception e) {
                return null;
            }
        }
        
        public void close() {
            if (it != null) {
                try {
                    it.close();
                } catch (Exception e) {
                    // Do nothing;
                }
            }
        }
    }
    
    @Override
    public Iterable<CheckpointInfo> enumerateCheckpointInfo(String connectorName) throws PushAPIException {
        HttpSender r = new HttpSender();
        InputStream answer = r.processRequest(HttpSender.HttpMethod.GET, this, connectorName, "enumerate_checkpoints_info");
        // Uses the plain command and false for the stated flag; the reply stream stays open inside
        // the returned iterable.
        return new CheckpointInfoIterable(answer, false);
    }

    @Override
    public Iterable<CheckpointInfo> enumerateCheckpointInfo(String connectorName, boolean showSynchronizedOnly) throws PushAPIException {
        HttpSender r = new HttpSender();
        r.addParameter(new HTTPRequestParameter("PAPI_showSynchronizedOnly", String.valueOf(showSynchronizedOnly)));
        InputStream answer = r.processRequest(HttpSender.HttpMethod.GET, this, connectorName, "enumerate_stated_checkpoints_info");
        // Uses the stated command and passes true, so the iterator parses lines that carry a
        // synchronization state.
        return new CheckpointInfoIterable(answer, true);
    }
    
    /** Iterable class for a SyncedEntry iterator given by the 
     * http request. 
     * 
     * return null if an error occurs.
     * 
     */
    public static class SyncedEntriesIterable implements Iterable<SyncedEntry>{
        private final InputStream stream;
        private HttpSyncedEntriesIterator it;
        
        protected SyncedEntriesIterable(InputStream stream) {
            this.stream = stream;
            it = null;
        }
        
        @Override
        public Iterator<SyncedEntry> iterator() {
            try {
                if (it == null) {
                    it = new HttpSyncedEntriesIterator(stream);
                }
                return it;
            } catch (Exception e) {
                return null;
            }
        }
        
        public void close() {
            if (it != null) {
                try {
                    it.close();
                } catch (Exception e) {
                    // Do nothing;
                }
            }
        }
    }

    @Override
    public Iterable<SyncedEntry> enumerateSyncedEntries(String connectorName, String rootPath, EnumerationMode mode) throws PushAPIException {
        HttpSender r = new HttpSender();
        r.addParameter(new HTTPRequestParameter("PAPI_rootPath", rootPath));
        r.addParameter(new HTTPRequestParameter("PAPI_mode", mode.toString()));
        InputStream answer = r.processRequest(HttpSender.HttpMethod.GET, this, connectorName, "enumerate_synced_entries");
        // The reply is not read here; it is consumed as the caller iterates and stays open until
        // close().
        return new SyncedEntriesIterable(answer);
    }

    @Override
    public String getCheckpoint(String connectorName, String name) throws PushAPIException {
        // Reads the whole reply in 1024-character chunks instead of by line, so line breaks in the
        // stored value survive; an empty reply gives "".
        StringBuilder result = new StringBuilder();
        HttpSender r = new HttpSender();
        r.addParameter(new HTTPRequestParameter("PAPI_name", name));
        InputStream answer = r.processRequest(HttpSender.HttpMethod.GET, this, connectorName, "get_checkpoint");
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(answer, "UTF-8"));
            int nbChars = 0;
            char[] buffer = new char[1024];
            while((nbChars = reader.read(buffer, 0, 1024)) != -1) {
                result.append(buffer, 0, nbChars);
            }
            reader.close();
            answer.close();
        } catch (Exception e) {
            throw new UnknownErrorException(e);
        }
        return result.toString();
    }

    @Override
    public CheckpointInfo getCheckpoint(String connectorName, String name, boolean showSynchronizedOnly) throws PushAPIException {
       StringBuilder result = new StringBuilder();
       HttpSender r = new HttpSender();
       r.addParameter(new HTTPRequestParameter("PAPI_name", name));
       r.addParameter(new HTTPRequestParameter("PAPI_showSynchronizedOnly", String.valueOf(showSynchronizedOnly)));
       InputStream answer = r.processRequest(HttpSender.HttpMethod.GET, this, connectorName, "get_checkpoint_info");
       try {
          BufferedReader reader = new BufferedReader(new InputStreamReader(answer, "UTF-8"));
          int nbChars = 0;
          char[] buffer = new char[1024];
          while((nbChars = reader.read(buffer, 0, 1024)) != -1) {
             result.append(buffer, 0, nbChars);
          }
          reader.close();
          answer.close();
       } catch (Exception e) {
          throw new UnknownErrorException(e);
       }
       // The reply has the form "<URL-encoded boolean> <value>": for example "true abc def" gives
       // isSynced true and value "abc def", because only the first space splits the two.
       String valueStr = result.toString();
       int stateSeparator = valueStr.indexOf(" ");
       boolean isSynced = false;
       try {
          // Boolean.parseBoolean treats any text other than a case-insensitive "true" as false.
          isSynced = Boolean.parseBoolean(URLDecoder.decode(valueStr.substring(0, stateSeparator), "UTF-8"));
       } catch (UnsupportedEncodingException e) {
          throw new PushAPIException(e.getMessage(), e);
       }
       return new CheckpointInfo(name, valueStr.substring(stateSeparator+1), isSynced, null);
    }

    @Override
    public DocumentStatus getDocumentStatus(String connectorName, String uri) throws PushAPIException {
        DocumentStatus[] result = getDocumentStatusList(connectorName, new String[] {uri});
        // getDocumentStatusList yields exactly one status per URI or throws, so index 0 always
        // exists here.
        return result[0];
    }

    @Override
    public DocumentStatus[] getDocumentStatusList(String connectorName, String[] uris) throws PushAPIException {
       // With more than one URI, the URIs go through body parameters; with a single URI, through
       // the URL query.
       final boolean usePost = uris.length > 1;
        ArrayList<DocumentStatus> result = new ArrayList<DocumentStatus>(uris.length);
        HttpSender r = new HttpSender();
        for (String uri : uris) {
           r.addParameter(buildHTTPParameter(usePost, "PAPI_uri", uri));
        }
        InputStream answer = r.processRequest(HttpSender.HttpMethod.GET, this, connectorName, "get_documents_status");
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(answer, "UTF-8"));
            // Reads exactly one line per requested URI, in request order; any extra reply lines
            // are ignored.
            for (int i=0; i<uris.length; i++) {
                String statusLine = reader.readLine();
                if (statusLine == null) {
                    // The catch below takes every Exception, so this arrives at the caller wrapped
                    // in UnknownErrorException.
                    throw new PushAPIException("Unexpected end of file from server, status line not available");
                }
                // A leading 'D' marks an existing document, whose line is "D <encoded uri>
                // <stamp>"; for example "D a%2Fb s1" has its next space at 7, giving stamp "s1"
                // and URI "a/b". Any other first character means the URI starts at index 2 and the
                // stamp is empty.
                boolean dsExist = (statusLine.charAt(0) == 'D');
                String dsStamp;
                String dsUri;
                if (dsExist) {
                    int stampIndex = statusLine.indexOf(" ", 2) + 1;
                    // Only the stamp goes through escape(), which turns the two-character
                    // sequences \r and \n back into control characters; the URI is URL-decoded
                    // instead.
                    dsStamp = escape(statusLine.substring(stampIndex));
                    dsUri = URLDecoder.decode(statusLine.substring(2, stampIndex - 1), "UTF-8");
                } else {
                    dsUri = URLDecoder.decode(statusLine.substring(2), "UTF-8");
                    dsStamp = "";
                }
                result.add(new DocumentStatus(dsUri, dsStamp, dsExist));
            }
            reader.close();
            answer.close();
        } catch (Exception e) {
            throw new UnknownErrorException(e);
        }
        return result.toArray(new DocumentStatus[result.size()]);
    }
    
    @Override
    public void ping(String connectorName) throws PushAPIException {
       HttpSender r = new HttpSender("4");
       // No reply content is checked; reaching the close means processRequest returned without
       // throwing.
       InputStream answer = r.processRequest(HttpSender.HttpMethod.GET, this, connectorName, "ping");
       try {
           answer.close();
       } catch (Exception e) {
           throw new UnknownErrorException(e);
       }
    }

    @Override
    public BigInteger setCheckpoint(String connectorName, String value, String name, boolean sync) throws PushAPIException {
        HttpSender r = new HttpSender();
        // The checkpoint value travels in the POST body, while name and sync go as URL parameters.
        r.addParameter(new HTTPCommandStringParameter("PAPI_checkpoint", value));
        r.addParameter(new HTTPRequestParameter("PAPI_name", name));
        r.addParameter(new HTTPRequestParameter("PAPI_sync", sync?"true":"false"));
        InputStream answer = r.processRequest(HttpSender.HttpMethod.POST, this, connectorName, "set_checkpoint");
        BufferedReader reader = null;
        String result;
        try {
            reader = new BufferedReader(new InputStreamReader(answer, "UTF-8"));
            result = reader.readLine();
            if (result == null) {
                // Not an IOException, so it passes the catch below unchanged, while the finally
                // still closes both streams.
                throw new PushAPIException("Unexpected end of file from server, result not available");
            }
        } catch(IOException e) {
            throw new UnknownErrorException(e);
        } finally {
            try {
                if (reader != null) { reader.close(); }
                if (answer != null) { answer.close(); }
            } catch (IOException e) {
                throw new UnknownErrorException(e);
            }
        }
        // The first reply line is parsed as a decimal BigInteger; for example "42" returns 42.
        return new BigInteger(result);
    }

    @Override
    public String[] suggestSyncedEntries(String connectorName, String rootPath, int limit) throws PushAPIException {
        HttpSender r = new HttpSender();
        r.addParameter(new HTTPRequestParameter("PAPI_rootPath", rootPath));
        r.addParameter(new HTTPRequestParameter("PAPI_limit", String.valueOf(limit)));
        InputStream answer = r.processRequest(HttpSender.HttpMethod.GET, this, connectorName, "suggest_synced_entries");
        BufferedReader reader = null;
        // The limit sets only the list's starting capacity; every reply line is kept, whatever the
        // limit.
        List<String> result = new ArrayList<String>(limit);
        try {
            reader = new BufferedReader(new InputStreamReader(answer, "UTF-8"));
            String line;
            while((line = reader.readLine()) != null) {
                // Each line holds one URL-encoded entry.
                result.add(URLDecoder.decode(line, "UTF-8"));
            }
            return result.toArray(new String[result.size()]);
        } catch (Exception e) {
            throw new UnknownErrorException(e);
        } finally {
            try {
                // Close failures here are ignored, so they never replace the result or the
                // exception already on its way out.
                answer.close();
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void updateDocument(String connectorName, Document doc, String[] fields) throws PushAPIException {
       // Wraps both arguments in one-element arrays so the batch path handles the single document.
       updateDocumentList(connectorName, new Document[] { doc }, new String[][] { fields });
    }

    @Override
    public void updateDocumentList(String connectorName, Document[] documents, String[][] fieldsList) throws PushAPIException {
        // Follows addDocumentList step for step but never applies N-doc compaction, and adds the
        // per-document field list; fieldsList must be at least as long as documents and hold a
        // non-null array for every document whose streams opened.
        HttpSender r = new HttpSender();
        DocumentsPushAPIException errors = new DocumentsPushAPIException("addDocumentList errors");
        if (documents == null) { throw new PushAPIException("addDocumentList: null documents"); }
        Vector<ContentInputStream> allStreams = new Vector<ContentInputStream>();
        try {
            for (int i=0; i < documents.length; i++) {
                Document doc = documents[i];
                if (doc == null) { throw new PushAPIException("addDocumentList: null document at index " + i + "/" + documents.length); }
                Vector<Part> parts = extractParts(doc);
                
                ContentInputStream[] streams;
                try {
                    streams = extractStreams(parts);
                } catch (IOException e) {
                    errors.add(doc, e, false);
                    streams = null;
                }
    
                if (streams != null) {
                    for (ContentInputStream stream : streams) {
                        allStreams.add(stream);
                    }

                    // Uri
                    r.addParameter(new HTTPCommandStringParameter("PAPI_"+i+":uri", doc.getUri()));
                    
                    // Stamp
                    if (doc.getStamp() != null) {
                        r.addParameter(new HTTPCommandStringParameter("PAPI_"+i+":stamp", doc.getStamp()));
                    }
            
                    // Metas
                    for (Meta meta: doc.getMetaContainer()) {
                        r.addParameter(new HTTPCommandStringParameter("PAPI_"+i+":meta:"+meta.getName(), meta.getValue()));
                    }
                    
                    // Directives
                    KeyValuesContainer<String, String> documentDirectives = doc.getDirectiveContainer();
                    for(Map.Entry<String, List<String> > directive: documentDirectives) {
                       for (String directiveValue: directive.getValue()) {
                          if (null != directiveValue) {
                             HTTPCommandStringParameter p = new HTTPCommandStringParameter("PAPI_"+i+":directive:"+directive.getKey(), directiveValue); 
                             r.addParameter(p);
                          }
                       }
                    }

                    // Fields
                    for (String fieldValue: fieldsList[i]) {
                        // Each field name is sent as a repeated "PAPI_<i>:directive:field"
                        // parameter; for example fields {title, author} on document 1 give two
                        // "PAPI_1:directive:field" entries.
                        HTTPCommandStringParameter p = new HTTPCommandStringParameter("PAPI_"+i+":directive:field", fieldValue); 
                        r.addParameter(p);    
                    }
                    
                    // Parts
                    for (int j = 0; j < parts.size(); j++) {
                        Part part = parts.get(j);
                        ContentInputStream stream = streams[j];
                        if (stream != null) {                            
                            HTTPCommandStreamParameter hStream = new HTTPCommandStreamParameter("PAPI_"+i+":part_bytes:"+part.getName(), stream);
                            r.addParameter(hStream);                            
                        }        

                        
                        KeyValuesContainer<String, String> partDirectives = part.getDirectiveContainer();
                        for(Map.Entry<String, List<String> > directive: partDirectives) {
                           for (String propertyValue: directive.getValue()) {
                              if (null != propertyValue) {
                                 HTTPCommandStringParameter p = new HTTPCommandStringParameter("PAPI_"+i+":part_directive:"+part.getName()+":"+directive.getKey(), propertyValue);
                                 r.addParameter(p);
                              }
                           }
                        }
                    }
                }
            }
            try {
                // Sends the whole batch as one POST "update_documents" while the stream parameters
                // are still open.
                InputStream answer = r.processRequest(HttpSender.HttpMethod.POST, this, connectorName, "update_documents");
                try {
                        answer.close();
                } catch (IOException e) {
                    throw new UnknownErrorException(e);
                }             
            } catch(BodyPartPushAPIException e) {
                // Maps a failing body part back to its document, as in addDocumentList.
                rethrowDocumentsPushAPIException("update_documents", e, documents);
            }
        } finally {
            closeStreams(allStreams.toArray(new ContentInputStream[0]));
        }
        if (errors.size() != 0) {
            throw errors;
        }
    }

    @Override
    public void updateDocumentMetas(String connectorName, String uri, String stamp, MetaContainer metaContainer) throws PushAPIException {
       updateDocumentMetasList(connectorName, new String[] { uri }, new String[] { stamp }, new MetaContainer[] { metaContainer });
    }

    @Override
    public void updateDocumentMetasList(String connectorName, String[] uriList, String[] stampList, MetaContainer[] metaContainerList) throws PushAPIException {
       // Builds one content-less Document per URI from the given stamp and metas; stampList and
       // metaContainerList must be at least as long as uriList.
       Document[] docs = new Document[uriList.length];
       String[][] fields = new String[uriList.length][];
       for (int i = 0; i<uriList.length; i++) {
          MetaContainer mc = metaContainerList[i];
          docs[i]=new Document(uriList[i], stampList[i], new PartContainer(), mc);
          // The field list holds each distinct meta name once, in first-seen order; for example
          // metas title=a, author=b, title=c give fields {title, author}, while all three metas
          // are still sent as metas.
          final Set<String> seenField = new HashSet<String>();
          final List<String> dedupFields = new ArrayList<String>();
          for (Meta meta: mc) {
              final String name = meta.getName();
              if (! seenField.contains(name)) {
                  seenField.add(name);
                  dedupFields.add(name);
              }
          }
          fields[i] = dedupFields.toArray(new String[0]);
       }
       updateDocumentList(connectorName, docs, fields);
    }
        

    @Override
    public boolean areDocumentsSearchable(String connectorName, BigInteger serial) throws PushAPIException {
        HttpSender r = new HttpSender();        
        // The serial is sent as its decimal string.
        r.addParameter(new HTTPRequestParameter("PAPI_serial", serial.toString()));
        InputStream answer = r.processRequest(HttpSender.HttpMethod.POST, this, connectorName, "are_documents_searchable");
        BufferedReader reader = null;
        String result;
        try {
            reader = new BufferedReader(new InputStreamReader(answer, "UTF-8"));
            result = reader.readLine();
            if (result == null) {
                throw new PushAPIException("Unexpected end of file from server, result not available");
            }
        } catch(IOException e) {
            throw new UnknownErrorException(e);
        } finally {
            try {
                if (reader != null) { reader.close(); }
                answer.close();
            } catch (IOException e) {
                throw new UnknownErrorException(e);
            }
        }
        // Any reply line other than a case-insensitive "true" counts as not searchable.
        return result.equalsIgnoreCase("true");
    }

    @Override
    public void triggerIndexingJob(String connectorName) throws PushAPIException {
        HttpSender r = new HttpSender();
        // Starts the job without waiting; the reply is closed unread.
        InputStream answer = r.processRequest(HttpSender.HttpMethod.GET, this, connectorName, "trigger_indexing_job");
        try {
            answer.close();
        } catch (Exception e) {
            throw new UnknownErrorException(e);
        }               
    }

    @Override
    public void triggerIndexingJobWhenIdle(String connectorName) throws PushAPIException {
        HttpSender r = new HttpSender();
        // Uses the same command as triggerIndexingJob and differs only by the PAPI_wait_idle=true
        // parameter.
        r.addParameter(new HTTPRequestParameter("PAPI_wait_idle", Boolean.toString(true)));
        InputStream answer = r.processRequest(HttpSender.HttpMethod.GET, this, connectorName, "trigger_indexing_job");
        try {
            answer.close();
        } catch (Exception e) {
            throw new UnknownErrorException(e);
        }               
    }    
   
    @Override
    public void sync(String connectorName) throws PushAPIException {
       final HttpSender r = new HttpSender();
       final InputStream answer = r.processRequest(HttpSender.HttpMethod.GET, this, connectorName, "sync");
       // Wait for the answer close it.
       try {
           // Closing the reply releases the response; its content is not read.
           answer.close();
       } catch (Exception e) {
           throw new UnknownErrorException(e);
       }             
    }

    @Override
    public synchronized void startPushSession(String connectorName) throws PushAPIException {
        // The check and the assignment below share this object's lock, so two threads cannot both
        // open a session; the exception message carries the current id.
        if (this.hasSession) {
            throw new PushAPISessionExistsException(""+this.sessionId);
        }
        HttpSender r = new HttpSender();
        // The session id comes from the server, not from this client.
        InputStream answer = r.processRequest(HttpSender.HttpMethod.GET, this, connectorName, "get_current_session_id");   
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(answer, "UTF-8"));
            // If the line is missing or non-numeric, the exception is wrapped below and hasSession
            // stays false.
            this.sessionId = Long.parseLong(reader.readLine());
            reader.close();
            answer.close();
        } catch (Exception e){
            throw new UnknownErrorException(e);
        }               
        // Set only after the id was parsed, so a failed start leaves no session behind.
        this.hasSession = true;
    }

    @Override
    public synchronized void stopPushSession(String connectorName, boolean releaseConnections) throws PushAPIException {
      // Only resets local state; no request is sent to the server.
      if (!hasSession) {
         throw new PushAPISessionNotFoundException("no session was previously created");
      }
      hasSession = false;
      sessionId = 0;
    }
    
    /**
     * Makes an unescape of this String replacing the sequences \n and \r with respectively linefeed and carriage return characters.
     * 
     * @param  source String to unescape.
     * 
     * @return A newly created String containing the unescaped sequences.
     */
    protected static String escape(String source) {
        // Replaces \r before \n; for example the text a\r\nb, written with literal backslashes,
        // becomes "a", carriage return, line feed, "b".
        String result = source.replace("\\r", "\r");
        result = result.replace("\\n", "\n");
        return result;
    }
}
