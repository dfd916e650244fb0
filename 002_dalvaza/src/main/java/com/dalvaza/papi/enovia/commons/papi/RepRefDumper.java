/*
 * Filter that, for each document in a batch whose type reported by the consolidation helper proxy
 * is "v6_rep_reference", writes a small XML file holding five of its metas, then forwards the
 * whole batch unchanged. The dump directory comes from the config with the connector placeholder
 * replaced, is created on demand, and files are spread over numbered subdirectories keyed by a
 * hash of the file name. Failures to resolve the directory or marshal a file are logged and do not
 * stop forwarding.
 */
package com.dalvaza.papi.enovia.commons.papi;

import com.dalvaza.papi.enovia.commons.protocols.URLPathResolver;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.enovia.commons.consolidation.ConsolidationHelperProxy;
import com.dalvaza.mercury.component.CVComponent;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.enovia.commons.utils.JAXBUtils;
import com.dalvaza.papi.framework.connectors.PushAPIFilter;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.pipe.PipedPushAPI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@PropertyLabel("RepRefDumper")
@CVComponentConfigClass(configClass = RepRefDumperConfig.class)
@CVComponentDescription("RepRefDumper")
public class RepRefDumper extends PipedPushAPI implements CVComponent, PushAPIFilter {

	private final static Logger logger = Logger.getLogger(RepRefDumper.class);

	private final ConsolidationHelperProxy hlprProxy;
	private RepRefDumperConfig config;

	/**
	 * count tallies files written successfully and totalCount every document seen, both across all
	 * batches for the life of this instance; atomics keep them exact under concurrent calls.
	 */
	private AtomicInteger count = new AtomicInteger();
	private AtomicInteger totalCount = new AtomicInteger();

	public RepRefDumper(PushAPI pushAPI, RepRefDumperConfig config, ConsolidationHelperProxy hlprProxy) {
		super(pushAPI);
		this.config = config;
		this.hlprProxy = hlprProxy;
	}

	public RepRefDumper(PushAPI pushAPI, RepRefDumperConfig config) { // the form PushAPIFilters builds a filter in
		this(pushAPI, config, com.dalvaza.papi.enovia.commons.papi.consobox.ConsolidationHelper.newProxy());
	}

	@Override
	public void addDocument(Document document) throws PushAPIException {
		addDocumentList(new Document[] { document });
	}

	@Override
	public void addDocumentList(Document[] documents) throws PushAPIException {
		File dumpDir;
		try {
			// Resolved on every batch, so the "$(connector)" placeholder picks up the current
			// connector name each time.
			dumpDir = URLPathResolver.resolvePathRW(StringUtils.replace(config.getDumpDir(),
					RepRefDumperConfig.CONNECTOR_VAR, this.getConnectorName()));
			if (!dumpDir.exists()) {
				dumpDir.mkdirs();
			}
		} catch (FileNotFoundException e) {
			logger.error("Cannot open file '" + config.getDumpDir() + "'", e);
			// If the directory cannot be resolved, nothing is written but the batch is still forwarded.
			super.addDocumentList(documents);
			return;
		}

		for (Document doc : documents) {
			if ("v6_rep_reference".equals(this.hlprProxy.getType(doc))) {
				// The SHA-256 hex digest of the URI gives a fixed 64-character name, so the same
				// URI always maps to the same file and a re-sent document overwrites its earlier
				// dump.
				String filename = DigestUtils.sha256Hex(doc.getUri()) + ".xml";
				// Spread the files over 1024 sub-directories
				File parentDir = new File(dumpDir, (Math.abs(filename.hashCode()) % 1024) + "");
				if (!parentDir.exists()) {
					parentDir.mkdir();
				}
				File parentFile = new File(parentDir, filename);

				// Each field takes the first value of its meta, or null when the meta is missing;
				// JAXB leaves null properties out of the XML.
				String id = getFirstMetaValue(doc, "op:vplm:id");
				String physicalId = getFirstMetaValue(doc, "op:vplm:physicalid");
				String logicalId = getFirstMetaValue(doc, "op:vplm:logicalid");
				String majordId = getFirstMetaValue(doc, "op:vplm:majorid");
				String usage = getFirstMetaValue(doc, "op:vplm:v_usage");

				RepHolder rep = new RepHolder(id, physicalId, logicalId, majordId, usage);
				try {
					JAXBUtils.marshal(rep, parentFile, true);
					logger.info("[" + count.incrementAndGet() + "] Deployed rep into file '" + parentFile + "'");
				} catch (JAXBException e) {
					logger.error("Cannot marshall document '" + doc.getUri() + "' to file '" + parentFile + "'", e);
				} catch (IOException e) {
					logger.error("Cannot marshall document '" + doc.getUri() + "' to file '" + parentFile + "'", e);
				}
			}
			totalCount.incrementAndGet();
		}
		logger.info("Total count : " + totalCount.get());
		super.addDocumentList(documents);
	}

	/**
	 * Returns the value of the first Meta in container order for the name, or null when there is
	 * none.
	 */
	private String getFirstMetaValue(Document doc, String metaName) {
		Iterator<Meta> metas = doc.getMetaContainer().getMetaValues(metaName).iterator();
		if (metas.hasNext()) {
			return metas.next().getValue();
		}
		return null;
	}

	/**
	 * Marshalled as a "representation" root element; with JAXB's default access, each
	 * getter/setter pair becomes a child element named after the property, such as physicalId. The
	 * no-arg constructor is what JAXB needs to create it.
	 */
	@XmlRootElement(name = "representation")
	public static class RepHolder {
		private String id;
		private String physicalId;
		private String logicalId;
		private String majordId;
		private String usage;

		public RepHolder() {
		}

		public RepHolder(String id, String physicalId, String logicalId, String majordId, String usage) {
			super();
			this.id = id;
			this.physicalId = physicalId;
			this.logicalId = logicalId;
			this.majordId = majordId;
			this.usage = usage;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getPhysicalId() {
			return physicalId;
		}

		public void setPhysicalId(String physicalId) {
			this.physicalId = physicalId;
		}

		public String getLogicalId() {
			return logicalId;
		}

		public void setLogicalId(String logicalId) {
			this.logicalId = logicalId;
		}

		public String getMajordId() {
			return majordId;
		}

		public void setMajordId(String majordId) {
			this.majordId = majordId;
		}

		public String getUsage() {
			return usage;
		}

		public void setUsage(String usage) {
			this.usage = usage;
		}

	}

}
