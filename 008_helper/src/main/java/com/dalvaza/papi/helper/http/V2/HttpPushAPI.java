package com.dalvaza.papi.helper.http.V2;

import com.dalvaza.papi.helper.CheckpointInfo;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.DocumentStatus;
import com.dalvaza.papi.helper.DocumentUpdate;
import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.InvalidConnectorNameException;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.ServerUnavailableException;
import com.dalvaza.papi.helper.SyncedEntry;
import com.dalvaza.papi.helper.UnknownErrorException;
import com.dalvaza.papi.helper.utils.Base64Encoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * HTTP binding for the PushAPI.
 */
public class HttpPushAPI extends PushAPI {

    final protected static int METHOD_GET = 0;
    final protected static int METHOD_POST = 1;
    
    //headers
    public static final String HTTPPAPI_VERSION_KEY = "Papi-Version";
    public static final String HTTPPAPI_VERSION = "PAPI_v2.0";

    // prefix for document parameters
    private static final String PARTBYTES_HTTP_PREFIX = "part_bytes:"; 
    private static final String PARTEXTENSION_HTTP_PREFIX = "part_ext:";
    private static final String PARTMIME_HTTP_PREFIX = "part_mime:"; 
    private static final String STAMP_HTTP_PREFIX = "stamp"; 
    private static final String META_HTTP_PREFIX = "meta_";
    private static final String URI_HTTP_PREFIX = "uri"; 

    //connector params
    private String url_;
    private String login_;
    private String password_;
    private String connectorType_;
    /**
     * HttpPushAPI constructor.
     *
     * @param host server host
     * @param port server port
     * @param urlPrefix prefix for the connector url
     * @param connectorName connector name
     * @param connectorType connector type
     * @param login authentication login
     * @param password authentication password
     */
    public HttpPushAPI(String host, String port, String urlPrefix, String connectorName, String connectorType, String login, String password) {
        this.login_ = login;
        this.password_ = password;
        connectorType_ = connectorType;
        // The connector URL is built once here; command names are appended to it per request by
        // the parameter container, so host, port, prefix and name must not carry their own
        // slashes.
        url_ = "http://" + host + ":" + port + "/" + urlPrefix + "/" + connectorName;
        // Utils is initialised in the constructor so the parsing helpers used by process are ready
        // before the first command.
        Utils.init();
    }
    
    /**
     * HttpPushAPI constructor.
     * @param host server host
     * @param port server port
     * @param connectorName connector name
     * @param connectorType connector type
     * @param login authentication login
     * @param password authentication password
     */
    public HttpPushAPI(String host, String port, String connectorName, String connectorType, String login, String password) {
        this(host, port, "connectors", connectorName, connectorType, login, password);
    }
    
    /**
     * Check if the client is compliant with the server version.
     *
     * @param serverVersion server version
     */
    protected void checkHTTPPAPIVersion(String serverVersion) {
        // A version mismatch only prints a warning; the client keeps going rather than refusing to
        // talk to the server.
        if (serverVersion == null || !serverVersion.equals(HTTPPAPI_VERSION)) {
            System.out.println("[Warning] server version : " + serverVersion + " , client version (HTTPPAPI) : " + HTTPPAPI_VERSION);
        }
    }
    /**
     * Generic command handler.
     *
     * @param method Command method
     * @param command Command name
     * @param container Command parameters and body content
     * @return Command call's result
     * @throws PushAPIException PushAPI exception
     */
    protected HTTPCommandResult process(int method, String command, HTTPCommandParameterContainer container) throws PushAPIException {
        HttpURLConnection connection = null;
        InputStream is = null;
        try {
            URL url = container.getURL(this.url_, command);
            connection = (HttpURLConnection) url.openConnection();
            // Output is enabled for every method, including GET, because the container always
            // writes a request body below.
            connection.setDoOutput(true);
            switch (method) {
                case METHOD_GET:
                    connection.setRequestMethod("GET");
                    break;
                case METHOD_POST:
                    connection.setRequestMethod("POST");
                    break;
            }
            // Basic authentication is sent only when both login and password are set; if either is
            // null the request goes without credentials.
            if (this.login_ != null && this.password_ != null) {
                connection.setRequestProperty("Authorization", "Basic " + Base64Encoder.encode(this.login_ + ':' + this.password_, "UTF-8"));
            }
            if (connectorType_ != null) {
                connection.setRequestProperty("Connector-Type", connectorType_);
            }
            // Container headers are added after the fixed headers and before the body is opened,
            // since headers cannot be set once getOutputStream has been called.
            container.addRequestHeader(connection);
            OutputStream out = connection.getOutputStream();
            container.addRequestBody(out);
            out.flush();
            is = connection.getInputStream();
            return new HTTPCommandResult(is);

        } catch (MalformedURLException e) {
            throw new UnknownErrorException(e);
        } catch (IOException e) {
            // Any IOException, including one thrown while writing the body, is mapped through the
            // HTTP status; getResponseCode can itself throw, which ends in the IOException handler
            // below.
            InputStream os = null;
            try {
                int code = connection.getResponseCode();
                os = connection.getErrorStream();
                // Every status reaching this switch ends in an exception, so no case falls through
                // to the next one.
                switch (code) {
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        // Only 400 responses carry a structured error body; it is parsed from the
                        // error stream and its type selects the message.
                        Error errorO = Utils.readError(os);
                        if (errorO.type.equals("InvalidParameterError")) {
                            throw new UnknownErrorException(errorO.shortMessage);
                        } else if (errorO.type.equals("InvalidConnectorError")) {
                            throw new UnknownErrorException(errorO.shortMessage);
                        } else if (errorO.type.equals("InvalidFilterError")) {
                            throw new UnknownErrorException(errorO.shortMessage);
                        } else if (errorO.type.equals("InvalidIteratorError")) {
                            throw new UnknownErrorException(errorO.shortMessage);
                        } else if (errorO.type.equals("InvalidCommandError")) {
                            throw new UnknownErrorException("API Internal error: unsupported command. details:" + errorO.shortMessage);
                        } else if (errorO.type.equals("InvalidConnectorTypeError")) {
                            throw new UnknownErrorException(errorO.shortMessage);
                        } else {
                            throw new UnknownErrorException("invalid error: " + errorO.type + ", description :\n" + errorO.message);
                        }
                        
                    case HttpURLConnection.HTTP_BAD_METHOD:
                        throw new UnknownErrorException("Http bad method");
                        
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        throw new UnknownErrorException("Http Unauthorized");
                        
                    default:
                        throw new UnknownErrorException("http result code not supported by this client: " + code);
                }
            } catch (IOException ee) {
                throw new UnknownErrorException(ee);
            } catch (SAXException ee) {
                throw new UnknownErrorException(ee);
            } catch (ParserConfigurationException ee) {
                throw new UnknownErrorException(ee);
            } finally {
                // The error stream is closed even when an exception is already being thrown; a
                // failure to close replaces the original exception.
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException eee) {
                        throw new UnknownErrorException(eee);
                    }
                }
            }
        }
    }

    /**
     * Add the document parameters.
     *
     * @param optionalId Id given to the document
     * @param container Command parameter container
     * @param d Document
     */
    private void addDocumentParameters(String optionalId, HTTPCommandParameterContainer container, Document d) throws PushAPIException {
        // Every parameter name starts with optionalId, so the same document fields can be sent
        // alone with an empty prefix or several times in one request with distinct prefixes.
        container.addParameter(optionalId + URI_HTTP_PREFIX, d.getUri());
        if (d.getStamp() != null) {
            container.addParameter(optionalId + STAMP_HTTP_PREFIX, d.getStamp());
        }
        for (Meta meta : d.getMetaContainer()) {
            // Meta and part parameter names embed the meta or part name after the prefix, e.g.
            // "meta_title" or, in a list, "_2:part_bytes:master".
            container.addParameter(optionalId + META_HTTP_PREFIX + meta.getName(), meta.getValue());
        }
    
        for (Part part : d.getPartContainer()) {
            container.addParameter(optionalId + PARTBYTES_HTTP_PREFIX + part.getName(), part.getBytes());
            // Extension and MIME hint are optional and sent only when set; part bytes are always
            // sent.
            if(part.getExtension() != null) {
                container.addParameter(optionalId + PARTEXTENSION_HTTP_PREFIX + part.getName(), part.getExtension());
            }
            if(part.getMimeHint() != null) {
                container.addParameter(optionalId + PARTMIME_HTTP_PREFIX + part.getName(), part.getMimeHint());
            }
        }
    }

    /**
    * Pushes a document to the backend.
    * @param document document to push.
    * @throws InvalidConnectorNameException If the connectorname used at connector 
    * connection time is not valid
    * @throws ServerUnavailableException if the server cannot be reached
    */
    @Override
    public void addDocument(Document d) throws InvalidConnectorNameException, ServerUnavailableException {
        try {
            HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
            addDocumentParameters("", container, d);
            HTTPCommandResult result = process(METHOD_POST, "add_document", container);
            
            result.getInputStream().close();
        } catch (Exception e) {
            // Every failure, including server errors and I/O problems, is reported as
            // InvalidConnectorNameException, so the declared ServerUnavailableException is never
            // thrown here.
            throw new InvalidConnectorNameException(e);
        }
    }

    /**
     * Pushes a list of documents to the backend.
     * @param documents list of documents to push.
     * @throws InvalidConnectorNameException If the connectorname used at connector 
     * connection time is not valid
     * @throws ServerUnavailableException if the server cannot be reached
     */
    @Override
    public void addDocumentList(Document[] documents) throws InvalidConnectorNameException, ServerUnavailableException {
        try {
            HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
            int i = 0;
            for (Document d : documents) {
                // Documents are numbered from zero in array order, giving prefixes "_0:", "_1:"
                // and so on; an empty array still sends the command with no document parameters.
                addDocumentParameters("_" + i + ":", container, d);
                i++;
            }
            HTTPCommandResult result = process(METHOD_POST, "add_document_list", container);
            
            result.getInputStream().close();
        } catch (Exception e) {
            throw new InvalidConnectorNameException(e);
        }
    }

    /**
    * Removes all checkpoints from the connector.
    *
    * @throws InvalidConnectorNameException If the connectorname used at connector
    * connection time is not valid
    * @throws ServerUnavailableException If the server cannot be reached
    */
    @Override
    public void clearAllCheckpoints() throws InvalidConnectorNameException, ServerUnavailableException {
        try {
            HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
            
            HTTPCommandResult result = process(METHOD_GET, "clear_all_checkpoints", container);
            
            result.getInputStream().close();
        } catch (Exception e) {
            throw new InvalidConnectorNameException(e);
        }
    }

    /**
    * Returns number of synced entries stored in backend within a specified enumerationMode
    * Reserved for future use, not implemented.
    * @param path the root path (as an URI) to enumerate (recursively)
    * @return the number of synced entries found.
    */
    @Override
    public long countSyncedEntries(String path, EnumerationMode enumerationMode) throws InvalidConnectorNameException, ServerUnavailableException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
    * Deletes a document from the backend.
    * @param uri document uri
    * @throws InvalidConnectorNameException If the connectorname used at connector
    * connection time is not valid
    * @throws ServerUnavailableException If the server cannot be reached
    */
    @Override
    public void deleteDocument(String uri) throws InvalidConnectorNameException, ServerUnavailableException {
        try {
            HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
            container.addParameter("uri", uri);
            HTTPCommandResult result = process(METHOD_POST, "delete_document", container);
            
            result.getInputStream().close();
        } catch (Exception e) {
            throw new InvalidConnectorNameException(e);
        }
    }
    
    /**
    * Deletes a list of documents from the backend.
    * @param uris documents uri
    * @throws InvalidConnectorNameException If the connectorname used at connector
    * connection time is not valid
    * @throws ServerUnavailableException If the server cannot be reached
    */
    @Override
    public void deleteDocumentList(String[] uris) throws InvalidConnectorNameException, ServerUnavailableException {
        HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
        try {
            container.addParameter("uriList", Utils.writeURIList(uris));
            HTTPCommandResult result = process(METHOD_POST, "delete_document_list", container);
            
            result.getInputStream().close();
        } catch (Exception e) {
            throw new InvalidConnectorNameException(e);
        }
    }
    
    /**
     * Deletes the documents under a root path. Only the recursive mode is supported.
    * @param rootPath root path to delete.
    * @param recursive must be true.
    * @throws PushAPIException if recursive is false or the command fails
    */
    @Override
    public void deleteDocumentRootPath(String rootPath, boolean recursive) throws PushAPIException {
        if (!recursive) {
            throw new UnknownErrorException("Only recursive mode is supported");
        }
        try {
            String filter = Utils.rootPathFilter(rootPath);
            HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
            container.addParameter("filter", filter);
            
            HTTPCommandResult result = process(METHOD_POST, "delete_document_collection", container);
            result.getInputStream().close();
        } catch (Exception e) {
            throw new UnknownErrorException(e);
        }
    }

    
    /**
     * Each call to iterator makes a new iterator over the checkpoints; any failure while creating
     * it is rethrown as an unchecked exception.
     */
    public class HttpIterableCheckpointInfo implements Iterable<CheckpointInfo> {

        @Override
        public Iterator<CheckpointInfo> iterator() {
            try {
                return new HTTPCheckpointInfoIterator(HttpPushAPI.this);
            } catch (Exception e) {                
                throw new RuntimeException(e);
            }
        }
    }

    /**
    * Returns the list of checkpoint defined in database plus meta checkpoints.
    * @return the list of checkpoints.
    */
    @Override
    public Iterable<CheckpointInfo> enumerateCheckpointInfo() throws InvalidConnectorNameException, ServerUnavailableException {
        return new HttpIterableCheckpointInfo();
    }
    

    /**
     * The server iterator id is fixed when this is built, so every iterator it hands out reads
     * from, and closes, the same server-side iterator.
     */
    public class HttpIterableSyncedEntries implements Iterable<SyncedEntry> {

        private String id;

        public HttpIterableSyncedEntries(String id) {
            this.id = id;
        }

        @Override
        public Iterator<SyncedEntry> iterator() {
            return new HttpSyncedEntriesIterator(id, HttpPushAPI.this);
        }
    }

    /**
    * Returns a list of backend synced entries defined in database within a specified enumerationMode
    * @param rootPath the root path (as an URI) to enumerate.
    * @param enumerationMode the enumeration Mode @see EnumerationMode.
    * @return the enumeration instance
    */
    @Override
    public Iterable<SyncedEntry> enumerateSyncedEntries(String rootPath, EnumerationMode enumerationMode) throws PushAPIException {
        // Only recursive enumeration is supported; other modes fail before any request is sent.
        if (enumerationMode != EnumerationMode.RECURSIVE_DOCUMENTS) {
            throw new UnknownErrorException("only RECURSIVE_DOCUMENTS mode is supported");
        }
        String filter = Utils.rootPathFilter(rootPath);
        HTTPCommandResult result = null;
        String iteratorID;
        try {
            HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
            container.addParameter("filter", filter);
    
            result = process(METHOD_POST, "open_document_status_collection_iterator", container);
    
            // The open command returns only the iterator id; entries are fetched later, one
            // request per entry or per batch.
            iteratorID = Utils.readString(result.getInputStream());
        } catch (Exception ex) {
            throw new UnknownErrorException(ex);
        } finally {
            try {
                if (result != null) {
                    result.getInputStream().close();
                }
            } catch (IOException ex) {
                throw new UnknownErrorException(ex);
            }
        }
        return new HttpIterableSyncedEntries(iteratorID);
    }

    /**
    * Returns the value of a checkpoint
    * @param name checkpoint name
    * @return the current checkpoint value
    * @throws InvalidConnectorNameException If the connectorname used at connector 
    * connection time is not valid
    * @throws ServerUnavailableException if the server cannot be reached
    */
    @Override
    public String getCheckpoint(String name) throws InvalidConnectorNameException, ServerUnavailableException {
        HTTPCommandResult result = null;
        try {
            HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
            container.addParameter("name", name);
            
            result = process(METHOD_GET, "get_checkpoint", container);
            String res = Utils.readString(result.getInputStream());
            // A missing checkpoint value is returned as an empty string rather than null.
            if (res == null) {
                return "";
            }
            return res;
        } catch (Exception e) {
            throw new InvalidConnectorNameException(e);
        } finally {
            try {
                if (result != null) {
                    result.getInputStream().close();
                }
            } catch (IOException ex) {
                throw new InvalidConnectorNameException(ex);
            }
        }
    }

    /**
    * Returns the status of a document
    * @param uri document uri
    * @return document status
    * @see DocumentStatus
    * @throws InvalidConnectorNameException If the connectorname used at connector 
    * connection time is not valid
    * @throws ServerUnavailableException if the server cannot be reached
    */
    @Override
    public DocumentStatus getDocumentStatus(String uri) throws InvalidConnectorNameException, ServerUnavailableException {
        HTTPCommandResult result = null;
        try {
            HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
            container.addParameter("uri", uri);
            result = process(METHOD_GET, "get_document_status", container);
            return Utils.readDocumentStatus(result.getInputStream());
        } catch (Exception e) {
            throw new InvalidConnectorNameException(e);
        } finally {
            try {
                if (result != null) {
                    result.getInputStream().close();
                }
            } catch (IOException ex) {
                throw new InvalidConnectorNameException(ex);
            }
        }
    }

    /**
    * Returns the status for list of documents
    * @param uri documents uris
    * @return list of documents status
    * @see DocumentStatus
    * @throws InvalidConnectorNameException If the connectorname used at connector 
    * connection time is not valid
    * @throws ServerUnavailableException if the server cannot be reached
    */
    @Override
    public DocumentStatus[] getDocumentStatusList(String[] uri) throws InvalidConnectorNameException, ServerUnavailableException {
        HTTPCommandResult result = null;
        HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
        try {
            container.addParameter("uriList", Utils.writeURIList(uri));
            result = process(METHOD_GET, "get_document_status_list", container);
            return Utils.readDocumentStatusList(result.getInputStream());
        } catch (Exception e) {
            throw new InvalidConnectorNameException(e);
        } finally {
            try {
                if(result!=null) {
                    result.getInputStream().close();
                }
            } catch (IOException ex) {
                throw new InvalidConnectorNameException(ex);
            }
        }
    }

    /**
    * Ping method for the connector liveness. Same as getDocumentStatus("ping")
    */
    @Override
    public void ping() throws InvalidConnectorNameException, ServerUnavailableException {
        // Liveness is checked by asking the status of the URI "ping"; only whether the call throws
        // matters, the status is discarded.
        this.getDocumentStatus("ping");
    }

    /**
    * Set a checkpoint value.
    *
    * @param value The checkpoint value
    * @param name The checkpoint name
    * @throws InvalidConnectorNameException If the connectorname used at connector
    * connection time is not valid
    * @throws ServerUnavailableException If the server cannot be reached
    * @return always zero
    */
    @Override
    public BigInteger setCheckpoint(String value, String name, boolean commit) throws InvalidConnectorNameException, ServerUnavailableException {
    
        try {
            HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
            container.addParameter("checkpoint", value);
            container.addParameter("name", name);
            
            HTTPCommandResult result = process(METHOD_POST, "set_checkpoint", container);
            result.getInputStream().close();
        } catch (Exception e) {
            throw new InvalidConnectorNameException(e);
        }
        // The server reply is not read, so the returned value is always zero.
        return BigInteger.ZERO;
    }

    /**
    * Updates a document.
    * Reserved for future use, not implemented.
    * @param documentUpdate document that should be updated.
    * @throws InvalidConnectorNameException If the connectorname used at connector 
    * connection time is not valid
    * @throws ServerUnavailableException if the server cannot be reached
    */
    @Override
    public void updateDocument(DocumentUpdate documentUpdate) throws InvalidConnectorNameException, ServerUnavailableException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
    * Updates a list of documents.
    * Reserved for future use, not implemented.
    * @param documentUpdate document that should be updated.
    * @throws InvalidConnectorNameException If the connectorname used at connector 
    * connection time is not valid
    * @throws ServerUnavailableException if the server cannot be reached
    */
    @Override
    public void updateDocumentList(DocumentUpdate[] documentUpdate) throws InvalidConnectorNameException, ServerUnavailableException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
