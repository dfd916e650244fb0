/*
 * Wraps one HDFS path behind FileInterface. Metadata queries are answered from a FileStatus that
 * is fetched lazily, and content is read through fs.open. The nested Factory builds a root wrapper
 * from a root key and an optional auth user. Each root opens its own FileSystem through a shared
 * static Configuration in which the HDFS cache is disabled. Children created by listing or by
 * getChild reuse the parent's FileSystem, user and owner, and only the owning root closes that
 * FileSystem when it is finalized. A filtered listing wraps each candidate path as a child and
 * asks the FileInterfaceFilter whether to accept it.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.SecurityMeta;
import com.dalvaza.papi.helper.stream.ContentInputStream;
import com.dalvaza.papi.helper.stream.ContentInputStreamContainer;
import com.dalvaza.papi.helper.stream.ContentStreamSafe;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.log4j.Logger;

/**
 * Hadoop file wrapper.
 */
@CVComponentConfigClass(configClass=HDFSFileWrapperConfig.class)
public class  HDFSFileWrapper implements FileInterface {
  private static Logger logger = Logger.getLogger("connectors.filesystem");
  /**
   * Created on the first getGlobalConfig call, under the class lock, and then shared by every
   * wrapper.
   */
  private static Configuration globalConf = null;
  /**
   * Every instance holds the same global Configuration object, so a change made through one
   * wrapper is seen by all of them.
   */
  protected final Configuration conf = createConfig();
  /**
   * A root constructor opens this FileSystem, and a child takes its parent's; only the wrapper
   * whose owner is itself closes it.
   */
  protected final FileSystem fs;
  protected final Path path;
  protected final String user;
  /** The wrapper that opened fs; a child keeps it, so it is not finalized while fs is in use. */
  protected final HDFSFileWrapper owner;
  /**
   * Filled on the first getFileStatus call and never refreshed afterwards. A failed lookup leaves
   * it null, so the next call tries again.
   */
  protected FileStatus status;

  /**
   * Selects and builds HDFS roots. When an auth config is present, its username becomes the user
   * the FileSystem is opened as, and its password is not read.
   */
  public static class Factory implements FileInterfaceFactory2 {
    @Override
    public boolean canHandle(FilesystemRootPathConfig rootConf) {
      String rootPath = rootConf.getRootKey();
      return HDFSFileWrapper.canHandle(rootPath);
    }
    @Override
    public FileInterface build(FilesystemConnectorConfig config, FilesystemRootPathConfig rootConf) throws IOException, IllegalArgumentException {
      String rootPath = rootConf.getRootKey();
      AuthConfig auth = rootConf.getAuthConfig();
      String user = (auth != null) ? auth.getUsername() : null;
      try {
        return new HDFSFileWrapper(rootPath, user);
      }
      catch (URISyntaxException e) {
        throw new IllegalArgumentException("malformed URL", e);
      }
    }
    @Override
    public FileInterface build(FilesystemRootPathConfig rootConf) throws IOException, IllegalArgumentException {
      throw new IllegalArgumentException("not implemented");
    }
  }

  /**
   * A bridge between file interface filters and Hadoop's path filters.
   */
  protected class FilterWrapper implements PathFilter {
    final FileInterfaceFilter filter;
    public FilterWrapper(FileInterfaceFilter filter) {
      this.filter = filter;
    }
    public boolean accept(Path path) {
      try {
        return filter.accept(new HDFSFileWrapper(path, HDFSFileWrapper.this));
      }
      catch (IOException e) {
        logger.warn("error filtering object", e);
        return false;
      }
    }
  };

  /**
   * A stream reader for Hadoop files.
   */
  protected class Stream implements ContentStreamSafe {
    public Stream()  throws IOException {
    }
    public InputStream getStream() {
      try {
        return fs.open(path);
      }
      catch (IOException e) {
        // getStream declares no checked exceptions, so a failed open is rethrown unchecked.
        throw new RuntimeException(e);
      }
    }
    protected long getStreamLengthUnsafe() throws IOException {
      return length();
    }
    public long getStreamLength() {
      try {
        return getStreamLengthUnsafe();
      }
      catch (IOException e) {
        // If the status lookup fails, the length is reported here as 0.
        return 0;
      }
    }

    public ContentInputStream getContentInputStream()
        throws IOException
    {
      // The length is read twice: once through the swallowing getter for this check, and once
      // through the throwing getter for the container. Both reads use the cached status.
      if(getStreamLength() != -1)
        return new ContentInputStreamContainer(fs.open(path), getStreamLengthUnsafe());
      else
        throw new IOException("Invalid stream");
    }

    public boolean canRead() {
      try {
        // True only for regular files; a failed lookup gives false.
        return HDFSFileWrapper.this.canRead();
      }
      catch (IOException e) {
        return false;
      }
    }
  }

  /**
   * Returns true if the given path is an hdfs URI.
   * @return a boolean value.
   */
  public static boolean canHandle(String path) {
    try {
      URI uri = new URI(path);
      String scheme = uri.getScheme();
      return scheme != null && scheme.equals("hdfs");
    }
    catch (java.net.URISyntaxException e) {
      return false;
    }
  }

  protected static synchronized Configuration getGlobalConfig() {
    if (globalConf == null) {
      globalConf = new Configuration();
      // Disabling the FileSystem cache gives each root wrapper its own FileSystem instance, shared
      // by its children, which its finalize() closes without closing one that other roots use.
      globalConf.setBoolean("fs.hdfs.impl.disable.cache", true);
    }
    return globalConf;
  }

  /**
   * Called from the field initializer, so conf is set before any constructor body opens fs.
   */
  protected static Configuration createConfig() {
    return getGlobalConfig();
  }

  /**
   * Opens a FileSystem for the path's URI, as the given user when it is non-null and otherwise as
   * the process user. The new wrapper is its own owner.
   */
  protected HDFSFileWrapper(Path path, String user) throws IOException {
    this.path = path;
    try {
      // The overload that takes a user declares InterruptedException, which is wrapped in an
      // unchecked exception.
      fs = (user != null)
        ? FileSystem.get(path.toUri(), conf, user)
        : FileSystem.get(path.toUri(), conf)
      ;
    }
    catch (InterruptedException e) {
      logger.warn("caught InterruptedException inside HDFSFileWrapper", e);
      throw new RuntimeException(e);
    }
    this.user = user;
    this.owner = this;
    logger.trace("created HDFSFileWrapper(" + path + ")");
  }

  /**
   * A child on its parent's FileSystem and user.
   */
  protected HDFSFileWrapper(Path path, HDFSFileWrapper parent) throws IOException {
    this.path = path;
    this.fs = parent.fs;
    this.user = parent.user;
    // The parent's owner is copied rather than the parent itself, so a grandchild still points at
    // the root that opened fs.
    this.owner = parent.owner;
  }

  /**
   * Constructor using a previously decoded FileStatus and a user name.
   */
  protected HDFSFileWrapper(FileStatus status, String user) throws IOException {
    // Only the status's path is kept. A new FileSystem is opened as in a root, and the status is
    // fetched again on demand.
    this(status.getPath(), user);
  }

  public HDFSFileWrapper(URI uri, String user) throws IOException {
    this(new Path(uri), user);
  }

  private static URI getCleanUri(String suri) throws URISyntaxException {
    URI uri = new URI(suri);
    if (uri.getPath().length() != 0) {
      return uri;
    }
    else {
      return new URI(
        uri.getScheme(), uri.getUserInfo(), uri.getHost(),
        uri.getPort(), "/", uri.getQuery(), uri.getFragment());
    }
  }

  public HDFSFileWrapper(String uri, String user)
  throws IOException, URISyntaxException {
    this(new Path(getCleanUri(uri)), user);
  }

  /**
   * Closes the FileSystem this wrapper opened, not a parent's; this relies on the cache being
   * disabled, otherwise it would close an instance shared with other roots.
   */
  @Override
  public void finalize() {
    try {
      // True only for wrappers built by a root constructor.
      if (owner == this)
        fs.close();
    }
    catch (IOException e) {
      logger.warn("error while finalizing", e);
    }
  }

  @Override
  public String getAbsolutePath() {
    return path.toString();
  }

  /**
   * fs.getFileStatus throws for a missing path; exists relies on that.
   */
  protected FileStatus getFileStatus() throws IOException {
    if (status == null) {
      status = fs.getFileStatus(path);
    }
    return status;
  }

  @Override
  public boolean isFile() throws IOException {
    return getFileStatus().isFile();
  }

  @Override
  public boolean isDirectory() throws IOException {
    return getFileStatus().isDirectory();
  }

  @Override
  public boolean isLink() throws IOException {
    return getFileStatus().isSymlink();
  }

  @Override
  public String getName() {
    return path.getName();
  }

  @Override
  public long lastModified() throws IOException {
    return getFileStatus().getModificationTime();
  }

  @Override
  public long lastAccess() throws IOException {
    return getFileStatus().getAccessTime();
  }

  @Override
  public long creation() {
    return 0;
  }

  @Override
  public long length() throws IOException {
    return getFileStatus().getLen();
  }

  @Override
  public boolean exists() {
    try {
      // Any IOException is reported as false, not only a missing path.
      getFileStatus();
      return true;
    }
    catch (IOException e) {
      logger.trace("file does not exist: " + path, e);
      return false;
    }
  }

  @Override
  public boolean canRead() throws IOException {
    // Directories and symlinks give false; permission bits are not consulted.
    return isFile();
  }

  @Override
  public Meta[] getSecurityMetas() throws IOException {
    FileStatus status = getFileStatus();
    FsPermission perm = status.getPermission();
    FsAction user = perm.getUserAction();
    FsAction group = perm.getGroupAction();
    FsAction other = perm.getOtherAction();

    List<Meta> metas = new ArrayList<Meta>();
    // implies(READ) holds for READ, READ_WRITE, READ_EXECUTE and ALL.
    if (user.implies(FsAction.READ)) {
      String userName = status.getOwner();
      if (userName == null || userName.length() == 0) {
        // if user name was not decoded properly, we don't want to put
        // an incorrect meta info that will be rejected later anyway.
      }
      else {
        metas.add(new SecurityMeta("hdfs:user:" + userName));
      }
    }
    if (group.implies(FsAction.READ)) {
      String groupName = status.getGroup();
      if (groupName == null || groupName.length() == 0) {
        // if group name was not decoded properly, we don't want to put
        // an incorrect meta info that will be rejected later anyway.
      }
      else {
        metas.add(new SecurityMeta("hdfs:group:" + groupName));
      }
    }
    if (other.implies(FsAction.READ)) {
      // can read publicly
      metas.add(SecurityMeta.PUBLIC);
    }
    // The array is empty when no class of user may read.
    return metas.toArray(new Meta[0]);
  }

  @Override
  public Meta[] getAdditionalMetas() throws IOException {
    FileStatus status = getFileStatus();
    List<Meta> metas = new ArrayList<Meta>();
    metas.add(new Meta("owner_name", status.getOwner()));
    metas.add(new Meta("owner_group_name", status.getGroup()));
    metas.add(new Meta("hdfs_block_size", Long.toString(status.getBlockSize())));
    return metas.toArray(new Meta[0]);
  }

  @Override
  public ContentStreamSafe getContents() throws Exception {
    return new Stream();
  }

  /**
   * The listed statuses are not kept: each child fetches its own status on its first query.
   */
  private List<FileInterface> fromFileStatusArray(FileStatus[] list)
  throws IOException {
    List<FileInterface> llist = new ArrayList<FileInterface>();
    for (FileStatus status: list) {
      llist.add(new HDFSFileWrapper(status.getPath(), this));
    }
    return llist;
  }

  @Override
  public Iterator<FileInterface> enumerateFiles(FileInterfaceFilter filter)
  throws IOException {
    // Children share this wrapper's FileSystem and user.
    FileStatus[] list = fs.listStatus(path, new FilterWrapper(filter));
    // Children appear in the order listStatus returns them.
    return fromFileStatusArray(list).iterator();
  }

  @Override
  public Iterator<FileInterface> enumerateFiles() throws IOException {
    FileStatus[] list = fs.listStatus(path);
    return fromFileStatusArray(list).iterator();
  }

  @Override
  public FileInterface getChild(String name) {
    try {
      Path child = new Path(path, name);
      return new HDFSFileWrapper(child, this);
    }
    catch (IOException e) {
      logger.warn("could not create child '" + name + "' from '" + path + "'", e);
      throw new RuntimeException(e);
    }
  }

}
