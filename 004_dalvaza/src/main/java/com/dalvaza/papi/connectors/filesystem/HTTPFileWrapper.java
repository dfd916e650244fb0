/*
 * Wraps one HTTP or HTTPS URL behind FileInterface. The first query that needs data calls fetch,
 * which downloads the whole response once and caches its status code, last-modified time, content
 * type, headers and body. A failure is cached too and rethrown on later calls. A wrapper flagged
 * as a directory is treated as an HTML index: enumerateFiles parses the cached body, and
 * LinkExtractor turns links under the page's base path, on the same protocol, host and port, into
 * child wrappers. Files and sub-directories are told apart by the shape of their paths, and the
 * root's credentials are sent as Basic authentication and passed to every child.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.SecurityMeta;
import com.dalvaza.papi.helper.stream.ContentInputStream;
import com.dalvaza.papi.helper.stream.ContentInputStreamContainer;
import com.dalvaza.papi.helper.stream.ContentStreamSafe;
import com.dalvaza.util.mime.HeaderField;
import com.dalvaza.xhtml.HTMLParser;
import com.dalvaza.xhtml.HTMLSaxInterface;
import com.dalvaza.xhtml.HTMLTag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * HTTP file wrapper.
 */
@CVComponentConfigClass(configClass=HTTPFileWrapperConfig.class)
public class HTTPFileWrapper implements FileInterface, Closeable {
  private static Logger logger = Logger.getLogger("connectors.filesystem");

  protected final URL uri;
  protected final String username;
  protected final String password;

  /**
   * Whether the URL is listed as an HTML index; the constructor fixes it.
   */
  protected boolean directory;
  protected boolean directorySet;
  /**
   * Set before the download starts, so fetch contacts the server at most once per wrapper, even
   * when that attempt fails.
   */
  protected boolean fetched;
  /**
   * Holds the whole response body, or the error body for status 400 and above. It stays null until
   * a fetch has read a body.
   */
  protected byte[] bytes;
  /**
   * A status in the 2xx range counts as success for canRead, exists and checkValidStream.
   */
  protected int code;
  protected long date;
  protected String contentType;
  protected IOException pendingException;

  protected Map<String, List<String>> headers;

  /**
   * Size of the read buffer, in bytes.
   */
  static final int chunk = 8192;

  /**
   * Returns true if the given path is an http or https URL.
   * @return a boolean value.
   */
  public static boolean canHandle(String path) {
    return path.startsWith("http://") || path.startsWith("https://");
  }

  public static class Factory implements FileInterfaceFactory2 {
    @Override
    public boolean canHandle(FilesystemRootPathConfig rootConf) {
      String rootPath = rootConf.getRootKey();
      return HTTPFileWrapper.canHandle(rootPath);
    }
    @Override
    public FileInterface build(FilesystemConnectorConfig config, FilesystemRootPathConfig rootConf) throws IOException, IllegalArgumentException {
      String rootPath = rootConf.getRootKey();
      AuthConfig auth = rootConf.getAuthConfig();
      String user = (auth != null) ? auth.getUsername() : null;
      String password;
      try {
        password = (auth != null) ? auth.getPassword() : null;
      }
      catch (Exception e) {
        throw new IllegalArgumentException("error decoding password", e);
      }
      // The root's isFolder setting becomes the directory flag. A failure to decode the password
      // surfaces as an IllegalArgumentException.
      return new HTTPFileWrapper(rootPath, rootConf.isFolder(), user, password);
    }
    @Override
    public FileInterface build(FilesystemRootPathConfig rootConf) throws IOException, IllegalArgumentException {
      throw new IllegalArgumentException("not implemented");
    }
  }

  /**
   * Serves content from the cached body. Each getStream call returns a new ByteArrayInputStream
   * over the same array, so every read starts at byte 0.
   */
  protected class HTTPFileContentStreamSafe implements ContentStreamSafe {
    @Override
    public boolean canRead() {
      try {
        return HTTPFileWrapper.this.canRead();
      }
      catch (IOException e) {
        return false;
      }
    }

    @Override
    public ContentInputStream getContentInputStream()
      throws IOException
    {
      // Forces the fetch and throws on a non-2xx status before the length is checked, so bytes is
      // set by the time getStream runs.
      HTTPFileWrapper.this.checkValidStream();
      if(getStreamLength() != -1)
        return new ContentInputStreamContainer(getStream(), getStreamLengthUnsafe());
      else
        throw new IOException("Invalid stream");
    }

    @Override
    public InputStream getStream() {
      if (bytes != null) {
        return new ByteArrayInputStream(bytes);
      }
      else {
        return null;
      }
    }

    protected long getStreamLengthUnsafe() throws IOException {
      return length();
    }
    @Override
    public long getStreamLength() {
      try {
        return getStreamLengthUnsafe();
      }
      catch (IOException e) {
        // If the length lookup fails, it is reported here as 0.
        return 0;
      }
    }
  }

  /**
   * Actual download of a file.
   */
  protected void fetch() throws IOException {
    if (fetched) {
      // nothing to fetch.
      if (pendingException != null) {
        // get pending exception
        throw pendingException;
      }
    }
    else {
      fetched = true;
      try {
        logger.debug("fetching: " + uri);
        URLConnection conn = uri.openConnection();
        if (username != null) {
          // The token is "username:password" in UTF-8, encoded with Base64, and a null password
          // becomes empty. For example, user "u" with no password sends "u:" encoded.
          String token = Base64.getEncoder().encodeToString(
              (username + ":" + ((password != null) ? password : "")).getBytes("UTF-8"));
          conn.setRequestProperty("Authorization", "Basic " + token);
        }
        // HTTPS connections subclass HttpURLConnection, so this cast covers both schemes.
        HttpURLConnection urlConn = HttpURLConnection.class.cast(conn);
        try {
          code = urlConn.getResponseCode();
          logger.debug("fetched '" + uri + "': " + urlConn.getResponseMessage());
          // getLastModified gives 0 when the Last-Modified header is absent.
          date = urlConn.getLastModified();
          contentType = urlConn.getContentType();
          // Checked before the body is read, so a directory URL that serves non-HTML fails without
          // downloading, and that failure is cached.
          if (directory && ! contentType.startsWith("text/html")) {
            throw new IOException(uri + " is not a directory (" + contentType + ")");
          }

          headers = urlConn.getHeaderFields();

          // For status 400 and above, getInputStream would throw, so the error body is read
          // instead. getErrorStream may return null when there is no body, which is why an empty
          // stream replaces it.
          InputStream is = (code >= 400) ? urlConn.getErrorStream() : urlConn.getInputStream();
          if (is == null) {
            is = new ByteArrayInputStream(new byte[0]);
          }
          ByteArrayOutputStream os = new ByteArrayOutputStream();
          byte[] b = new byte[chunk];
          for (int count = is.read(b); count > 0; count = is.read(b)) {
            os.write(b, 0, count);
          }
          os.flush();
          bytes = os.toByteArray();
          os.close();
          logger.debug("fetched '" + uri + "': " + bytes.length + " bytes");
        }
        finally {
          // Runs whether reading succeeded or not, so no connection stays open after fetch; this
          // is why close has nothing to release.
          urlConn.disconnect();
        }
      }
      catch (IOException io) {
        // save last exception
        pendingException = io;
        // Every later fetch rethrows this same exception object without contacting the server
        // again.
        throw io;
      }
    }
  }

  @Override
  public void close() throws IOException {
  }

  /**
   * Only parses the URL; no network access happens until a query needs data.
   */
  public HTTPFileWrapper(String url, boolean directory, String username, String password)
  throws MalformedURLException {
    uri = new URL(url);
    this.username = username;
    this.password = password;
    this.directory = directory;
    directorySet = true;
  }

  @Override
  public boolean canRead() throws IOException {
    if (directory) {
      return false;
    }
    fetch();
    // For example, 200 and 204 give true, while 404 and 500 give false.
    return (code / 100) == 2;
  }

  @Override
  public long creation() {
    return 0;
  }

  /**
   * Receives parser callbacks, of which only open does any work. It collects child wrappers for
   * the links on the page.
   */
  protected class LinkExtractor implements HTMLSaxInterface {
    protected List<FileInterface> links = new ArrayList<FileInterface>();

    // deduplication.
    // sometimes the same URL is provided several times
    // in a single page.
    protected Set<String> set = new HashSet<String>();

    @Override
    public void close(HTMLTag tag) {
    }

    /**
     * Always returns true, so trace messages can sit inside the && chain without changing its
     * result.
     */
    private boolean debugInline(String msg) {
      logger.trace(msg);
      return true;
    }

    protected boolean looksHtml(String file) {
      // a file hosted on an HTTP server is likely to be HTML
      // if it is a directory (i.e., it obviously comes whithout an
      // extension as its name), or if the extension explicitly suggests.
      String f = file.toLowerCase();
      // The name is lowercased first. For example, "", "PAGE.HTM" and "run.cgi" give true, while
      // "a.pdf" gives false.
      return f.length() == 0
        || f.endsWith(".html")
        || f.endsWith(".htm")
        || f.endsWith(".shtml")
        || f.endsWith(".xhtml")
        || f.endsWith(".php")
        || f.endsWith(".php3")
        || f.endsWith(".asp")
        || f.endsWith(".cgi")
      ;
    }

    @Override
    public void open(HTMLTag tag) {
      // search for links, by parser tag and attribute ids.
      String link = null;
      switch (tag.tagId) {
      case 12:
      case 37:
      case 63:
        link = tag.attrValueById(9);
        break;
      case 61:
      case 88:
      case 97:
        link = tag.attrValueById(35);
        break;
      }
      if (link != null) {
        // found a link.
        try {
          // accepts links to:
          // - other pages in the same sub-directory
          // - other pages in a sub-sub-directory (to discard ?-arguments)
          // - sub-directories without a question mark.
          // i.e.: put all links to the same host, but only accept links
          // to sub-directories (or similar patterns for dynamic content)
          String baseDir = getBasePath();
          // Resolves against the page URL, so relative links become absolute before they are
          // compared.
          URL u = new URL(uri, link);
          if (    u.getProtocol().equalsIgnoreCase(uri.getProtocol())
              && debugInline("protocol OK")
              && u.getHost().equalsIgnoreCase(uri.getHost())
              && debugInline("host OK")
              && u.getPort() == uri.getPort()
              && debugInline("port OK")
              && debugInline("getpath==\'" + u.getPath() + "\'")
              && debugInline("baseDir==\'" + baseDir + "\'")
              && u.getPath().startsWith(baseDir)
              && u.getPath().length() > baseDir.length() + 1
              && !u.getPath().equals(uri.getPath())
              && debugInline("path len OK")
              && u.getPath().charAt(baseDir.length()) == '/'
              && debugInline("endpath OK")
          ) {
            // Sub-file: the path has no '/' after the one that follows baseDir. For example,
            // /docs/a.pdf has none after index 6.
            if (u.getPath().indexOf('/', baseDir.length() + 1) == -1 && debugInline("subfile OK")) {
              // sub-files.
              String dedup = u.getPath();
              // Deduplication is keyed on the path alone, and the query string is not part of it.
              // For example, "a.php?x=1" and "a.php?x=2" share /docs/a.php, so only the first is
              // kept.
              if (! set.contains(dedup)) {
                set.add(dedup);
                logger.debug("found child file " + uri + ": " + u);
                links.add(new HTTPFileWrapper(u.toString(), false, username, password));
              }
              else {
                logger.debug("deduped child file " + uri + ": " + u);
              }
            }
            else if (   u.getPath().lastIndexOf('/') == u.getPath().indexOf('/', baseDir.length() + 1)
                     && looksHtml(u.getPath().substring(u.getPath().lastIndexOf('/') + 1))
                     && debugInline("subdir OK")
            ) {
              // sub-directories.
              String dedup = u.getPath();
              if (! set.contains(dedup)) {
                set.add(dedup);
                logger.debug("found child dir in " + uri + ": " + u);
                links.add(new HTTPFileWrapper(u.toString(), true, username, password));
              }
              else {
                logger.debug("deduped child dir " + uri + ": " + u);
              }
            }
          }
          else {
            logger.debug("excluded non-child link in " + uri + ": " + u);
          }
        }
        catch (MalformedURLException e) {
          // invalid url, ignored.
        }
      }
    }

    @Override
    public void text(String text) {
    }

    public List<FileInterface> getLinks() {
      return links;
    }
  }

  /**
   * Wraps any parser failure as an IOException, keeping the original exception as its cause.
   */
  protected static class HTMLParseException extends IOException {
    public HTMLParseException(Exception e) {
      super("parse error");
      initCause(e);
    }
  }

  @Override
  public Iterator<FileInterface> enumerateFiles(FileInterfaceFilter filter) throws IOException {
    if (directory) {
      // parses HTML. links matching the prefix go to the result list.
      checkValidStream();
      HeaderField field = HeaderField.parse(contentType);
      String httpEnc = field.getAttribute("charset");
      String enc = (httpEnc != null) ? httpEnc : "";
      HTMLParser parser = new HTMLParser();
      LinkExtractor extractor = new LinkExtractor();
      try {
        parser.parse(bytes, enc, extractor);
        // Children carry this wrapper's username and password.
        return extractor.getLinks().iterator();
      }
      catch (Exception e) {
        throw new HTMLParseException(e);
      }
    }
    else {
      // Files cannot be listed; only wrappers flagged as directories reach the parser.
      throw new IOException("not a directory");
    }
  }

  @Override
  public Iterator<FileInterface> enumerateFiles() throws IOException {
    return enumerateFiles(null);
  }

  @Override
  public boolean exists() throws IOException {
    // A 404 gives false, but a network failure propagates as an IOException.
    fetch();
    return (code / 100) == 2;
  }

  @Override
  public String getAbsolutePath() {
    return uri.toString();
  }

  /**
   * A child is always created as a file, never as a directory; its name is taken inside this URL.
   */
  @Override
  public FileInterface getChild(String name) {
    try {
      String base = uri.toString();
      return new HTTPFileWrapper(new URL(new URL(base.endsWith("/") ? base : base + "/"), name).toString(), false, username, password);
    }
    catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public ContentStreamSafe getContents() throws Exception {
    return new HTTPFileContentStreamSafe();
  }

  @Override
  public String getName() {
    // Everything after the last "/", that of a directory URL ending in "/" left out.
    String path = getAbsolutePath().replaceFirst("/$", "");
    int pos = path.lastIndexOf('/');
    return path.substring(pos + 1);
  }

  /**
   * Returns the URL path up to, but excluding, its last '/'. For example, "/docs/index.html" and
   * "/docs/" both give "/docs", while "/" and "" give "".
   */
  public String getBasePath() {
    // Get the base path
    String path = uri.getPath();
    int pos = path.lastIndexOf('/');
    if (pos != -1) {
      return path.substring(0, pos);
    }
    else {
      return "";
    }
  }

  @Override
  public Meta[] getSecurityMetas() throws IOException {
    // Every resource is reported as publicly readable, whatever credentials are configured.
    return new Meta[] {SecurityMeta.PUBLIC};
  }

  @Override
  public boolean isDirectory() throws IOException {
    if (!directorySet) {
      fetch();
      directorySet = true;
      directory = contentType.startsWith("text/html");
    }
    return directory;
  }

  @Override
  public boolean isFile() throws IOException {
    return ! isDirectory();
  }

  @Override
  public boolean isLink() {
    return false;
  }

  @Override
  public long lastAccess() {
    return 0;
  }

  @Override
  public long lastModified() throws IOException {
    // This is 0 when the response had no Last-Modified header.
    fetch();
    return date;
  }

  @Override
  public long length() throws IOException {
    // Directories report 0 without fetching. Files report the size of the downloaded body, which
    // for an error response is the size of the error body.
    if (isFile()) {
      fetch();
      return bytes.length;
    }
    else {
      return 0;
    }
  }

  public void checkValidStream() throws IOException {
    fetch(); // force fetching.
    if ((code / 100) != 2) {
      throw new IOException("could not get " + uri + ": HTTP " + code);
    }
  }

  @Override
  public Meta[] getAdditionalMetas() throws IOException {
    fetch(); // force fetching.

    if (headers != null) {
      List<Meta> metas = new ArrayList<Meta>();
      Set<Map.Entry<String, List<String>>> map = headers.entrySet();
      if (map != null) {
        for (Map.Entry<String, List<String>> e: map) {
          String key = e.getKey();
          String k = "filesystem_connector_http_" + ((key != null)
              ? key.toLowerCase().trim().replace('-', '_')
              : "other"
          );
          List<String> values = e.getValue();
          if (values != null) {
            for (String v: values) {
              if (v != null) {
                metas.add(new Meta(k, v));
              }
            }
          }
        }
        return metas.toArray(new Meta[0]);
      }
    }

    return null; // no header.
  }

}
