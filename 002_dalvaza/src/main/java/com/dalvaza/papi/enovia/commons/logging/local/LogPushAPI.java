/*
 * Builds a PushAPI that indexes nothing and instead writes a readable line for each add, delete
 * and checkpoint call to an output file, while keeping named checkpoints in an XML file through
 * JAXB. The factory loads any existing checkpoint file into a CheckPointContainer, opens the
 * output stream and returns an anonymous PushAPI that captures the stream, a lock object and that
 * container. Checkpoint reads and writes share the lock and the container, and every checkpoint
 * set rewrites the whole XML file. stopPushSession closes the stream, so it must come last: any
 * later print fails with a PushAPIException.
 */
package com.dalvaza.papi.enovia.commons.logging.local;

import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.helper.CheckpointInfo;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.DocumentStatus;
import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.SyncedEntry;
import com.dalvaza.papi.enovia.commons.utils.JAXBUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class LogPushAPI {

	// SDC directives
	public static final String SDC_DOCUMENT_ADDITION = "SDC:DOCUMENT-ADDITION";
	public static final String SDC_DOCUMENT_DELETION = "SDC:DOCUMENT-DELETION";
	public static final String SDC_SUCCESSORS_ADDITION_META = "SDC:SUCCESSORS";
	public static final String SDC_PREDECESSORS_ADDITION_META = "SDC:PREDECESSORS";
	public static final String SDC_SUCCESSORS_DELETION_META = "SDC:DELETED-SUCCESSORS";
	public static final String SDC_PREDECESSORS_DELETION_META = "SDC:DELETED-PREDECESSORS";
	public static final String SDC_RELATIONS_ADDITION = "SDC:RELATIONS-ADDITION";
	public static final String SDC_RELATIONS_DELETION = "SDC:RELATIONS-DELETION";
	public static final String SDC_CLEAR_SUCCESSORS_META = "SDC:CLEAR-SUCCESSORS";
	/**
	 * The order of this array is the order in which printDocument lists directives; a directive
	 * not named here is never printed, whatever the document carries.
	 */
	public static final String[] SDC_DIRECTIVES = new String[] { SDC_DOCUMENT_ADDITION, SDC_DOCUMENT_DELETION,
			SDC_SUCCESSORS_ADDITION_META, SDC_PREDECESSORS_ADDITION_META, SDC_SUCCESSORS_DELETION_META,
			SDC_PREDECESSORS_DELETION_META, SDC_RELATIONS_ADDITION, SDC_RELATIONS_DELETION, SDC_CLEAR_SUCCESSORS_META

	};

	/**
	 * Get a push API logging information in a log file defined by a
	 * {@link LogConfig} configuration
	 * 
	 * @param config
	 *            : the log configuration
	 * @return a push API writing into the log directory
	 * @throws Exception
	 */
	public static PushAPI getLoggingPushAPI(final LogConfig config) throws Exception {
		// Both files sit in the configured log directory, joined with a plain "/", so a log dir of
		// "logs" gives "logs/papi.log" and "logs/checkpoints.log".
		return getLoggingPushAPI(new File(config.getLogDir() + "/papi.log"), new File(config.getLogDir()
				+ "/checkpoints.log"));
	}

	/**
	 * Get a push API logging operations into a file and persisting
	 * checkpoints into another file
	 * 
	 */
	public static PushAPI getLoggingPushAPI(final File outputFile, final File checkPointFile) throws Exception {
		// Each returned instance gets its own lock guarding the checkpoint list and the checkpoint
		// file; separate instances do not share it.
		final Object checkPointLock = new Object();
		// Opened without the append flag, so an existing output file is truncated each time a
		// logging PushAPI is created.
		final FileOutputStream fos = new FileOutputStream(outputFile);

		final Logger logger = Logger.getLogger("LoggingPushAPI");

		CheckPointContainer tmpCheckPoints = new CheckPointContainer();

		// A missing file leaves the empty container; a file that fails to read or parse has its
		// stack trace printed and also falls back to the empty container, so the next
		// setCheckpoint overwrites it with only the new entries.
		if (checkPointFile.exists()) {
			try {
				tmpCheckPoints = JAXBUtils.unmarshal(CheckPointContainer.class, checkPointFile);
			} catch (javax.xml.bind.JAXBException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Copied into a final local because the anonymous class below can only capture final or
		// effectively final variables, and tmpCheckPoints is reassigned above.
		final CheckPointContainer checkPoints = tmpCheckPoints;

		PushAPI res = new PushAPI() {

			@Override
			public void sync() throws PushAPIException {
			}

			@Override
			public void clearAllCheckpoints() throws PushAPIException {
			}

			public void ping() throws PushAPIException {
			}

			@Override
			public void addDocumentList(Document[] arg0) throws PushAPIException {
				for (Document document : arg0) {
					printDocument("ADD", document);
				}
			}

			@Override
			public void addDocument(Document arg0) throws PushAPIException {
				printDocument("ADD", arg0);
			}

			@Override
			public void deleteDocumentList(String[] arg0) throws PushAPIException {
				for (String id : arg0) {
					print("DELETE", id);
				}
			}

			@Override
			public void deleteDocument(String arg0) throws PushAPIException {
				print("DELETE", arg0);
			}

			// Scans the list under the lock and returns the first matching value, or null when
			// none matches. An empty or null name becomes "default-" plus getConnectorName(),
			// which here returns null, giving "default-null". The log line quotes the name as
			// passed, not the substituted one.
			@Override
			public String getCheckpoint(String arg0) throws PushAPIException {
				String checkPointName = arg0;
				if (StringUtils.isEmpty(arg0)) {
					checkPointName = "default-" + getConnectorName();
				}
				synchronized (checkPointLock) {
					for (CheckPoint point : checkPoints.getCheckPoints()) {
						if (point.getName().equals(checkPointName)) {
							print("GET_CHECKPOINT", "'" + arg0 + "'->'" + point.getValue() + "'");
							return point.getValue();
						}
					}
				}
				print("GET_CHECKPOINT", "No value for checkpoint '" + arg0 + "'");
				return null;

			}

			// Every entry with a matching name is updated, since the loop does not stop at the
			// first; a new entry is appended only when none matched. The whole container is then
			// written to disk while still holding the lock. Always returns null.
			@Override
			public BigInteger setCheckpoint(String value, String arg0, boolean arg1) throws PushAPIException {
				String checkPointName = arg0;
				if (StringUtils.isEmpty(arg0)) {
					checkPointName = "default-" + getConnectorName();
				}
				boolean found = false;

				synchronized (checkPointLock) {
					for (CheckPoint point : checkPoints.getCheckPoints()) {
						if (point.getName().equals(checkPointName)) {
							found = true;
							// Assigning the private field directly compiles because CheckPoint is
							// nested in the same top-level class.
							point.value = value;
						}
					}
					if (!found) {
						checkPoints.getCheckPoints().add(new CheckPoint(checkPointName, value));
					}
					// writeCheckPoints synchronizes on the same lock again; Java monitors are
					// reentrant, so the thread already holding it does not block.
					writeCheckPoints(checkPoints);

					print("SET_CHECKPOINT", "'" + arg0 + "'->'" + value + "'");
				}
				return null;
			}

			public void deleteDocumentList(int[] arg0, int[] arg1) throws PushAPIException {
			}

			public boolean areDocumentsSearchable(BigInteger arg0) throws PushAPIException {
				return false;
			}

			@Override
			public String getConnectorName() {
				return null;
			}

			public Iterable<SyncedEntry> enumerateSyncedEntries(String arg0, EnumerationMode arg1)
					throws PushAPIException {
				return null;
			}

			public long countSyncedEntries(String arg0, EnumerationMode arg1) throws PushAPIException {
				return 0;
			}

			@Override
			public void deleteDocumentRootPath(String arg0, boolean arg1, boolean arg2) throws PushAPIException {
			}

			public void triggerIndexingJob() throws PushAPIException {
			}

			public void startPushSession() throws PushAPIException {
			}

			public void deleteDocumentRootPath(String arg0, boolean arg1) throws PushAPIException {
			}

			public void stopPushSession(boolean arg0) throws PushAPIException {
				try {
					fos.close();
				} catch (IOException e) {
					throw new PushAPIException("Cannot close output stream", e);
				}

			}

			public Iterable<CheckpointInfo> enumerateCheckpointInfo() throws PushAPIException {
				return null;
			}

			public DocumentStatus getDocumentStatus(String arg0) throws PushAPIException {
				return null;
			}

			public DocumentStatus[] getDocumentStatusList(String[] arg0) throws PushAPIException {
				return null;
			}

			public void updateDocument(Document arg0, String[] arg1) throws PushAPIException {
			}

			public void updateDocumentList(Document[] arg0, String[][] arg1) throws PushAPIException {
			}

			public void updateDocumentMetas(String arg0, String arg1, MetaContainer arg2) throws PushAPIException {
			}

			public void updateDocumentMetasList(String[] arg0, String[] arg1, MetaContainer[] arg2)
					throws PushAPIException {
			}

			// Marshal failures are only printed, so the in-memory value stays updated even when
			// the file write fails.
			private void writeCheckPoints(CheckPointContainer checkpoints) {
				synchronized (checkPointLock) {
					try {
						JAXBUtils.marshal(checkpoints, checkPointFile, true);
					} catch (JAXBException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// Each event goes both to the log4j logger at INFO and to the output file as "[TYPE] :
			// details" plus a newline, e.g. "[DELETE] : doc42"; getBytes() uses the platform
			// default charset.
			private void print(String type, String details) throws PushAPIException {
				String message = "[" + type + "] : " + details + "\n";
				logger.info(message);
				try {
					fos.write(message.getBytes());
				} catch (IOException e) {
					throw new PushAPIException("Error while writting the message", e);
				}
			}

			// Metas are grouped by name so a multi-valued meta prints once: metas a=1, b=2, a=3
			// give [meta='a' : {'1', '3'}] and [meta='b' : {'2'}]. Values keep their input order,
			// but the order of names follows HashMap iteration. Only non-empty SDC directives
			// follow, then "END".
			private void printDocument(String type, Document document) throws PushAPIException {
				StringBuilder str = new StringBuilder().append("[").append(type).append("] : ");
				str.append("Metas(");
				Map<String, Collection<String>> multiValuedMetas = Maps.newHashMap();
				for (Meta meta : document.getMetaContainer().getList()) {
					if (!multiValuedMetas.containsKey(meta.getName())) {
						multiValuedMetas.put(meta.getName(), Lists.<String> newArrayList());
					}
					multiValuedMetas.get(meta.getName()).add(meta.getValue());
				}
				for (String metaName : multiValuedMetas.keySet()) {
					str.append("[meta='").append(metaName).append("' : {'")
							.append(Joiner.on("', '").join(multiValuedMetas.get(metaName))).append("'}], ");
				}
				for (String directive : SDC_DIRECTIVES) {
					if (CollectionUtils.isNotEmpty(document.getDirectiveContainer().getValues(directive))) {
						str.append("[directive='").append(directive).append("' : {'")
								.append(Joiner.on("', '").join(document.getDirectiveContainer().getValues(directive)))
								.append("'}], ");
					}
				}
				str.append("END");

				String message = str.toString();
				message += "\n";
				logger.info(message);
				try {
					fos.write(message.getBytes());
				} catch (IOException e) {
					throw new PushAPIException("Error while writting the message", e);
				}
			}
		};
		return res;
	}

	/**
	 * JAXB root element of the checkpoint file; with field access, each entry of checkPoints
	 * becomes a checkPoint element.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlRootElement
	public static class CheckPointContainer {

		@XmlElement(name = "checkPoint")
		public Collection<CheckPoint> checkPoints;

		/**
		 * Starts with an empty list, which is what a fresh instance and the fallback path after a
		 * failed load both hold.
		 */
		public CheckPointContainer() {
			checkPoints = Lists.newArrayList();
		}

		public Collection<CheckPoint> getCheckPoints() {
			return checkPoints;
		}

	}

	/**
	 * One name/value pair; field access maps the private fields to name and value elements, and
	 * JAXB needs the no-arg constructor to build instances.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class CheckPoint {
		@XmlElement
		private String name;
		@XmlElement
		private String value;

		public CheckPoint() {

		}

		public CheckPoint(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

	}

}
