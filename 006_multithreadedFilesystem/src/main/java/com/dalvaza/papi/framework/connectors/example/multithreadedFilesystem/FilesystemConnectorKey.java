/*
 * Wraps a File as a crawl key. Root keys are named by absolute path, and child keys by file name
 * with a link to their parent. Both kinds attach content metadata pointing at the file.
 * buildFilesystemKeyFromUri turns a slash-separated URI back into a root key.
 */
package com.dalvaza.papi.framework.connectors.example.multithreadedFilesystem;

import com.dalvaza.papi.framework.source.adapter.Key;
import com.dalvaza.papi.framework.source.adapter.KeyContentMeta;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * This Connector uses a File representation for a Key
 */
public class FilesystemConnectorKey extends Key {
	protected File file;
	
	public FilesystemConnectorKey(File file) {
		// The folder flag comes from the disk at construction, so a path that does not exist is
		// treated as a file.
		super(file.getAbsolutePath(), file.isDirectory());
		this.file = file;
		initMeta();
	}

	public FilesystemConnectorKey(File file, FilesystemConnectorKey parent) {
		super(file.getName(), file.isDirectory());
		// The parent is set before initMeta.
		setParent(parent);
		this.file = file;
		initMeta();
	}

	protected void initMeta() {
		KeyContentMeta meta = new KeyContentMeta();
		meta.setOriginalFile(file);
		meta.setOriginalFilename(file.getAbsolutePath());
		setContentMeta(meta);
	}
	public File getFile() {
		return file;
	}
	
	public static FilesystemConnectorKey buildFilesystemKeyFromUri(String uri)
	{
		String[] paths = uri.split("/");
		StringBuilder builder = new StringBuilder();
		try
		{
			for (int i = 0; i < paths.length; i++)
			{
				// Segments 0 and 1 are joined with no separator, and each later segment gets
				// File.separatorChar. For example, "/C:/dir/a%20b" splits into "", "C:", "dir" and
				// "a%20b", which become "C:" + sep + "dir" + sep + "a b".
				if (i > 1)
				{
					builder.append(File.separatorChar);
				}
				builder.append(URLDecoder.decode(paths[i], "utf-8"));
			}
		}
		catch (UnsupportedEncodingException e)
		{
			// UTF-8 is a charset every Java platform must support, so this branch is not reached
			// in practice.
			throw new RuntimeException(e);
		}
		return new FilesystemConnectorKey(new File(builder.toString()));
	}
}
