/*
 * Filter that repairs empty values in each document before passing the batch on to the wrapped
 * PushAPI. addDocument wraps its document in a one-element array so both entry points run the same
 * loop, which checks every meta through analyse and then every directive entry, changing the
 * documents in place. Empty values are replaced by the configured string from MetaAnalyserConfig;
 * empty names are only logged.
 */
package com.dalvaza.papi.enovia.commons.papi;

import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.CVComponent;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.framework.connectors.PushAPIFilter;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.KeyValuesContainer;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.pipe.PipedPushAPI;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@PropertyLabel("MetaAnalyser")
@CVComponentConfigClass(configClass = MetaAnalyserConfig.class)
@CVComponentDescription("MetaAnalyser")
public class MetaAnalyser extends PipedPushAPI implements CVComponent, PushAPIFilter {

	private final static Logger logger = Logger.getLogger(MetaAnalyser.class);

	private MetaAnalyserConfig config;

	public MetaAnalyser(PushAPI pushAPI, MetaAnalyserConfig config) {
		super(pushAPI);
		this.config = config;
	}

	@Override
	public void addDocument(Document document) throws PushAPIException {
		addDocumentList(new Document[] { document });
	}

	@Override
	public void addDocumentList(Document[] documents) throws PushAPIException {
		// Documents are never dropped, so finalDocs holds the same documents in the same order as
		// the input.
		List<Document> finalDocs = Lists.newArrayList();
		for (Document doc : documents) {
			for (Meta meta : doc.getMetaContainer().getList()) {
				analyse("meta", meta, doc.getUri());
			}
			KeyValuesContainer currDirCont = doc.getDirectiveContainer();
			if (currDirCont != null) {
				for (Iterator<Map.Entry<String, List<String>>> it = currDirCont.iterator(); it.hasNext();) {
					Map.Entry<String, List<String>> record = it.next();
					// Do not crash if there are null entries or values
					if (record == null) {
						logger.debug("[" + doc.getUri() + "] has a null directive entry");
						continue;
					}
					// A null value list is swapped for an empty list through the entry, and the
					// loop moves on since there are no values to scan.
					if (record.getValue() == null) {
						logger.debug("[" + doc.getUri() + "] has a null directive entry value in '" + record.getKey()
								+ "'");
						record.setValue(Lists.<String> newArrayList());
						continue;
					}
					// Null and empty strings are both replaced, e.g. values ['a', '', null] become
					// ['a', 'empty', 'empty'] with the default config.
					for (int i = 0; i < record.getValue().size(); i++) {
						if (StringUtils.isEmpty(record.getValue().get(i))) {
							logger.debug("[" + doc.getUri() + "] has a null value in entry '" + record.getKey() + "'");
							record.getValue().set(i, config.getValueIfEmpty());
						}
					}
				}
			}
			finalDocs.add(doc);
		}

		super.addDocumentList(finalDocs.toArray(new Document[finalDocs.size()]));
	}

	/**
	 * Only a meta with a non-empty name gets its empty value replaced; one with neither name nor
	 * value is left as it is and just logged.
	 */
	private void analyse(String headline, Meta meta, String docId) {
		if (StringUtils.isEmpty(meta.getName())) {
			logger.debug("[" + docId + "] has a " + headline + " with empty name");
		}
		if (StringUtils.isEmpty(meta.getValue())) {
			if (StringUtils.isNotEmpty(meta.getName())) {
				logger.debug("[" + docId + "]." + meta.getName() + " has an empty " + headline + " value");
				meta.setValue(config.getValueIfEmpty());
			} else {
				logger.debug("[" + docId + "] has a " + headline + " with empty name and empty value");
			}
		}
	}
}
