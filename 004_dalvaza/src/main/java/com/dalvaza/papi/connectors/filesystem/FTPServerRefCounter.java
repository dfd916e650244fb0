/*
 * Pools connected FTP servers per settings value so that threads share a bounded number of
 * connections. Acquire fills empty slots with new connections before handing out the
 * least-referenced one, release returns a server to its slots or closes it, and cleanUnusedServer
 * closes unreferenced idle ones. All three lock on the class, and each acquire needs exactly one
 * matching release.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class FTPServerRefCounter extends FTPServer {

	/**
	 * Each array is sized once by maxNbConnection and never grows; a null slot means free
	 * capacity.
	 */
	protected static final HashMap<FTPServerSettings, FTPServerRefCounter[]> servers = Maps.newHashMap();
	/**
	 * Counts holders that acquired this server and have not released it; zero makes it eligible
	 * for cleanup.
	 */
	protected AtomicInteger counter = new AtomicInteger();
	

	public FTPServerRefCounter(FTPServerSettings settings) throws IOException {
		super(settings);
	}

	protected FTPServerRefCounter incRef() {
		counter.incrementAndGet();
		return this;
	}

	protected FTPServerRefCounter decRef() {
		Preconditions.checkState(counter.decrementAndGet() >= 0, "A FTPServerRefCounter cannot be released more than it has been acquired");
		return this;
	}
	
	private static int maxNbConnection(FTPServerSettings settings) {
		int nbFile = settings.config.getNbPipelineDocumentThread();
		int nbFolder = settings.config.getNbPipelineFolderThread();
		// Each thread count is raised to at least one, so 4 document threads and 0 folder threads
		// give 4 + 1 = 5 slots.
		return Math.max(nbFile, 1) + Math.max(nbFolder, 1);
	}

	/**
	 * @param settings server settings
	 * @return A FTP server connected
	 * @throws IOException unable to login to the FTP server
	 */
	public static synchronized FTPServerRefCounter acquire(FTPServerSettings settings) throws IOException {
		FTPServerRefCounter[] tmp = servers.get(settings);
		if (tmp == null) {
			tmp = new FTPServerRefCounter[maxNbConnection(settings)];
			servers.put(settings, tmp);
		}

		final FTPServerRefCounter[] validUriList = tmp;

		FTPServerRefCounter leastFtpServer = null;
		for (int i = 0; i < validUriList.length; i++) {
			FTPServerRefCounter currFtpServer = validUriList[i];
			if (currFtpServer == null) {
				// The constructor connects and logs in at once; if it throws, the slot stays null
				// and the exception reaches the caller.
				leastFtpServer = new FTPServerRefCounter(settings);
				validUriList[i] = leastFtpServer;
				break;
			} else if (leastFtpServer == null) {
				leastFtpServer = currFtpServer;
			} else if (currFtpServer.counter.get() < leastFtpServer.counter.get()) {
				leastFtpServer = currFtpServer;
			}
		}

		return leastFtpServer.incRef();
	}

	/**
	 * Release a FTPServerRefCounter acquired previously by the acquire method.
	 */
	public static synchronized void release(FTPServerRefCounter server) {
		server.decRef();

		FTPServerRefCounter[] tmp = servers.get(server.settings);
		// The entry may have been dropped by cleanUnusedServer while this server was held, so a
		// fresh array is made with it in slot 0.
		if (tmp == null) {
			tmp = new FTPServerRefCounter[maxNbConnection(server.settings)];
			servers.put(server.settings, tmp);
			tmp[0] = server;
			return;
		}
		final FTPServerRefCounter[] validUriList = tmp;

		int nullPos = -1;
		for (int i = 0; i < validUriList.length; i++) {
			FTPServerRefCounter currFtpServer = validUriList[i];
			if (currFtpServer == server)
				return; // server is already here, we can skip it
			if (currFtpServer == null)
				nullPos = i;
		}

		if (nullPos >= 0) {
			validUriList[nullPos] = server;
		} else {
			// Every slot already holds another server, so this one has no place and is closed.
			server.close();
		}
	}
	
	/**
	 * Clean-up unnecessary servers
	 * @return True if at least one of the servers remained unclosed
	 */
	static synchronized boolean cleanUnusedServer() {
		boolean hasAliveServerLeft = false;
		Iterator<Map.Entry<FTPServerSettings, FTPServerRefCounter[]>> iter = FTPServerRefCounter.servers.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<FTPServerSettings, FTPServerRefCounter[]> entry = iter.next();
			
			if (entry.getValue() == null) {
				iter.remove();
				continue;
			}
			
			boolean hasAlive = false;
			
			for (int i = 0; i < entry.getValue().length; i++) {
				FTPServerRefCounter server = entry.getValue()[i];
				if (server == null) continue;

				if (server.counter.get() > 0) {
					hasAlive = true;
					continue;
				}

				// With the 30-second timeout this closes servers whose last network command was
				// more than 60 seconds ago.
				if (server.hasBeenIdleLongerThan(2 * server.timeout, TimeUnit.MILLISECONDS)) {
					entry.getValue()[i] = null;
					server.close();
				} else {
					hasAlive = true;
				}
			}
			
			if (!hasAlive)
				iter.remove();
			else
				hasAliveServerLeft = true;
		}
		return hasAliveServerLeft;
	}
}
