/*
 * Adapts an SMB share entry, reached through jcifs, to the connector's FileInterface. The nested
 * Factory chooses anonymous, NTLM or Kerberos access from a root path configuration and builds the
 * root wrapper. Child wrappers made by enumerateFiles and getChild inherit the root's local-ACL
 * and UNC-path flags. Each wrapper lists children, opens content streams with retries, turns the
 * Windows ACL into SecurityMeta entries, and turns the owner and attributes into extra metas.
 * jcifs Config and the Kerberos system properties are process-wide, and both the static
 * initializer and kerberosLogin write them.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.SecurityMeta;
import com.dalvaza.papi.helper.stream.ContentInputStream;
import com.dalvaza.papi.helper.stream.ContentInputStreamContainer;
import com.dalvaza.papi.helper.stream.ContentStreamSafe;
import com.sun.security.auth.module.Krb5LoginModule;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

import jcifs.Config;
import jcifs.smb.ACE;
import jcifs.smb.Kerb5Authenticator;
import jcifs.smb.NtlmAuthenticator;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SID;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;
import jcifs.util.LogStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The annotation ties this component to SmbFileWrapperConfig. The config class is read by the
 * component framework, not by code in this class.
 */
@CVComponentConfigClass(configClass = SmbFileWrapperConfig.class)
public class SmbFileWrapper implements FileInterface {
	
    private static Logger logger = Logger.getLogger("connectors.filesystem");
    
    protected static final String SID_WORLD = "S-1-1-0";
    /**
     * Read once at class load from os.name. It decides whether a bare UNC path ("\\\\host\\share")
     * counts as an SMB path without credentials.
     */
    protected static final boolean isWindows = System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;
    
    /**
     * Builds wrappers for filesystem roots. canHandle decides whether a root belongs to this
     * wrapper, and build creates the root wrapper with the configured authentication.
     */
    public static class Factory implements FileInterfaceFactory2 {
        public Factory() {
        }
        
        public boolean canHandle(FilesystemRootPathConfig rootConf) {
            String rootPath = rootConf.getRootKey();
            AuthConfig auth = rootConf.getAuthConfig();
            // A UNC root on Windows is accepted only when credentials are configured. For example,
            // "\\\\host\\share" with no AuthConfig gives false on Windows and true elsewhere.
            return (SmbFileWrapper.canHandle(rootPath) || (auth != null && SmbFileWrapper.canHandleExtended(rootPath)));
        }
        
        public FileInterface build(FilesystemConnectorConfig config, FilesystemRootPathConfig rootConf) throws IOException, IllegalArgumentException {
            try {
                String rootPath = rootConf.getRootKey();
                AuthConfig auth = rootConf.getAuthConfig();
                String authDomain = rootConf.getAuthDomain();
                String kdc = rootConf.getKDC();
                                
                if(auth != null) {
                    if(auth instanceof ImpersonateConfigKerberos) {
                        logger.debug("using kerberos smb wrapper with user=" + auth.getUsername() + ", realm=" + authDomain + ", kdc=" + kdc + ": " + rootPath);
                    } else {
                        logger.debug("using ntlm smb wrapper with user=" + auth.getUsername() + ", domain=" + authDomain  + ": " + rootPath);
                    }
                } else {
                    logger.debug("using smb wrapper with no authentication: " + rootPath);
                }                

                // Maps the logger's effective level onto jcifs' LogStream. INFO or coarser gives
                // 0, DEBUG gives 1, and TRACE or finer gives 2. This is set again on every build,
                // so the last build wins for the whole process.
                if(logger.getEffectiveLevel().isGreaterOrEqual(Level.INFO)) {
                    LogStream.level = 0;
                } else if(logger.getEffectiveLevel().isGreaterOrEqual(Level.DEBUG)) {
                    LogStream.level = 1;
                } else {
                    LogStream.level = 2;
                }
                
                // Kerberos config logs in inside the constructor, so a LoginException can surface
                // here. Any other non-null AuthConfig is treated as NTLM with domain, user and
                // password.
                SmbFileWrapper file = (auth == null) ? new SmbFileWrapper(rootPath, rootConf.isFolder()) :
                    (auth instanceof ImpersonateConfigKerberos ? 
                          new SmbFileWrapper(rootPath, rootConf.isFolder(), kdc, authDomain, auth.getUsername(), auth.getPassword()) 
                        : new SmbFileWrapper(rootPath, rootConf.isFolder(), authDomain, auth.getUsername(), auth.getPassword()));
                // Only the root gets this flag from the connector config. Children copy it through
                // the parent constructor.
                file.setKeepLocalSecurityMetas(config.getKeepLocalSecurityMetas());
                return file;
            } catch(LoginException le) {
                logger.debug("login exception", le);
                throw new IOException("login exception: " + le.getMessage());
            } catch(IOException io) {
                logger.debug("i/o exception", io);
                throw io;
            } catch(IllegalArgumentException ia) {
                logger.debug("illegal argument exception", ia);
                throw ia;
            } catch(Exception e) {
                logger.debug("caught exception", e);
                throw new IOException("error instantiating: " + e.getMessage());
            }
        }

        /**
         * The single-argument variant has no connector config, so it always throws.
         */
        public FileInterface build(FilesystemRootPathConfig rootConf) throws IOException, IllegalArgumentException {
            throw new IllegalArgumentException("not implemented");
        }
    }
    
    public static boolean canHandle(String path) {
        return path.startsWith("smb://") || (!isWindows && path.startsWith("\\\\"));
    }
    
    /**
     * This also accepts UNC paths on Windows. The Factory uses it only when an AuthConfig is
     * present.
     */
    public static boolean canHandleExtended(String path) {
        return canHandle(path) || path.startsWith("\\\\");
    }
        
    /**
     * Installs a process-wide jcifs NTLM authenticator with fixed credentials. synchronized
     * serializes concurrent callers replacing it.
     */
    public static synchronized void setDefaultAuthentication(String domain, String username, String password) {
        NtlmAuthenticator.setDefault(new Authenticator(domain, username, password));
    }
    
    protected static boolean isNotFound(SmbException se) {
        // STATUS_NOT_FOUND or STATUS_NO_SUCH_FILE
        return (se.getNtStatus() == 0xC0000225 || se.getNtStatus() == 0xC000000F);
    }
    
    /**
     * Lets a caller turn a missing-file status into a false result, while any other SMB error
     * still propagates.
     */
    protected static boolean falseIfNotFound(SmbException se) throws SmbException {
        if(isNotFound(se)) {
            return false;
        }
        throw se;
    }
    
    /**
     * Returns a fresh NtlmPasswordAuthentication from the same three stored values every time
     * jcifs asks.
     */
    protected static class Authenticator extends NtlmAuthenticator {
        protected final String domain, username, password;
        
        public Authenticator(String domain, String username, String password) {
            this.domain = domain;
            this.username = username;
            this.password = password;
        }
        
        
        protected NtlmPasswordAuthentication getNtlmPasswordAuthentication() {
            return new NtlmPasswordAuthentication(domain, username, password);
        }
    }
    
    /**
     * Performs a JAAS Kerberos login that fills the given Subject. The jcifs Config settings and
     * the krb5 system properties it writes are global and stay in force after the call.
     */
    public static void kerberosLogin(Subject subject, String kdc, String realm, final String username, final String password) throws LoginException {
        // These jcifs client capability and flag values are applied for every later SMB connection
        // in the process, not only Kerberos ones.
        Config.setProperty("jcifs.smb.client.capabilities", "-2147483436");
        Config.setProperty("jcifs.smb.client.flags2", "55301");
        Config.setProperty("jcifs.smb.client.signingPreferred", "true");
        
        // An empty or null KDC or realm clears the property, so values from an earlier call with
        // other settings do not carry over.
        if(kdc != null && kdc.length() != 0) {
            System.setProperty("java.security.krb5.kdc", kdc);
            logger.debug("set java.security.krb5.kdc=" + kdc);
        } else {
            System.clearProperty("java.security.krb5.kdc");
            logger.debug("unset java.security.krb5.kdc");
        }
        if(realm != null && realm.length() != 0) {
            System.setProperty("java.security.krb5.realm", realm);
            logger.debug("set java.security.krb5.realm=" + realm);
        } else {
            System.clearProperty("java.security.krb5.realm");
            logger.debug("unset java.security.krb5.realm");
        }
        
        // The options disable the ticket cache and stored passwords, so the callback handler below
        // is the only source of credentials. Any callback other than name or password aborts the
        // login with UnsupportedCallbackException.
        Map<String, Object> state = new HashMap<String, Object>();
        Map<String, Object> option = new HashMap<String, Object>();
        option.put("debug", "false");
        option.put("tryFirstPass", "false");
        option.put("useTicketCache", "false");
        option.put("doNotPrompt", "false");
        option.put("storePass", "false");
        Krb5LoginModule login = new Krb5LoginModule();
        login.initialize(subject, new CallbackHandler() {
            public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
                for (int i = 0; i < callbacks.length; i++) {
                    if (callbacks[i] instanceof NameCallback) {
                        NameCallback nc = (NameCallback)callbacks[i];
                        nc.setName(username);
                    } else if (callbacks[i] instanceof PasswordCallback) {
                        PasswordCallback pc = (PasswordCallback)callbacks[i];
                        pc.setPassword(password.toCharArray());
                    } else {
                        throw new UnsupportedCallbackException(callbacks[i], "Unrecognized Callback");
                    }
                }
            }
        }, state, option);
        // Credentials are attached to the Subject only after commit. A login() that returns false
        // leaves the Subject without them.
        if(login.login()) {
            login.commit();
        }
    }
    
    /**
     * Each call performs a fresh Kerberos login into a new Subject, which the returned
     * authenticator wraps.
     */
    public static Kerb5Authenticator getKerberosAuthenticator(String kdc, String realm, final String username, final String password) throws LoginException {
        Subject subject = new Subject();
        kerberosLogin(subject, kdc, realm, username, password);
        return new Kerb5Authenticator(subject);
    }
    
    /**
     * Lets a FileInterfaceFilter run inside jcifs listFiles.
     */
    protected class SmbFileFilterWrapper implements SmbFileFilter {
        protected final FileInterfaceFilter filter;
        
        public SmbFileFilterWrapper(FileInterfaceFilter filter) {
            this.filter = filter;
        }
        
        /**
         * The wrapper passed to the filter is built from the SmbFile alone, so it carries default
         * false flags rather than the parent's. IOException is rethrown unchecked because accept
         * may only declare SmbException, and it escapes from listFiles and enumerateFiles.
         */
        public boolean accept(SmbFile file) throws SmbException {
            SmbFileWrapper f = new SmbFileWrapper(file);
            try {
                return filter.accept(f);
            } catch(IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Delegates every call to the jcifs stream. The array reads are the only change: they
     * normalize their end-of-stream result.
     */
    protected static class SmbStreamEOFWrapper extends InputStream {
        protected final InputStream is;
        
        public SmbStreamEOFWrapper(InputStream is) {
            this.is = is;
        }
        
        /**
         * Any non-positive count becomes -1. For example, 0 becomes -1, -1 stays -1, and 512 stays
         * 512.
         */
        private static final int remapEof(int code) {
            return code > 0 ? code : -1;
        }
        
        public int available() throws IOException {
            return is.available();
        }

        public void close() throws IOException {
            is.close();
        }

        public synchronized void mark(int readlimit) {
            is.mark(readlimit);
        }

        public boolean markSupported() {
            return is.markSupported();
        }

        public int read() throws IOException {
            // a single byte may legitimately be zero
            return is.read();
        }

        /**
         * Routed through remapEof, so a zero-byte result is reported as end of stream.
         */
        public int read(byte[] b, int off, int len) throws IOException {
            return remapEof(is.read(b, off, len));
        }

        public int read(byte[] b) throws IOException {
            return remapEof(is.read(b));
        }

        public synchronized void reset() throws IOException {
            is.reset();
        }

        public long skip(long n) throws IOException {
            return is.skip(n);
        }
    }
    
    /**
     * Exposes this file's content as a ContentStreamSafe. Each stream request opens a new jcifs
     * input stream through getInputStream.
     */
    protected class SmbFileContentStreamSafe implements ContentStreamSafe {
        public boolean canRead() {
            try {
                return SmbFileWrapper.this.canRead();
            } catch (SmbException e) {
                return false;
            }
        }

        /**
         * The length comes from a separate call, so it reflects the file's size at that moment
         * rather than the bytes in the open stream.
         */
        public ContentInputStream getContentInputStream() throws IOException {
            return new ContentInputStreamContainer(getStreamUnsafe(), getStreamLengthUnsafe());
        }
        
        /**
         * Makes up to maxRetries attempts. After a not-found or bad-network-name status it sleeps
         * 100 ms before the next try, so the worst case waits about 800 ms. Other SMB errors are
         * retried immediately. An interrupted sleep simply moves on to the next attempt.
         */
        private InputStream getInputStream() throws IOException {
            SmbException pending = null;
            int maxRetries = 8;
            
            for(int retry = 0; retry < maxRetries; retry++) {
                try {
                    InputStream is = file.getInputStream();
                    return is;
                } catch(SmbException se) {
                    // also wait on STATUS_BAD_NETWORK_NAME
                    if(isNotFound(se) || se.getNtStatus() == 0xC00000CC) {
                        logger.debug("retrying[" + retry + "] after NT_STATUS_NOT_FOUND for " + file.toString(), se);
                        try {
                            Thread.sleep(100);
                        } catch(InterruptedException ie) {
                        }
                    }
                    // Keeps the latest failure, so the caller sees the error from the last attempt
                    // rather than the first.
                    pending = se;
                }
            }
            
            if(pending != null) {
                throw pending;
            }
            
            throw new FileNotFoundException("Cannot access " + file.toString() + " despite " + maxRetries + " retries");
        }
        
        protected InputStream getStreamUnsafe() throws IOException {
            return new SmbStreamEOFWrapper(getInputStream());
        }
        
        /**
         * Reads the outer wrapper's length, which is uncached and goes to the server each time.
         */
        protected long getStreamLengthUnsafe() throws SmbException {
            return SmbFileWrapper.this.length();
        }
        
        /**
         * Unlike getStreamUnsafe, this variant has no checked exceptions, so failures are logged
         * and rethrown as RuntimeException.
         */
        public InputStream getStream() {
            try {
                return new SmbStreamEOFWrapper(getInputStream());
            } catch (IOException e) {
                logger.debug("could not get stream of  " + file.toString(), e);
                throw new RuntimeException(e);
            }
        }
        
        /**
         * An SMB error reports length 0 rather than throwing.
         */
        public long getStreamLength() {
            try {
                return getStreamLengthUnsafe();
            } catch (SmbException e) {
                return 0;
            }
        }
    }
    
    protected static String urlSanitize(String path) {
        if(path.startsWith("\\\\")) {
            path = "smb://" + path.substring(2).replace("\\", "/");
        }        
        if(path.endsWith("/")) {
            return path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * jcifs treats a URL as a folder only when it ends in "/". The slash is therefore stripped
     * first and then added back only for directories.
     */
    private static String getSmbFilename(String url, boolean directory) {
        return directory ? (urlSanitize(url) + "/") : urlSanitize(url);
    }

    /**
     * The three public constructors differ only in credentials: none, NTLM, or Kerberos turned
     * into NTLM form with asNtlm. Each opens with FILE_SHARE_READ.
     */
    public SmbFileWrapper(String url, boolean directory) throws MalformedURLException {
        this(new SmbFile(getSmbFilename(url, directory), (NtlmPasswordAuthentication)null, SmbFile.FILE_SHARE_READ));
        // Set after the delegating call because this(...) must come first. A root given as UNC
        // keeps reporting UNC paths from getAbsolutePath.
        transformToUNC = url.startsWith("\\\\");
    }
    
    public SmbFileWrapper(String url, boolean directory, String domain, String username, String password) throws MalformedURLException {
        this(new SmbFile(getSmbFilename(url, directory), new NtlmPasswordAuthentication(domain, username, password), SmbFile.FILE_SHARE_READ));
        transformToUNC = url.startsWith("\\\\");
    }
    
    public SmbFileWrapper(String url, boolean directory, String kdc, String realm, String username, String password) throws MalformedURLException, LoginException {
        // The Kerberos login runs while the SmbFile argument is evaluated, so every construction
        // contacts the KDC.
        this(new SmbFile(getSmbFilename(url, directory), getKerberosAuthenticator(kdc, realm, username, password).asNtlm(password), SmbFile.FILE_SHARE_READ));
        transformToUNC = url.startsWith("\\\\");
    }
    
    /**
     * This bare constructor leaves the flags at their false defaults. It is used for filter
     * callbacks and by the child constructor.
     */
    protected SmbFileWrapper(SmbFile file) {
        logger.trace("[smb: new URL: " + file.toString() + "]");
        this.file = file;
    }
    
    /**
     * Children copy both flags from their parent, so a whole tree reports paths and local ACLs the
     * same way the root does.
     */
    protected SmbFileWrapper(SmbFileWrapper parent, SmbFile file) {
        this(file);
        keepLocalSecurityMetas = parent.keepLocalSecurityMetas;
        transformToUNC = parent.transformToUNC;
    }
    
    public void setKeepLocalSecurityMetas(boolean flag) {
        keepLocalSecurityMetas = flag;
    }
    
    public boolean canRead() throws SmbException {
        return file.canRead();
    }

    /**
     * Returns null, not an empty iterator, when jcifs returns no array or access is denied. Other
     * SMB errors propagate.
     */
    public Iterator<FileInterface> enumerateFiles(FileInterfaceFilter filter) throws IOException {
        SmbFileFilterWrapper sFilter = filter != null ? new SmbFileFilterWrapper(filter) : null;
        try {
            SmbFile[] files = sFilter != null ? file.listFiles(sFilter) : file.listFiles();
            if(files == null) {
                return null;
            }
            List<FileInterface> list = new ArrayList<FileInterface>();
            for(SmbFile f: files) {
                // Entries that are neither a regular file nor a directory are dropped after the
                // filter has already accepted them.
                if(!f.isFile() && !f.isDirectory()) {
                    logger.trace("[smb: skipped non-file object: " + f.toString() + "]");
                    continue;
                }
                logger.trace("[smb: added file/dir: " + f.toString() + "]");
                // The list is built eagerly, so every child's isFile and isDirectory lookup
                // happens before the iterator is returned.
                SmbFileWrapper newf = new SmbFileWrapper(this, f);
                list.add(newf);
            }
            return list.iterator();
        } catch(SmbAuthException smbe) {
            return null;
        }
    }
    
    public Iterator<FileInterface> enumerateFiles() throws IOException {
        return enumerateFiles((FileInterfaceFilter)null);
    }

    /**
     * A file that exists but is encrypted or offline is reported as absent. A not-found error
     * gives false, and any other SMB error is thrown.
     */
    public boolean exists() throws SmbException {
        try {
            if(!file.exists()) {
                return false;
            }
            // The attributes are cached here, so later getAdditionalMetas calls reuse this value.
            int attributes = getAttributes();
            boolean canBeRead = (attributes & FILE_ATTRIBUTE_ENCRYPTED) == 0 && (attributes & FILE_ATTRIBUTE_OFFLINE) == 0;
            if(!canBeRead) {
                logger.trace("excluded file due to flags (attributes == " + String.format("%x", attributes) + "): " + file.toString());
            }
            return canBeRead;
        } catch(SmbException e) {
            return falseIfNotFound(e);
        }
    }

    protected String getSmbAbsolutePath() {
        String path = file.getPath();
        if(path.endsWith("/")) {
            return path.substring(0, path.length() - 1);
        }
        return path;
    }
    
    public String getAbsolutePath() {
        if(transformToUNC) {
            String path = file.getUncPath();
    		if(path.endsWith("\\")) {
    			return path.substring(0, path.length() - 1);
    		}
            return path;
        } else {
            return getSmbAbsolutePath();
        }
    }
    
    public String toString() {
        return getAbsolutePath();
    }

    public FileInterface getChild(String name) {
        try {
            // a folder URL without its trailing slash would resolve the name beside the folder
            SmbFile folder = file.getPath().endsWith("/") ? file : new SmbFile(file, file.getName() + "/", SmbFile.FILE_SHARE_READ);
            SmbFile child = new SmbFile(folder, name, SmbFile.FILE_SHARE_READ);
            return new SmbFileWrapper(this, child);
        } catch (MalformedURLException e) {
            // Both URL errors are rethrown unchecked because getChild declares no checked
            // exceptions.
            throw new RuntimeException(e);
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Nothing is opened here. Each stream request on the returned object connects anew.
     */
    public ContentStreamSafe getContents() throws Exception {
        return new SmbFileContentStreamSafe();
    }

    public String getName() {
        // jcifs names a folder with its trailing slash
        String name = file.getName();
        return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
    }
    
    /**
     * Only domain group, alias, domain, user and well-known group SIDs are kept as security
     * tokens.
     */
    private static boolean isAcceptableSid(SID sid) {
        int type = sid.getType();
        return type == SID.SID_TYPE_DOM_GRP || type == SID.SID_TYPE_ALIAS || type == SID.SID_TYPE_DOMAIN ||
               type == SID.SID_TYPE_USER || type == SID.SID_TYPE_WKN_GRP;
    }
    
    /**
     * The world SID becomes the public token. Every other SID gets aclPrefix, e.g. "windows:"
     * followed by the SID string.
     */
    private String getSidString(SID sid) {
        String sidValue = sid.toString();
        return sidValue.equals(SID_WORLD) ? SecurityMeta.getPublicSecurityToken() : aclPrefix + sidValue;
    }

    /**
     * Builds one SecurityMeta per read-granting ACE, in ACL order, with deny entries flagged
     * negative. Access errors give no metas at all, while a null ACL makes the file public.
     */
    public Meta[] getSecurityMetas() throws IOException {
        List<Meta> list = new ArrayList<Meta>();
        ACE[] aces = null;
        try {
            // false asks jcifs not to resolve account names, since only SID strings are needed
            // here.
            aces = file.getSecurity(false);
        } catch(SmbAuthException smbe) {
            logger.trace("warning: forbidden access to " + file.toString(), smbe);
            return new Meta[0];
        } catch(SmbException smbe) {
            logger.trace("warning: cannot access to " + file.toString(), smbe);
            return new Meta[0];
        }
        if(aces == null) {
            logger.trace("warning: could not get any ACL for " + file.toString());
            return new Meta[] { SecurityMeta.PUBLIC };
        }

        for(ACE ace: aces) {
            // Bit 0x01 is FILE_READ_DATA, as in getMaskDescription. ACEs that neither grant nor
            // deny reading are ignored.
            if((ace.getAccessMask() & 0x01) == 0) {
                logger.trace("[smb: skipped non-read ACL: " + ace.toString() + "]");
                continue;
            }
            SID sid = ace.getSID();            
            String value = getSidString(sid);
            
            if(!isAcceptableSid(sid)) {
                logger.trace("[smb: skipped bad type ACL: " + value + " (" + ace.toString() + ")]");
                continue;
            }
            
            // The local-ACL test runs on the prefixed token string, so it sees the same value that
            // would be emitted.
            if(!keepLocalSecurityMetas && FilesystemSourceAdapter.isLocalAcl(value)) {
                logger.trace("[smb: rejected local ACL: " + value + " (" + ace.toString() + ")]");
                continue;
            }
            
            SecurityMeta sm = new SecurityMeta(value);
            // A deny ACE yields a negative meta rather than being dropped.
            sm.setNegative(ace.isAllow() == false);
            list.add(sm);
            logger.trace("[smb: added ACL: " + sm.getValue() + " (" + ace.toString() + ")]");
        }        
        
        return list.toArray(new Meta[0]);
    }
    
    /**
     * Names each set bit for trace output and trims the leading space. For example, 0x00120089
     * gives "FILE_READ_DATA FILE_READ_EA FILE_READ_ATTRIBUTES READ_CONTROL SYNCHRONIZE", and 0
     * gives "".
     */
    private static String getMaskDescription(int flags) {
        StringBuilder sb = new StringBuilder();
        if((flags & 0x00000001) != 0) {
            sb.append(" FILE_READ_DATA");
        }
        if((flags & 0x00000002) != 0) {
            sb.append(" FILE_WRITE_DATA");
        }
        if((flags & 0x00000004) != 0) {
            sb.append(" FILE_APPEND_DATA");
        }
        if((flags & 0x00000008) != 0) {
            sb.append(" FILE_READ_EA");
        }
        if((flags & 0x00000010) != 0) {
            sb.append(" FILE_WRITE_EA");
        }
        if((flags & 0x00000020) != 0) {
            sb.append(" FILE_EXECUTE");
        }
        if((flags & 0x00000040) != 0) {
            sb.append(" FILE_DELETE");
        }
        if((flags & 0x00000080) != 0) {
            sb.append(" FILE_READ_ATTRIBUTES");
        }
        if((flags & 0x00000100) != 0) {
            sb.append(" FILE_WRITE_ATTRIBUTES");
        }
        if((flags & 0x00010000) != 0) {
            sb.append(" DELETE");
        }
        if((flags & 0x00020000) != 0) {
            sb.append(" READ_CONTROL");
        }
        if((flags & 0x00040000) != 0) {
            sb.append(" WRITE_DAC");
        }
        if((flags & 0x00080000) != 0) {
            sb.append(" WRITE_OWNER");
        }
        if((flags & 0x00100000) != 0) {
            sb.append(" SYNCHRONIZE");
        }
        if((flags & 0x10000000) != 0) {
            sb.append(" GENERIC_ALL");
        }
        if((flags & 0x20000000) != 0) {
            sb.append(" GENERIC_EXECUTE");
        }
        if((flags & 0x40000000) != 0) {
            sb.append(" GENERIC_WRITE");
        }
        if((flags & 0x80000000) != 0) {
            sb.append(" GENERIC_READ");
        }
        
        return sb.toString().trim();
    }
    /**
     * Picks the single user SID holding all wanted rights through an allow ACE. No such ACE, or
     * more than one, gives null.
     */
    private SID guessOwner() throws IOException {
        // true resolves account names, which getAdditionalMetas needs for owner_name.
        ACE[] aces = file.getSecurity(true);
        if(aces == null) {
            logger.trace("warning: could not get any resolved ACL for " + file.toString());
            return null;
        }
        if(logger.isTraceEnabled()) {
            logger.trace("List of ACLs for " + getAbsolutePath() + ":");
            for(ACE ace: aces) {
            	logger.trace("smb: seen ACL: mask=" + String.format("%x", ace.getAccessMask()) + ":" + getMaskDescription(ace.getAccessMask()) + 
            		", sid=" + ace.getSID().toString() + ", account=" + ace.getSID().getAccountName() + ", apply=" + ace.getApplyToText() + ": " + ace.toString());
            }
            logger.trace("Ended listing ACLs");
        }
        
        SID owner = null;
        
        for(ACE ace: aces) {
            // full control: data, attributes, delete, read control, write dac and owner
            int wantFlags = 0x000F01C7;
            // The literal bits must all be present. A mask of 0x001F01FF matches, while
            // GENERIC_ALL alone (0x10000000) does not.
            if(!ace.isAllow() || ace.getSID().getType() != SID.SID_TYPE_USER || (ace.getAccessMask() & wantFlags) != wantFlags) {
            	continue;
            }
            if(owner != null) {
            	// Enforce unique admin
            	return null;
            }
            owner = ace.getSID();
        }
        
        return owner;
    }
    
    /**
     * -1 marks "not yet fetched". Once read, the attributes are never refreshed for this wrapper.
     * A failed fetch leaves -1 and is retried on the next call.
     */
    protected int getAttributes() throws SmbException {
        if(cachedAttributes == -1) {
            cachedAttributes = file.getAttributes();
        }
        return cachedAttributes;
    }
    
    /**
     * Owner lookup failures are only logged. SMB errors from the hidden, type and attribute reads
     * propagate.
     */
    public Meta[] getAdditionalMetas() throws IOException {
        List<Meta> metas = new ArrayList<Meta>();

        try {
            SID owner = guessOwner();
            if(owner != null) {
                metas.add(new Meta("owner_token", aclPrefix + owner.toString()));
                String user = owner.getAccountName();
                String domain = owner.getDomainName();
                if(domain != null && domain.length() != 0) {
                    metas.add(new Meta("owner_name", domain + "\\" + user));
                } else {
                    metas.add(new Meta("owner_name", user));
                }
            }
        } catch(IOException io) {
            logger.trace("could not get owner of " + getAbsolutePath(), io);
        }

        // Hidden files produce both smbfile_hidden and file_is_hidden.
        if(file.isHidden()) {
            metas.add(new Meta("smbfile_hidden", Boolean.toString(true)));            
        }
        metas.add(new Meta("smbfile_type", getType()));
        
        if(file.isHidden()) {
            metas.add(new Meta("file_is_hidden", Boolean.toString(true)));            
        }
        
        int attributes = getAttributes();
        // The raw attribute word is also emitted in decimal, e.g. 0x20 appears as "32".
        metas.add(new Meta("smbfile_attributes", Integer.toString(attributes)));
        if((attributes & SmbFile.ATTR_READONLY) != 0) {
            metas.add(new Meta("file_is_read_only", Boolean.toString(true)));
        }
        
        // Windows specific attribute metas
        if((attributes & FILE_ATTRIBUTE_ENCRYPTED) != 0) {
            metas.add(new Meta("file_is_encrypted", Boolean.TRUE.toString()));
        }
        
        if((attributes & FILE_ATTRIBUTE_OFFLINE) != 0) {
            metas.add(new Meta("file_is_offline", Boolean.TRUE.toString()));
        }
        
        if((attributes & FILE_ATTRIBUTE_NOT_CONTENT_INDEXED) != 0) {
            metas.add(new Meta("file_is_not_content_indexed", Boolean.TRUE.toString()));
        }
        
        if((attributes & FILE_ATTRIBUTE_REPARSE_POINT) != 0) {
            metas.add(new Meta("file_is_link", Boolean.TRUE.toString()));
        }
        
        if((attributes & FILE_ATTRIBUTE_SPARSE_FILE) != 0) {
            metas.add(new Meta("file_is_sparse_file", Boolean.TRUE.toString()));
        }
        
        // ATTR_VOLUME and FILE_ATTRIBUTE_DEVICE both map to the file_is_device key.
        if((attributes & SmbFile.ATTR_VOLUME) != 0) {
            metas.add(new Meta("file_is_device", Boolean.TRUE.toString()));
        }
        
        if((attributes & SmbFile.ATTR_ARCHIVE) != 0) {
            metas.add(new Meta("file_is_archive", Boolean.TRUE.toString()));
        }
        
        if((attributes & SmbFile.ATTR_SYSTEM) != 0) {
            metas.add(new Meta("file_is_system", Boolean.TRUE.toString()));
        }
        
        if((attributes & ATTR_COMPRESSED) != 0) {
            metas.add(new Meta("file_is_compressed", Boolean.toString(true)));
        }
        if((attributes & ATTR_TEMPORARY) != 0) {
            metas.add(new Meta("file_is_temporary", Boolean.toString(true)));
        }
        
        if((attributes & FILE_ATTRIBUTE_DEVICE) != 0) {
            metas.add(new Meta("file_is_device", Boolean.TRUE.toString()));
        }
        
        return metas.toArray(new Meta[0]);
    }

    public boolean isFile() throws SmbException {
        return file.isFile();
    }

    public boolean isDirectory() throws SmbException {
        return file.isDirectory();
    }

    /**
     * Reparse points are reported only as a meta in getAdditionalMetas, never through this method.
     */
    public boolean isLink() {
        return false;
    }

    public long lastModified() throws SmbException {
        return file.lastModified();
    }
    
    /**
     * Access time is not read from the server, so it is always 0.
     */
    public long lastAccess() {
        return 0;
    }
    /**
     * A creation time of 0, or one later than the modification time, is reported as 0. For
     * example, created 2000 and modified 1500 gives 0.
     */
    public long creation() throws SmbException {
        long last = file.lastModified();
        long creation = file.createTime();
        return creation != 0 && creation <= last ? creation : 0;
    }

    public long length() throws SmbException {
        return file.length();
    }

    /**
     * Maps jcifs type codes to the names used for smbfile_type. Unlisted codes give "unknown".
     */
    private String getType() throws SmbException {
        switch(file.getType()) {
            case SmbFile.TYPE_FILESYSTEM:
                return "file";
            case SmbFile.TYPE_NAMED_PIPE:
                return "pipe";
            case SmbFile.TYPE_WORKGROUP:
                return "workgroup";
            case SmbFile.TYPE_SERVER:
                return "server";
            case SmbFile.TYPE_SHARE:
                return "share";
            case SmbFile.TYPE_PRINTER:
                return "printer";
            case SmbFile.TYPE_COMM:
                return "com";
            default:
                return "unknown";
        }
    }
    
    /**
     * false by default, so local ACL tokens are filtered out unless the connector config turns
     * this on.
     */
    protected boolean keepLocalSecurityMetas = false;
    protected boolean transformToUNC = false;
    /**
     * The single jcifs handle for this entry. Every query goes through it.
     */
    protected final SmbFile file;
    protected NtlmPasswordAuthentication auth;
    /**
     * This is the sentinel that getAttributes checks.
     */
    protected int cachedAttributes = -1;
    
    final static int ATTR_COMPRESSED = 0x00000800;
    final static int ATTR_TEMPORARY = 0x00000100;
    /**
     * Shared by security tokens and owner_token, so an owner token matches the corresponding ACL
     * token.
     */
    protected static final String aclPrefix = "windows:";
    
    final static int FILE_ATTRIBUTE_ENCRYPTED = 0x00004000;    
    final static int FILE_ATTRIBUTE_DEVICE = 0x00000040;
    final static int FILE_ATTRIBUTE_OFFLINE = 0x00001000;
    final static int FILE_ATTRIBUTE_NOT_CONTENT_INDEXED = 0x00002000;
    final static int FILE_ATTRIBUTE_REPARSE_POINT = 0x00000400;
    final static int FILE_ATTRIBUTE_SPARSE_FILE = 0x00000200;
    
    static {
        // Runs at class load, before any SmbFile is built, so these defaults apply to every
        // connection in the process.
        Config.setProperty("jcifs.netbios.cachePolicy", "600");
        Config.setProperty("jcifs.smb.client.tcpNoDelay", "true");
        
        // The jcifs log level is raised only for trace or debug. Otherwise the jcifs default is
        // left alone.
        String level = null;
        if(logger.isTraceEnabled()) {
            level = "3";
        } else if(logger.isDebugEnabled()) {
            level = "2";
        }
        if(level != null) {
            Config.setProperty("jcifs.util.loglevel", level);
        }

        // Allow jcifs system properties override
        for(Map.Entry<Object, Object> property: System.getProperties().entrySet()) {
            // For example,
            // "com.dalvaza.cloudview.connectors.filesystem.jcifs.smb.client.tcpNoDelay" sets
            // "jcifs.smb.client.tcpNoDelay". The overrides are applied after the defaults above,
            // so they win.
            String key = property.getKey().toString();
            if(!key.startsWith("com.dalvaza.cloudview.connectors.filesystem.jcifs.")) {
                continue;
            }
            String value = property.getValue().toString();
            String realKey = key.substring("com.dalvaza.cloudview.connectors.filesystem.".length());
            logger.info("setting jcifs property '" + realKey + "' to '" + value + "'");
            Config.setProperty(realKey, value);
        }
    }

    /**
     * This is the same prefix that the static initializer strips from overriding system property
     * names.
     */
    public static final String CONFIG_PREFIX = "com.dalvaza.cloudview.connectors.filesystem.";
}
