/*
 * Holds the settings of a filesystem crawling connector, validates them, and turns each configured
 * root path into a FileInterface. The settings are root paths, extensions, include, exclude and
 * MIME rules, security and symlink flags, and a truncation regex, each set through an annotated
 * setter. createFileFromRootPath calls buildFileInterfaceWrapped, which asks buildFileInterface to
 * try the factories from getFactories in order. The first factory that accepts the path builds it,
 * and the result gets a truncating wrapper when a truncation pattern is set. The first factory in
 * that list is a shared, plugin-backed factory that loads FileInterfaceFactory components lazily.
 * checkConfig reports a bad setting as a ConfigurationException; without it, a bad regex only
 * fails at build time, as a RuntimeException.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.config.bean.BooleanChecked;
import com.dalvaza.config.bean.ConfigurationException;
import com.dalvaza.config.bean.IsHidden;
import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.CVComponent;
import com.dalvaza.mercury.component.config.CVComponentConfigSamplify;
import com.dalvaza.mercury.plugin.CVComponentBuilder;
import com.dalvaza.mercury.plugin.CVPluginDescriptor;
import com.dalvaza.mercury.plugin.CVPluginManager;
import com.dalvaza.papi.framework.connectors.GenericContainerMultiThreadedConnectorConfig;
import com.dalvaza.papi.framework.connectors.RootPathConfig;

import exa.bee.KeyValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

@PropertyLabel("Files (java)")
public class FilesystemConnectorConfig extends GenericContainerMultiThreadedConnectorConfig implements CVComponentConfigSamplify {

    /**
     * Defaults: crawling is recursive. ACL handling is on only when FilesystemConnector reports
     * support for it. Symlink skipping is on only where symlinksAvailable holds. Root paths start
     * as an empty array, so getRootPaths and the loop in checkConfig see no roots rather than
     * null.
     */
    public FilesystemConnectorConfig() {
        super();
        recursive = true;
        enableSecurity = FilesystemConnector.isFSSecurityAvailable();
        keepLocalSecurityMetas = false;
        skipDirectorySymbolicLinks = symlinksAvailable();
        defaultTextEncoding = null;
        filesystemRootPaths = new FilesystemRootPathConfig[0];
    }

    @Override
    public void samplify() {
        super.samplify();

        // A sample extension list, space separated in the format that setFileExtensions describes.
        fileExtensions = "rtf doc xls ppt pps odg odp ods odt sxc sxd sxi sxw pdf txt zip htm html mp3 ogg jpg jpeg gif png tif tiff bmp wma wav xhtml ra xlsx docx pptx eml msg wpd";
    }


    private static Logger logger = Logger.getLogger("connectors.filesystem");

    /**
     * True only when os.name does not contain "windows" (compared in lower case) and
     * FileNameFilter reports its attributes API. The same test gives the constructor default and
     * the rejection in checkConfig.
     */
    private boolean symlinksAvailable() {
        return !System.getProperty("os.name").toLowerCase().contains("windows") &&
               FileNameFilter.isAttributesAPIAvailable();
    }

    /**
     * Exposes the filesystem-specific array through the generic RootPathConfig type; callers such
     * as the introspector cast it back to FilesystemRootPathConfig[].
     */
    public RootPathConfig[] getRootPaths() {
        return filesystemRootPaths;
    }

    @IsHidden(true)
    public void setRootPaths(RootPathConfig[] rootPaths) {
        // Root paths can only be set through setFilesystemRootPaths. With assertions enabled this
        // call throws AssertionError; otherwise it does nothing.
        assert false;
    }

    public FilesystemRootPathConfig[] getFilesystemRootPaths() {
        return filesystemRootPaths;
    }

    @IsMandatory(false)
    @PropertyLabel("Root Paths")
    @PropertyDescription("Define root paths to crawl (file, smb or ftp)")
    public void setFilesystemRootPaths(FilesystemRootPathConfig[] conf) {
        filesystemRootPaths = conf;
    }

    public String getFileExtensions() {
        return fileExtensions;
    }

    @IsMandatory(false)
    @PropertyLabel("File extensions")
    @PropertyDescription("File extensions to be indexed. Separate extensions with spaces. Empty to accept all files.")
    public void setFileExtensions(String fileExtensions) {
        // Surrounding blanks are trimmed and null is kept as null, so "  pdf txt " is stored as
        // "pdf txt".
        this.fileExtensions = fileExtensions != null ? fileExtensions.trim() : null;
    }

    public String getDefaultTextEncoding() {
        return defaultTextEncoding;
    }

    @IsMandatory(false)
    @PropertyLabel("Default text encoding")
    @PropertyDescription("Sets the default text file encoding on this filesystem, for non-Unicode text files")
    public void setDefaultTextEncoding(String encoding) {
        defaultTextEncoding = encoding;
    }

    public String getInterconnectorServerInstanceName() {
        return interconnectorServerInstanceName;
    }

    @IsMandatory(false)
    @PropertyLabel("Interconnector Server instance name")
    @PropertyDescription("Sets the instance name of the interconnector server used to interact with other connectors.")
    public void setInterconnectorServerInstanceName(String instanceName) {
        interconnectorServerInstanceName = instanceName;
    }

    public boolean isIndexNames() {
        return indexNames;
    }

    public boolean getRecursive() {
        return recursive;
    }

    @IsMandatory(false)
    @PropertyLabel("Recursive")
    @PropertyDescription("Index subfolders recursively.")
    public void setRecursive(BooleanChecked recursive) {
        this.recursive = recursive.booleanValue();
    }

    public FileFilterConfig[] getExcludeRules() {
        // Whatever FileFilterConfig.areRulesEmpty counts as empty comes back as a fresh
        // zero-length array, so callers can iterate without a null check.
        if (FileFilterConfig.areRulesEmpty(excludeRules)) {
            return new FileFilterConfig[0];
        }
        return excludeRules;
    }

    @PropertyLabel("Filename exclude rules")
    @PropertyDescription("Additional filename exclude rules.")
    @IsMandatory(false)
    public void setExcludeRules(FileFilterConfig[] excludeRules) {
        this.excludeRules = excludeRules;
    }

    public FileFilterConfig[] getIncludeRules() {
        if (FileFilterConfig.areRulesEmpty(includeRules)) {
            return new FileFilterConfig[0]; // accept all
        }
        return includeRules;
    }

    @PropertyLabel("Filename include rules")
    @PropertyDescription("Additional filename include rules (empty to accept everything).")
    @IsMandatory(false)
    public void setIncludeRules(FileFilterConfig[] includeRules) {
        this.includeRules = includeRules;
    }

    public FileMimeConfig[] getMimeRules() {
        // Returned as stored, with no default and no empty-array substitution, unlike the include
        // and exclude rules.
        return mimeRules;
    }


    @PropertyLabel("Filename MIME rules")
    @PropertyDescription("Additional filename MIME rules (override default file type to MIME association).")
    @IsMandatory(false)
    public void setMimeRules(FileMimeConfig[] mimeRules) {
        this.mimeRules = mimeRules;
    }


    @IsMandatory(false)
    @PropertyLabel("Enable ACL handling")
    @PropertyDescription("Enables security handling by retrieving the access control tokens of indexed files.")
    public void setEnableSecurity(BooleanChecked enableSecurity) {
        this.enableSecurity = enableSecurity.booleanValue();
    }

    public boolean getEnableSecurity() {
        return enableSecurity;
    }

    @IsMandatory(false)
    @PropertyLabel("Keep local ACL")
    @PropertyDescription("If ACL handling is enabled, keeps any local security tokens that were discovered.")
    public void setKeepLocalSecurityMetas(BooleanChecked keepLocalSecurityMetas) {
        this.keepLocalSecurityMetas = keepLocalSecurityMetas.booleanValue();
    }

    public boolean getKeepLocalSecurityMetas() {
        return keepLocalSecurityMetas;
    }

    public boolean getSkipDirectorySymbolicLinks() {
        return skipDirectorySymbolicLinks;
    }

    @IsMandatory(false)
    @PropertyLabel("Skip directory symlinks")
    @PropertyDescription("Skips symbolic links to directories to avoid loops")
    public void setSkipDirectorySymbolicLinks(BooleanChecked skipDirectorySymbolicLinks) {
        this.skipDirectorySymbolicLinks = skipDirectorySymbolicLinks.booleanValue();
    }

    public String getTruncateFilesPattern() {
        return truncateFilesPattern;
    }

    @IsMandatory(false)
    @PropertyLabel("Truncate files pattern")
    @PropertyDescription("Files matching this regular expression and larger than the acceptable limit "
                       + "will be truncated to it, rather than being excluded")
    public void setTruncateFilesPattern(String truncateFilesPattern) {
        this.truncateFilesPattern = truncateFilesPattern;
    }

    /**
     * No metas are forced by default.
     */
    public static KeyValue[] getDefaultForcedMeta() {
        return null;
    }

    /**
     * Property names appear in order, this class's first and then all of the parent's. Each name
     * is the suffix of a getter and setter pair, so "FileExtensions" pairs with getFileExtensions
     * and setFileExtensions.
     */
    public static String[] getMethods() {
        List<String> list = new ArrayList<String>();

        list.add("FilesystemRootPaths");
        list.add("FileExtensions");
        list.add("IncludeRules");
        list.add("ExcludeRules");
        list.add("Recursive");
        list.add("EnableSecurity");
        list.add("KeepLocalSecurityMetas");
        list.add("SkipDirectorySymbolicLinks");
        list.add("DefaultTextEncoding");

        for (String m : GenericContainerMultiThreadedConnectorConfig.getMethods()) {
            list.add(m);
        }


        return list.toArray(new String[0]);
    }

    /**
     * Null or empty text means no truncation and yields null. Any other text compiles
     * case-insensitively, so ".*\\.log" matches "APP.LOG". Invalid syntax throws
     * PatternSyntaxException.
     */
    protected Pattern getTruncateFilesPatternCompiled() throws PatternSyntaxException {
        String truncatePat = getTruncateFilesPattern();
        if (truncatePat == null || truncatePat.length() == 0) {
            return null;
        }
        return Pattern.compile(truncatePat, Pattern.CASE_INSENSITIVE);
    }

    @Override
    public void checkConfig(boolean useNow) throws ConfigurationException, Exception {
        // The parent's checks run first, so its failures are reported before any
        // filesystem-specific ones.
        super.checkConfig(useNow);

        // Check symbolic links
        if (getSkipDirectorySymbolicLinks() &&
            !symlinksAvailable()) {
            // Asking to skip directory symlinks where symlinksAvailable is false, for example on
            // Windows, is rejected outright rather than silently ignored.
            throw new ConfigurationException("SkipDirectorySymbolicLinks feature is not available");
        }

        // Check ACL support
        if ( getEnableSecurity() && !FilesystemConnector.isFSSecurityAvailable() )
            throw new ConfigurationException("EnableSecurity feature is not available");

        // Check root paths
        for (FilesystemRootPathConfig root : getFilesystemRootPaths()) {
            // Each root validates itself with the same useNow flag.
            root.checkConfig(useNow);
        } try {
            // Compiled only to validate it; the Pattern is discarded. A syntax error becomes a
            // ConfigurationException that quotes the pattern text.
            getTruncateFilesPatternCompiled();
        } catch (PatternSyntaxException e) {
            throw new ConfigurationException("invalid pattern '" + getTruncateFilesPattern() + "'", e);
        } FileFilterConfig.checkConfigs(getIncludeRules());
        FileFilterConfig.checkConfigs(getExcludeRules());
        // The connector-level check runs last, after every local setting has passed.
        FilesystemConnector.checkConfig(this, useNow);
    }

    /**
     * False for any path that HTTPFileWrapper can handle, true for all others.
     */
    protected static boolean mayCleanupPath(String rootPath) {
        return !HTTPFileWrapper.canHandle(rootPath);
    }

    /**
     * Serves as a single factory that delegates to FileInterfaceFactory components loaded through
     * the plugin manager. One instance is shared through getSingleton, so plugins load once per
     * instance rather than once per config.
     */
    public static class FileInterfaceFactoryPlugins implements FileInterfaceFactory2 {
        protected static FileInterfaceFactoryPlugins singleton;
        protected final List<FileInterfaceFactory> factories = new ArrayList<FileInterfaceFactory>();
        /**
         * Set before loading starts, so a failed or partial load is never retried and later calls
         * keep whatever factories were added.
         */
        protected boolean factoriesInit = false;
        public static FileInterfaceFactoryPlugins getSingleton() {
            if (singleton == null) {
                singleton = new FileInterfaceFactoryPlugins();
            } return singleton;
        }

        /**
         * Synchronized, so concurrent first callers cannot load the plugins twice; every later
         * call returns at the flag check.
         */
        protected synchronized void initPlugins() {
            if (!factoriesInit) {
                factoriesInit = true;
            } else {
                return;
            }

            CVPluginManager manager = CVPluginManager.getCurrentInstance();
            Class<FileInterfaceFactory> searchClass = FileInterfaceFactory.class;
            List<CVPluginDescriptor.Plugin.Component> components;
            try {
                // Components are looked up by the interface's class name. If the lookup fails, a
                // warning is logged and the list stays empty for good, because the flag is already
                // set.
                components = manager.getAllComponents(searchClass.getName());
                logger.debug("got " + components.size() + " components");
            } catch (Exception e) {
                logger.warn("Unable to load components", e);
                return;
            }

            for (CVPluginDescriptor.Plugin.Component descriptor : components) {
                try {
                    // The builder gets this class's class loader.
                    CVComponentBuilder builder = descriptor.getBuilder(this.getClass().getClassLoader());
                    logger.debug("got " + descriptor.getClass().getName() + " builder for " + descriptor.className
                                       + " using class loader " + builder.getClassLoader().getClass().getName());
                    CVComponent component = builder.buildComponent();

                    // A component that is not a FileInterfaceFactory makes the cast throw. The
                    // catch below logs it and skips it, so one bad plugin does not stop the others
                    // from loading.
                    FileInterfaceFactory factory = FileInterfaceFactory.class.cast(component);
                    factories.add(factory);
                } catch (Exception e) {
                    CVPluginDescriptor.Plugin plugin = descriptor.getPlugin();
                    logger.warn("Unable to instantiate the component " + descriptor.className + " "
                                      + "from the plugin " + plugin.name, e);
                }
            }
        }

        /**
         * Every public method goes through here, so the plugins load on first use rather than at
         * construction.
         */
        private List<FileInterfaceFactory> getFactories() {
            initPlugins();
            return factories;
        }

        /**
         * The first plugin that also implements FileInterfaceFactory2 and accepts the root builds
         * it with the full config. Plugins that implement only FileInterfaceFactory are skipped in
         * this loop and reached through the fallback build(rootConf), which tries every plugin in
         * load order. The fallback throws IllegalArgumentException if none accepts the root.
         */
        @Override
        public FileInterface build(FilesystemConnectorConfig config, FilesystemRootPathConfig rootConf)
                throws IOException, IllegalArgumentException {
            for (FileInterfaceFactory factory : getFactories()) {
                if (factory instanceof FileInterfaceFactory2) {
                    FileInterfaceFactory2 factory2 = FileInterfaceFactory2.class.cast(factory);
                    if (factory.canHandle(rootConf)) {
                        logger.debug("plugin factory " + factory.getClass().getName() + " can handle this path: " + rootConf.getRootKey());
                        return factory2.build(config, rootConf);
                    }
                }
            } return build(rootConf);
        }

        @Override
        public FileInterface build(FilesystemRootPathConfig rootConf)
                throws IOException, IllegalArgumentException {
            // The first accepting plugin wins, in the order the plugin manager returned the
            // components.
            for (FileInterfaceFactory factory : getFactories()) {
                if (factory.canHandle(rootConf)) {
                    logger.debug("plugin factory " + factory.getClass().getName() + " can handle this path: " + rootConf.getRootKey());
                    return factory.build(rootConf);
                }
            }
            throw new IllegalArgumentException("no suitable factory for this root path");
        }

        @Override
        public boolean canHandle(FilesystemRootPathConfig rootConf) {
            for (FileInterfaceFactory factory : getFactories()) {
                if (factory.canHandle(rootConf)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The shared singleton is cached in this config on first use.
     */
    protected FileInterfaceFactoryPlugins getFileInterfaceFactoryPlugins() {
        if (factoryPlugins == null) {
            factoryPlugins = FileInterfaceFactoryPlugins.getSingleton();
        } return factoryPlugins;
    }
    
    /**
     * Order decides precedence, because buildFileInterface takes the first factory whose canHandle
     * is true. Plugins come first and FileWrapper.Factory comes last. A new array with new
     * built-in factory instances is created on every call.
     */
    public FileInterfaceFactory2[] getFactories() {
        return new FileInterfaceFactory2[] {getFileInterfaceFactoryPlugins(),
                new SmbFileWrapper.Factory(),
                new FTPFileWrapper.Factory(),
                new HTTPFileWrapper.Factory(),
                new FileWrapperImpersonated.Factory(),
                new CephFsFileWrapper.Factory(),
                new HDFSFileWrapper.Factory(),
                new CVUrlFileWrapper.Factory(),
                new FileWrapper.Factory()};
    }

    /**
     * Throws IllegalArgumentException naming the root key when no factory accepts the root.
     */
    FileInterface buildFileInterface(FilesystemRootPathConfig rootConf)
            throws IllegalArgumentException, IOException {
        for (FileInterfaceFactory2 factory : getFactories()) {
            if (factory.canHandle(rootConf)) {
                logger.debug("factory " + factory.getClass().getName() + " can handle this path: " + rootConf.getRootKey());
                return factory.build(this, rootConf);
            }
        }

        throw new IllegalArgumentException("unsupported root path " + rootConf.getRootKey());
    }


    /**
     * The result is wrapped only when a truncation pattern is set, using getMaxInputSizeLong as
     * the size limit. Any exception is rethrown as a RuntimeException, including a build failure
     * or a bad pattern.
     */
    FileInterface buildFileInterfaceWrapped(FilesystemRootPathConfig rootConf) {
        try {
            FileInterface fi = buildFileInterface(rootConf);
            Pattern pat = getTruncateFilesPatternCompiled();
            if (pat == null) {
                return fi;
            }
            logger.debug("using file truncator file wrapper for '"
                    + getTruncateFilesPattern() + "' (to " + Long.toString(getMaxInputSizeLong()) + ")");
            return new FileTruncatorWrapper(fi, pat, getMaxInputSizeLong());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * At debug level the log names the class chain of the result. For a class A extending B, desc
     * becomes "A(B(java.lang.Object))", with full class names. The first class is written bare,
     * each superclass opens a parenthesis, and end collects the closing parentheses.
     */
    public FileInterface createFileFromRootPath(FilesystemRootPathConfig rootConf) {
        FileInterface fi = buildFileInterfaceWrapped(rootConf);
        if (logger.isDebugEnabled()) {
            String desc = "";
            String end = "";
            for (
                Class<?> cls = fi.getClass();
                cls != null;
                cls = cls.getSuperclass()
            ) {
                boolean first = desc.length()==0;
                if (!first) { desc += "("; }
                desc += cls.getName();
                if (!first) { end += ")"; }
            } desc += end;
            String rootPath = rootConf.getRootKey();
            logger.debug("new root '" + rootPath + "' as " + desc);
        } return fi;
    }

    /**
     * The path must be non-empty because its last character is read. A trailing '/' marks a
     * folder, so "/data/" gives folder true and "/data/a.txt" gives false.
     */
    public FileInterface createFileFromRootPath(String path) {
        FilesystemRootPathConfig root = new FilesystemRootPathConfig();
        root.setRootKey(path);
        root.setFolder(path.charAt(path.length() - 1) == '/');

        return createFileFromRootPath(root);
    }

    /**
     * Null means no extension list has been set; samplify fills one in.
     */
    protected String fileExtensions = null;
    protected FileFilterConfig[] excludeRules;
    protected FileFilterConfig[] includeRules;
    protected FileMimeConfig[] mimeRules;
    protected String defaultTextEncoding;
    protected boolean recursive;
    protected boolean enableSecurity;
    protected boolean keepLocalSecurityMetas;
    protected boolean skipDirectorySymbolicLinks;
    /**
     * Never null after construction, but setFilesystemRootPaths stores whatever it is given.
     */
    protected FilesystemRootPathConfig[] filesystemRootPaths;
    /**
     * Null or empty disables the truncating wrapper.
     */
    protected String truncateFilesPattern = null;
    protected String interconnectorServerInstanceName;
    /**
     * Filled lazily by getFileInterfaceFactoryPlugins.
     */
    protected FileInterfaceFactoryPlugins factoryPlugins;
}
