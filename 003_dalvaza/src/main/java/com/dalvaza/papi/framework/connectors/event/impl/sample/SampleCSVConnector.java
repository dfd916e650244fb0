package com.dalvaza.papi.framework.connectors.event.impl.sample;

import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.CVComponent;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.framework.connectors.ConnectorConfig;
import com.dalvaza.papi.framework.connectors.event.IteratorConnector;
import com.dalvaza.papi.helper.CheckpointInfo;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.DocumentStatus;
import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.SyncedEntry;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

@PropertyLabel ("Sample CSV connector based on Jackson")
@CVComponentConfigClass(configClass = SampleCSVConnectorConfig.class)
@CVComponentDescription("Sample CSV connector based on Jackson")
public class SampleCSVConnector extends IteratorConnector<CSVFileIndex, SampleCSVConnectorConfig> implements CVComponent {
	
	// Candidate files still to read, in modification order; prepare sets it and initContext may
	// replace it with a filtered or single-file list.
	private Iterator<File> filesToIndex;
	
	private SampleCSVConnectorConfig config;
	
	// Iterator over the open file, or null between files; closeCurrentFileIterator closes its
	// stream and nulls it.
	private CSVIterator currentFileIterator;

	// Resume state returned by getCurrentContext; its list of finished paths is both appended to
	// here and consulted to skip files.
	private CSVFileIndex currentContext = new CSVFileIndex();
	
	// Path of the open file with the storage directory text removed, e.g. storage "/in" and file
	// "/in/a/x.csv" give "/a/x.csv".
	private String currentFilePath;
	
	private boolean redomode = false;
	
	public SampleCSVConnector(SampleCSVConnectorConfig config) throws Exception {
		super(config);
		this.config = config;
	}
	
	@Override
	public boolean hasNext() {
		
		// No file is open yet: open the first unread file, and set currentFilePath only when that
		// file has at least one line.
		if (currentFileIterator == null) {
			
			File nextFile = getNextValidFile();
			
			if (nextFile == null) {
				return false;
			}
			
			try {
				
				currentFileIterator = new CSVIterator(StringUtils.remove(nextFile.getPath(), this.config.getStorageDir()), new FileInputStream(nextFile), ";");
				
				if (!currentFileIterator.hasNext()) {
					closeCurrentFileIterator();
					hasNext();
				}
				else {
					currentFilePath = StringUtils.remove(nextFile.getPath(), this.config.getStorageDir());
					currentContext.setRelativeFilePath(currentFilePath);
				}
				
			} catch (FileNotFoundException e) {
				throw new IllegalStateException("Cannot read file '" + nextFile + "'", e);
			}			
		}
		
		if (currentFileIterator != null && currentFileIterator.hasNext()) {
			return true;
		}
		else {
			if (currentFilePath != null) {
				currentContext.getAlreadyReadRelativePaths().add(currentFilePath);
				currentContext.setLineIndex(0);
			}

			closeCurrentFileIterator();
			File nextFile = getNextValidFile();			
		
			if (nextFile != null) {
				try {
					currentFileIterator = new CSVIterator(StringUtils.remove(nextFile.getPath(), this.config.getStorageDir()), new FileInputStream(nextFile), ";");
					// An empty file is closed and the search goes on recursively with the next
					// unread file.
					if (!currentFileIterator.hasNext()) {
						closeCurrentFileIterator();
						return hasNext();
					}
					else {
						currentFilePath = StringUtils.remove(nextFile.getPath(), this.config.getStorageDir());
						currentContext.setRelativeFilePath(currentFilePath);
						return true;
					}
				} catch (FileNotFoundException e) {
					throw new IllegalStateException("Cannot read file '" + nextFile + "'", e);
				}
			}
			return false;
		}
	}
	
	// Consumes filesToIndex up to the first file whose relative path is not in the read list;
	// returns null when none remain.
	private File getNextValidFile() {
		while (filesToIndex.hasNext()) {
			File aFile = filesToIndex.next();
			if (!Iterables.contains(currentContext.getAlreadyReadRelativePaths(), StringUtils.remove(aFile.getPath(), this.config.getStorageDir()))) {
				return aFile;
			}
		}
		return null;
	}

	// Close errors are ignored, and the field is nulled either way, which makes hasNext open the
	// next file.
	private void closeCurrentFileIterator() {
		if (currentFileIterator != null) {
			try {
				currentFileIterator.close();
			} catch (IOException e) {}
		}
		currentFileIterator = null;
	}

	@Override
	public Document next() {
		// Needs a line buffered by hasNext; CSVIterator.next throws otherwise.
		return toDocument(currentFileIterator.next());
	}

	// Records the line in the context before building the document, so a saved context always
	// points at the last emitted line.
	private Document toDocument(CSVLine line) {
		
		currentContext.setLineIndex(line.getLineNumber());
		currentContext.setRelativeFilePath(currentFilePath);
		
		Document result = new Document(line.getUri());
		// Without mappings each column becomes a meta named by its position, e.g. "a;b" gives
		// Column-0=a and Column-1=b.
		if (config.getMappings().length == 0) {
			for (int index = 0; index < line.getLine().length; index++) {
				result.addMeta("Column-"+index, line.getLine()[index]);
			}
		}
		else {
			for (SampleCSVConnectorConfig.ColumnMapping mapping : config.getMappings()) {
				// A mapping that points past the end of the line is skipped, e.g. index 5 on a
				// three-column line adds no meta.
				if (mapping.getIndex().intValue() < line.getLine().length) {
					result.addMeta(mapping.getMetaName(), line.getLine()[mapping.getIndex().intValue()]);
				}
			}
		}
		
		return result;
	}

	@Override
	public void remove() {
		//Do nothing here...
	}

	@Override
	protected CSVFileIndex getCurrentContext() {
		// Returns the live context rather than a copy, so later reads see each emitted line and
		// each finished file.
		return currentContext;
	}


	@Override
	protected void prepare(SampleCSVConnectorConfig connectorConfig) {
		
		getLogger().info("Preparing connector");
		
		File storageDir = new File(this.config.getStorageDir());
		
		// Starts from an empty context; initContext replaces it when a checkpoint is given.
		currentContext = new CSVFileIndex();
		
		if (storageDir.exists()) {
			// Lists files ending in csv recursively and sorts them by lastModified ascending so
			// older files are read first; if the directory is missing, filesToIndex keeps its
			// previous value.
			filesToIndex = Ordering.natural().onResultOf(new Function<File,Long>() {
				@Override
				public Long apply(File input) {
					return input.lastModified();
				}
			}).sortedCopy(FileUtils.listFiles(storageDir, new String[] {"csv"}, true)).iterator();
		}
	}

	@Override
	protected void terminate(SampleCSVConnectorConfig connectorConfig) {
		
		// Only the open file holds a stream; files not yet opened need no closing.
		if (currentFileIterator != null) {
			try {
				currentFileIterator.close();
			} catch (IOException e) {}
		}
	}

	@Override
	protected void initContext(CSVFileIndex context, boolean checkPoint) {
		getLogger().info("initContext::" + context + ", checkPoint::" + checkPoint);
		// With a checkpoint the saved context is adopted, finished files are dropped from the
		// listing made by prepare, and the interrupted file is reopened just after its last
		// emitted line. This branch reads filesToIndex, so prepare must have run first.
		if (checkPoint) {
			getLogger().info("Incremental mode detected");
			redomode = false;
			currentContext = context;
			
			getLogger().info("Context contains '" + context.getAlreadyReadRelativePaths().size() + "' already read files");
			for (String filePath : context.getAlreadyReadRelativePaths()) {
				getLogger().info("File '" + this.config.getStorageDir() + "/" + filePath + " will be skipped");
			}
			
			//Re-filtering
			List<File> filteredFileList = Lists.newArrayList();
			
			File startFile = null;
			
			// Filtering keeps the modification order set up by prepare.
			while (filesToIndex.hasNext()) {
				File fileToIndex = filesToIndex.next();

				if (!Iterables.contains(context.getAlreadyReadRelativePaths(), StringUtils.remove(fileToIndex.getPath(), this.config.getStorageDir()))) {
					filteredFileList.add(fileToIndex);
					// The interrupted file is found by its relative path among the files not read
					// to their end; a file already read is not reopened.
					if (StringUtils.remove(fileToIndex.getPath(), this.config.getStorageDir()).equals(context.getRelativeFilePath())) {
						startFile = fileToIndex;
					}
				}
			}
			
			getLogger().info("Total number of files to reindex : " + filteredFileList.size());
			for (File aFile : filteredFileList) {
				getLogger().info("'" + aFile + "' will be reindexed");
			}
			
			this.filesToIndex = filteredFileList.iterator();
			
			if (startFile != null) {
				try {
					currentFileIterator = new CSVIterator(StringUtils.remove(startFile.getPath(), this.config.getStorageDir()), new FileInputStream(startFile), ";");
					currentFilePath = StringUtils.remove(startFile.getPath(), this.config.getStorageDir());
					currentFileIterator.goToLine(context.getLineIndex());
				} catch (IOException e) {
					throw new IllegalStateException("Cannot read file '" + startFile + "'", e);
				}				
			}
		}
		else if (StringUtils.isNotEmpty(context.getRelativeFilePath())) {

			// Without a checkpoint but with a recorded file, only that file is handled again, in
			// redo mode, starting after the saved lineIndex; if the file does not exist, the
			// listing from prepare stays in use.
			getLogger().info("Errors will be handled on file '"+ config.getStorageDir() + context.getRelativeFilePath() + "'");
			File file2Index = new File(this.config.getStorageDir(), context.getRelativeFilePath());
			
			if (file2Index.exists()) {
				this.redomode = true;
				filesToIndex = Lists.<File>newArrayList(file2Index).iterator();
				try {
					currentFileIterator = new CSVIterator(StringUtils.remove(file2Index.getPath(), this.config.getStorageDir()), new FileInputStream(file2Index), ";");
					currentFileIterator.goToLine(context.getLineIndex());
				} catch (IOException e) {
					throw new IllegalStateException("Cannot read file '" + file2Index + "'", e);
				}						
			}
		}
	}

	@Override
	protected Class<CSVFileIndex> getContextClass() {
		return CSVFileIndex.class;
	}
	
	// Reads a file line by line and buffers at most one line in currentLine: hasNext fills the
	// buffer, and next splits and clears it.
	private class CSVIterator implements Iterator<CSVLine> {

		private InputStream inputStream;
		
		private BufferedReader bufferedReader;
		
		private String separator = ",";
		
		private String currentLine;
		
		private String path;
		
		/**
		 * Count of lines read so far, which is also the number, from 1, of the buffered line.
		 */
		private int lineNumber = 0;
		
		private CSVIterator (String path, InputStream inputStream, String separator) {
			this.inputStream = inputStream;
			this.bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			this.separator = separator;
			this.path = path;
		}
		
		private void goToLine(int index) throws IOException {
			// Skips index lines and buffers the next one; the field lineNumber counts the lines
			// read.
			lineNumber = 0;
			
			while((currentLine = bufferedReader.readLine()) != null && lineNumber < index) {
				lineNumber++;
			}
			if (currentLine != null) {
				lineNumber++;
			}
		}
		
		@Override
		public boolean hasNext() {
			
			// In redo mode nothing is read here, so the only line ever returned is one left by
			// goToLine.
			if (redomode && currentLine == null) {
				getLogger().info("[hasNext] : Redo mode detected");
				return false;
			}
						
			if (currentLine != null) {
				return true;
			}
			try {
				// lineNumber is incremented even when readLine returns null at end of file.
				currentLine = bufferedReader.readLine();
				lineNumber++;
			} catch (IOException e) {
				throw new IllegalStateException("Error reading file", e);
			}
			return currentLine != null;
		}

		@Override
		public CSVLine next() {
			if (lineNumber == 31 && !redomode) {
				currentLine = null;
				throw new IllegalStateException("Line 31 not supported");
			}
			
			if (currentLine != null) {
				// The separator is a regular expression for String.split, and trailing empty
				// columns are dropped, e.g. "a;b;;" gives two columns.
				String[] line = currentLine.split(separator);
				
				currentLine = null;
				
				// The URI is the relative path, a slash and the line number, e.g. "/a/x.csv/3".
				return new CSVLine(lineNumber, path + "/" + lineNumber, line);				
			}
			
			throw new IllegalAccessError("next() called without calling hasNext()");
		}

		@Override
		public void remove() {
			hasNext();
		}
		
		/**
		 * The reader wraps this stream, so closing the stream ends the file's use.
		 */
		private void close() throws IOException {
			if (inputStream != null) {
				inputStream.close();
			}
		}
		
	}
	
	private static class CSVLine {
		private int lineNumber;
		private String uri;
		private String[] line;
		
		public CSVLine(int lineNumber, String uri, String[] line) {
			this.lineNumber = lineNumber;
			this.uri = uri;
			this.line = line;
		}
		
		public int getLineNumber() {
			return lineNumber;
		}
		public String getUri() {
			return uri;
		}
		public String[] getLine() {
			return line;
		}		
		
	}	

	// Generates sample data and scans it. The back-end directory is always recreated empty. The
	// storage directory is wiped and refilled only if it already exists; otherwise the method
	// returns at that point.
	public static void main(String[] args) throws Exception {
		
		File storageDir = new File("/data/homes/jdoe/temp/storageDir/");
		File backEndStorage = new File("/data/homes/jdoe/temp/backEndStorage");
		int numberOfFiles = 100;
		int lineCount = 100;

		if (backEndStorage.exists()) {
			FileUtils.deleteDirectory(backEndStorage);
		}

		backEndStorage.mkdirs();

		if (!storageDir.exists()) {
			return;
		}
		else {
			FileUtils.deleteDirectory(storageDir);
			storageDir.mkdir();
		}
		
		Collection<File> files = Lists.newArrayList();
		
		for (int index = 0; index < numberOfFiles; index++) {
			// Files go in a subdirectory named index % 100, e.g. index 0 gives 0/file-1.csv.
			File aFile = new File(storageDir, (index % 100) + "/file-" + (index+1) + ".csv");
			if (!aFile.getParentFile().exists()) {
				aFile.getParentFile().mkdirs();
			}
			if (aFile.exists()) {
				FileUtils.deleteQuietly(aFile);
			}
			
			FileOutputStream fos = new FileOutputStream(aFile);
			
			// Each file gets lineCount lines of lineCount cells separated by ';', and the last
			// cell ends the line; e.g. the first cell of file-1 is File-1-Value[0,0].
			for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
				
				StringBuilder line = new StringBuilder();

				for (int columnIndex=0; columnIndex< lineCount; columnIndex++) {				
					line.append("File-").append(index + 1).append("-Value[").append(lineIndex).append(",").append(columnIndex).append("]");
					
					if (columnIndex < lineCount -1) {
						line.append(";");
					}
					else {
						line.append("\n");
					}
				}
				
				fos.write(line.toString().getBytes());
			}

			fos.close();

			files.add(aFile);
		}
	
		
		//////////////////////////////////////////////////////////////////
		////////////////////////////// CONNECTOR TEST
		//////////////////////////////////////////////////////////////////
		
		SampleCSVConnectorConfig config = new SampleCSVConnectorConfig();
		
		config.setStorageDir(storageDir.getPath());
		
		SampleCSVConnector connector;
		
		try {
			connector = new SampleCSVConnector(config);
		}
		catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		ConnectorConfig commonConfig = new ConnectorConfig();
		
		connector.init("TEST", false);
		
		CountingPushAPI papi = new CountingPushAPI();
		
		try {
			// Every emitted line reaches addDocument, so the printed counter shows how many lines
			// were turned into documents.
			connector.scan(papi, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println("Counter : " + papi.getCounter());
	}
	
	// PushAPI that counts and prints added documents and prints checkpoints; every other operation
	// does nothing or returns null, false or 0.
	public static class CountingPushAPI extends PushAPI {
		
		private Object token = new Object();
		
		private int counter = 0;
		
		@Override
		public void ping() throws PushAPIException {}

		@Override
		public void addDocument(Document document) throws PushAPIException {
			// Prints the first meta's value, so each document must carry at least one meta.
			System.out.println("ADD_DOCUMENT::"+document.getUri() +"["+document.getMetaContainer().getList().get(0).getValue()+"]->" + document.getMetaContainer().getList().size());
			// The counter is raised under a lock on token, so concurrent addDocument calls are
			// each counted.
			synchronized(token){
				counter++;
			}
		}

		@Override
		public void addDocumentList(Document[] documents) throws PushAPIException {
			// Batches go through addDocument one by one, so they are counted too.
			for (Document document : documents) {
				addDocument(document);
			}
		}

		@Override
		public void updateDocument(Document doc, String[] fields)
				throws PushAPIException {}

		@Override
		public void updateDocumentMetas(String uri, String stamp,
				MetaContainer metaContainer) throws PushAPIException {}

		@Override
		public void updateDocumentList(Document[] docList,
				String[][] fieldsList) throws PushAPIException {}

		@Override
		public void updateDocumentMetasList(String[] uriList,
				String[] stampList, MetaContainer[] metaContainerList)
				throws PushAPIException {}

		@Override
		public void deleteDocument(String uri) throws PushAPIException {}

		@Override
		public void deleteDocumentList(String[] uris) throws PushAPIException {}

		@Override
		public void deleteDocumentList(int[] did, int[] slices)
				throws PushAPIException {}

		@Override
		public void deleteDocumentRootPath(String rootPath, boolean recursive,
				boolean clearCache) throws PushAPIException {}

		@Override
		public DocumentStatus getDocumentStatus(String uri)
				throws PushAPIException {
			return null;
		}

		@Override
		public DocumentStatus[] getDocumentStatusList(String[] uri)
				throws PushAPIException {
			return null;
		}

		@Override
		public BigInteger setCheckpoint(String value, String name,
				boolean sync) throws PushAPIException {
			// Checkpoints are only printed, not kept, which is why getCheckpoint returns null.
			System.out.println("CheckPointName::" + name);
			System.out.println("CheckPointValue::" + value);
			
			return null;
		}

		@Override
		public String getCheckpoint(String name) throws PushAPIException {
			return null;
		}

		@Override
		public void clearAllCheckpoints() throws PushAPIException {}

		@Override
		public Iterable<CheckpointInfo> enumerateCheckpointInfo()
				throws PushAPIException {
			return null;
		}

		public void sync() throws PushAPIException {}

		@Override
		public void triggerIndexingJob() throws PushAPIException {}

		@Override
		public boolean areDocumentsSearchable(BigInteger serial)
				throws PushAPIException {
			return false;
		}

		@Override
		public Iterable<SyncedEntry> enumerateSyncedEntries(String rootPath,
				EnumerationMode mode) throws PushAPIException {
			return null;
		}

		@Override
		public long countSyncedEntries(String rootPath, EnumerationMode mode)
				throws PushAPIException {
			return 0;
		}

		@Override
		public String getConnectorName() {
			return null;
		}

		@Override
		public void startPushSession() throws PushAPIException {}

		@Override
		public void stopPushSession(boolean releaseConnections)
				throws PushAPIException {}
		
		public int getCounter() {
			return counter;
		}
	}
}
