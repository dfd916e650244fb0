/*
 * Turns XML file keys into documents. getFilesystemDocument builds a document with no parts,
 * security metas, and optionally the classic file metas. getDocument passes that document and the
 * file to the connector's entry-point XML processor, which works on the document in place. Stamps
 * append the file length to the base stamp.
 */
package com.dalvaza.papi.connectors.filesystem.xml;

import com.dalvaza.papi.connectors.filesystem.FileInterface;
import com.dalvaza.papi.connectors.filesystem.FilesystemSourceAdapter;
import com.dalvaza.papi.connectors.filesystem.xml.processors.common.ConfigurationException;
import com.dalvaza.papi.connectors.filesystem.xml.processors.common.DataException;
import com.dalvaza.papi.connectors.filesystem.xml.processors.common.PAPIXMLProcessor;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.PartContainer;
import com.dalvaza.papi.helper.PushAPIException;

import java.io.IOException;

public class XMLFilesystemSourceAdapter extends FilesystemSourceAdapter<XMLFilesystemKey> {

    protected final XMLConnector connector;
    protected final XMLConnectorConfig config;
    public XMLFilesystemSourceAdapter(XMLConnector connector, XMLConnectorConfig config) throws Exception {
        // The charset is fixed to UTF-8; the size limit and root paths come from the config.
        super(connector, config.getMaxInputSize(), "utf-8", config.getFilesystemRootPaths());
        this.connector = connector;
        this.config = config;
    }
    
    public Document getFilesystemDocument(XMLFilesystemKey key) throws PushAPIException, IOException {
        MetaContainer metas = null;
        PartContainer parts = new PartContainer();
        // With addClassicFileMetas off, the document carries only the security metas.
        if (config.addClassicFileMetas) {
            metas = getFileSystemNonSecurityMetaContainer(key);
        } else {
            metas = new MetaContainer();
        }
        MetaContainer securityMetas = getSecurityMetaContainer(key);
        metas.addMetas(securityMetas);
        // Parts start empty, so any content must come from the processor.
        return new Document(key.getUri(), getStamp(key), parts, metas);

    }
    
    public Document getDocument(XMLFilesystemKey key) throws PushAPIException, IOException {
    	Document papiDocument = getFilesystemDocument(key); 
    	PAPIXMLProcessor processor = connector.getProcessorBuilder().buildEntryPointProcessor();
    	FileInterface file = key.getFile();
    	// A missing processor is logged as an error, not thrown, and the document goes out with
    	// filesystem metas only.
    	if (null==processor) {
    		connector.getLogger().error("an error occured when building the XML Processor. only filesystem metas will be pushed");
    		return papiDocument;
    	}
		try {
			processor.process(file, papiDocument);
	    	return papiDocument;
		} catch (ConfigurationException ce) {
			throw new PushAPIException("Invalid state, cannot process any piece of data", ce);
		} catch (DataException de) {
			IOException ioe = new IOException("Failed to process '" + key.getFile().getAbsolutePath() + "' cause: " + de, de);
			throw ioe;
		}
    }
    
    @Override
    public String getStamp(XMLFilesystemKey key) throws IOException {
        // No stamp is given for a missing key, a missing file or a last-modified time of 0.
        if (key == null || key.getFile() == null) return null;
        FileInterface file = key.getFile();
        long lastModified = file.lastModified();
        if (lastModified == 0) return null;
        // The length is appended so a change in size also changes the stamp; e.g. base stamp "S"
        // and length 1024 give "S***1024***".
        return super.getStamp(key) + "***" + file.length() + "***";
    }
    
    public MetaContainer getFileSystemNonSecurityMetaContainer (XMLFilesystemKey key) throws IOException {
        return super.getNonSecurityMetaContainer(key);
    }
    
    public PartContainer getFileSystemPartContainer (XMLFilesystemKey key) throws Exception {
        return super.getPartContainer(key);
    }

    
}
