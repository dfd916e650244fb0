/*
 * Sits in a PushAPI pipe and, for each incoming document, forwards a copy marked isMaster=true,
 * then one small HTML sub-document for each configured meta name that the document carries. Meta
 * lookup ignores case: document meta names are lowercased into a map, and configured names are
 * trimmed and lowercased before lookup. Deleting a URI goes through the parent pipe's root-path
 * delete, and the list methods loop over the single-item ones.
 */
package com.dalvaza.papi.framework.connectors.papiplugins.sample.sample3;

import com.dalvaza.mercury.component.CVComponent;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.framework.connectors.ConnectorConfigCheck;
import com.dalvaza.papi.framework.connectors.PushAPIFilter;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PartContainer;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.pipe.PipedPushAPI;

import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * PushAPI for MyPushAPIFilter: Produce Subdocuments
 */
@CVComponentConfigClass(configClass = MyPushAPIFilterConfig.class, configCheckClass = ConnectorConfigCheck.class)
@CVComponentDescription("My PushAPI Filter Config Sample: Produce Subdocuments")
public class MyPushAPIFilter
    extends PipedPushAPI
    implements CVComponent, PushAPIFilter, PushAPIFilter.Fetch
{
    private static Logger logger = Logger.getLogger("com.dalvaza.papi.framework.connectors.papiplugins.sample.sample3");
    /**
     * Meta names read from the config at construction; each one present on a document yields one
     * sub-document, in this array's order.
     */
    private final String[] metas;

    public MyPushAPIFilter(PushAPI parent, MyPushAPIFilterConfig config) {
        super(parent);
        this.metas = config.getMetas();

        logger.info("Using MyPushAPIFilter(" + parent.getClass().getName() + ")");
        for(String m: this.metas) {
	    logger.debug("MyPushAPIFilter: with subdoc meta: " + m);
        }
    }

    /**
     * Builds a new Document with the same URI and stamp, and fresh part and meta containers
     * holding the same Part and Meta objects, so metas added to the result do not land in the
     * input's container. A null container on the input gives an empty one.
     */
    private Document cloneDocument(Document document) throws IOException, PushAPIException {
	PartContainer newPc = new PartContainer();
	PartContainer pc = document.getPartContainer();
	if (pc != null) {
	    for(Part p: pc.getList()) {
		newPc.addPart(p);
	    }
	}

	MetaContainer newMc = new MetaContainer();
	MetaContainer mc = document.getMetaContainer();
	if (mc != null) {
	    for(Meta m: mc.getList()) {
		newMc.addMeta(m);
	    }
	}

	return new Document(document.getUri(), document.getStamp(), newPc, newMc);
    }

    /**
     * Keys are lowercased meta names; when two metas share a name ignoring case, the later one in
     * the list wins. Returns an empty map when the document has no meta container.
     */
    private HashMap<String,String> mapMetasAsHashMap(Document document) {
	HashMap<String,String> map = new HashMap<String,String>();

	MetaContainer mc = document.getMetaContainer();
	if (mc != null) {
	    for(Meta m: mc.getList()) {
		map.put(m.getName().toLowerCase(), m.getValue());
	    }
	}

	return map;
    }

    /**
     * Escapes the five HTML-special characters so meta names and values cannot break the generated
     * markup. For example, a<b becomes a&lt;b.
     */
    private static String escapeHtml(String s) {
	StringBuilder sb = new StringBuilder(s.length());
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    switch (c) {
	    case '<': sb.append("&lt;"); break;
	    case '>': sb.append("&gt;"); break;
	    case '&': sb.append("&amp;"); break;
	    case '"': sb.append("&quot;"); break;
	    case '\'': sb.append("&#39;"); break;
	    default: sb.append(c);
	    }
	}
	return sb.toString();
    }

    @Override
    public void addDocument(Document document) throws PushAPIException {
        logger.debug("Called addDocument");
        if (document != null) {
	    try {
		Document newDoc = cloneDocument(document);
		// Only the forwarded copy gets isMaster; the lookup map below is built from the original
		// document, so this meta is never turned into a sub-document.
		newDoc.getMetaContainer().addMeta("isMaster", "true");
		super.addDocument(newDoc);

		HashMap<String,String> map = mapMetasAsHashMap(document);

		for(String meta: metas) {
		    // Example: configured " File_Size " becomes file_size and matches a document meta
		    // named FILE_SIZE; for a document at file:/x.txt this gives sub-URI
		    // file:/x.txt/file_size and file name file:/x.txt/file_size.html.
		    String normMeta = meta.toLowerCase().trim();
		    String value = map.get(normMeta);
		    // Configured metas that the document lacks produce no sub-document.
		    if (value != null) {
			String text="<body>Hello! The meta name is <b>" + escapeHtml(meta) + "</b> and its value is <b>" + escapeHtml(value) + "</b></body>";
			byte[] bytes;
			// getBytes with a charset name can throw UnsupportedEncodingException, an IOException,
			// which the catch below wraps in PushAPIException.
			bytes = text.getBytes("utf-8");
			String subUri = document.getUri() + "/" + normMeta;

			PartContainer pc = new PartContainer();
			Part part = new Part("master", bytes);
			part.setAsMaster();
			part.setCertifiedMime("text/html");
			part.setEncoding("utf-8");
			part.setFileName(subUri + ".html");
			pc.addPart(part);

			MetaContainer mc = new MetaContainer();
			// The title keeps the meta name as configured, not the trimmed lowercase form used in
			// the URI.
			mc.addMeta("title", "Hello, this is "+meta);
			mc.addMeta("isSlave", "true");
			mc.addMeta("file_size", "42");

			// The sub-document gets an empty stamp rather than the master's stamp.
			Document subDoc = new Document(subUri,
						       "",
						       pc,
						       mc);
			super.addDocument(subDoc);

			logger.debug("Added sub-document " + subUri);
		    }
		}
	    } catch(IOException e) {
		throw new PushAPIException(e);
	    }
	}
    }

    @Override
    public void addDocumentList(Document[] documents) throws PushAPIException {
        logger.debug("Called addDocumentList");
        if(documents != null) {
		for(Document document : documents) {
	    	addDocument(document);
		}
	}
    }

    /**
     * Sub-document URIs built in addDocument are the master URI plus "/" and a meta name, and this
     * delete passes the given URI to the parent's root-path delete.
     */
    public void deleteDocument(String uri) throws PushAPIException {
	super.deleteDocumentRootPath(uri);
    }

    /**
     * Each URI goes through deleteDocument in array order.
     */
    public void deleteDocumentList(String[] uris) throws PushAPIException {
        for(String uri : uris) {
	    deleteDocument(uri);
        }
    }
}
