/*
 * Pass-through filter that logs, for every part of every document in a batch, its name, file name,
 * length and MIME hint at INFO, then forwards the unchanged batch to the wrapped PushAPI.
 * addDocument wraps its single document into an array so both paths share this logging.
 */
package com.dalvaza.papi.enovia.commons.papi;

import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.CVComponent;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.framework.connectors.PushAPIFilter;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.pipe.PipedPushAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PropertyLabel("PartDump")
@CVComponentConfigClass(configClass = PartDumpConfig.class)
@CVComponentDescription("PartDump")
public class PartDump extends PipedPushAPI implements CVComponent, PushAPIFilter, PushAPIFilter.Fetch {

	private static final Logger logger = LoggerFactory.getLogger(PartDump.class);

	public PartDump(PushAPI pushAPI, PartDumpConfig config) {
		super(pushAPI);
	}

	@Override
	public void addDocument(Document document) throws PushAPIException {
		addDocumentList(new Document[] { document });
	}

	@Override
	public void addDocumentList(Document[] documents) throws PushAPIException {
		for (Document docCur : documents) {
			for (Part partCur : docCur.getPartContainer().getList()) {
				logger.info("[" + docCur.getUri() + "] Part name='" + partCur.getName() + "', fileName='"
						+ partCur.getFileName() + "', size=" + partCur.getLength() + ", mime='" + partCur.getMimeHint()
						+ "'");
			}
		}
		// Forwarding comes after the loop, so all parts of the batch appear in the log before the
		// wrapped API receives it.
		super.addDocumentList(documents);
	}
}
