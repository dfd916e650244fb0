/*
 * Implements the push API as an HTTP client that exchanges protocol buffers messages with a server
 * under one base URL. Each public operation builds a protobuf message (often through Utils), gets
 * a request URL from commandUrl, opens a connection with connect, and writes the message with post
 * or get, which also check the HTTP status. The response body is then parsed either as a protobuf
 * message or as plain UTF-8 text. IOExceptions from any step are rethrown as PushAPIException.
 * Push-session state lives only in the two volatile fields, which startPushSession and
 * stopPushSession set and clear.
 */
package com.dalvaza.papi.helper.http.V4A;

import com.dalvaza.papi.helper.CheckpointInfo;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.DocumentStatus;
import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.PartContainer;
import com.dalvaza.papi.helper.Protocol;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.PushAPISessionExistsException;
import com.dalvaza.papi.helper.PushAPISessionNotFoundException;
import com.dalvaza.papi.helper.SyncedEntry;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.CheckpointsMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.ClearCheckpointsMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.DeleteDocumentMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.DirectivesMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.DocsMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.DocumentMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.DocumentStatiMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.DocumentStatusMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.GetCheckpointInfoMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.SearchableMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.SetCheckpointMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.StringListMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.SuggestSyncedEntriesMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.SyncEntriesMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.SyncedEntriesMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.UrisMsg;
import com.dalvaza.papi.helper.http.V3.IHttpPushAPI;
import com.google.common.base.Strings;
import com.google.protobuf.GeneratedMessageV3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

/**
 * This is an extension of PushAPI that perform communication with protocol buffers messages over http
 */
public class HttpPushAPI extends PushAPI implements IHttpPushAPI {
  /**
   * Base path segment used when no prefix is given; the constructor URL-encodes whichever prefix
   * is chosen.
   */
  private static final String DEFAULT_URL_PREFIX = "push4A";
  private final String connectorName;
  private final String connectorType;
  private final String url;
  private final String login;
  private final String password;
  /**
   * Sent as the source query parameter on every request; the constructor sets it to the connector
   * name and nothing here changes it afterwards.
   */
  private String sourceName;
  /**
   * Value of the "indexUnit" entry from the extra parameters, sent as iu on every request; the
   * constructor rejects a null or empty value.
   */
  private String indexUnitName;
  /**
   * Stays false unless setAcceptAllCertificate is called; here it is only stored and returned.
   */
  private boolean acceptAllCertificate = false;
  /**
   * Volatile so that threads reading hasSession() or getSessionId() see the latest values; the two
   * fields are written one after the other, not as one atomic pair.
   */
  volatile boolean hasSession;
  /**
   * Holds the id parsed from the server's first response line in startPushSession, and is reset to
   * 0 by stopPushSession.
   */
  volatile long sessionId;

  /**
   * Instantiates a new Http push api.
   *
   * @param protocol               the protocol used by http communication
   * @param host                   the host IP
   * @param port                   the host port
   * @param urlPrefix              the url prefix used by the connection
   * @param connectorName          the connector name
   * @param connectorType          the connector type
   * @param login                  the login
   * @param password               the password
   * @param extraHttpParameters    the extra http parameters
   */
  public HttpPushAPI(Protocol protocol, String host, String port, String urlPrefix, String connectorName,
                     String connectorType, String login, String password, Map<String, String> extraHttpParameters) {
    // Integer.parseInt throws for a non-numeric port, and that failure or any encoding failure is
    // rethrown unchecked as RuntimeException.
    try {
      this.url = new URL(protocol == Protocol.HTTPS ? "https" : "http",
        host,
        Integer.parseInt(port),
        "/" + URLEncoder.encode(urlPrefix == null ? DEFAULT_URL_PREFIX : urlPrefix, "UTF-8")).toString();
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
    this.connectorName = connectorName;
    this.connectorType = connectorType;
    this.login = login;
    this.password = password;
    // Runs after the URL is built, so a bad port is reported before an empty name; either way
    // construction aborts.
    if (Strings.isNullOrEmpty(connectorName)) {
      throw new IllegalArgumentException("empty connector name");
    }

    this.sourceName = connectorName;
    // extraHttpParameters must not be null, or this throws NullPointerException; a missing
    // "indexUnit" key counts as empty and is rejected.
    String indexUnitName = extraHttpParameters.get("indexUnit");
    if (Strings.isNullOrEmpty(indexUnitName)) {
      throw new IllegalArgumentException("empty index unit name");
    }

    this.indexUnitName = indexUnitName;
  }

  /**
   * Instantiates a new Http push api.
   *
   * @param protocol               the protocol used by http communication
   * @param host                   the host IP
   * @param port                   the host port
   * @param connectorName          the connector name
   * @param connectorType          the connector type
   * @param login                  the login
   * @param password               the password
   * @param extraHttpParameters    the extra http parameters
   */
  public HttpPushAPI(Protocol protocol, String host, String port, String connectorName,
                     String connectorType, String login, String password, Map<String, String> extraHttpParameters) {
    // Delegates with the default prefix, so request URLs start with "/push4A".
    this(protocol, host, port, DEFAULT_URL_PREFIX, connectorName, connectorType, login, password, extraHttpParameters);
  }

  @Override
  public void ping() throws PushAPIException {
    try {
      // No body is written; checkResponseCode sends the request when it asks for the response
      // code, using the connection's default GET method.
      HttpURLConnection connection = this.connect(this.commandUrl(Action.PING));
      this.checkResponseCode(connection);
    } catch (IOException e) {
      throw new PushAPIException(e);
    }
  }

  @Override
  public void addDocument(Document document) throws PushAPIException {
    // Wraps the document in a one-element array so single and batch adds go through the same
    // DocsMsg request.
    this.addDocumentList(new Document[]{document});
  }

  @Override
  public void addDocumentList(Document[] documents) throws PushAPIException {
    DocsMsg.Builder builder = DocsMsg.newBuilder();
    for (Document document : documents) {
      // Documents for which Utils.toMsg returns null are skipped and the rest are still sent, so
      // if every conversion fails an empty DocsMsg is posted.
      DocumentMsg.Builder docBuilder = Utils.toMsg(document);
      if (null != docBuilder) {
        builder.addDocs(docBuilder.build());
      }
    }

    DocsMsg msg = builder.build();
    try {
      HttpURLConnection connection = this.connect(this.commandUrl(Action.ADD_DOCUMENTS));
      this.post(connection, msg);
      // post has already checked the status; HttpURLConnection caches the response code, so this
      // second check sees the same status and sends nothing new.
      this.checkResponseCode(connection);
    } catch (IOException e) {
      throw new PushAPIException(e);
    }
  }

  @Override
  public void updateDocument(Document doc, String[] fields) throws PushAPIException {
    // Wraps the document and its field names in parallel one-element arrays, because
    // updateDocumentList pairs documents[i] with fieldsList[i].
    this.updateDocumentList(new Document[]{doc}, new String[][]{fields});
  }

  @Override
  @Deprecated
  public void updateDocumentMetas(String uri, String stamp, MetaContainer metaContainer) throws PushAPIException {
    this.updateDocumentMetasList(new String[]{uri}, new String[]{stamp}, new MetaContainer[]{metaContainer});
  }

  @Override
  public void updateDocumentList(Document[] documents, String[][] fieldsList) throws PushAPIException {
    DocsMsg.Builder builder = DocsMsg.newBuilder();
    // fieldsList must be at least as long as documents or an ArrayIndexOutOfBoundsException is
    // thrown; a null inner array throws NullPointerException in the loop below.
    for (int i = 0; i < documents.length; i++) {
      DocumentMsg.Builder docMsg = Utils.toMsg(documents[i]);
      // The assert only runs with assertions enabled; otherwise a null result fails on the next
      // line with NullPointerException.
      assert docMsg != null;
      // Starts from the directives already produced by the document conversion so they are kept,
      // then stores the field names under the "field" key, replacing any earlier "field" entry.
      DirectivesMsg.Builder directivesBuilder = DirectivesMsg.newBuilder(docMsg.getDirectives());

      StringListMsg.Builder vals = StringListMsg.newBuilder();

      for (String s : fieldsList[i]) {
        vals.addValues(s);
      }

      directivesBuilder.putContainer("field", vals.build());
      docMsg.setDirectives(directivesBuilder.build());
      builder.addDocs(docMsg.build());
    }

    try {
      HttpURLConnection connection = this.connect(this.commandUrl(Action.UPDATE_DOCUMENTS));
      this.post(connection, builder.build());
      this.checkResponseCode(connection);
    } catch (IOException e) {
      throw new PushAPIException(e);
    }
  }

  @Override
  @Deprecated
  public void updateDocumentMetasList(String[] uriList, String[] stampList, MetaContainer[] metaContainerList) throws PushAPIException {
    // For each URI this builds a document with no parts that carries only the metas. It also
    // derives the distinct meta names in first-seen order, so metas a, b, a give fields ["a","b"].
    // The three input arrays are read by the same index and must be the same length.
    Document[] docs = new Document[uriList.length];
    String[][] fields = new String[uriList.length][];

    for (int i = 0; i < uriList.length; i++) {
      MetaContainer mc = metaContainerList[i];
      docs[i] = new Document(uriList[i], stampList[i], new PartContainer(), mc);

      // The set gives cheap duplicate checks while the list keeps the first-seen order.
      Set<String> seenField = new HashSet<String>();
      List<String> dedupFields = new ArrayList<String>();
      for (Meta meta : mc) {
        String name = meta.getName();
        if (!seenField.contains(name)) {
          seenField.add(name);
          dedupFields.add(name);
        }
      }

      fields[i] = dedupFields.toArray(new String[0]);
    }

    this.updateDocumentList(docs, fields);
  }

  @Override
  public void deleteDocument(String uri) throws PushAPIException {
    this.deleteDocumentList(new String[]{uri});
  }

  @Override
  public void deleteDocumentList(String[] uris) throws PushAPIException {
    // Every URI goes into one UrisMsg, so an empty array still sends a request that lists no URIs.
    UrisMsg.Builder builder = UrisMsg.newBuilder();
    for (String s : uris) {
      builder.addUri(s);
    }

    UrisMsg msg = builder.build();
    try {
      HttpURLConnection connection = this.connect(this.commandUrl(Action.DELETE_DOCUMENTS));
      this.post(connection, msg);
      this.checkResponseCode(connection);
    } catch (IOException e) {
      throw new PushAPIException(e);
    }
  }

  @Override
  public void deleteDocumentList(int[] did, int[] slices) throws PushAPIException {
    // Always fails, because this client cannot address documents by did and slice.
    throw new PushAPIException("can not delete documents by did");
  }

  @Override
  public void deleteDocumentRootPath(String rootPath, boolean recursive) throws PushAPIException {
    // Delegates with clearCache set to false.
    this.deleteDocumentRootPath(rootPath, recursive, false);
  }

  @Override
  public void deleteDocumentRootPath(String rootPath, boolean recursive, boolean clearCache) throws PushAPIException {
    // The message carries only the prefix and the recursive flag.
    DeleteDocumentMsg.Builder builder = DeleteDocumentMsg.newBuilder()
      .setPrefix(rootPath)
      .setRecursive(recursive);

    DeleteDocumentMsg msg = builder.build();
    try {
      HttpURLConnection connection = this.connect(this.commandUrl(Action.DELETE_DOCUMENTS_ROOT_PATH));
      // post checks the status itself, so an HTTP error still surfaces as PushAPIException.
      this.post(connection, msg);
    } catch (IOException e) {
      throw new PushAPIException(e);
    }
  }

  @Override
  public void deleteDocumentsWithPrefix(String prefix, boolean clearCache) throws PushAPIException {
    // recursive is left at its default; the two delete-by-prefix methods send to different command
    // paths.
    DeleteDocumentMsg.Builder builder = DeleteDocumentMsg.newBuilder()
      .setPrefix(prefix);

    DeleteDocumentMsg msg = builder.build();

    try {
      HttpURLConnection connection = this.connect(this.commandUrl(Action.DELETE_DOCUMENTS_WITH_PREFIX));
      this.post(connection, msg);
      this.checkResponseCode(connection);
    } catch (IOException e) {
      throw new PushAPIException(e);
    }
  }

  @Override
  public DocumentStatus getDocumentStatus(String uri) throws PushAPIException {
    // Returns the first slot, which stays null if the server sent back no status.
    DocumentStatus[] result = this.getDocumentStatusList(new String[]{uri});
    return result[0];
  }

  @Override
  public DocumentStatus[] getDocumentStatusList(String[] uris) throws PushAPIException {
    UrisMsg.Builder builder = UrisMsg.newBuilder();
    for (String s : uris) {
      builder.addUri(s);
    }

    UrisMsg msg = builder.build();
    try {
      HttpURLConnection connection = this.connect(this.commandUrl(Action.GET_DOCUMENTS_STATUS));
      // The URI list is sent as the body through get(), which checks the status before the
      // response body is read.
      this.get(connection, msg);

      // The array is sized by the request, and response entries fill it in server order from index
      // 0. If the server returns fewer messages than URIs, the later slots stay null.
      DocumentStatus[] answer = new DocumentStatus[uris.length];
      DocumentStatiMsg messages = DocumentStatiMsg.parseFrom(connection.getInputStream());

      for (int i = 0; i < messages.getMessagesCount(); i++) {
        DocumentStatusMsg status = messages.getMessages(i);
        // A missing stamp becomes null rather than protobuf's empty-string default, so callers can
        // tell an unset stamp from an empty one.
        answer[i] = new DocumentStatus(status.getUri(), status.hasStampInner() ? status.getStampInner() : null, status.getExist());
      }

      return answer;
    } catch (IOException me) {
      throw new PushAPIException(me);
    }
  }

  @Override
  public BigInteger setCheckpoint(String value, String name, boolean sync) throws PushAPIException {
    SetCheckpointMsg.Builder builder = SetCheckpointMsg.newBuilder();

    builder.setName(name).setValue(value).setSync(sync);

    SetCheckpointMsg msg = builder.build();
    try {
      HttpURLConnection connection = this.connect(this.commandUrl(Action.SET_CHECKPOINT));
      this.get(connection, msg);
      InputStream s = connection.getInputStream();

      // The response is plain text, not protobuf, and the whole UTF-8 body must be a decimal long:
      // "42" gives serial 42. Any other text throws NumberFormatException, which is not an
      // IOException and so is not wrapped.
      BigInteger serial = BigInteger.valueOf(Long.parseLong(IOUtils.toString(s, StandardCharsets.UTF_8)));
      s.close();

      return serial;
    } catch (IOException me) {
      throw new PushAPIException(me);
    }
  }

  @Override
  public String getCheckpoint(String name) throws PushAPIException {
    GetCheckpointInfoMsg.Builder builder = GetCheckpointInfoMsg.newBuilder();

    builder.setName(name);
    GetCheckpointInfoMsg msg = builder.build();
    try {
      HttpURLConnection connection = this.connect(this.commandUrl(Action.GET_CHECKPOINT));
      this.get(connection, msg);
      InputStream s = connection.getInputStream();
      // The response uses the SetCheckpointMsg layout, and only its value is returned, which is
      // the empty string if the server leaves it unset.
      SetCheckpointMsg incoming = SetCheckpointMsg.parseFrom(s);
      s.close();

      return incoming.getValue();
    } catch (IOException me) {
      throw new PushAPIException(me);
    }
  }

  @Override
  public CheckpointInfo getCheckpoint(String name, boolean showSynchronizedOnly) throws PushAPIException {
    GetCheckpointInfoMsg.Builder builder = GetCheckpointInfoMsg.newBuilder();

    builder.setName(name);
    // Uses the same command as getCheckpoint(name) but adds the showSynchronizedOnly flag to the
    // request.
    builder.setShowSynchronizedOnly(showSynchronizedOnly);
    GetCheckpointInfoMsg msg = builder.build();
    try {
      HttpURLConnection connection = this.connect(this.commandUrl(Action.GET_CHECKPOINT));
      this.get(connection, msg);
      InputStream s = connection.getInputStream();
      SetCheckpointMsg incoming = SetCheckpointMsg.parseFrom(s);
      s.close();

      // Utils.packCheckpoint turns the whole reply message into a CheckpointInfo.
      return Utils.packCheckpoint(incoming);
    } catch (IOException me) {
      throw new PushAPIException(me);
    }
  }

  @Override
  public void clearAllCheckpoints() throws PushAPIException {
    try {
      HttpURLConnection connection = this.connect(this.commandUrl(Action.CLEAR_ALL_CHECKPOINTS));
      // No body is sent; the method set here is used when checkResponseCode sends the request.
      connection.setRequestMethod("POST");
      this.checkResponseCode(connection);
    } catch (IOException me) {
      throw new PushAPIException(me);
    }
  }

  @Override
  public void clearCheckpoints(String prefix) throws PushAPIException {
    // A null prefix is rejected before any connection opens; an empty prefix passes and is sent.
    if (prefix == null) {
      throw new PushAPIException("prefix can not be null");
    } else {
      try {
        HttpURLConnection connection = this.connect(this.commandUrl(Action.CLEAR_CHECKPOINTS));
        ClearCheckpointsMsg.Builder msg = ClearCheckpointsMsg.newBuilder();
        msg.setPrefix(prefix);

        this.post(connection, msg.build());
        this.checkResponseCode(connection);
      } catch (IOException me) {
        throw new PushAPIException(me);
      }
    }
  }

  @Override
  public Iterable<CheckpointInfo> enumerateCheckpointInfo() throws PushAPIException {
    try {
      HttpURLConnection connection = this.connect(this.commandUrl(Action.ENUMERATE_CHECKPOINTS_INFO));
      // A plain request with no body; the status is checked before the checkpoint list is parsed
      // from the response.
      connection.setRequestMethod("GET");
      this.checkResponseCode(connection);

      CheckpointsMsg response = CheckpointsMsg.parseFrom(connection.getInputStream());
      return Utils.packCheckpoints(response.getCheckpointsList());
    } catch (IOException me) {
      throw new PushAPIException(me);
    }
  }

  @Override
  public Iterable<CheckpointInfo> enumerateCheckpointInfo(boolean showSynchronizedOnly) throws PushAPIException {

    try {
      // This overload sends a body with the flag, so it uses a different command from the
      // no-argument form.
      HttpURLConnection connection = this.connect(this.commandUrl(Action.ENUMERATE_STATED_CHECKPOINTS_INFO));
      connection.setRequestMethod("GET");
      // The explicit GET is set again inside get(). IOExceptions are wrapped into PushAPIException.
      this.get(connection, GetCheckpointInfoMsg.newBuilder().setShowSynchronizedOnly(showSynchronizedOnly).build());
      this.checkResponseCode(connection);

      CheckpointsMsg response = CheckpointsMsg.parseFrom(connection.getInputStream());
      return Utils.packCheckpoints(response.getCheckpointsList());

    } catch (IOException e) {
      throw new PushAPIException(e);
    }
  }

  @Override
  @Deprecated
  public void sync() throws PushAPIException {
    // The serial returned by synchronize is discarded.
    this.synchronize();
  }

  @Override
  public BigInteger synchronize() throws PushAPIException {
    try {
      // No explicit status check is made here; for error statuses getInputStream itself throws an
      // IOException, which is wrapped below.
      HttpURLConnection connection = this.connect(this.commandUrl(Action.SYNC));
      connection.setDoInput(true);
      connection.setDoOutput(true);
      connection.setRequestMethod("GET");
      InputStream s = connection.getInputStream();
      // As in setCheckpoint, the body must be a decimal long: "1005" gives 1005.
      BigInteger result = BigInteger.valueOf(Long.parseLong(IOUtils.toString(s, StandardCharsets.UTF_8)));
      s.close();

      return result;
    } catch (IOException me) {
      throw new PushAPIException(me);
    }
  }

  @Override
  public void triggerIndexingJob() throws PushAPIException {
    try {
      HttpURLConnection connection = this.connect(this.commandUrl(Action.TRIGGER_INDEXING_JOB));
      connection.setDoInput(true);
      connection.setDoOutput(true);
      connection.setRequestMethod("GET");
      // Only the status matters here; the response body is never read.
      this.checkResponseCode(connection);
    } catch (IOException me) {
      throw new PushAPIException(me);
    }
  }

  @Override
  public boolean areDocumentsSearchable(BigInteger serial) throws PushAPIException {
    // Delegates with both replica flags set to false.
    return this.areDocumentsSearchable(serial, false, false);
  }

  @Override
  public boolean areDocumentsSearchable(BigInteger serial, boolean onAllReplicas, boolean ignoreDetachedReplicas) throws PushAPIException {
    // longValue() keeps only the low 64 bits. Serials from setCheckpoint and synchronize come from
    // Long.parseLong, so they fit.
    SearchableMsg.Builder msgBuilder = SearchableMsg.newBuilder()
      .setSerial(serial.longValue())
      .setOnAllReplicas(onAllReplicas)
      .setIgnoreDetachedReplicas(ignoreDetachedReplicas);

    SearchableMsg msg = msgBuilder.build();
    String result;
    try {
      HttpURLConnection connection = this.connect(this.commandUrl(Action.ARE_DOCUMENTS_SEARCHABLE));
      this.get(connection, msg);
      InputStream s = connection.getInputStream();
      result = IOUtils.toString(s, StandardCharsets.UTF_8);
      s.close();
    } catch (IOException me) {
      throw new PushAPIException(me);
    }
    // Boolean.parseBoolean is true only for "true" in any letter case; any other body, including
    // one with a trailing newline, yields false.
    return Boolean.parseBoolean(result);
  }

  @Override
  public Iterable<SyncedEntry> enumerateSyncedEntries(String rootPath, EnumerationMode mode) throws PushAPIException {
    SyncEntriesMsg.Builder builder = SyncEntriesMsg.newBuilder();

    builder.setRootPath(rootPath);
    // Utils.convertMode maps the helper's EnumerationMode to the protobuf mode value.
    builder.setMode(Utils.convertMode(mode));

    try {
      HttpURLConnection connection = this.connect(this.commandUrl(Action.ENUMERATE_SYNCED_ENTRIES));
      connection.setDoInput(true);
      connection.setDoOutput(true);
      this.get(connection, builder.build());

      InputStream s = connection.getInputStream();
      SyncedEntriesMsg incomingMsg = SyncedEntriesMsg.parseFrom(s);
      s.close();

      // Utils.toSyncedEntries converts the returned entry messages into the SyncedEntry values
      // handed to the caller.
      return Utils.toSyncedEntries(incomingMsg.getEntriesList());
    } catch (IOException me) {
      throw new PushAPIException(me);
    }
  }

  @Override
  public long countSyncedEntries(String rootPath, EnumerationMode mode) throws PushAPIException {
    SyncEntriesMsg.Builder builder = SyncEntriesMsg.newBuilder();

    builder.setRootPath(rootPath);
    builder.setMode(Utils.convertMode(mode));

    String result;
    try {
      HttpURLConnection connection = this.connect(this.commandUrl(Action.COUNT_SYNCED_ENTRIES));
      connection.setDoInput(true);
      connection.setDoOutput(true);
      this.get(connection, builder.build());

      InputStream s = connection.getInputStream();
      result = IOUtils.toString(s, StandardCharsets.UTF_8);
      s.close();
    } catch (IOException me) {
      throw new PushAPIException(me);
    }

    // Parsing happens outside the try block, so a non-numeric body throws NumberFormatException
    // directly rather than PushAPIException.
    return Long.parseLong(result);
  }

  @Override
  public String[] suggestSyncedEntries(String rootPath, int limit) throws PushAPIException {
    SuggestSyncedEntriesMsg.Builder outboundMsg = SuggestSyncedEntriesMsg.newBuilder();
    // The reply is a UrisMsg, and its URI list becomes the returned array in server order.
    outboundMsg.setLimit(limit);
    outboundMsg.setRootPath(rootPath);

    try {
      HttpURLConnection connection = this.connect(this.commandUrl(Action.SUGGEST_SYNCED_ENTRIES));
      connection.setDoInput(true);
      connection.setDoOutput(true);
      this.get(connection, outboundMsg.build());

      InputStream s = connection.getInputStream();
      UrisMsg incomingMsg = UrisMsg.parseFrom(s);
      s.close();

      return incomingMsg.getUriList().toArray(new String[0]);
    } catch (IOException me) {
      throw new PushAPIException(me);
    }
  }

  @Override
  public String getConnectorName() {
    return this.connectorName;
  }

  @Override
  public void startPushSession() throws PushAPIException {
    // Refuses a second start while a session is active; the exception message is the current id as
    // text.
    if (this.hasSession) {
      throw new PushAPISessionExistsException("" + this.sessionId);
    }

    try {
      HttpURLConnection connection = this.connect(this.commandUrl(Action.GET_CURRENT_SESSION_ID));

      connection.setDoInput(true);
      connection.setDoOutput(true);
      connection.setRequestMethod("GET");

      // An empty request body is written and closed before the status and the response are read.
      OutputStream outputStream = connection.getOutputStream();
      outputStream.flush();
      outputStream.close();

      this.checkResponseCode(connection);
      InputStream s = connection.getInputStream();
      BufferedReader reader = new BufferedReader(new InputStreamReader(s, StandardCharsets.UTF_8));
      // Only the first line of the body is parsed. If the body is empty, readLine returns null and
      // Long.parseLong throws NumberFormatException, so hasSession stays false.
      this.sessionId = Long.parseLong(reader.readLine());
      s.close();
    } catch (IOException me) {
      throw new PushAPIException(me);
    }

    // Set only after the id is stored, so a start that fails leaves no session marked.
    this.hasSession = true;
  }

  @Override
  public void stopPushSession(boolean releaseConnections) throws PushAPIException {
    // Stopping only clears local state: no request is made and releaseConnections is not read.
    if (!this.hasSession) {
      throw new PushAPISessionNotFoundException("no session was previously created");
    } else {
      this.hasSession = false;
      this.sessionId = 0L;
    }
  }

  @Override
  public String getLogin(){
    return login;
  }

  @Override
  public String getPassword(){
    return password;
  }

  @Override
  public String getConnectorType(){
    return connectorType;
  }

  @Override
  public boolean acceptAllCertificate() {
    return acceptAllCertificate;
  }

  @Override
  public boolean hasSession() {
    return this.hasSession;
  }

  @Override
  public String getUrl() {
    return this.url;
  }

  @Override
  public long getSessionId() {
    return this.sessionId;
  }

  /**
   * Changes only the flag returned by acceptAllCertificate().
   */
  public void setAcceptAllCertificate(boolean acceptAllCertificate){
    this.acceptAllCertificate = acceptAllCertificate;
  }

  /**
   * The Action value supplies the sub-path through getCommand().
   */
  private URL commandUrl(Action command) throws MalformedURLException, UnsupportedEncodingException {
    return this.url(command.getCommand());
  }

  protected URL url(String subPath) throws MalformedURLException, UnsupportedEncodingException {
    // Both query values are URL-encoded as UTF-8: index unit "main unit" and source "c1" give
    // "?iu=main+unit&source=c1". The subPath is appended as given.
    String iuParam = "iu=" + URLEncoder.encode(this.indexUnitName, "UTF-8");
    String sourceParam = "&source=" + URLEncoder.encode(this.sourceName, "UTF-8");
    String params = "?" + iuParam + sourceParam;
    String path = this.url + '/' + subPath + params;

    return new URL(path);
  }

  protected HttpURLConnection connect(URL url) throws ConnectException {
    try {
      // openConnection only creates the connection object; nothing goes over the network until a
      // body is written or a response is read.
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();

      return connection;
    } catch (IOException e) {
      // Replaces the IOException with a ConnectException that names the URL; since
      // ConnectException is an IOException, callers' catch blocks still wrap it.
      throw new ConnectException("Error while sending the request to '" + url.toString() + "'");
    }
  }

  protected void post(HttpURLConnection connection, GeneratedMessageV3 message) throws IOException {
    // These settings must come before getOutputStream, because once the connection is connected
    // they can no longer be changed.
    connection.setDoOutput(true);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type", "application/x-protobuf");

    OutputStream outputStream = connection.getOutputStream();
    // The body is the raw protobuf encoding with no length prefix, so the whole request body is
    // the message.
    message.writeTo(outputStream);
    outputStream.flush();
    outputStream.close();

    this.checkResponseCode(connection);
  }

  /**
   * Follows the same steps as post but sets GET and enables input, because most callers read a
   * reply body afterwards.
   */
  protected void get(HttpURLConnection connection, GeneratedMessageV3 message) throws IOException {
    connection.setDoInput(true);
    connection.setDoOutput(true);
    connection.setRequestMethod("GET");
    connection.setRequestProperty("Content-Type", "application/x-protobuf");

    OutputStream outputStream = connection.getOutputStream();
    message.writeTo(outputStream);
    outputStream.flush();
    outputStream.close();

    this.checkResponseCode(connection);
  }

  /**
   * Treats 2xx and 3xx as success and prints the error body to stdout before throwing. Failures
   * surface as an IOException, so the catch (IOException) blocks in the public methods wrap HTTP
   * error codes into PushAPIException.
   */
  private void checkResponseCode(HttpURLConnection connection) throws IOException {
    // getResponseCode blocks until the server answers and caches the code, so later calls on the
    // same connection return it again.
    int statusCode = connection.getResponseCode();
    if (statusCode >= 200 && statusCode < 400) {
    } else {
      System.out.println("<Answer>");
      System.out.println(IOUtils.toString(connection.getErrorStream(), StandardCharsets.UTF_8));
      System.out.println("</Answer>");

      throw new IOException("HTTP error code: " + statusCode);
    }
  }
}
