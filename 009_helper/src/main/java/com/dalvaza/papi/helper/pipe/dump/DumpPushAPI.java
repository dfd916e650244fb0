/*
 * Wraps another PushAPI as a pass-through stage that records most push calls before forwarding
 * them to the wrapped source through the PipedPushAPI superclass. Each overridden call renders its
 * name and arguments into a per-thread StringBuilder via addObject and addObjectValue, then addLog
 * writes that line to the application log, to an append-mode text file, or both. When a data
 * directory is set, addDocument and addDocumentList also write a text summary of each document
 * plus one file per part's raw content, numbered by a shared counter and capped by size and count
 * limits. The log file is opened lazily on the first write and closed again after calls such as
 * sync, ping and setCheckpoint, so it is reopened for appending on the next entry.
 */
package com.dalvaza.papi.helper.pipe.dump;

import com.dalvaza.papi.helper.CheckpointInfo;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.DocumentStatus;
import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.KeyValuesContainer;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PartContainer;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.SyncedEntry;
import com.dalvaza.papi.helper.pipe.PipedPushAPI;
import com.dalvaza.papi.helper.pipe.PushAPIPluginFactoryTools;
import com.dalvaza.papi.helper.stream.ContentInputStream;
import com.dalvaza.papi.helper.stream.ContentStreamSafe;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A PushAPI implementation that logs to a file which actions it receives
 */
public class DumpPushAPI extends PipedPushAPI implements Closeable {
    // Common API stuff
    protected String connectorName;

    // Settings
    protected boolean logInLogs; // log into logs
    /**
     * Null when no log file name was given; addLog then skips file output entirely.
     */
    protected File logFile; // log to this file, append
    /**
     * Opened lazily by openlog and set back to null by close, so a non-null value means the file
     * is currently open; every access happens under this object's monitor.
     */
    protected FileWriter logOutput; // log to a file, append
    /**
     * Null disables both the document summaries and the part files; otherwise every dump file is
     * created directly inside this directory.
     */
    protected File logDataDir; // data dir
    /**
     * A negative value disables the limit; the test uses the length the part declares, not the
     * bytes actually copied.
     */
    protected long maxDumpedPartSize; // parts of this size or larger are not dumped
    /**
     * A negative value means no limit; compared against the document counter in addLogDocument.
     */
    protected long maxDumpedDocuments; // max number of documents to dump

    /**
     * When true, addLog prefixes each line written to the file with a timestamp; the
     * application-log copy never gets one.
     */
    protected boolean logStamp = true;
    /**
     * Only used inside the synchronized addLog, which keeps this formatter to one caller at a
     * time; the pattern ends with a space so the message follows directly.
     */
    protected DateFormat logStampFormat = new SimpleDateFormat("[yyyy/MM/dd-HH:mm:ss.SSS] ");

    /**
     * One reusable buffer per thread; the overridden get clears it, so a caller must finish with a
     * buffer before calling getBuilder again on the same thread, or the earlier content is lost.
     */
    private ThreadLocal<StringBuilder> builder = new ThreadLocal<StringBuilder>() {
        protected StringBuilder initialValue() {
            return new StringBuilder();
        }

        public StringBuilder get() {
            StringBuilder buf = super.get();
            buf.setLength(0);
            return buf;
        }
    };

    /**
     * Validates and prepares both outputs up front, so configuration problems surface as
     * IOException at construction rather than on the first push call. The data directory must end
     * up existing and being a directory. The log file is opened by writing the creation message
     * through addLog, whose wrapped cause is rethrown as IOException, and then closed again.
     */
    public DumpPushAPI(PushAPI source, final boolean logInLogs, final String logFilename, final String logDataDirFilename, final long maxDumpedPartSize, final long maxDumpedDocuments)
            throws IOException
    {
        super(source);
        String message = "Created DumpPushAPI(" + Boolean.toString(logInLogs) + ", " + (logFilename != null ? logFilename : "") + ")";

        // Initialize
        this.logInLogs = logInLogs;

        if (null != logDataDirFilename && 0 != logDataDirFilename.length()) {
            logDataDir = new File(logDataDirFilename);
            // mkdirs is attempted only when the parent is present or there is none, so a path such
            // as a/b/c with a missing a/b is not created and fails the existence check below.
            if (!logDataDir.exists() && (null == logDataDir.getParentFile() || logDataDir.getParentFile().exists())) {
                logDataDir.mkdirs();
            }
            if (!logDataDir.exists()) {
                throw new IOException(logDataDirFilename + " does not exist");
            }
            if (!logDataDir.isDirectory()) {
                throw new IOException(logDataDirFilename + " is not a directory");
            }
        }

        if (null != logFilename && 0 != logFilename.length()) {
            logFile = new File(logFilename);
            try {
                // Test writing on open
                addLog(message);
            } catch (PushAPIException e) {
                throw IOException.class.cast(e.getCause());
            }
            // ... and close logOutput for now
            close();
        }

        this.maxDumpedPartSize = maxDumpedPartSize;
        this.maxDumpedDocuments = maxDumpedDocuments;

        // Sent to the debug log in every case, in addition to the file entry written above when a
        // log file is set.
        debug(message);
    }

    public DumpPushAPI(PushAPI source, boolean logInLogs, String logFilename, String logDataDirFilename) throws IOException {
        // Passes -1 for both limits, which disables the part-size and document-count caps.
        this(source, logInLogs, logFilename, logDataDirFilename, -1L, -1L);
    }

    /**
     * Plugin factory. Keys: LogInLogs (default false), LogFile and LogDataDir (none or empty: that
     * output is off), MaxDumpedPartSize and MaxDumpedDocuments (default -1: no limit).
     */
    public static PushAPI createPushAPIPlugin(PushAPI papi, String[] keys, String[] values) throws Exception {
        // Reads each setting by key name and passes them in constructor order; any IOException
        // from the directory or file checks propagates to the caller.
        return new DumpPushAPI(papi, PushAPIPluginFactoryTools.getBoolean(keys, values, "LogInLogs", false),
                PushAPIPluginFactoryTools.get(keys, values, "LogFile", null), PushAPIPluginFactoryTools.get(keys, values, "LogDataDir", null),
                PushAPIPluginFactoryTools.getLong(keys, values, "MaxDumpedPartSize", -1L), PushAPIPluginFactoryTools.getLong(keys, values, "MaxDumpedDocuments", -1L));
    }

    /**
     * Returns true when a writer is open after the call, which is false only when no log file is
     * configured. An existing non-file path is rejected, missing parent directories are created
     * with mkdirs, and the FileWriter appends so reopening after close keeps earlier entries.
     */
    protected synchronized boolean openlog() throws IOException {
        if (null == logOutput && null != logFile) {
            boolean append = true;
            if (logFile.exists() && !logFile.isFile()) {
                throw new IOException(logFile + " already exist and is not a file");
            }
            if (null != logFile.getParentFile() && !logFile.getParentFile().exists()) {
                // file need append to a dir that does not exist
                // create the dir if possible
                logFile.getParentFile().mkdirs();
            }
            logOutput = new FileWriter(logFile, append);
        }
        return null != logOutput;
    }

    /**
     * Idempotent: a second call finds logOutput null and does nothing. Setting the field to null
     * is what lets openlog reopen the file later.
     */
    public synchronized void close() throws IOException {
        if (null != logOutput) {
            logOutput.close();
            logOutput = null;
        }
    }

    /**
     * Adapts close to the PushAPIException contract of the push methods that call it after
     * forwarding.
     */
    public void close2() throws PushAPIException {
        try {
            close();
        } catch (IOException e) {
            throw new PushAPIException(e);
        }
    }

    /**
     * Releases the writer if the instance is collected while the file is still open.
     */
    protected void finalize() throws IOException {
        close();
    }

    protected StringBuilder getBuilder() {
        return builder.get();
    }


    /**
     * Renders a value recursively into buf: strings are quoted and escaped with safeString,
     * Object[] and List become brace lists such as { "a", "b" }, and the helper types print their
     * fields by name. The instanceof checks run in order, so a value matching several types takes
     * the first matching branch. Anything else, including boxed primitives, enums and primitive
     * arrays such as int[], falls to the last branch and prints its toString() escaped but
     * unquoted.
     */
    protected void addObjectValue(StringBuilder buf, Object value) {
        if (null == value) {
            buf.append("null");
        } else if (value instanceof String) {
            String svalue = String.class.cast(value);
            buf.append('"');
            buf.append(safeString(svalue));
            buf.append('"');
        } else if (value instanceof Object[]) {
            Object[] objs = Object[].class.cast(value);
            buf.append("{ ");
            for (int i = 0; i < objs.length; i++) {
                if (0 != i) {
                    buf.append(", ");
                }
                addObjectValue(buf, objs[i]);
            }
            buf.append(" }");
        } else if (value instanceof List) {
            List<?> list = List.class.cast(value);
            buf.append("{ ");
            int i = 0;

            for (Object obj : list) {
                // The post-increment in the test makes the separator skip only the first element.
                if (0 != i++) {
                    buf.append(", ");
                }
                addObjectValue(buf, obj);
            }
            buf.append(" }");
        } else if (value instanceof MetaContainer) {
            MetaContainer metaContainer = MetaContainer.class.cast(value);
            buf.append("MetaContainer(");
            addObjectValue(buf, metaContainer.getList());
            buf.append(")");
        } else if (value instanceof Meta) {
            Meta meta = Meta.class.cast(value);
            buf.append("Meta(");
            addObject(buf, "name", meta.getName(), "value", meta.getValue());
            buf.append(")");
        } else if (value instanceof PartContainer) {
            PartContainer partContainer = PartContainer.class.cast(value);
            buf.append("PartContainer(");
            addObjectValue(buf, partContainer.getList());
            buf.append(")");
        } else if (value instanceof Part) {
            Part part = Part.class.cast(value);
            buf.append("Part(");
            addObject(buf, "name", part.getName(), "fileName", part.getFileName(), "length", part.getLength(),
                    "certifiedMime", part.getCertifiedMime(), "mimeHint", part.getMimeHint(), "encoding", part.getEncoding(), "encodingHint", part.getEncodingHint(),
                    "directiveContainer", part.getDirectiveContainer());
            buf.append(")");
        } else if (value instanceof KeyValuesContainer) {
            KeyValuesContainer<?, ?> keyValuesContainer = KeyValuesContainer.class.cast(value);
            buf.append("KeyValuesContainer(");
            int i = 0;
            for (Map.Entry<?, ?> entry : keyValuesContainer) {
                if (0 != i++) {
                    buf.append(", ");
                }
                // Keys are cast to String, so a container with non-String keys raises
                // ClassCastException here; each entry renders as key = value.
                addObject(buf, String.class.cast(entry.getKey()), entry.getValue());
            }
            buf.append(")");
        } else if (value instanceof Document) {
            Document document = Document.class.cast(value);
            buf.append("Document");
            buf.append('(');
            addObject(buf, "uri", document.getUri(), "stamp", document.getStamp(), "forcedDid", document.getForcedDid(), "forcedSlice", document.getForcedSlice(),
                    "directives", document.getDirectiveContainer(), "metas", document.getMetaContainer(), "parts", document.getPartContainer());
            buf.append(')');
        } else {
            buf.append(safeString(value.toString()));
        }
    }

    /**
     * Takes alternating name/value arguments, so objs must have even length or objs[i+1] runs past
     * the end. A null name prints the value alone, which the push methods use for a single unnamed
     * argument. Example: (buf, "rootPath", "/a", "mode", m) appends rootPath = "/a", mode =
     * followed by m.toString().
     */
    protected void addObject(StringBuilder buf, Object... objs) {
         for (int i = 0; i < objs.length; i +=2) {
            if (0 != i) {
                buf.append(", ");
            }
             if (null != objs[i]) {
                String name = String.class.cast(objs[i]);
                buf.append(name);
                buf.append(" = ");
             }
             Object value = objs[i+1];
             addObjectValue(buf, value);
         }
    }

    /**
     * Emits one entry: first to the application log when logInLogs is set, then, if a log file is
     * configured, opens it if needed and writes the optional timestamp, the text and CRLF.
     * Flushing after every entry keeps the file current even while the writer stays open between
     * calls. I/O failures are wrapped in PushAPIException, and since every push method logs first,
     * a failed write stops that method before it forwards anything.
     */
    protected synchronized void addLog(String info) throws PushAPIException {
        if (logInLogs) {
            info(info);
        }

        // Is dumping into a file activated ?
        if (null != logFile) {
            try {
                openlog();
            } catch (IOException e) {
                throw new PushAPIException(e);
            }
            try {
                if (logStamp) {
                    Date date = new Date();
                    logOutput.write(logStampFormat.format(date));
                }
                logOutput.write(info);
                logOutput.write("\r\n");
                logOutput.flush();
            } catch (IOException io) {
                throw new PushAPIException("DumpPushAPI: unable to dump logs", io);
            }
        }
    }

    /**
     * Escapes a string for one-line output: quote and backslash get a backslash, tab, newline and
     * CR use their letter escapes, other codes below 8 become a backslash plus decimal (char 1
     * gives \1), and the rest below 32 become \x plus two hex digits (char 27 gives \x1b).
     * Characters at 32 and above, non-ASCII included, pass through unchanged; a null input yields
     * (null) instead of throwing.
     */
    protected static String safeString(String s) {
        if (null != s) {
            StringBuilder sb = new StringBuilder(s.length()*2);
            for(int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch(c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    if (c < 8) {
                        sb.append(String.format("\\%d", (int)c));
                    } else if (c < 32) {
                        sb.append(String.format("\\x%02x", (int)c));
                    } else {
                        sb.append(c);
                    }
                    break;
                }

            }
            return sb.toString();
        } else {
          return "(null)";
        }
    }

    /**
     * Keeps a byte when it is printable ASCII (32 to 126) and returns '?' otherwise; bytes at or
     * above 128 are negative in Java and so also become '?'.
     */
    protected static byte safeChar(byte c) {
        if (c >= 32 && c <= 126) {
            return c;
        } else {
            return '?';
        }
    }

    /**
     * Builds a multi-line, human-readable description of doc into info: header fields, directives
     * and metas as tab-indented key=value lines, then for each part its fields, directives and a
     * hex dump of at most its first 1024 content bytes. Null headers and containers are skipped,
     * and a part length of 0 is omitted. An IOException while reading content is printed to
     * standard error and leaves whatever was already appended, which the caller still writes out.
     */
    protected synchronized void debugDumpDocument(Document doc, StringBuilder info) {
        try {
            // Document base work
            if (doc.getUri() != null) {
                info.append("URI: " + doc.getUri() + "\n");
            }
            if (doc.getStamp() != null) {
                info.append("Stamp: " + doc.getStamp() + "\n");
            }
            if (doc.getForcedDid() != null) {
                info.append("ForcedDid: " + doc.getForcedDid() + "\n");
            }
            if (doc.getForcedSlice() != null) {
                info.append("ForcedSlice: " + doc.getForcedSlice() + "\n");
            }
            // Document directives
            if (doc.getDirectiveContainer() != null) {
                info.append("DirectiveContainer:\n");
                // A directive key can hold several values; each value gets its own line with the
                // key repeated.
                for (Map.Entry<String, List<String>> entry : doc.getDirectiveContainer()) {
                    for (String value : entry.getValue()) {
                        info.append("\t" + safeString(entry.getKey()) + "=" + safeString(value) + "\n");
                    }
                }
            }
            // Document metas
            if (doc.getMetaContainer() != null) {
                info.append("MetaContainer:\n");
                for (Meta meta : doc.getMetaContainer()) {
                    info.append("\t" + safeString(meta.getName()) + "=" + safeString(meta.getValue()) + "\n");
                }
            }
            // Document parts
            if (doc.getPartContainer() != null) {
                info.append("PartContainer:\n");
                for (Part part : doc.getPartContainer()) {
                    // Part base work
                    if (part.getName() != null) {
                        info.append("\tName: " + part.getName() + "\n");
                    }
                    if (part.getFileName() != null) {
                        info.append("\tFilename: " + part.getFileName() + "\n");
                    }
                    if (part.getCertifiedMime() != null) {
                        info.append("\tCertifiedMime: " + part.getCertifiedMime() + "\n");
                    }
                    if (part.getMimeHint() != null) {
                        info.append("\tMimeHint: " + part.getMimeHint() + "\n");
                    }
                    if (part.getEncoding() != null) {
                        info.append("\tEncoding: " + part.getEncoding() + "\n");
                    }
                    if (part.getEncodingHint() != null) {
                        // Unlike the lines around it, the encoding hint is written without a
                        // label.
                        info.append("\t" + part.getEncodingHint() + "\n");
                    }
                    if (part.getLength() != 0) {
                        info.append("\tLength: " + part.getLength() + "\n");
                    }
                    // Part directives
                    if (part.getDirectiveContainer() != null) {
                        info.append("\tDirectiveContainer:\n");
                        for (Map.Entry<String, List<String>> entry : part.getDirectiveContainer()) {
                            for (String value : entry.getValue()) {
                                info.append("\t\t" + safeString(entry.getKey()) + "=" + safeString(value) + "\n");
                            }
                        }
                    }
                    // Part data
                    info.append("\tData:\n");
                    // The dump size comes from the stream's declared length, capped at 1024 bytes;
                    // a 3000-byte part shows 64 rows of 16 bytes followed by the more-data marker.
                    long length = part.getContentStreamSafe().getStreamLength();
                    boolean truncatedData = length > 1024;
                    if (truncatedData) {
                        length = 1024;
                    }
                    byte[] bytes = new byte[(int) length];
                    part.getContentStreamSafe().getStream().read(bytes);
                    // Rows advance 16 bytes at a time and piece is freshly zeroed per row, so a
                    // short last row pads with 00 bytes shown as '?'. Example: a 20-byte part
                    // gives rows at offsets 00000000 and 00000010, the second holding 4 real
                    // bytes.
                    for (int j = 0; j < (int) length; j+=16) {
                        byte[] piece = new byte[16];
                        for(int k = j; k < j + 16 && k < length; k++) {
                            piece[k-j] = bytes[k];
                        }
                        // Each row holds an eight-digit hex offset, two groups of eight hex bytes,
                        // then the same bytes as characters through safeChar between bars.
                        info.append(String.format("\t\t" +
                                "%08X %02x %02x %02x %02x %02x %02x %02x %02x  " +
                                  "%02x %02x %02x %02x %02x %02x %02x %02x | " +
                                               "%c%c%c%c%c%c%c%c%c%c%c%c%c%c%c%c" +
                                           " |\n",
                                j,
                                piece[0], piece[1], piece[2], piece[3],
                                piece[4], piece[5], piece[6], piece[7],
                                piece[8], piece[9], piece[10], piece[11],
                                piece[12], piece[13], piece[14], piece[15],
                                safeChar(piece[0]), safeChar(piece[1]), safeChar(piece[2]), safeChar(piece[3]),
                                safeChar(piece[4]), safeChar(piece[5]), safeChar(piece[6]), safeChar(piece[7]),
                                safeChar(piece[8]), safeChar(piece[9]), safeChar(piece[10]), safeChar(piece[11]),
                                safeChar(piece[12]), safeChar(piece[13]), safeChar(piece[14]), safeChar(piece[15])
                               ));
                    }
                    if (truncatedData) {
                        info.append("\t\t[... more data]\n");
                    }
                    // Records the concrete runtime class of each part and, after the loop, of the
                    // document itself.
                    info.append("\tCLASS: " + part.getClass() + "\n");
                }
            }
            info.append("CLASS: " + doc.getClass() + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies byte by byte through buffered wrappers and closes both wrappers, and with them the
     * underlying streams, whether or not the copy succeeds.
     */
    private static void copyStream(InputStream ins, OutputStream outs) throws IOException {
        BufferedInputStream in = new BufferedInputStream(ins);
        BufferedOutputStream out = new BufferedOutputStream(outs);
        try {
            int c;
            while ((c = in.read()) != -1) {
                out.write(c);
            }
            out.flush();
        } finally {
            if (null != in) {
                in.close();
            }
            if (null != out) {
                out.close();
            }
        }
    }

    /**
     * Refuses to overwrite: an existing target raises IOException, which the dump methods turn
     * into a warning. The source and output are closed again in all cases, with close failures
     * ignored.
     */
    private static void copyFile(InputStream stream, File outfile) throws IOException {
        if (outfile.exists()) {
            throw new IOException("file exists: " + outfile.getAbsolutePath());
        }

        FileOutputStream output = new FileOutputStream(outfile);
        try {
            copyStream(stream, output);
        } finally {
            try {
                stream.close();
            } catch (IOException ignore) {}

            try {
                output.close();
            } catch (IOException ignore) {}
        }
    }

    /**
     * Taken from the clock once per instance and prefixed to every dump file name, so all files of
     * one instance share a common prefix that differs from instances started at another
     * millisecond.
     */
    private long partSerial = System.currentTimeMillis();
    /**
     * Document counter shared by all threads; advanced only through getIdentifier, and only when a
     * data directory is set.
     */
    private long partId = 0;

    /**
     * Synchronized pre-increment, so the first document gets 1 and concurrent callers never
     * receive the same value.
     */
    protected synchronized long getIdentifier() {
        return ++partId;
    }

    /**
     * Get a filesystem usage friendly filename for searching purposes.
     */
    protected File getFilename(long uniqueIdentifier, String docUri, Part part, int id) {
        String suffix = "unknown";

        if (null != part) {
            suffix = part.getName();
            String filename = part.getFileName();
            if (null != filename) {
                suffix = new File(filename).getName();
            } else if (null != docUri && 0 != docUri.length()) {
                try {
                    URI uri = new URI(docUri);
                    String path = uri.getPath();
                    if (null != path && 0 != path.length()) {
                        File f = new File(path);
                        if (0 != f.getName().length()) {
                            suffix = f.getName();
                        }
                    }
                } catch (URISyntaxException se) {
                    // Do nothing
                    ;
                }
            }
        } else {
            // When part is null we expect to dump a simple summary
            suffix = "summary";
        }

        // A null suffix, from a nameless part with no other source, is formatted as the text null.
        String name = String.format("%d_%04d_%d_%s", partSerial, uniqueIdentifier, id, suffix);

        return new File(logDataDir, name);
    }

    /**
     * Writes each part whose declared length is under maxDumpedPartSize, or every part when it is
     * negative, to its own file. The index i counts only parts that pass the size test, so with
     * lengths 10, 5000 and 20 and a limit of 1000 the files get ids 1 and 2. A failure on one part
     * is logged as a warning and the loop continues with the next.
     */
    protected void addLogParts(long unid, String docUri, List<Part> parts) {
        if (null != logDataDir && null != parts && 0 != parts.size()) {
            int i = 0;
            // Iterate on parts
            for (Part part : parts) {
                if (maxDumpedPartSize < 0 || part.getLength() < maxDumpedPartSize) {
                    try {
                        ++i;
                        // Filename use i as id because i is associated to the
                        // number of the part in the document, id will permit
                        // to each part with the same name.
                        File outfile = getFilename(unid, docUri, part, i);
                        ContentStreamSafe stream = part.getContentStreamSafe();
                        ContentInputStream cis = stream.getContentInputStream();
                        // The raw stream reference is handed to copyFile, which closes it; the
                        // ContentInputStream is then closed as well.
                        InputStream is = cis.getStreamReference();
                        copyFile(is, outfile);
                        cis.close();
                    } catch (IOException io) {
                        warning("unable to save part on disk", io);
                    }
                }
            }
        }
    }

    /**
     * Dump document data on disk.
     * Parts data (Files) are not dumped using this function.
     */
    protected void addLogDocumentSummary(long unid, Document document) {
        if (null != logDataDir) {
            try {
                StringBuilder sb = new StringBuilder();
                debugDumpDocument(document, sb);
                ByteArrayInputStream is = new ByteArrayInputStream(sb.toString().getBytes());
                File outfile = getFilename(unid, document.getUri(), null, 0);
                copyFile(is, outfile);
            } catch (IOException io) {
                warning("unable to save part on disk", io);
            }
        }
    }

    /**
     * The document counter grows before the limit test. With maxDumpedDocuments set to 3, the
     * documents numbered 1 to 3 are written.
     */
    protected void addLogDocument(Document document) {
        // The counter is consumed even for documents past the limit, so it keeps counting every
        // document while a data directory is set.
        if (null != logDataDir) {
            long unid = getIdentifier();
            if (maxDumpedDocuments < 0 || unid <= maxDumpedDocuments) {
                // Dump the document
                addLogDocumentSummary(unid, document);
                // Dump the document parts
                if (null != document.getPartContainer()) {
                    addLogParts(unid, document.getUri(), document.getPartContainer().getList());
                }
            }
        }
    }

    // PUSH METHODS
    // ------------


    // OVERLOADS
    public void addDocument(Document document) throws PushAPIException {
        // Order: log the call, dump to disk, then forward; a log failure throws before the wrapped
        // source sees the document, while disk dump failures only warn.
        StringBuilder buf = getBuilder();
        buf.append("addDocument(");
        // A null name makes the document render without a label, giving addDocument(Document(uri =
        // ...)).
        addObject(buf, null, document);
        buf.append(')');
        addLog(buf.toString());
        addLogDocument(document);
        super.addDocument(document);
    }

    /**
     * The logged name is addDocuments; each document is dumped with its own counter value before
     * the whole array is forwarded in one call.
     */
    public void addDocumentList(Document[] documents) throws PushAPIException {
        StringBuilder buf = getBuilder();
        buf.append("addDocuments(");
        addObject(buf, null, documents);
        buf.append(')');
        addLog(buf.toString());
        for (Document document : documents) {
            addLogDocument(document);
        }
        super.addDocumentList(documents);
    }

    public boolean areDocumentsSearchable(BigInteger serial) throws PushAPIException {
        // serial.toString() is called directly, so a null serial fails with NullPointerException
        // before anything is logged or forwarded.
        addLog("areDocumentsSearchable(" + serial.toString() + ")");
        return super.areDocumentsSearchable(serial);
    }

    public void clearAllCheckpoints() throws PushAPIException {
        addLog("clearAllCheckpoints()");
        super.clearAllCheckpoints();
    }

    public long countSyncedEntries(String rootPath, EnumerationMode mode) throws PushAPIException {
        StringBuilder buf = getBuilder();
        buf.append("countSyncedEntries(");
        addObject(buf, "rootPath", rootPath, "mode", mode);
        buf.append(')');
        addLog(buf.toString());
        return super.countSyncedEntries(rootPath, mode);
    }

    public void deleteDocument(String uri) throws PushAPIException {
        StringBuilder buf = getBuilder();
        buf.append("deleteDocument(");
        // The URI is appended as-is, without the quoting and escaping the other methods apply
        // through addObject.
        buf.append(uri);
        buf.append(')');
        addLog(buf.toString());
        super.deleteDocument(uri);
    }

    public void deleteDocumentList(String[] uris) throws PushAPIException {
        StringBuilder buf = getBuilder();
        buf.append("deleteDocumentList(");
        addObject(buf, null, uris);
        buf.append(')');
        addLog(buf.toString());
        super.deleteDocumentList(uris);
    }

    public void deleteDocumentList(int[] did, int[] slices) throws PushAPIException {
        StringBuilder buf = getBuilder();
        buf.append("deleteDocumentList(");
        // did and slices are int arrays, which addObjectValue prints through toString rather than
        // element by element.
        addObject(buf, "did", did, "slices", slices);
        buf.append(')');
        addLog(buf.toString());
        super.deleteDocumentList(did, slices);
    }

    public void deleteDocumentRootPath(String rootPath, boolean recursive) throws PushAPIException {
        StringBuilder buf = getBuilder();
        buf.append("deleteDocumentRootPath(");
        // recursive is boxed to Boolean and prints as true or false.
        addObject(buf, "rootPath", rootPath, "recursive", recursive);
        buf.append(')');
        addLog(buf.toString());
        super.deleteDocumentRootPath(rootPath, recursive);
    }

    public Iterable<CheckpointInfo> enumerateCheckpointInfo() throws PushAPIException {
        addLog("enumerateCheckpointInfo()");
        return super.enumerateCheckpointInfo();
    }

    public Iterable<SyncedEntry> enumerateSyncedEntries(String rootPath, EnumerationMode mode) throws PushAPIException {
        StringBuilder buf = getBuilder();
        buf.append("enumerateSyncedEntries(");
        addObject(buf, "rootPath", rootPath, "mode", mode);
        buf.append(')');
        addLog(buf.toString());
        return super.enumerateSyncedEntries(rootPath, mode);
    }

    public String getCheckpoint(String name) throws PushAPIException {
        StringBuilder buf = getBuilder();
        buf.append("getCheckpoint(");
        addObject(buf, "name", name);
        buf.append(')');
        addLog(buf.toString());
        return super.getCheckpoint(name);
    }

    /**
     * Not logged; passes straight through.
     */
    public String getConnectorName() {
        return super.getConnectorName();
    }

    public DocumentStatus getDocumentStatus(String uri) throws PushAPIException {
        StringBuilder buf = getBuilder();
        buf.append("getDocumentStatus(");
        addObject(buf, "uri", uri);
        buf.append(')');
        addLog(buf.toString());
        return super.getDocumentStatus(uri);
    }

    public DocumentStatus[] getDocumentStatusList(String[] uris) throws PushAPIException {
        StringBuilder buf = getBuilder();
        buf.append("getDocumentStatusList(");
        addObject(buf, "uris", uris);
        buf.append(')');
        addLog(buf.toString());
        return super.getDocumentStatusList(uris);
    }

    public void ping() throws PushAPIException {
        addLog("ping()");
        super.ping();
        // Closing after the forwarded call releases the log file; if super.ping throws, close2 is
        // skipped and the file stays open until a later close.
        close2();
    }

    public BigInteger setCheckpoint(String value, String name, boolean sync) throws PushAPIException {
        StringBuilder buf = getBuilder();
        buf.append("setCheckpoint(");
        addObject(buf, "value", value, "name", name, "sync", sync);
        buf.append(')');
        addLog(buf.toString());
        // The result is held so the log file can be closed before it is returned.
        BigInteger checkpoint = super.setCheckpoint(value, name, sync);
        close2();
        return checkpoint;
    }

    public void startPushSession() throws PushAPIException {
        addLog("startPushSession()");
        super.startPushSession();
    }

    public void stopPushSession(boolean releaseConnections) throws PushAPIException {
        addLog("stopPushSession(" + Boolean.toString(releaseConnections) + ")");
        // Ends the session and then closes the log file, so the first entry of the next session
        // reopens it in append mode.
        super.stopPushSession(releaseConnections);
        close2();
    }

    public void sync() throws PushAPIException {
        addLog("sync()");
        super.sync();
        // Like ping, releases the log file only after the forwarded call returns normally.
        close2();
    }

    public void triggerIndexingJob() throws PushAPIException {
        addLog("triggerIndexingJob()");
        super.triggerIndexingJob();
        // Same close-after-forward pattern as sync, so indexing triggers also leave the log file
        // closed.
        close2();
    }

    public void triggerIndexingJobWhenIdle() throws PushAPIException {
        addLog("triggerIndexingJobWhenIdle()");
        super.triggerIndexingJobWhenIdle();
        close2();
    }

    public void updateDocument(Document doc, String[] fields)
            throws PushAPIException {
        StringBuilder buf = getBuilder();
        buf.append("updateDocument(");
        // fields is a String array and is listed as quoted, escaped values; a null array prints as
        // null.
        addObject(buf, "doc", doc, "fields", fields);
        buf.append(')');
        addLog(buf.toString());
        super.updateDocument(doc, fields);
    }

    public void updateDocumentList(Document[] docList, String[][] fieldsList)
            throws PushAPIException {
        StringBuilder buf = getBuilder();
        buf.append("updateDocumentList(");
        // fieldsList is a String[][], an Object[] of arrays, so it prints as nested brace lists
        // such as { { "a" }, { "b", "c" } }.
        addObject(buf, "docList", docList, "fieldsList", fieldsList);
        buf.append(')');
        addLog(buf.toString());
        super.updateDocumentList(docList, fieldsList);
    }

    public void updateDocumentMetas(String uri, String stamp, MetaContainer metaContainer) throws PushAPIException {
        StringBuilder buf = getBuilder();
        buf.append("updateDocumentMetas(");
        // metaContainer renders through the MetaContainer branch, listing each Meta with its name
        // and value.
        addObject(buf, "uri", uri, "stamp", stamp, "metaContainer", metaContainer);
        buf.append(')');
        addLog(buf.toString());
        super.updateDocumentMetas(uri, stamp, metaContainer);
    }

    public void updateDocumentMetasList(String[] uriList, String[] stampList,
            MetaContainer[] metaContainerList) throws PushAPIException {
        StringBuilder buf = getBuilder();
        buf.append("updateDocumentMetasList(");
        // The three parallel arrays are logged one after another as whole lists, not matched up
        // entry by entry.
        addObject(buf, "uriList", uriList, "stampList", stampList,
                "metaContainerList", metaContainerList);
        buf.append(')');
        addLog(buf.toString());
        super.updateDocumentMetasList(uriList, stampList, metaContainerList);
    }
}
