/*
 * Indexes XML files by extending the generic filesystem connector. The constructor builds a
 * ProcessorBuilder from the configuration and asks it whether the entry-point processor splits
 * documents, and that answer fixes how add-document operations are built. URIs given to
 * getKeyFromUri and both fetch methods have their chunk part stripped, so every chunk of a file
 * resolves to the file's own key. init registers PAPIWrapperCallback, which during an enumerated
 * sync wraps the current PushAPI, skips files whose stored stamp still matches, and marks earlier
 * entries for deletion. A per-instance UUID and counter are exposed for building unique index
 * keys.
 */
package com.dalvaza.papi.connectors.filesystem.xml;

import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.connectors.filesystem.FilesystemConnector;
import com.dalvaza.papi.connectors.filesystem.FilesystemRootPathConfig;
import com.dalvaza.papi.connectors.filesystem.xml.operations.XMLBasicOperationBuilder;
import com.dalvaza.papi.connectors.filesystem.xml.operations.XMLContainerRecursiveProcessor;
import com.dalvaza.papi.framework.callbacks.SynchronizerCallback;
import com.dalvaza.papi.framework.connectors.Connector;
import com.dalvaza.papi.framework.connectors.enumerable.SourceEnumerator;
import com.dalvaza.papi.framework.operations.DocumentOperation;
import com.dalvaza.papi.framework.operations.FolderOperation;
import com.dalvaza.papi.framework.operations.builders.enumerated.EnumerableOperationBuilder;
import com.dalvaza.papi.framework.operations.folder.EnumeratesFolderOperation;
import com.dalvaza.papi.framework.operations.folder.FolderDeletionHelper;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.SyncedEntry;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Indexes XML files through a configurable chain of processors.
 */
@CVComponentDescription("XML (advanced)")
@CVComponentConfigClass(configClass = XMLConnectorConfig.class)
public class XMLConnector extends FilesystemConnector<XMLFilesystemKey> implements UniqueIndexGenerator {

  /**
   * Kept with its XML-specific type so the start key and the source adapter can read XML settings
   * such as enable-security.
   */
  protected XMLConnectorConfig config;

  /**
   * Shared counter behind getNextChunkIndex; being atomic, concurrent callers never receive the
   * same value.
   */
  protected final AtomicLong chunkIndex = new AtomicLong();
  /**
   * Generated once per connector instance and returned unchanged by getUuid.
   */
  protected final String uuidValue = UUID.randomUUID().toString();
  /**
   * Fixed in the constructor and passed to every XMLBasicOperationBuilder this connector creates.
   */
  protected boolean shouldSplitDocuments;
  protected ProcessorBuilder<XMLFilesystemKey> processorBuilder;
  protected PushAPI papi;

  /**
   * Sync hooks for this connector; most are empty, and only key treatment, source-sync start and
   * the two filters change behaviour.
   */
  class PAPIWrapperCallback extends SynchronizerCallback<XMLFilesystemKey>
  {

    public void successDocumentOperationExecution(
        DocumentOperation<XMLFilesystemKey> operation, String baseUri) {
    }

    public void beginDocumentOperationExecution(
        DocumentOperation<XMLFilesystemKey> operation, String baseUri) {
    }

    public void errorDocumentOperationExecution(
        DocumentOperation<XMLFilesystemKey> operation, String baseUri,
        Throwable t) {
    }

    public void beginFolderOperationExecution(
        FolderOperation<XMLFilesystemKey> operation, String baseUri) {
    }

    public void successFolderOperationExecution(
        FolderOperation<XMLFilesystemKey> operation, String baseUri) {
    }

    public void errorFolderOperationExecution(
        FolderOperation<XMLFilesystemKey> operation, String baseUri, Throwable t) {
    }

    public void beginCleanUp(Connector connector) {
    }

    @Override
    public void documentKeySkipped(
        EnumeratesFolderOperation<XMLFilesystemKey> operation,
        XMLFilesystemKey skippedKey) {
    }

    public void folderKeySkipped(
        EnumeratesFolderOperation<XMLFilesystemKey> operation) {
    }

    public void endCleanUp(Connector connector) {
    }

    public void beginEnumeratedSourceEnumeration(Connector connector) {
    }

    public void endEnumeratedSourceEnumeration(Connector connector) {
    }


    @Override
    public void beginEnumeratedKeyTreatment(Connector connector,
        SourceEnumerator<XMLFilesystemKey> sourceEnumerator,
        SyncedEntry previousEntry, FolderDeletionHelper tracker,
        XMLFilesystemKey key, XMLFilesystemKey fathers_filesystemKey,
        FolderOperation<XMLFilesystemKey> opBuilder) throws Exception {
      
      // Acts only when the repository already holds an entry with a non-empty URI. The cast relies
      // on the tracker coming from buildDeletionHelper, which always returns an
      // XmlFolderDeletionHelper.
      if (previousEntry != null && !Strings.isNullOrEmpty(previousEntry.getUri())) {
        final XmlFolderDeletionHelper xmlDelHelper = XmlFolderDeletionHelper.class.cast(tracker);
        xmlDelHelper.markForDeletionAllEntriesAlike(previousEntry);
      }
    }

    @Override
    public void endEnumeratedKeyTreatment(Connector connector,
        SourceEnumerator<XMLFilesystemKey> sourceEnumerator,
        XMLFilesystemKey key,
        XMLFilesystemKey fatherFolderKey,
        FolderOperation<XMLFilesystemKey> fatherOperation) {
    }

    public void beginEnumeratedSourceSync(Connector connector) {
      // The cast requires the connector passed in to be an XMLConnector.
      final XMLConnector cntr = XMLConnector.class.cast(connector);

      final PushAPI papi = cntr.getCurrentPAPI();
      // Wraps whatever PushAPI is current at sync start, so every push made during this sync goes
      // through XMLFilesystemPushAPI.
      cntr.setCurrentPAPI(new XMLFilesystemPushAPI(papi, XMLConnectorConfig.class.cast(cntr.getConnectorConfig())));
    }

    public void endEnumeratedSourceSync(Connector connector) {
    }

    @Override
    public boolean filterDocumentKey(
        EnumeratesFolderOperation<XMLFilesystemKey> parent_fs,
        SyncedEntry previousEntry, XMLFilesystemKey key) {

      // Returning false keeps the key, so files with no stored entry or no stored stamp are always
      // processed.
      if (previousEntry == null || previousEntry.getStamp() == null) {
        return false;
      }

      try {
        // The key is skipped only when the stored stamp equals the one the source adapter reports
        // now, as for an unchanged file.
        final String currentStamp = sourceAdapterManager.getSourceAdapter(key).getStamp(key);
        return previousEntry.getStamp().equals(currentStamp);   
      } catch (final IOException e){
        // If the stamp cannot be read, the file is processed again rather than skipped.
        return false;
      }
    }

    public boolean filterFolderKey(
        EnumeratesFolderOperation<XMLFilesystemKey> operation) {
      // Folders are never filtered out.
      return false;
    }

    @Override
    public void beginEnumeratedFolderTreatment(Connector connector,
        SourceEnumerator<XMLFilesystemKey> sourceEnumerator,
        XMLFilesystemKey filesystemKey, XMLFilesystemKey opBuilderKey,
        FolderOperation<XMLFilesystemKey> opBuilder) {

    }

    @Override
    public void endEnumeratedFolderTreatment(Connector connector,
        SourceEnumerator<XMLFilesystemKey> sourceEnumerator,
        XMLFilesystemKey filesystemKey, XMLFilesystemKey opBuilderKey,
        FolderOperation<XMLFilesystemKey> opBuilder) {
    }

  } // PAPIWrapperCallback

  public XMLConnector(XMLConnectorConfig conf) throws Exception {
    super(conf);
    this.config = conf;

    // The builder receives this connector before the constructor finishes, and the next line needs
    // the builder, so the two steps must stay in this order.
    this.processorBuilder = new ProcessorBuilder<XMLFilesystemKey>(this, conf);
    this.shouldSplitDocuments = processorBuilder.isSplitProcessor(conf.entryPointId);
  }

  @Override
  public void init() throws Exception {
    // Parent initialisation runs first, then the callback is added.
    super.init();
    /*
     * Create a callback in charge of processing the key already in repository.
     */
    addSynchronizerCallback(new PAPIWrapperCallback());
  }

  /**
   * A chunk URI and its file's URI both yield the key of the whole file.
   */
  @Override
  public XMLFilesystemKey getKeyFromUri(final String uri) throws IOException {

    // split key chunk part
    final String docUri = XMLFilesystemKey.removeChunkURIPart(uri);
    // build key
    return XMLFilesystemKey.buildFilesystemKeyFromUri(this, docUri);
  }

  /**
   * Returns null when the path is null or matches no configured root path.
   */
  @Override
  protected XMLFilesystemKey buildStartKeyFromConf(final String path, final boolean isStartKey)
      throws Exception {
    XMLFilesystemKey key = null;

    /*
     * Building of root path key
     */
    final FilesystemRootPathConfig rootPathConf = (path != null) ? getConfFromKey(path) : null;
    if (rootPathConf != null){
      key = new XMLFilesystemKey(
          this,
          rootPathConf.getRootKey(), createFileFromRootPath(rootPathConf),
          true,
          config.getEnableSecurity() );
    }
    return key;
  }

  public Document fetch(final String uri) throws Exception {
    // The key comes from the stripped URI, while the returned Document keeps the URI exactly as
    // given.
    final XMLFilesystemKey key = getKeyFromUri(uri);

    // The cast holds because buildSourceAdapter always creates an XMLFilesystemSourceAdapter.
    final XMLFilesystemSourceAdapter sourceAdapter = XMLFilesystemSourceAdapter.class.cast(
        sourceAdapterManager.getSourceAdapter(key));
    // Content comes from the adapter's part container for the key, with an empty MetaContainer and
    // null in the second argument.
    final Document fetchDocument = new Document(uri, null, sourceAdapter.getFileSystemPartContainer(key), new MetaContainer());

    return fetchDocument;
  }

  @Override
  public Document fetch(final String dirtyUri, final String[] allowedSecurity, boolean denyByDefault) throws Exception {   
    // Stripped before delegating, so the inherited security check works on the file URI, not the
    // chunk URI.
    final String uri = XMLFilesystemKey.removeChunkURIPart(dirtyUri);
    return super.fetch(uri, allowedSecurity, denyByDefault);
  }

  @Override
  public XMLFilesystemSourceEnumerator buildSourceEnumerator() throws Exception
  {
    return new XMLFilesystemSourceEnumerator(filenameFilter, indexNames, enableSecurity, skipDirectorySymbolicLinks, recursive, maxInputSize);
  }

  @Override
  public XMLFilesystemSourceAdapter buildSourceAdapter() throws Exception
  {
    return new XMLFilesystemSourceAdapter(this, config);
  }

  @Override
  public FolderDeletionHelper buildDeletionHelper(FolderDeletionHelper.FolderDeletionHelperClient client, String dirtyUri) throws PushAPIException {
    // A null URI is passed on as an empty string.
    return new XmlFolderDeletionHelper(this, client, Strings.nullToEmpty(dirtyUri));
  }

  protected EnumerableOperationBuilder<XMLFilesystemKey> buildAddDocumentOperationBuilderForUpdate() {
    return new XMLBasicOperationBuilder(shouldSplitDocuments);
  }

  protected EnumerableOperationBuilder<XMLFilesystemKey> buildAddDocumentOperationBuilderForFirstSync() {
    // First sync and later updates share the same builder and split setting.
    return buildAddDocumentOperationBuilderForUpdate();
  }

  /* (non-Javadoc)
   * @see com.dalvaza.papi.connectors.filesystem.FilesystemConnector#buildContainerRecursiveProcessor()
   */
  @Override
  public XMLContainerRecursiveProcessor buildContainerRecursiveProcessor() {
    return new XMLContainerRecursiveProcessor(this);
  }

  public ProcessorBuilder<XMLFilesystemKey> getProcessorBuilder() {
    return this.processorBuilder;
  }

  /**
   * Index keys needs unique identifier to be built. 
   */
  @Override
  public String getUuid() {
    // Constant for the lifetime of the instance.
    return uuidValue;
  }

  /**
   * Return the next chunk index that could be allocated.
   * <b>Note</b>: there is no guaranty that the chunk returned
   * has been allocated.
   */
  @Override
  public String getNextChunkIndex() {
    // getAndIncrement returns the value before incrementing, so successive calls yield "0", "1",
    // "2" and so on.
    final String nextValue = String.valueOf(this.chunkIndex.getAndIncrement());
    return nextValue;
  }

}
