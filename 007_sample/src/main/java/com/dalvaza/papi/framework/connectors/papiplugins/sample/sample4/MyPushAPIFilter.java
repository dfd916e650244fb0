/*
 * Pipe stage that sets the certified MIME type and encoding on each part of an incoming document
 * when the document URI matches a configured rule, then forwards a rebuilt document. Rules are
 * read from the config once, at construction, and tried in order; the first whose pattern is found
 * in the URI applies. Documents that match no rule are forwarded with their parts unchanged.
 */
package com.dalvaza.papi.framework.connectors.papiplugins.sample.sample4;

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

import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * PushAPI for MyPushAPIFilter: Set MIME and Encoding
 */
@CVComponentConfigClass(configClass = MyPushAPIFilterConfig.class, configCheckClass = ConnectorConfigCheck.class)
@CVComponentDescription("My PushAPI Filter Config Sample: Set MIME and Encoding")
public class MyPushAPIFilter
    extends PipedPushAPI
    implements CVComponent, PushAPIFilter, PushAPIFilter.Fetch
{
    private static Logger logger = Logger.getLogger("com.dalvaza.papi.framework.connectors.papiplugins.sample.sample4");
    /**
     * Ordered rules; null when none are configured, in which case parts keep their MIME and
     * encoding.
     */
    private final MyPushAPIFilterConfig.FileMimeConfig[] mimeRules;

    public MyPushAPIFilter(PushAPI parent, MyPushAPIFilterConfig config) {
        super(parent);
        this.mimeRules = config.getMimeRules();

        logger.info("Using MyPushAPIFilter(" + parent.getClass().getName() + ")");
        if (this.mimeRules != null) {
            for(MyPushAPIFilterConfig.FileMimeConfig m: this.mimeRules) {
	        if (m.getFilter() != null) {
		    logger.debug("MyPushAPIFilter: with rule meta: " + m.getFilter() + " => " + m.getMime());
	        }
            }
        }
    }

    /**
     * The same Part objects are modified and placed in the new container, so the changes are made
     * on the parts passed in. Matching uses the document URI, not each part's file name, so every
     * part of one document gets the same rule. getRule compiles a fresh Pattern on each call, once
     * per part and rule tried.
     */
    private Document patchDocument(Document document) throws PushAPIException {
	PartContainer newPc = new PartContainer();
	PartContainer pc = document.getPartContainer();
	if (pc != null) {
	    for(Part part: pc.getList()) {
		if (mimeRules != null) {
		    String absolutePath = document.getUri();
		    for(MyPushAPIFilterConfig.FileMimeConfig config: mimeRules) {
			Pattern pattern = config.getRule();
			// find(0) searches from the start of the URI; with an extension pattern built from
			// pdf, the URI file:/a/Report.PDF matches because the pattern ignores case.
			if (pattern != null && pattern.matcher(absolutePath).find(0)) {
			    String mime = config.getMime();
			    String encoding = config.getEncoding();
			    // A rule whose MIME or encoding is null leaves that property of the part as it
			    // was.
			    if (mime != null) {
				logger.debug(absolutePath + " has forced MIME " + mime);
				part.setCertifiedMime(mime);
			    }
			    if (encoding != null) {
				logger.debug(absolutePath + " has forced Encoding " + encoding);
				part.setEncoding(encoding);
			    }
			    // Stops at the first matching rule, so earlier rules take precedence over later
			    // ones.
			    break;
			}
		    }
		}
		newPc.addPart(part);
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

    @Override
    public void addDocument(Document document) throws PushAPIException {
        logger.debug("Called addDocument");
        if (document != null) {
	    Document newDoc = patchDocument(document);
	    super.addDocument(newDoc);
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
}
