/*
 * Runs FileWrapper's checks and reads while switched to another account through an
 * ImpersonateHelper. Each overridden accessor locks the helper, calls start, delegates to
 * FileWrapper and calls end in a finally block, so the switch is undone even when the call throws,
 * and only one thread at a time works under that helper. getChild passes the same helper on, so
 * every file of a crawled tree shares one lock. The factory accepts a root only when its
 * connectivity config is a FileWrapperConfigImpersonated holding an impersonation.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.stream.ContentStreamSafe;

import java.io.File;
import java.io.IOException;

public class FileWrapperImpersonated extends FileWrapper {

	/**
	 * canHandle and build read the impersonation the same way; build relies on canHandle having
	 * accepted the root and wraps the account in a new ImpersonateHelper for that root path.
	 */
	public static class Factory implements FileInterfaceFactory2 {
		@Override
		public boolean canHandle(FilesystemRootPathConfig rootConf) {
			FileInterfaceConfig schemeConfig = rootConf.getConnectivityConfig0();
			FileWrapperConfigImpersonated fileWrapperWithImpersonation =
					(null != schemeConfig && schemeConfig instanceof FileWrapperConfigImpersonated)
					? FileWrapperConfigImpersonated.class.cast(schemeConfig)
					: null;
			ImpersonateConfig impersonateCfg = (null != fileWrapperWithImpersonation
					? fileWrapperWithImpersonation.getImpersonate()
					: null);
			return (null != impersonateCfg);
		}
		@Override
		public FileInterface build(FilesystemConnectorConfig config,
				FilesystemRootPathConfig rootConf) throws IOException,
				IllegalArgumentException {
			FileInterfaceConfig schemeConfig = rootConf.getConnectivityConfig0();
			FileWrapperConfigImpersonated fileWrapperWithImpersonation =
					(null != schemeConfig && schemeConfig instanceof FileWrapperConfigImpersonated)
					? FileWrapperConfigImpersonated.class.cast(schemeConfig)
					: null;
			ImpersonateConfig impersonateCfg = (null != fileWrapperWithImpersonation
					? fileWrapperWithImpersonation.getImpersonate()
					: null);
			ImpersonateHelper ih = new ImpersonateHelper(impersonateCfg);
			String rootPath = rootConf.getRootKey();

			return new FileWrapperImpersonated(ih, new File(rootPath),
					config.getKeepLocalSecurityMetas(),
					rootConf.getUseNativeReaders(), rootConf.getUseDirectIO());
		}
		@Override
		public FileInterface build(FilesystemRootPathConfig rootConf)
				throws IOException, IllegalArgumentException {
			throw new IllegalArgumentException("not implemented");
		}
	}

	/**
	 * Shared by a root and all its descendants; it is both the lock and the account switch for
	 * every wrapped call.
	 */
	protected final ImpersonateHelper impersonate;

	public FileWrapperImpersonated(ImpersonateHelper impersonate,
			File file, boolean keepLocalSecurityMetas, boolean useNativeReaders, boolean useDirectIo) {
		super(file, keepLocalSecurityMetas, useNativeReaders, useDirectIo);
		this.impersonate = impersonate;
	}

	@Override
	public boolean isFile() {
		// The first wrapped call also fills the inherited attribute cache under impersonation;
		// later calls read that cache but still take the lock and switch.
		synchronized (impersonate) {
			boolean ret;
			impersonate.start();
			try {
				ret = super.isFile();
			} finally {
				impersonate.end();
			}
			return ret;
		}
	}

	@Override
	public boolean isDirectory() {
		synchronized (impersonate) {
			boolean ret;
			impersonate.start();
			try {
				ret = super.isDirectory();
			} finally {
				impersonate.end();
			}
			return ret;
		}
	}

	@Override
	public boolean isLink() {
		synchronized (impersonate) {
			boolean ret;
			impersonate.start();
			try {
				ret = super.isLink();
			} finally {
				impersonate.end();
			}
			return ret;
		}
	}

	@Override
	public long lastModified() {
		synchronized (impersonate) {
			long ret;
			impersonate.start();
			try {
				ret = super.lastModified();
			} finally {
				impersonate.end();
			}
			return ret;
		}
	}

	@Override
	public long lastAccess() {
		synchronized (impersonate) {
			long ret;
			impersonate.start();
			try {
				ret = super.lastAccess();
			} finally {
				impersonate.end();
			}
			return ret;
		}
	}

	@Override
	public long creation() {
		synchronized (impersonate) {
			long ret;
			impersonate.start();
			try {
				ret = super.creation();
			} finally {
				impersonate.end();
			}
			return ret;
		}
	}

	@Override
	public long length() {
		synchronized (impersonate) {
			long ret;
			impersonate.start();
			try {
				ret = super.length();
			} finally {
				impersonate.end();
			}
			return ret;
		}
	}

	@Override
	public boolean exists() {
		synchronized (impersonate) {
			boolean ret;
			impersonate.start();
			try {
				ret = super.exists();
			} finally {
				impersonate.end();
			}
			return ret;
		}
	}

	@Override
	public boolean canRead() {
		synchronized (impersonate) {
			boolean ret;
			impersonate.start();
			try {
				ret = super.canRead();
			} finally {
				impersonate.end();
			}
			return ret;
		}
	}

	@Override
	public Meta[] getSecurityMetas() {
		synchronized (impersonate) {
			Meta[] ret;
			impersonate.start();
			try {
				ret = super.getSecurityMetas();
			} finally {
				impersonate.end();
			}
			return ret;
		}
	}

	@Override
	public ContentStreamSafe getContents() throws Exception {
		synchronized (impersonate) {
			ContentStreamSafe ret;
			impersonate.start();
			try {
				ret = super.getContents();
			} finally {
				impersonate.end();
			}
			return ret;
		}
	}

	/**
	 * Unlike the parent version, no java.nio readability check is made here; the impersonated
	 * stream gets the file and flags as they are.
	 */
	@Override
	protected ContentStreamSafe getContentsFlags(int flags) throws Exception {
		return new FilesystemContentStreamImpersonated(file, flags);
	}

	@Override
	public FileInterface getChild(String name) {
		return new FileWrapperImpersonated(impersonate, new File(file, name),
				keepLocalSecurityMetas, useNativeReaders, useDirectIo);
	}

	/**
	 * Always returns null rather than the wrapped File.
	 */
	@Override
	public File getFile() {
		return null;
	}
}
