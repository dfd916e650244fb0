package com.dalvaza.papi.connectors.filesystem;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.ftp.parser.FTPTimestampParserImpl;

/**
 * Holds one FTP or FTPS control connection for a given settings object, reconnecting and logging
 * in again on demand; public operations are synchronized because they all share the single client.
 */
class FTPServer implements ProtocolCommandListener, Closeable {
	
	protected final FTPServerSettings settings;
	protected final boolean ftps;
	protected final FTPClient client;
	protected boolean login = false;
	
	/**
	 * active or passive mode
	 */
	protected boolean active = false;

	/**
	 * The ftp root dir
	 */
	protected String rootDir = null;
	
	/**
	 * may differ from rootDir if uri points to a file or subfolder
	 */
	protected String homedir = null;
	
	/**
	 * is UTF8 supported by the server?
	 */
	protected boolean featureUTF8 = false;


	/**
	 * 30 seconds in milliseconds, used as both the connect and data timeout; the ref counter also
	 * closes unused servers idle for twice this value.
	 */
	protected final int timeout = (int) TimeUnit.SECONDS.toMillis(30);
	
	/**
	 * send a NOOP every x periods
	 */
	protected static long lastNetCommandPingMs = TimeUnit.SECONDS.toMillis(30);

	/**
	 * last command network call
	 */
	protected final Stopwatch hasBeenIdleDuration = Stopwatch.createStarted();

    protected String currentDir;
	
	/**
	 * if uri is not ftproot/
	 */
	protected FTPFile homeFile;
	
	/**
	 * @param serverSettings server settings
	 * @throws IOException failed to connect to the FTP/FTPS server
	 */
	public FTPServer(FTPServerSettings serverSettings) throws IOException {
		this.settings = serverSettings;
		// Only "ftp" and "ftps" are accepted, case-insensitively; any other scheme is rejected
		// before a client is created.
		if (serverSettings.getUri().getScheme().equalsIgnoreCase("ftp")) {
			ftps = false;
		} else if (serverSettings.getUri().getScheme().equalsIgnoreCase("ftps")) {
			ftps = true;
		} else {
			throw new IllegalArgumentException("FTP URI scheme is invalid: " + serverSettings.getUri());
		}

		this.client = !ftps ? new FTPClient() : new FTPSClient();
		client.addProtocolCommandListener(this);
		client.setConnectTimeout(this.timeout);
		// Value is in seconds, so the control channel is kept alive every minute during long data
		// transfers.
		client.setControlKeepAliveTimeout(60);
		client.setDataTimeout(this.timeout);
		client.setAutodetectUTF8(true);

		// The connection is opened eagerly, so a constructed instance is already logged in with
		// homedir set; on failure the socket is closed before rethrowing.
		try {
			ensureConnected();
		} catch (IOException e) {
			client.disconnect();
			throw e;
		}
	}

    /**
     * Returns an URI object from the absolute path
     *
     * @param ftpAbsolutePath absolute path on the FTP server
     */
	public URI getUri(String ftpAbsolutePath) throws UnsupportedEncodingException, URISyntaxException {
		// Callers must pass a path under rootDir, which is only set once ensureConnected has run.
		Preconditions.checkArgument(ftpAbsolutePath.startsWith(rootDir));
		String nextPath = ftpAbsolutePath.substring(rootDir.length());
		if (!nextPath.isEmpty() && nextPath.charAt(0) != '/')
			nextPath = '/' + nextPath;

		URI ftpUri = settings.getUri();
		// An empty remainder yields a URI with no path, i.e. the server root itself.
		URI result = Strings.isNullOrEmpty(nextPath) ?
        new URI(ftpUri.getScheme(), ftpUri.getUserInfo(), ftpUri.getHost(), ftpUri.getPort(),
                null, ftpUri.getQuery(), ftpUri.getFragment()) :
        new URI(ftpUri.getScheme(), ftpUri.getUserInfo(), ftpUri.getHost(), ftpUri.getPort(),
                nextPath, ftpUri.getQuery(), ftpUri.getFragment());
        return result.normalize();
	}
	
	protected synchronized String getHomedir() {
		Preconditions.checkState(this.homedir != null, "working directory was not initialized");
		return this.homedir;
	}
	
	protected synchronized FTPFile getHomeFile() throws IOException {
		// Called only for its state check, so homeFile is never read before initialization.
		this.getHomedir();
		return this.homeFile;
	}

	/**
	 * Returns the current working directory, absolute path.
	 */
	public synchronized String printWorkingDirectory() throws IOException {
		ensureConnected();
		return client.printWorkingDirectory();
	}
	
	/**
	 * Check the class code of the current FTP command.
	 * for instance validateReply(2) for a positive completion.
	 */
	private void validateReply(int classCode) throws IOException {
		int reply = client.getReplyCode();
		FTPFileWrapper.logger.debug("[FTP] response=" + reply);

		boolean ok;
		switch (classCode) {
			case 2 : ok = FTPReply.isPositiveCompletion(reply);break;
			case 1 : ok = FTPReply.isPositivePreliminary(reply);break;
			case 3 : ok = FTPReply.isPositiveIntermediate(reply);break;
			// Only reply classes 1, 2 and 3 can be validated; any other argument is a programming
			// error.
			default : throw new RuntimeException("invalid code, please fix me!");
		}
		
		// Any unexpected reply drops the connection, so the next call through ensureConnected
		// reconnects from scratch.
		if (!ok) {
			// bad reply: we quit
			String replyString = client.getReplyString().trim();
			try {
				client.quit();
			} catch (IOException ioe) {
				FTPFileWrapper.logger.warn("Failed to properly quit", ioe);
			}
			client.disconnect();
			throw new IOException("ftp server reply: " + reply + '(' + replyString + ')');
		}
	}
	
	/**
	 * Check if the connection has been inactive more than the specified duration.
	 * In other words, this means that the FTP Server has not been used for a while.
	 * @param duration Duration to check, expressed in the passed unit
	 * @param unit Unit used to express the duration
	 * @return True if the FTP Server has indeed not been used for longer than the specified duration
     */
	public boolean hasBeenIdleLongerThan(long duration, TimeUnit unit) {
		return hasBeenIdleDuration.elapsed(unit) > duration;
	}
	
	/**
	 * Handles connection and login of the FTP client.
	 */
	private synchronized void ensureConnected() throws IOException {
		// If the connection hasn't been used for a while make sure it's still alive
		if(client.isConnected() && hasBeenIdleDuration.elapsed(TimeUnit.MILLISECONDS) > FTPServer.lastNetCommandPingMs) {
			// NOOP means hey I'm still there
			try {
				client.sendNoOp();
			} catch(IOException io) {
				FTPFileWrapper.logger.debug("[FTP] NOOP resulted in an Exception, will attempt to reconnect", io);
				// If there's an exception, disconnect the client and start anew again
				client.disconnect();
			}
		}
		// Restarting the stopwatch here marks every call through ensureConnected as activity,
		// which cleanUnusedServer relies on.
		hasBeenIdleDuration.reset().start();
		if (client.isConnected()) {
			return;
		}
		int defaultPort = FTP.DEFAULT_PORT;
		URI ftpUri = settings.getUri();
		int port = ftpUri.getPort() > 0 ? ftpUri.getPort() : defaultPort;
		FTPFileWrapper.logger.debug("[FTP] connecting to " + ftpUri.getHost() + " port " + port);
		client.connect(ftpUri.getHost(), port);
		
		// The local mode is set right after connect because the library applies it to each later
		// data connection.
		if (active) {
			FTPFileWrapper.logger.debug("[FTP] using active mode");
			client.enterLocalActiveMode();
		} else {
			FTPFileWrapper.logger.debug("[FTP] using passive mode");
			client.enterLocalPassiveMode();
		}
		
		// Checks the greeting reply received on connect.
		validateReply(2);
		
		// The login result is checked, with an account or without.
		if (settings.getAccount() != null) {
			FTPFileWrapper.logger.debug("[FTP] logging (user=" + settings.getUser() + ")");
			if (!client.login(settings.getUser(), settings.getPassword(), settings.getAccount()))
				throw new IOException("login failed");
			FTPFileWrapper.logger.debug("[FTP] successfully logged");
		} else if (!client.login(settings.getUser(), settings.getPassword())) {
			throw new IOException("login failed");
		}
		this.login = true;

		client.setFileType(FTP.BINARY_FILE_TYPE);
		client.setFileStructure(FTP.FILE_STRUCTURE);
		client.setControlEncoding("UTF-8");
		client.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);

        // FEAT command result can provide the UTF8 setting when present.
        client.feat();
        if (FTPReply.isPositiveCompletion(client.getReplyCode())) {
            String[] features = client.getReplyStrings();
            if (features!= null){
                for (String feature : features) {
                    final String line = feature.trim();
                    FTPFileWrapper.logger.debug("[FTP] FTP feature: " + line);
                    if ("UTF8".equalsIgnoreCase(line))
                        this.featureUTF8 = true;
                }
            }
        }
        if (this.featureUTF8) {
            client.sendCommand("OPTS UTF8 ON");
            if (FTPReply.isPositiveCompletion(client.getReplyCode()))
                FTPFileWrapper.logger.debug("[FTP] successfully requested OPTS UTF8");
            else
                FTPFileWrapper.logger.debug("[FTP] could not get OPTS UTF8: " + client.getReplyString());
        }

		// The directory right after login is taken as the FTP root that all absolute paths and
		// URIs are built from.
		rootDir = client.printWorkingDirectory();
        currentDir = rootDir;
        this.homeFile = null;
		
		// test if uri exists
		String originalPath = this.settings.getUri().getPath();
		String path = originalPath;
		for (;;) {
			if (Strings.isNullOrEmpty(path)) // all tests failed => root
				break;
			
			try {
                currentDir = changeWorkingDirectory(rootDir + path);
				
				// get the metadata file associated to the home file
				if (originalPath != path) {
					FTPFile[] ftpfiles = client.listFiles();
					if (ftpfiles != null)
						this.homeFile = Iterables.find(Arrays.asList(ftpfiles), FTPFileWrapper.findFtpFileByName(originalPath.substring(path.length()+1)), null);
				}

				break; // uri found
			} catch (IOException e) {
				// uri not found, let's try with a parent uri
				int lastSlash = path.lastIndexOf('/');
				if (lastSlash > 0) {
					path = path.substring(0, lastSlash);
					continue;
				}
			}
			break;
		}
		
		this.homedir = currentDir;
		FTPFileWrapper.logger.debug("[FTP] current home directory: '" + homedir + '\'');

		
	}
	
	/**
	 * Change the working directory
	 * @param absolutePath path (absolute for the FTP server tree)
	 * @return the new working directory
	 */
	public synchronized String changeWorkingDirectory(String absolutePath) throws IOException {
		// Skips the round trip when already in the target directory; the stored value is the
		// server's own PWD answer, which may be spelled differently from the argument.
		if (currentDir == null || !currentDir.equals(absolutePath)) {
			ensureConnected();
			FTPFileWrapper.logger.debug("[FTP] change working directory from : '" + currentDir + "' to '" + absolutePath + '\'');
            if (!client.changeWorkingDirectory(absolutePath)) {
                throw new IOException("Failed to change directory to '" + absolutePath + '\'');
            }
            currentDir = client.printWorkingDirectory();
		}
		return currentDir;
	}
	
	/**
	 * Close the current server.
	 * The server can be reopened later (but it is more efficient if is not closed)
	 */
	@Override
	public synchronized void close() {
		if (client.isConnected()) {
			try {
				// login is cleared before logout so a failing logout is not retried; disconnect is
				// still attempted in the finally block.
				if (login) {
					FTPFileWrapper.logger.debug("[FTP] logout");
					login = false;
					try {
						client.logout();
					} catch(IOException e) {
						FTPFileWrapper.logger.error("[FTP] Failed to logout client", e);
					}
				}
			} finally {
				if (client.isConnected()) {
					FTPFileWrapper.logger.debug("[FTP] disconnect");
					try {
						client.disconnect();
					} catch(IOException e) {
						FTPFileWrapper.logger.error("[FTP] Failed to disconnect client", e);
					}
				}
			}
		}
	}

	@Override
	protected synchronized void finalize() {
		close();
	}

	
	private final static class FilterEntryPredicate implements Predicate<FTPFile> {
		private final FTPServer server;
		private final FileInterfaceFilter filter;
		private final String parentPath;

		public FilterEntryPredicate(FTPServer server, String parentPath, FileInterfaceFilter filter) {
			this.server = server;
			this.filter = filter;
			this.parentPath = parentPath;
		}

		@Override
		public boolean apply(FTPFile file) {
			// Non-short-circuit OR evaluates both sides; with no filter every non-null entry
			// passes, and a null entry is always rejected.
			if ((file == null) | (filter == null))
				return file != null;
			try {
				// Entries the wrapper cannot build or the filter cannot evaluate are logged and
				// dropped instead of aborting the listing.
				return filter.accept(new FTPFileWrapper(server, parentPath, file));
			} catch (IllegalArgumentException e) {
				FTPFileWrapper.logger.debug("[FTP] unsupported item: " + file.getName());
				return false;
			} catch (IOException io) {
				FTPFileWrapper.logger.warn("[FTP] ftp error", io);
				return false;
			} catch (URISyntaxException urie) {
				FTPFileWrapper.logger.warn("[FTP] ftp invalid URI", urie);
				return false;
			}
		}
	}

	/**
	 * List files inside a directory.
	 * @param parentDir current folder
	 * @param filter (optional)
	 * @return a list of folders/files inside parentDir which satisfy the filter
	 */
	public synchronized Iterable<FTPFile> listDir(FTPFileWrapper parentDir, FileInterfaceFilter filter) throws IOException {
		ensureConnected();
		FTPFileWrapper.logger.debug("[FTP] list files: '" + parentDir.getFTPAbsolutePath() + '\'');
		changeWorkingDirectory(parentDir.getFTPAbsolutePath());
		FTPFile[] files = client.listFiles();
		// Checked after listFiles so a failed listing closes the connection and throws.
		validateReply(2);
		if(files == null) {
			throw new IOException("could not list directory");
		}
		FTPFileWrapper.logger.debug("[FTP] list files: found " + files.length + " files in " + parentDir.getAbsolutePath() + ": '" + Joiner.on("','").join(files) + '\'');
		
		String parentPath = parentDir.getFTPAbsolutePath();
		FilterEntryPredicate predicate = new FilterEntryPredicate(this, parentPath, filter);
		// The filtered view is lazy, so the predicate runs each time the result is iterated.
		Iterable<FTPFile> children = Iterables.filter(Arrays.asList(files), predicate);
		parentDir.addChildren(children);
		return children;
	}
	
	/**
	 * List files inside a directory.
	 * @param parentDir current folder
	 * @return a list of folders/files inside parentDir
	 */
	public synchronized Iterable<FTPFile> listDir(FTPFileWrapper parentDir) throws IOException {
		return this.listDir(parentDir, null);
	}

	/**
	 * @param file wrapper to the remote file
	 * @return a stream over the content of the file
	 */
	public synchronized InputStream getInputStream(final FTPFileWrapper file) throws IOException {
		// The whole file is buffered into a byte array, so sizes must fit in an int.
		Preconditions.checkArgument(file.length() < Integer.MAX_VALUE, "Cannot handle a file bigger than " + FileUtils.byteCountToDisplaySize(Integer.MAX_VALUE));
		ensureConnected();
		FTPFileWrapper.logger.trace("[FTP] Retrieve " + file.getAbsolutePath());
		InputStream is = client.retrieveFileStream(file.getFTPAbsolutePath());
		// Class 1 reply means the data transfer has started.
		validateReply(1);

		if (is == null)
			throw new IOException("could not get remote file " + file.getAbsolutePath());

		byte[] result;
		try {
			result = ByteStreams.toByteArray(is);
		} finally {
			is.close();
		}

		// Required after retrieveFileStream to read the final transfer reply before the next
		// command can be sent.
		if(!client.completePendingCommand()) {
			throw new IOException("FTP transfer failed for " + file.getAbsolutePath());
		}

		// Check that the size of the downloaded file matches the one given by the listing
		if (result.length != file.length()) {
			FTPFileWrapper.logger.info("Size difference: '" + file.getAbsolutePath() + "'. File was supposed to have a size of : " + FileUtils.byteCountToDisplaySize(file.length()) + " but is actually of a size of " + FileUtils.byteCountToDisplaySize(result.length) + ", difference of " + FileUtils.byteCountToDisplaySize(file.ftpEntry.getSize() - result.length) + ". This may due to the fact that the file was changed during the scan.");
		} else {
			FTPFileWrapper.logger.trace("[FTP] read " + file.getAbsolutePath() + " file: " + FileUtils.byteCountToDisplaySize(file.length()));
		}

		// always update the real size variable
		file.realSize = result.length;
		return new ByteArrayInputStream(result);
	}
	
	/**
	 * Get the modification time.
	 * @param remote path of the remote file
	 * @return the modification time expressed with the format of System#currentTimeMillis() (ECMA time (number of milliseconds since 1 January 1970 UTC).
	 * 		   Zero is returned if the modification time is unknown.
	 */
	public synchronized long getModificationTime(final String remote) throws IOException {
		ensureConnected();
		FTPFileWrapper.logger.trace("[FTP] modtime " + remote);
		String sdate = client.getModificationTime(remote);
		if (sdate == null) {
			FTPFileWrapper.logger.debug("can not parse date: " + sdate);
			return 0;
		}
		// Drops any prefix up to the first space, keeping only the timestamp.
		if (sdate.indexOf(' ') != -1)
			sdate = sdate.substring(sdate.indexOf(' ') + 1).trim();
		try {
			FTPFileWrapper.logger.trace("[FTP] parsing " + sdate);
			Date date = new FTPTimestampParserImpl().parseTimestamp(sdate).getTime();
			FTPFileWrapper.logger.trace("[FTP] parsed date '" + sdate + "': " + date.toString());
			return date.getTime();
		} catch (ParseException e) {
			// sometimes the result is in the format yyyymmddHHMMss
			if (sdate.length() == 14) {
				try {
					long l = Long.parseLong(sdate);
					
					int y = (int) (l / 10000000000L);
					int m = (int) ((l / 100000000L % 100L) - 1);
					int d = (int) (l / 1000000L % 100L);
					int h = (int) (l / 10000L % 100L);
					int min = (int) (l / 100L % 100L);
					int s = (int) (l % 100L);
					GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
					cal.clear();
					cal.set(y, m, d, h, min, s);
					FTPFileWrapper.logger.trace("[FTP] manually parsed date '" + sdate + "': " + cal.getTime().toString());
					return cal.getTime().getTime();
				} catch (NumberFormatException e1) {}
			}
		}
		FTPFileWrapper.logger.debug("can not parse date: " + sdate);
		return 0;
	}
	
	/**
	 * Logs a protocol event at trace level.
	 */
	protected void debugProtocol(String prefix, ProtocolCommandEvent cmd) {
		FTPFileWrapper.logger.trace("[FTP] " + prefix + ' ' + cmd.getMessage().replace("\r", "\\r").replace("\n", "\\n"));
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.net.ProtocolCommandListener#protocolCommandSent(org.apache.commons.net.ProtocolCommandEvent)
	 */
	public void protocolCommandSent(ProtocolCommandEvent cmd) {
		// The password command is logged masked so credentials never reach the trace log.
		if (cmd.getCommand().equalsIgnoreCase("PASS"))
			FTPFileWrapper.logger.trace("[FTP] >> PASS *");
		else
			debugProtocol(">>", cmd);
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.net.ProtocolCommandListener#protocolReplyReceived(org.apache.commons.net.ProtocolCommandEvent)
	 */
	public void protocolReplyReceived(ProtocolCommandEvent cmd) {
		debugProtocol("<<", cmd);
	}
}
