/*
 * Implements the push API over HTTP, sending each operation as a named command to one URL per
 * connector. Every public operation fills an HTTPCommandParameterContainer, passes it to process
 * with GET or POST and a command name, then either reads the response body through Utils or just
 * closes it. process adds Basic authentication and the connector type header, requires a version
 * header on the reply, and turns HTTP error codes and typed 400 error bodies into exceptions.
 * Documents are flattened into prefixed parameters, and commit creates a flush task on the server
 * and polls its status until it stops running.
 */
package com.dalvaza.papi.helper.http.V2;

import com.dalvaza.papi.helper.CheckpointInfo;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.DocumentStatus;
import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.InvalidCommandErrorException;
import com.dalvaza.papi.helper.InvalidConnectorNameException;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.SyncedEntry;
import com.dalvaza.papi.helper.UnknownErrorException;
import com.dalvaza.papi.helper.utils.Base64Encoder;
import com.dalvaza.papi.helper.utils.XMLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Connection settings are fixed at construction and shared by every command; each command opens
 * its own connection.
 */
public class HttpPushAPI extends PushAPI
{

    // Constructor
    public HttpPushAPI(String host, String port, String urlPrefix, String cname, String ctype, String login, String password)
    {
        super();
        connectorName_ = cname;
        login_ = login;
        password_ = password;
        connectorType_ = ctype;
        url_ = "http://" + host + ":" + port + "/" + urlPrefix + "/" + cname;
        // one time inits
        Utils.init();
    }

    // Constructor
    public HttpPushAPI(String host, String port, String cname, String ctype, String login, String password)
    {
       // Uses "connectors" as the URL prefix.
       this(host, port,"connectors",cname,ctype,login,password);
    }

    // if server version differs then warning
    protected void checkHTTPPAPIVersion(String version)
    {
        // A null or different version only prints a warning to standard output; the call goes on.
        if(version == null || !version.equals(HTTPPAPI_VERSION))
            System.out.println("[Warning] server version : "+version+" , client version (HTTPPAPI) : "+HTTPPAPI_VERSION);
    }

    /**
     * Values accepted by process to pick the HTTP method; any other value leaves the connection's
     * default method in place.
     */
    protected static final int METHOD_GET = 0;
    protected static final int METHOD_POST = 1;

    // HTTP version
    public static final String HTTPPAPI_VERSION_KEY = "Papi-Version";
    /**
     * Compared by checkHTTPPAPIVersion against the Papi-Version response header; process itself
     * only checks that the header is present.
     */
    public static final String HTTPPAPI_VERSION = "PAPI_v2.2";

    // Dynamic parameter keywords
    private static final String PARTBYTES_HTTP_PREFIX = "part_bytes:";
    private static final String PARTEXTENSION_HTTP_PREFIX = "part_ext:";
    private static final String PARTMIME_HTTP_PREFIX = "part_mime:";
    private static final String STAMP_HTTP_PREFIX = "stamp";
    private static final String META_HTTP_PREFIX = "meta_";
    private static final String URI_HTTP_PREFIX = "uri";
    /**
     * Base URL that the container extends with each command name.
     */
    private String url_;
    /**
     * Authentication is only sent when both login_ and password_ are non-null.
     */
    private String login_;
    private String password_;
    /**
     * Sent as the Connector-Type header when non-null.
     */
    private String connectorType_;
    protected String connectorName_;

    // performs a query to the HTTP PAPI server
    protected HTTPCommandResult process(int requestMethod, String command, HTTPCommandParameterContainer request) throws PushAPIException
    {
        HttpURLConnection connection = null;
        try {

            // set up the connection stuff
            URL url = request.getURL(url_, command);

            connection = (HttpURLConnection) url.openConnection();
            // Output is enabled for both methods because a body is always written through
            // getOutputStream below.
            connection.setDoOutput(true);

            switch(requestMethod)
            {
              case METHOD_GET:
                 connection.setRequestMethod("GET");
                 break;

              case METHOD_POST:
                 connection.setRequestMethod("POST");
                 break;
            }
            
            // put additional authentification/transmission/content parameters 
            if(login_ != null && password_ != null)
            {            
                // The credentials are joined as "login:password" and Base64 encoded from their
                // UTF-8 bytes, as Basic authentication requires.
                String auth = "Basic " + Base64Encoder.encode(login_+':'+password_,"UTF-8");
                connection.setRequestProperty("Authorization", auth);
            }
            if(connectorType_ != null)
            {
                connection.setRequestProperty("Connector-Type", connectorType_);
            }

       
            // adds query information in the proper format
            request.addRequestHeader(connection);

        
            OutputStream out = connection.getOutputStream();
            request.addRequestBody(out);
            
            out.flush();

            // awaits and process result, with error handling
            InputStream is=connection.getInputStream();
            String stringVersion=connection.getHeaderField(HTTPPAPI_VERSION_KEY); // reported HTTPPAPI version
            // A reply without the version header is rejected even when the status is a success;
            // its value is not compared here.
            if(stringVersion==null){
                throw new UnknownErrorException("Papi version header not found , please check the server");
            }
            // Ownership of the stream passes to the caller, and every caller in this class closes
            // it.
            return new HTTPCommandResult(is);
        } catch (MalformedURLException e) {
            throw new UnknownErrorException(e);
        } catch(IOException e){ // HTTP based errors are handled here
            // If openConnection failed, connection is still null, so getResponseCode throws and
            // that exception is wrapped below.
            InputStream os=null;
            int code;
            try{
                code=connection.getResponseCode();
                os=connection.getErrorStream();
            } catch(Exception ex){
                    throw new UnknownErrorException(ex);
            }

            try{
                switch(code){

                   // A 400 body is parsed into an error with a type and messages;
                   // InvalidConnectorError and InvalidCommandError get their own exception
                   // classes, the other four known types become UnknownErrorException with the
                   // short message, and any other type falls through to the generic throw with the
                   // full message.
                   case 400:
                           Error error=null;
                          try {
                            error=Utils.readError(os);
                          } catch(Exception ex) {
                            throw new UnknownErrorException(ex);
                          }

                          if(error.type.equals("InvalidParameterError")){
                              throw new UnknownErrorException(error.shortMessage);
                          } else if(error.type.equals("InvalidConnectorError")){
                              throw new InvalidConnectorNameException(error.shortMessage);
                          } else if(error.type.equals("InvalidFilterError")){
                              throw new UnknownErrorException(error.shortMessage);
                          } else if(error.type.equals("InvalidIteratorError")){
                              throw new UnknownErrorException(error.shortMessage);
                          } else if(error.type.equals("InvalidCommandError")){
                              throw new InvalidCommandErrorException("API Internal error: unsupported command. details:"+error.shortMessage);
                          } else if(error.type.equals("InvalidConnectorTypeError")){
                              throw new UnknownErrorException(error.shortMessage); 
                          }
                          
                        // Every branch of this case throws, so control never falls into the 401
                        // case.
                        throw new UnknownErrorException("invalid error: "+error.type+", description :\n"+error.message);

                   case 401:
                           throw new UnknownErrorException("Http Unauthorized");

                   case 405:
                           throw new UnknownErrorException("Http bad method");

                   default:
                           throw new UnknownErrorException("http result code not supported by this client: "+code);
              }
           }finally{
                // The error stream may be null when the server sends no body; an exception thrown
                // here replaces the one already thrown from the switch.
                try{
                   // the server may send no error body
                   if(os != null) os.close();
                } catch(Exception ex) {
                    throw new UnknownErrorException(ex);
                }
           }
    
        }
    }

    /**
     * The URI is always added, the stamp only when non-null, each meta as "meta_" plus its name,
     * and each part as its byte stream plus optional file name and MIME hint; with extension "" a
     * meta named "title" becomes "meta_title".
     */
    private void addDocumentParameters(String extension, HTTPCommandParameterContainer container, Document doc) throws PushAPIException {
        container.addParameter(extension+ URI_HTTP_PREFIX , doc.getUri());

        if(doc.getStamp() != null)
        {
            container.addParameter(extension+STAMP_HTTP_PREFIX , doc.getStamp());
        }
        for(Meta meta: doc.getMetaContainer())
        {
            container.addParameter(extension+META_HTTP_PREFIX +meta.getName(), meta.getValue());
        }
        for(Part part: doc.getPartContainer())
        {
            container.addParameter(extension+PARTBYTES_HTTP_PREFIX+part.getName(), part.getContentStream());
            if(part.getFileName() != null)
            {
                container.addParameter(extension+PARTEXTENSION_HTTP_PREFIX+part.getName(), part.getFileName());
            }
            if(part.getMimeHint() != null)
            {
                container.addParameter(extension+PARTMIME_HTTP_PREFIX+part.getName(), part.getMimeHint());
            }
        }
    }

    @Override
    public void addDocument(Document doc) throws PushAPIException
    {
        HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
        // A single document uses an empty extension, so its parameter names carry no index.
        addDocumentParameters("", container, doc);
        HTTPCommandResult res = process(METHOD_POST, "add_document", container);
        try {
             // The reply body is not read; closing it only releases the response.
             res.getInputStream().close();
       	} catch(Exception e) {
       		throw new UnknownErrorException(e);
       	}

   }

    @Override
    public void addDocumentList(Document[] docList) throws PushAPIException {
        HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
        // Each document gets the prefix "_0:", "_1:" and so on in array order, so the same meta or
        // part names of different documents stay apart; an empty array sends the command with no
        // document parameters.
        int i = 0;
        for(Document doc: docList)
        {
            addDocumentParameters("_"+(i++)+":", container, doc);
        }
        HTTPCommandResult res = process(METHOD_POST, "add_document_list", container);
        try {
             res.getInputStream().close();
       	} catch(Exception e) {
       		throw new UnknownErrorException(e);
       	}
    }

    @Override
    public void clearAllCheckpoints() throws PushAPIException {
        HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
        // Sent as GET with no parameters.
        HTTPCommandResult res = process(METHOD_GET, "clear_all_checkpoints", container);
        try {
             res.getInputStream().close();
       	} catch(Exception e) {
       		throw new UnknownErrorException(e);
       	}
    }
    @Override
    public long countSyncedEntries(String startpath, EnumerationMode enumerationMode) throws PushAPIException {
    throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void deleteDocument(String uri) throws PushAPIException
    {
        HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
        container.addParameter("uri", uri);
        HTTPCommandResult res = process(METHOD_POST, "delete_document", container);
        try {
             res.getInputStream().close();
       	} catch(Exception e) {
       		throw new UnknownErrorException(e);
       	}
    }

    @Override
    public void deleteDocumentList(String[] uriList) throws PushAPIException  
    {
        HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
        String docList;
        try {
             // The URIs are serialized by Utils into one string sent as "uriList"; a serialization
             // failure is wrapped before any request is made.
             docList=Utils.writeURIList(uriList);
        } catch(Exception e) {
       		throw new UnknownErrorException(e);
        }

        container.addParameter("uriList", docList);
        HTTPCommandResult res = process(METHOD_POST, "delete_document_list", container);
        try {
             res.getInputStream().close();
       	} catch(Exception e) {
       		throw new UnknownErrorException(e);
       	}
    }

    @Override
    public void deleteDocumentList(int[] did, int[] rid) throws PushAPIException {
        throw new UnsupportedOperationException("Not supported on PushAPI V2");
    }

    @Override
    public void deleteDocumentRootPath(String rootpath, boolean recursive) throws PushAPIException {
        // Non-recursive deletion is rejected before any request is sent.
        if (!recursive) {
            throw new UnknownErrorException("Only recursive mode is supported");
        }
        try {
            // The root path is turned into a filter by Utils; because the catch below wraps
            // everything, even specific exceptions from process reach the caller as
            // UnknownErrorException.
            String filter = Utils.rootPathFilter(rootpath);
            HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
            container.addParameter("filter", filter);
            HTTPCommandResult res = process(METHOD_POST, "delete_document_collection", container);
            res.getInputStream().close();
        } catch(Exception e) {
       		throw new UnknownErrorException(e);
      }

    }

    /**
     * Each call to iterator builds a new HTTPCheckpointInfoIterator bound to this connection;
     * checked failures are rethrown unchecked because Iterable.iterator cannot declare them.
     */
    public class HttpIterableCheckpointInfo implements Iterable<CheckpointInfo>
    {
        public Iterator<CheckpointInfo> iterator()
        {
            // Construction failures are rethrown unchecked.
            try{
             return new HTTPCheckpointInfoIterator(HttpPushAPI.this);
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public Iterable<CheckpointInfo> enumerateCheckpointInfo() throws PushAPIException {
           // No request is made here; the server is contacted only when iterator is called.
           return new HttpIterableCheckpointInfo();
    }

    // the synced entries object , with an iterator
    public class HttpIterableSyncedEntries implements Iterable<SyncedEntry>
    {
        // keep iterator Id
        private String id;

        public HttpIterableSyncedEntries(String id)
        {
            this.id=id;
        }

        public Iterator<SyncedEntry> iterator()
        {
            return new HttpSyncedEntriesIterator(id,HttpPushAPI.this);
        }
    }

    @Override
    public Iterable<SyncedEntry> enumerateSyncedEntries(String startpath,EnumerationMode mode) throws PushAPIException
    {
        // Computed outside the try block, so whatever rootPathFilter throws is not wrapped.
        String filter = Utils.rootPathFilter(startpath);
        HTTPCommandResult res = null;
        try {
            HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
            container.addParameter("filter", filter);
            // The two document and folder modes set the "folder" flag; NOT_RECURSIVE_ALL throws,
            // which the catch below rewraps as UnknownErrorException; any other mode adds no
            // folder parameter.
            switch(mode)
            {
                case NOT_RECURSIVE_FOLDERS :
                    container.addParameter("folder", "True");
                    break;
                case NOT_RECURSIVE_DOCUMENTS :
                   container.addParameter("folder", "False");
                   break;
                case NOT_RECURSIVE_ALL :
                    throw new PushAPIException("NOT_RECURSIVE_ALL is not supported in 4.6 product");
            }
            res = process(METHOD_POST, "open_document_status_collection_iterator", container);
            // The reply body is the iterator id as text; the stream is closed in the finally block
            // after reading.
            String id = Utils.readString(res.getInputStream());
            return new HttpIterableSyncedEntries(id);

        } catch (Exception e){
            throw new UnknownErrorException(e);
        } finally {
            try{
                if(res!=null){ res.getInputStream().close();}
            } catch (Exception e){
              		throw new UnknownErrorException(e);
            }
        }
    }

    @Override
    public String getCheckpoint(String checkpointName) throws PushAPIException {

        HTTPCommandResult res = null;
        HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
        container.addParameter("name", checkpointName);
        // process is outside the try block, so its specific exceptions reach the caller unchanged;
        // only reading failures are wrapped.
        res = process(METHOD_GET, "get_checkpoint", container);
        try {
            String result = Utils.readString(res.getInputStream());
            // A null reply is mapped to the empty string, so callers never receive null.
            if (result == null)
            {
                return "";
            } else {
                return result;
            }
        } catch (Exception e){
            throw new UnknownErrorException(e);
        }
        finally {
            try{
              if(res!=null){   res.getInputStream().close();}
            }catch (IOException e){
             throw new UnknownErrorException(e);
            }
        }
    }

    @Override
    public DocumentStatus getDocumentStatus(String uri) throws PushAPIException {
        HTTPCommandResult res = null;
        HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
        container.addParameter("uri", uri);
        // Sent as GET with the URI as its only parameter.
        res = process(METHOD_GET, "get_document_status", container);
        try {
             return Utils.readDocumentStatus(res.getInputStream());
        } catch (Exception e){
            throw new UnknownErrorException(e);
        }
        finally {
            try{
              if(res!=null){   res.getInputStream().close();}
            }catch (IOException e){
             throw new UnknownErrorException(e);
            }
        }
    }

    @Override
    public DocumentStatus[] getDocumentStatusList(String[] uri) throws PushAPIException {
        HTTPCommandResult res = null;
        HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
        String uriList;
         try {
             uriList=Utils.writeURIList(uri);
        }  catch(Exception e){
          throw new UnknownErrorException(e);
        }
        // Uses the same serialized list format as deleteDocumentList.
        container.addParameter("uriList", uriList);
        res = process(METHOD_GET, "get_document_status_list", container);
        try {
            return Utils.readDocumentStatusList(res.getInputStream());
        } catch (Exception e){
                 throw new UnknownErrorException(e);
        }
        finally {
            try{
              if(res!=null){   res.getInputStream().close();}
            }catch (IOException e){
             throw new UnknownErrorException(e);
            }
        }
    }

    @Override
    public void ping() throws PushAPIException {
        // Uses a status request for the URI "ping" as a liveness check; the returned status is
        // discarded and only a failure in the request matters.
        getDocumentStatus("ping");
    }

    /**
     * No request is sent; each command already stands alone on its own connection.
     */
    @Override
    public void startPushSession() throws PushAPIException {
        // nothing to do
    }

    /**
     * No request is sent, and the status argument is ignored.
     */
    @Override
    public void stopPushSession(boolean status) throws PushAPIException {
         // nothing to do
    }

    /**
     * Only the checkpoint and its name are sent; doNotForce is ignored.
     */
    @Override
    public BigInteger setCheckpoint(String checkpoint, String checkpointName, boolean doNotForce) throws PushAPIException {     
        HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
        container.addParameter("checkpoint" ,checkpoint);
        container.addParameter("name" ,checkpointName);
        HTTPCommandResult res = process(METHOD_POST, "set_checkpoint", container);
        try {
             res.getInputStream().close();
       	} catch(Exception e) {
       		throw new UnknownErrorException(e);
       	}
	// The server reply is not read, so the result is zero on every successful call.
	return BigInteger.ZERO;
    }

    /**
     * Sends whole documents under update_document_list with indexed prefixes, without the
     * security-only transformation that the two-argument overload applies.
     */
    public void updateDocumentList(Document[] docList) throws PushAPIException
    {
        HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
        for(int i=0;i<docList.length;i++)
        {
            addDocumentParameters("_"+i+":", container, docList[i]);
        }

        HTTPCommandResult res = process(METHOD_POST, "update_document_list", container);
        try {
             res.getInputStream().close();
       	} catch(IOException e) {
       		throw new UnknownErrorException(e);
       	}
    }

    /**
     * Builds a new document with the same URI and stamp whose only part is an XML update that
     * lists the source's security metas as category paths; all other metas and parts of the source
     * are dropped.
     */
    protected Document transformDocumentUpdate(Document doc, String[] fields) throws PushAPIException {
        Document document = new Document(doc.getUri(), doc.getStamp());
        StringBuffer s = new StringBuffer();
        s.append("<Document xmlns=\"exa:com.dalvaza.document\" action=\"update\">");
        s.append("<Header><CategoryField name=\"security\">");
        // Every requested field must be "security", otherwise the update is refused; an empty
        // fields array passes this check.
        for (String field : fields) {
            // only the security fields can be updated
            if (!field.equals("security")) {
                throw new PushAPIException("can't update anything but the security metas in 4.6");
            }
        }
        // Metas named "security" with values "a" and "b" yield two paths, "Top/a" and "Top/b", in
        // the container's order.
        for(Meta meta: doc.getMetaContainer()) {
                if (meta.getName().equals("security")) {
                    // Each "security" meta becomes one category path under "Top/"; its value is
                    // XML-escaped before insertion.
                    s.append("<CategoryPath cpath=\"Top/").append(XMLUtil.xmlEscape(String.valueOf(meta.getValue()))).append("\"/>");
                }
        }
        s.append("</CategoryField></Header></Document>");
        try
        {
            // UTF-8 is a charset every Java platform must support, so this encoding step cannot
            // fail for an unknown charset.
            Part part = new Part("update", s.toString().getBytes("UTF-8"));
            part.setMimeHint("application/x-dalvaza-document");
            part.setEncoding("UTF-8");
            document.getPartContainer().addPart(part);
        }catch(UnsupportedEncodingException ex)
        {
            throw new UnknownErrorException(ex);
        }

        // The "fields" meta is always "security", whatever was requested.
        document.getMetaContainer().addMeta("fields", "security");

        return document;
    }

    @Override
    public void updateDocument(Document doc, String[] fields) throws PushAPIException
    {
                HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
                // The transformation runs before flattening, so only the update part and the
                // "fields" meta are sent.
                addDocumentParameters("", container, transformDocumentUpdate(doc, fields));
                HTTPCommandResult res = process(METHOD_POST, "update_document", container);
                try {
                        res.getInputStream().close();
                } catch(IOException e) {
                        throw new UnknownErrorException(e);
                }
    }
    @Override
    public void updateDocumentList(Document[] docList, String[][] fields) throws PushAPIException
    {
        HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
        for(int i=0;i<docList.length;i++)
        {
            // fields[i] goes with docList[i]; a fields array shorter than docList throws before
            // any request is sent.
            addDocumentParameters("_"+i+":", container, transformDocumentUpdate(docList[i], fields[i]));
        }

        HTTPCommandResult res = process(METHOD_POST, "update_document_list", container);
        try {
             res.getInputStream().close();
       	} catch(IOException e) {
       		throw new UnknownErrorException(e);
       	}
    }

    @Override
    public void updateDocumentMetas(String uri, String stamp, MetaContainer metaContainer) throws PushAPIException 
    {
    throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void updateDocumentMetasList(String[] uriList, String[] stampList, MetaContainer[] metaContainerList) throws PushAPIException 
    {
    throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean areDocumentsSearchable(BigInteger documentGroupId) throws PushAPIException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Status codes read from get_task_status replies; commit waits while the status equals RUNNING
     * and fails only on ERROR.
     */
    public static class TaskStatus
    {
        public static final int RUNNING = 1;
        public static final int FINISHED = 2;
        public static final int ERROR = 4;

        public int status;
        public String message;
    }

    protected int createPartialFlushTask() throws PushAPIException
    {
        HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
        HTTPCommandResult res = process(METHOD_POST, "create_partial_flush_task", container);
        try
        {
            // The reply body holds the new task id as an integer.
            return Utils.readInt(res.getInputStream());
        }
        catch (Exception err) {throw new UnknownErrorException(err);}
        finally{
                try {
                    res.getInputStream().close();
                }
                catch (IOException err) {throw new UnknownErrorException(err);}
            }
    }

    protected TaskStatus getTaskStatus(int id) throws PushAPIException
    {
        HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
        // The id is sent as its decimal string.
        container.addParameter("taskID", "" + id);
        HTTPCommandResult res = process(METHOD_GET, "get_task_status", container);
        try {
            return Utils.readTaskStatus(res.getInputStream());
        } catch (IOException ex) {
            throw new UnknownErrorException(ex);
        } catch (SAXException ex) {
            throw new UnknownErrorException(ex);
        } catch (ParserConfigurationException ex) {
            throw new UnknownErrorException(ex);
        } finally {
            try {
                res.getInputStream().close();
            } catch (IOException ex) {
                throw new UnknownErrorException(ex);
            }
        }
    }

    public void commit() throws PushAPIException
    {
        TaskStatus tstatus;
        try {
            int taskid = createPartialFlushTask();
            // The first status is fetched at once, then once per second while the status is
            // RUNNING, with no upper bound on the number of polls; any failure, including an
            // interrupted sleep, is wrapped in PushAPIException.
            for(tstatus = getTaskStatus(taskid);tstatus.status == TaskStatus.RUNNING;tstatus = getTaskStatus(taskid))
            {
                Thread.sleep(1000);
            }
        } catch (Exception e) {
             throw new PushAPIException(e);
        }
        // Any other final value, such as FINISHED, returns normally; statuses 1, 1, 2 give two
        // sleeps and then a normal return.
        if(tstatus.status == TaskStatus.ERROR)
            throw new PushAPIException("Error :" + tstatus.message);
    }
    // like commit, but does not wait for the flush task to finish
    @Override
    public void triggerIndexingJob() throws PushAPIException {
        // The task id is discarded and no status is polled.
        createPartialFlushTask();
    }

    // sets the current default checkpoint again
    @Override
    public void sync() throws PushAPIException {
        // Reads the current checkpoint and writes the same value back through the default-name
        // overloads.
        String cp=getCheckpoint();
        setCheckpoint(cp);
    }

    @Override
    public String getConnectorName() {
        // The same name forms the last segment of the request URL.
        return connectorName_;
    }

}
