/*
 * Maps a filesystem key to what the crawler indexes: plain metadata read from the File, a fixed
 * public security meta, a change stamp taken from the modification time, and, for files, a
 * single-part container streamed from disk. getConnectorMetas declares the types of the metadata
 * names written by getNonSecurityMetaContainer.
 */
package com.dalvaza.papi.framework.connectors.example.multithreadedFilesystem;

import com.dalvaza.papi.framework.source.adapter.SourceAdapter;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PartContainer;
import com.dalvaza.papi.helper.SecurityMeta;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * This sourceAdapter sends PartContainer for documents, and MetaContainer for both Meta and Security Meta
 */
public class FilesystemConnectorSourceAdapter extends SourceAdapter<FilesystemConnectorKey> {

	@Override
	public MetaContainer getNonSecurityMetaContainer(FilesystemConnectorKey key) {
		File file = key.getFile();
		MetaContainer res = new MetaContainer();
		// Date.toString renders in the JVM default time zone; a missing file has lastModified 0
		// and so shows the epoch.
		res.addMeta("lastmodifieddate", new Date(file.lastModified()).toString());
		res.addMeta("file_path", file.getAbsolutePath());
		res.addMeta("file_name", file.getName());
		// The path is shown as the File was built, which differs from file_path when that path was
		// relative.
		res.addMeta("displayurl", file.toString());
		// Size and extension are added only for non-folders, so folder entries lack both metas.
		if (!file.isDirectory()) {
			res.addMeta("file_size", Long.toString(file.length()));
			String fileName = file.getName();
			int i = fileName.lastIndexOf('.');
			// The extension is the text after the last dot, lowercased: "Report.TAR.GZ" gives
			// "gz", ".bashrc" gives "bashrc", and a name with no dot gets none.
			if (i > -1) {
				res.addMeta("file_extension", fileName.substring(i + 1).toLowerCase());
			}
		}
		return res;
	}
	
	@Override
	public MetaContainer getSecurityMetaContainer(FilesystemConnectorKey key) {
		MetaContainer mc = new MetaContainer();
		// Every key is marked public; no file permissions are read.
		mc.addMeta(SecurityMeta.getPublicSecurityMeta());
		return mc;
	}
	
	public static Map<String, String> getConnectorMetas() {
		 HashMap<String, String> metas = new HashMap<String, String>();
		  // These names must match those added in getNonSecurityMetaContainer; displayurl is not
		  // declared here.
		  metas.put("lastmodifieddate", "date");
		  metas.put("file_path", "string");
		  metas.put("file_name", "string");
		  metas.put("file_size", "numeric");
		  metas.put("file_extension", "string");
		  return metas;
	}

	@Override
	public String getStamp(FilesystemConnectorKey key) {
		// The stamp is the modification time in milliseconds as text, for example "0" for a
		// missing file.
		return Long.toString(key.getFile().lastModified());
	}
	
	@Override
	public PartContainer getPartContainer(FilesystemConnectorKey key) throws Exception {
		// Folders get an empty container with no parts.
		if (key.isFolder()) return new PartContainer();
		PartContainer res = new PartContainer();
		File file = key.getFile();
		// The file is opened only when the content stream is read, not here.
		FilesystemConnectorContentStream content = new FilesystemConnectorContentStream(file);
		Part part = new Part(content);
		part.setFileName(file.getName());
		res.addPart(part);
		return res;
	}
}
