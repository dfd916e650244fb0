/*
 * Sets up and runs a filesystem crawl. The constructor turns configuration into a file-name filter
 * covering extensions, size limit, recursion, include/exclude rules and symlink handling, and that
 * filter goes to the source enumerator; the source adapter gets the encoding, MIME rules and root
 * paths. scan validates the configuration and, when an interconnector instance is configured,
 * wraps the push API and first deletes documents named by queued deletion queries. It then picks
 * checkpoint names from the scan mode and delegates to the parent scan. init must run before scan
 * for the interconnector service to exist, and getKeyFromUri rejects any URI whose root is not a
 * configured root path.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.config.bean.ConfigurationException;
import com.dalvaza.config.bean.MandatoryKeyMissingException;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.connector.InterConnectorService;
import com.dalvaza.connector.InterConnectorServiceBuilderImpl;
import com.dalvaza.connector.MetricRegistrySingleton;
import com.dalvaza.connector.Query;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.IntrospectableComponent;
import com.dalvaza.mercury.component.SupportedQuery;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.commons.queue.UserPayload;
import com.dalvaza.papi.connectors.filesystem.interconnector.FileSystemQuerySerializer;
import com.dalvaza.papi.connectors.filesystem.interconnector.InterconnectorPushAPI;
import com.dalvaza.papi.framework.connectors.ConnectorCapabilities;
import com.dalvaza.papi.framework.connectors.ConnectorConfigCheck;
import com.dalvaza.papi.framework.connectors.ConnectorInfoRequest;
import com.dalvaza.papi.framework.connectors.GenericContainerMultiThreadedConnector;
import com.dalvaza.papi.framework.connectors.RootPathConfig;
import com.dalvaza.papi.framework.connectors.ScanModeConfigNone;
import com.dalvaza.papi.framework.connectors.ScanModeDefinition;
import com.dalvaza.papi.framework.connectors.enumerable.SourceEnumerator;
import com.dalvaza.papi.framework.connectors.introspection.CheckConnectivity;
import com.dalvaza.papi.framework.operations.container.ContainerRecursiveProcessor;
import com.dalvaza.papi.framework.operations.folder.FolderDeletionHelper;
import com.dalvaza.papi.framework.source.adapter.Key;
import com.dalvaza.papi.framework.source.adapter.SourceAdapter;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.google.common.base.Strings;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.log4j.Logger;

@CVComponentConfigClass(configClass = FilesystemConnectorConfig.class, configCheckClass = ConnectorConfigCheck.class)
@CVComponentDescription("Files")
@PropertyLabel("Files")
@IntrospectableComponent(introspectorClass = FilesystemConnectorIntrospector.class, defaultQueryClass = "com.dalvaza.papi.framework.connectors.introspection.CheckConnectivity", supportedQueries = @SupportedQuery(queryClass = CheckConnectivity.class))
@ConnectorCapabilities(scanModes = @ScanModeDefinition(name = "force-rescan", description = "Rescan each path defined for the connector and pushes all items (including up-to-date and modified documents) since the last scan", configClass = ScanModeConfigNone.class))
public class FilesystemConnector<SKey extends FilesystemKey> extends GenericContainerMultiThreadedConnector<SKey>
{
    /**
     * Scan mode name compared in scan; when it matches, the two checkpoint names below replace the
     * usual last_update ones, so force-rescan progress is tracked separately and cleared
     * afterwards.
     */
    protected static final String MODE_FORCE_RESCAN = "force-rescan";
    protected static final String FORCE_RESCAN_CHECKPOINT_BEGIN = "force_rescan_update_begin";
    protected static final String FORCE_RESCAN_CHECKPOINT_END = "force_rescan_update_end";

    protected FileNameFilter filenameFilter;
    protected boolean indexNames;
    /**
     * Only a default: the constructor always overwrites it from the configuration before the
     * filter and enumerator read it.
     */
    protected long maxInputSize = Long.MAX_VALUE;
    protected boolean keepLocalSecurityMetas;
    protected String defaultEncoding;
    protected boolean enableSecurity;
    protected boolean skipDirectorySymbolicLinks;
    protected boolean recursive; // down into subdirectories ?
    protected FilesystemRootPathConfig[] filesystemRootPaths;
    protected FileMimeConfig[] mimeConfig;

    private static Logger logger = Logger.getLogger("connectors.filesystem");

    
    /**
     * Order matters here: maxInputSize and recursive must be set before the FileNameFilter is
     * built, because the filter receives their values at construction.
     */
    public FilesystemConnector(FilesystemConnectorConfig config) throws Exception {
        super(config);

        this.indexNames = config.getIndexNames();
        this.maxInputSize = config.getMaxInputSize();
        this.keepLocalSecurityMetas = config.getKeepLocalSecurityMetas();
        this.defaultEncoding = config.getDefaultTextEncoding();
        this.recursive = config.getRecursive();
        this.enableSecurity = config.getEnableSecurity();
        if (this.enableSecurity) {
            logger.debug("filesystem security support is enabled");
        } else {
            logger.info("filesystem security support is not enabled");
        }

        // These two checks only log; the connector still starts when native support is missing.
        if (! FilesystemFolderIteratorNative.isAvailable()) {
            logger.info("native filesystem enumerator is not available");
        }

        if (! FilesystemContentStream.hasNativeReaders()) {
            logger.info("native file reader is not available");
        }

        this.filesystemRootPaths = config.getFilesystemRootPaths();
        this.mimeConfig = config.getMimeRules();

        // On Windows, directory symlink skipping is forced off whatever the configuration says;
        // elsewhere the configured value is used.
        final String osName = System.getProperty("os.name").toLowerCase();
        if (osName.indexOf("windows") != -1) {
            this.skipDirectorySymbolicLinks = false;
        } else {
            this.skipDirectorySymbolicLinks = config.getSkipDirectorySymbolicLinks();
        }

        // A null or empty extension list yields no pattern, and so does a list made only of blanks
        // (compileFileExtensionsPattern returns null then).
        Pattern aFileExtensionsPattern = (config.fileExtensions != null
                && config.fileExtensions.length() != 0 ?
                        compileFileExtensionsPattern(config.fileExtensions) :
                        null);
        // Without an extension pattern, ".*" is used, so every file name passes the extension
        // test.
        final Pattern fileExtensionsPattern = aFileExtensionsPattern != null ?
                aFileExtensionsPattern :
                Pattern.compile(".*");

        this.filenameFilter = new FileNameFilter(
                fileExtensionsPattern,
                this.maxInputSize, this.recursive
                );
        if (this.skipDirectorySymbolicLinks) 
            this.filenameFilter.skipDirectorySymbolicLinks();

        // Exclude rules are registered before include rules; blank or null rule strings are
        // skipped, and each rule keeps its own regexp flag.
        if (config.getExcludeRules() != null) {
            for (FileFilterConfig conf : config.getExcludeRules()) {
                String rule = conf.getFilter();
                if (rule == null || rule.length() == 0) continue;

                this.filenameFilter.addExcludeRule(rule, conf.isRegexp());
            }
        }
        if (config.getIncludeRules() != null) {
            for (FileFilterConfig conf : config.getIncludeRules()) {
                String rule = conf.getFilter();
                if (rule == null || rule.length() == 0) continue;

                this.filenameFilter.addIncludeRule(rule, conf.isRegexp());
            }
        }
    }

    @Override
    public FilesystemConnectorConfig getConnectorConfig() {
        // Throws ClassCastException if the stored configuration is not a
        // FilesystemConnectorConfig.
        return FilesystemConnectorConfig.class.cast(config);
    }

    @Override
    public void init() throws Exception {
        // The service is created only when an interconnector instance name is configured;
        // otherwise it stays null, which makes deleteInterConnectorServiceQueries and
        // callBeforeDestruction do nothing with it.
        super.init();
        if (!Strings.isNullOrEmpty(getConnectorConfig().getInterconnectorServerInstanceName())) {
            InterConnectorServiceBuilderImpl builder = InterConnectorService.builder();
            // The connector's own name is the receiver name, and queries are serialized with
            // FileSystemQuerySerializer, the same serializer later used to decode deleted queries.
            builder.withReceiverName(getConnectorName());
            builder.withQuerySerializer(new FileSystemQuerySerializer());
            builder.withInterconnectorServerInstance(getConnectorConfig().getInterconnectorServerInstanceName());
            this.service = builder.build();
        } else {
            this.service = null;
        }
    }

    /**
     * The adapter receives this connector plus the size limit, default encoding, MIME rules and
     * root paths read in the constructor.
     */
    public SourceAdapter<SKey> buildSourceAdapter() throws Exception {
        return new FilesystemSourceAdapter<SKey>(
                this,
                this.maxInputSize,
                this.defaultEncoding,
                this.mimeConfig,
                this.filesystemRootPaths);
    }

    public SourceEnumerator<SKey> buildSourceEnumerator()
            throws Exception
    {
        return new FilesystemSourceEnumerator<SKey>(
                this.filenameFilter,
                this.indexNames,
                this.enableSecurity,
                this.skipDirectorySymbolicLinks,
                this.recursive,
                this.maxInputSize);
    }

    /**
     * True only while a force-rescan is running; scan sets and resets it, and buildDeletionHelper
     * reads it.
     */
    private boolean isForceRescan = false;

    @Override
    public FolderDeletionHelper buildDeletionHelper(FolderDeletionHelper.FolderDeletionHelperClient client,
            String rootPathUri) throws PushAPIException {

        // During a force-rescan no folder deletion helper is built, and null is returned to the
        // caller.
        if(this.isForceRescan) return null;
        return super.buildDeletionHelper(client, rootPathUri);
    }

    protected FileInterface createFileFromRootPath(FilesystemRootPathConfig rootConf)
    {
        return FilesystemConnectorConfig.class.cast(this.config).createFileFromRootPath(rootConf);
    }

    /**
     * Linear search over the configured roots; the first root whose key matches (case-insensitive,
     * trailing slashes or backslashes ignored) wins. For example "C:\Data\" finds root "c:\data".
     * With no match a plain Exception is thrown.
     */
    protected FilesystemRootPathConfig getConfFromKey(String configKey) throws Exception
    {
        FilesystemConnectorConfig conf = FilesystemConnectorConfig.class.cast(getConnectorConfig());

        RootPathConfig[] roots = conf.getRootPaths();

        for (RootPathConfig rconf : roots) {
            if (compareRootURIPrefix(configKey, rconf.getRootKey())) {
                return FilesystemRootPathConfig.class.cast(rconf);
            }
        }

        throw new Exception("no such root path: " + configKey);
    }

    /**
     * A null configKey gives a null key. Otherwise the key is built from the matching root config
     * with the flags false and true, and that root config is attached to it. The cast to SKey is
     * unchecked.
     */
    @Override
    protected SKey buildStartKeyFromConf(String configKey, boolean isFolder) throws Exception {
        FilesystemRootPathConfig rootConf = (configKey != null
                ? getConfFromKey(configKey)
                        : null);

        FilesystemKey key = (rootConf == null
                ? null
                        : new FilesystemKey(this,
                                rootConf.getRootKey(),
                                createFileFromRootPath(rootConf),
                                false, // from cv
                                true // root
                                )
                );

        logger.debug("start root key: " + (key != null ? key.getUri() : "null"));
        if (key != null && rootConf != null) {
            key.setRootConfig(FilesystemRootPathConfig.class.cast(rootConf));
        }

        return (SKey) key;
    }

    private InterConnectorService service = null;

    @Override
    public void scan(PushAPI papi, String mode, Object modeConfig) throws Exception {

        // Configuration errors are only logged here and the scan goes on; the full stack trace is
        // logged only when debug logging is enabled.
        try {
            FilesystemConnector.checkConfig(FilesystemConnectorConfig.class.cast(getConnectorConfig()), true);
        } catch(ConfigurationException ce) {
            if(logger.isDebugEnabled()) {
                logger.warn("configuration is incorrect", ce);
            } else {
                logger.warn("configuration is incorrect: " + ce.getMessage());
            }
        }

        PushAPI overridingPapi;
        // With an interconnector instance, queued deletions are applied through the wrapping push
        // API before any crawling starts.
        if(!Strings.isNullOrEmpty(getConnectorConfig().getInterconnectorServerInstanceName())) {
            overridingPapi = new InterconnectorPushAPI(papi, FilesystemConnectorConfig.class.cast(config));

            // Got messages in queue, we must delete the matching documents
            deleteInterConnectorServiceQueries(overridingPapi);
        } else {
            overridingPapi = papi;
        }

        // The checkpoint fields are inherited; any mode other than force-rescan restores the
        // default names, so a normal scan never keeps force-rescan names left over from before.
        if (MODE_FORCE_RESCAN.equals(mode)) {
            this.last_update_checkpoint_begin = FORCE_RESCAN_CHECKPOINT_BEGIN;
            this.last_update_checkpoint_end = FORCE_RESCAN_CHECKPOINT_END;
            this.isForceRescan = true;

        } else {
            this.last_update_checkpoint_begin = "last_update_begin";
            this.last_update_checkpoint_end = "last_update_end";
            this.isForceRescan = false;
        }

        super.scan(overridingPapi, mode, modeConfig);
        // Metrics are written to a file under the directory named by the NGDATADIR environment
        // variable, with a file name built from the interconnector instance name. This runs after
        // every scan, whatever the mode.
        MetricRegistrySingleton.saveMetrics(new File(System.getenv("NGDATADIR") + "/build/interconnectorserver-" + ((FilesystemConnectorConfig)this.config).getInterconnectorServerInstanceName()));

        // After a force-rescan, its checkpoints are cleared through the caller's push API, not the
        // wrapping one, and the defaults are restored so the next incremental scan uses the usual
        // checkpoints.
        if (MODE_FORCE_RESCAN.equals(mode)) {
            papi.clearCheckpoints(FORCE_RESCAN_CHECKPOINT_BEGIN);
            papi.clearCheckpoints(FORCE_RESCAN_CHECKPOINT_END);
            this.last_update_checkpoint_begin = "last_update_begin";
            this.last_update_checkpoint_end = "last_update_end";
            this.isForceRescan = false;
        }
    }

    /**
     * Polls the service queue, then handles each deleted query in turn. The left value is a
     * checkpoint, and the right payload value is deserialized into a Query whose UID is used as
     * the file path. The end of the query job is reported to the service, then the document with
     * the URI of a Key built from that path is deleted.
     */
    private void deleteInterConnectorServiceQueries(PushAPI papi) {
        // No service means init found no interconnector instance name, so there is nothing to
        // poll.
        if(service == null)
            return;
        try {
            service.pollMessageQueue();
            Iterator<ImmutablePair<String, UserPayload<String, String>>> iteratorQueries = service.getDeletedQueries().iterator();
            while (iteratorQueries.hasNext()) {
                ImmutablePair<String, UserPayload<String, String>> triplet = iteratorQueries.next();          

                UserPayload<String, String> queryAndFlags = triplet.getRight();
                Query query = service.getSerializer().deserialize(queryAndFlags.getValue());
                String checkpoint = triplet.getLeft();

                String filepath = query.getUID();

                // A failed notification is only warned about, and the document is still deleted.
                try{
                    service.notifyEndOfQueryJob(checkpoint);
                }
                catch(Exception e){
                    logger.warn("Error while notifying end of query job to storage");
                }

                Key key = new Key(filepath, false);
                papi.deleteDocument(key.getUri());
            }
        } catch (Exception e) {
            String message = e.getMessage();
            String desc = (message != null ? message : e.getClass().getName());
            String s = "Error while building service to get deleted queries: " + desc;
            logger.trace(s, e);
        }
    }

    @Override
    public void scratch(PushAPI papi) throws Exception {
        // Metrics are cleared after the parent scratch completes.
        super.scratch(papi);
        MetricRegistrySingleton.clearMetrics();
    }
    
    @Override
    public void callBeforeDestruction() throws Exception {
        // The service exists only if init found an interconnector instance name.
        if (service != null) {
            service.closeService();          
        }
    }

    /**
     * Filter that rejects every path.
     */
    protected static class NullFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            return false;
        }
    }


    /**
     * Does nothing when useNow is false. Otherwise every root path must exist and be either a
     * readable file or a directory that can be listed. The first root that fails throws a
     * ConfigurationException, and a missing root list throws MandatoryKeyMissingException keyed
     * "RootPaths".
     */
    public static void checkConfig(FilesystemConnectorConfig config, boolean useNow) throws ConfigurationException, Exception {
        if (useNow) {
            FilesystemRootPathConfig[] root = (FilesystemRootPathConfig[]) config.getRootPaths();
            if (root == null || root.length == 0) {
                MandatoryKeyMissingException me = new MandatoryKeyMissingException("missing root path(s)");
                me.defineConfigKey("RootPaths");
                throw me;
            }

            for (FilesystemRootPathConfig conf : root) {
                FileInterface file = config.createFileFromRootPath(conf);

                if (! file.exists()) {
                    String filename = conf.getRootKey();
                    // The whitespace check only adds a log hint. The trimmed name is probed with
                    // java.io.File rather than createFileFromRootPath, and the missing-path
                    // exception below is thrown either way.
                    String stripped = filename.trim();
                    if(!filename.equals(stripped)) {
                        File fstripped = new File(stripped);
                        if(fstripped.exists()) {
                            logger.warn("root path '" + filename + "' contains leading or trailing whitespaces, did you mean '" + stripped + "' ?");
                        } else {
                            logger.warn("root path '" + filename + "' contains leading or trailing whitespaces, was it on purpose ?");
                        }
                    }
                    throw new ConfigurationException("root path does not exist: "
                            + file.getAbsolutePath());
                } else if (file.isFile()) {
                    if (! file.canRead()) {
                        throw new ConfigurationException("root path file is not readable: "
                                + file.getAbsolutePath());
                    }
                } else if (file.isDirectory()) {
                    // A directory whose listing returns null counts as unreadable.
                    if (file.enumerateFiles() == null) {
                        throw new ConfigurationException("root path directory can not be listed: "
                                + file.getAbsolutePath());
                    }
                } else {
                    throw new ConfigurationException("root path can not be accessed (or is neither a file nor a directory): "
                            + file.getAbsolutePath());

                }
            }
        }
    }

    /**
     * Runs the same checks as the start of scan, but here any ConfigurationException reaches the
     * caller instead of being logged.
     */
    protected void checkDataSourceAvailability() throws Exception 
    {
        FilesystemConnectorConfig fileConf = FilesystemConnectorConfig.class.cast(config);

        checkConfig(fileConf, true);
    }

    private static boolean isRootURISeparator(char ch) {
        return ch == '/' || ch == '\\';
    }

    /**
     * Removes every trailing '/' or '\': "a//" becomes "a" and "/" becomes the empty string.
     */
    private static String stripRootURIEndingSeparator(String uri) {
        while (uri.length() != 0) {
            if (! isRootURISeparator(uri.charAt(uri.length() - 1))) break;
            uri = uri.substring(0, uri.length() - 1);
        }
        return uri;
    }

    /**
     * Only trailing separators and letter case are normalized: "C:\Data\" equals "c:\data", but
     * "c:/data" does not equal "c:\data".
     */
    private static boolean compareRootURIPrefix(String prefix, String rootKey) {
        return (stripRootURIEndingSeparator(prefix).equalsIgnoreCase(
                stripRootURIEndingSeparator(rootKey)));
    }

    /**
     * Throws SecurityException when the root extracted from the URI matches none of the configured
     * roots, so keys cannot be built outside them.
     */
    private void checkUri(String uri) {
        String root = FilesystemKey.getRootFromUri(uri);

        FilesystemConnectorConfig conf = FilesystemConnectorConfig.class.cast(getConnectorConfig());

        RootPathConfig[] roots = conf.getRootPaths();

        for (RootPathConfig r : roots) {
            String path = r.getRootKey();
            if (compareRootURIPrefix(path, root)) return;
        }
        throw new SecurityException("illegal file root " + root + " in URL " + uri);
    }

    @Override
    public SKey getKeyFromUri(String uri) throws IOException {
        checkUri(uri);
        // Built only after checkUri has accepted the root; the security flag comes from the
        // configuration.
        return FilesystemKey.<SKey>buildFilesystemKeyFromUri(this, uri, false, this.enableSecurity);
    }

    /**
     * Splits on whitespace and skips empty chunks. Each extension is quoted and joined into a
     * case-insensitive alternation anchored at the end after a literal dot. For example "pdf  TXT"
     * matches "report.Pdf" and "a.txt" but not "pdf". Returns null when no non-empty chunk exists.
     */
    public static Pattern compileFileExtensionsPattern(String fileExtensions) {
        String[] chunks = fileExtensions.split("\\s+");
        StringBuffer buf = null;
        boolean first = true;
        if (chunks == null || chunks.length == 0) return null;
        buf = new StringBuffer();
        buf.append(".*" + Pattern.quote(".") + "(");
        for (String chunk : chunks) {
            if (chunk.length() > 0) {
                if (!first) buf.append("|");
                else first = false;
                buf.append(Pattern.quote(chunk));
            }
        }
        buf.append(")$");
        // first is still true only if no chunk was appended, and then no pattern is returned.
        return ! first ? Pattern.compile(buf.toString(), Pattern.CASE_INSENSITIVE) : null;
    }

    /**
     * True when the ACL class can be loaded; any Exception from the lookup gives false.
     */
    public static boolean isFSSecurityAvailable() {
        try {
            Class.forName("com.dalvaza.ostools.FileACL");
            return true;
        } catch (Exception ouf) {
        }

        return false;
    }

    /**
     * Returns the interconnector server service used for the connection.
     * Null if no service.
     * @return InterConnectorService the service
     */
    public InterConnectorService getInterconnectorService() {
        return this.service;
    }

    /**
     * Starts from the adapter's metas, and generic metas overwrite entries with the same key. An
     * IllegalStateException from the generic lookup is ignored, which leaves only the adapter's
     * metas.
     */
    public static Map<String, String> getConnectorMetas(ConnectorInfoRequest infoRequest) throws Exception {
        Map<String, String> metas = FilesystemSourceAdapter.getConnectorMetas();

        try {
            Map<String, String> m = GenericContainerMultiThreadedConnector.getConnectorMetas(infoRequest);
            metas.putAll(m);
        } catch (IllegalStateException ise) {
        }

        return metas;
    }

    public ContainerRecursiveProcessor<SKey> buildContainerRecursiveProcessor() {

        // The processor is given this connector, so it works with this connector's settings and
        // state.
        logger.debug("building FilesystemContainerRecursiveProcessor");
        return new FilesystemContainerRecursiveProcessor<SKey>(this);
    }

}
