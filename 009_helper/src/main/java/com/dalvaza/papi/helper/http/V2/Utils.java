/*
 * Parses the XML and plain-text bodies of HTTP responses into error, document status, task status
 * and checkpoint objects, and builds the XML and filter strings sent in requests. init creates one
 * SimpleXMLReader per response shape and registers element callbacks on each. The readers live in
 * static fields, so init must run before any read method, which would otherwise meet a null
 * parser. Single-object readers fill a small holder passed as context, such as Error, DocStatus,
 * TaskStatus or CheckInfo. List readers use an ObjectListParserContext: a start callback creates
 * the current object, child callbacks fill it, and the element's content callback pushes it into
 * the list.
 */
package com.dalvaza.papi.helper.http.V2;

import com.dalvaza.papi.helper.CheckpointInfo;
import com.dalvaza.papi.helper.CheckpointInfoIterator;
import com.dalvaza.papi.helper.DocumentStatus;
import com.dalvaza.papi.helper.SyncedEntriesIterator;
import com.dalvaza.papi.helper.SyncedEntry;
import com.dalvaza.papi.helper.utils.ObjectListParserContext;
import com.dalvaza.papi.helper.utils.SimpleXMLReader;
import com.dalvaza.papi.helper.utils.SimpleXMLReaderCallback;
import com.dalvaza.papi.helper.utils.SimpleXMLReaderFactory;
import com.dalvaza.papi.helper.utils.SimpleXMLReaderStartCallback;
import com.dalvaza.papi.helper.utils.XMLUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Utilities to parse the content of http request responses
 */
public class Utils
{
    // ========================================
    // =           Static attributes          =
    // ========================================

    private static SimpleXMLReaderFactory factory_;
    /**
     * Reader for error responses; its callbacks cast the context to Error.
     */
    private static SimpleXMLReader errorParser_;
    /**
     * Reader for a single DocumentStatus response; its context is a DocStatus.
     */
    private static SimpleXMLReader documentStatusParser_;
    /**
     * Reader for a task status response; its context is an HttpPushAPI.TaskStatus.
     */
    private static SimpleXMLReader taskStatusParser_;
    /**
     * Reader for a DocumentStatusList; its context is an ObjectListParserContext that collects
     * DocStatus objects.
     */
    private static SimpleXMLReader documentStatusListParser_;
    /**
     * Reader for one CheckpointInfo element, with a CheckInfo context; the list reader below uses
     * an ObjectListParserContext collecting CheckInfo objects.
     */
    private static SimpleXMLReader checkpointParser_;
    private static SimpleXMLReader checkpointListParser_;

    // ========================================
    // =          Private classes             =
    // ========================================

    private static class DocStatus
    {
        /**
         * Filled by the parser callbacks and then copied into a DocumentStatus; exist comes from
         * parseStatus and stays false if no status element is seen.
         */
        private String uri;
        private String stamp;
        private boolean exist;
    }

    /** Hold temporary checkpoint info */
    private static class CheckInfo
    {
        /**
         * name comes from the CheckpointInfo element's name attribute and value from its text
         * content.
         */
        private String name;
        private String value;
    }

    // ========================================
    // =               Methods                =
    // ========================================

    public static void init() throws UnsupportedOperationException
    {
        try {
            // A failure to build the factory is reported as UnsupportedOperationException before
            // any parser field is assigned.
            factory_ = new SimpleXMLReaderFactory();
        } catch (Exception e) {
            throw new UnsupportedOperationException("error while instanciating a new sax parser factory");
        }
        // Each response shape gets its own reader so its callbacks stay separate: status and
        // message mean different things to the document and task readers.
        errorParser_ = factory_.newSimpleXMLReader();
        documentStatusParser_ = factory_.newSimpleXMLReader();
        taskStatusParser_ = factory_.newSimpleXMLReader();
        documentStatusListParser_ = factory_.newSimpleXMLReader();
        checkpointParser_ = factory_.newSimpleXMLReader();
        checkpointListParser_ = factory_.newSimpleXMLReader();

        errorParser_.register("error", new SimpleXMLReaderCallback()
        {
            @Override
            public void call(String content, Object ctx) throws SAXException
            {
            }
        });
        errorParser_.register("type", new SimpleXMLReaderCallback()
        {
            @Override
            public void call(String content, Object ctx) throws SAXException
            {
                ((Error) ctx).type = content;
            }
        });
        errorParser_.register("short_message", new SimpleXMLReaderCallback()
        {
            @Override
            public void call(String content, Object ctx) throws SAXException
            {
                ((Error) ctx).shortMessage = content;
            }
        });
        errorParser_.register("message", new SimpleXMLReaderCallback()
        {
            @Override
            public void call(String content, Object ctx) throws SAXException
            {
                ((Error) ctx).message = content.toString();
            }
        });

        // A null element stands for no document; the SAXException raised here is caught in
        // readDocumentStatus, which returns null and so ends iteration.
        documentStatusParser_.register("null", new SimpleXMLReaderCallback()
        {
            @Override
            public void call(String content, Object ctx) throws SAXException
            {
                throw new SAXException("null element");
            }
        });
        documentStatusParser_.register("DocumentStatus", new SimpleXMLReaderCallback()
        {
            @Override
            public void call(String content, Object ctx) throws SAXException
            {
            }
        });
        documentStatusParser_.register("uri", new SimpleXMLReaderCallback()
        {
            @Override
            public void call(String content, Object ctx) throws SAXException
            {
                ((DocStatus) ctx).uri = content;
            }
        });
        documentStatusParser_.register("stamp", new SimpleXMLReaderCallback()
        {
            @Override
            public void call(String content, Object ctx) throws SAXException
            {
                ((DocStatus) ctx).stamp = content;
            }
        });
        documentStatusParser_.register("status", new SimpleXMLReaderCallback()
        {
            @Override
            public void call(String content, Object ctx) throws SAXException
            {
                ((DocStatus) ctx).exist = parseStatus(content);
            }
        });

        // Same null handling as for documents: readTaskStatus catches this exception and returns
        // null.
        taskStatusParser_.register("null", new SimpleXMLReaderCallback()
        {
            @Override
            public void call(String content, Object ctx) throws SAXException
            {
                throw new SAXException("null element");
            }
        });
        taskStatusParser_.register("TaskStatus", new SimpleXMLReaderCallback()
        {
            @Override
            public void call(String content, Object ctx) throws SAXException
            {
            }
        });
        taskStatusParser_.register("status", new SimpleXMLReaderCallback()
        {
            @Override
            public void call(String content, Object ctx) throws SAXException
            {
                ((HttpPushAPI.TaskStatus) ctx).status = parseTaskStatus(content);
            }
        });
        taskStatusParser_.register("message", new SimpleXMLReaderCallback()
        {
            @Override
            public void call(String content, Object ctx) throws SAXException
            {
                ((HttpPushAPI.TaskStatus) ctx).message = content;
            }
        });

        // Each DocumentStatus start makes a fresh DocStatus current; the uri, stamp and status
        // callbacks below write into it, and the DocumentStatus content callback pushes it onto
        // the list.
        documentStatusListParser_.registerStart("DocumentStatus", new SimpleXMLReaderStartCallback()
        {
            @Override
            public void call(Attributes att, Object ctx) throws SAXException
            {
                ((ObjectListParserContext) ctx).setNewCurrentObject(new DocStatus());
            }
        });
        documentStatusListParser_.register("DocumentStatusList", new SimpleXMLReaderCallback()
        {
            @Override
            public void call(String content, Object ctx) throws SAXException
            {
            }
        });
        documentStatusListParser_.register("DocumentStatus", new SimpleXMLReaderCallback()
        {
            @Override
            public void call(String content, Object ctx) throws SAXException
            {
                ((ObjectListParserContext) ctx).pushCurrentObject();
            }
        });
        documentStatusListParser_.register("uri", new SimpleXMLReaderCallback()
        {
            @Override
            public void call(String content, Object ctx) throws SAXException
            {
                ((DocStatus) ((ObjectListParserContext) ctx).getCurrentObject()).uri = content;
            }
        });
        documentStatusListParser_.register("stamp", new SimpleXMLReaderCallback()
        {
            @Override
            public void call(String content, Object ctx) throws SAXException
            {
                ((DocStatus) ((ObjectListParserContext) ctx).getCurrentObject()).stamp = content;
            }
        });
        documentStatusListParser_.register("status", new SimpleXMLReaderCallback()
        {
            @Override
            public void call(String content, Object ctx) throws SAXException
            {
                ((DocStatus) ((ObjectListParserContext) ctx).getCurrentObject()).exist = parseStatus(content);
            }
        });

        // A single checkpoint is one CheckpointInfo element: its text becomes the value, and the
        // start callback below takes the name from its name attribute.
        checkpointParser_.register("CheckpointInfo", new SimpleXMLReaderCallback()
        {
            @Override
            public void call(String content, Object ctx) throws SAXException
            {
                ((CheckInfo) ctx).value = content;
            }
        });
        checkpointParser_.registerStart("CheckpointInfo", new SimpleXMLReaderStartCallback()
        {
            @Override
            public void call(Attributes att, Object ctx) throws SAXException
            {
                ((CheckInfo) ctx).name = att.getValue("name");
            }
        });

        // The value is set before the push, so each pushed CheckInfo already holds both its name
        // and its value.
        checkpointListParser_.register("CheckpointInfo", new SimpleXMLReaderCallback()
        {
            @Override
            public void call(String content, Object ctx) throws SAXException
            {
                ((CheckInfo) ((ObjectListParserContext) ctx).getCurrentObject()).value = content;
                ((ObjectListParserContext) ctx).pushCurrentObject();
            }
        });
        // Creates the current CheckInfo and reads its name attribute before the element's text
        // content arrives.
        checkpointListParser_.registerStart("CheckpointInfo", new SimpleXMLReaderStartCallback()
        {
            @Override
            public void call(Attributes att, Object ctx) throws SAXException
            {
                ((ObjectListParserContext) ctx).setNewCurrentObject(new CheckInfo());
                ((CheckInfo) ((ObjectListParserContext) ctx).getCurrentObject()).name = att.getValue("name");
            }
        });
    }

    /**
     * The result depends on string length alone: any 5- or 7-letter value gives false, any
     * 6-letter value gives true, and other lengths raise SAXException.
     */
    static final boolean parseStatus(String str) throws SAXException {
        switch (str.length())
        {
        case 5 /* "false" */:
            return false;
        case 6:
            return true;
        case 7 /* "deleted" */:
            return false;
        default:
            throw new SAXException("invalid status: " + str);
        }
    }

    /** Read the first String of an input stream */
    static String readString(InputStream in) throws IOException
    {
        // Decodes as UTF-8 and returns only the first line; an empty stream gives null, as
        // BufferedReader.readLine does at end of input.
        InputStreamReader ird = new InputStreamReader(in, "UTF-8");
        BufferedReader brd = new BufferedReader(ird);
        return brd.readLine();
    }

    /** The filter on a root path: the path as a quoted string, its backslashes and quotes escaped */
    static String rootPathFilter(String rootPath)
    {
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
        // quote is not doubled again. For example, the path a"b\c becomes rootPath("a\"b\\c"), and
        // a null path becomes rootPath("null") through String.valueOf.
        return "rootPath(\"" + String.valueOf(rootPath).replace("\\", "\\\\").replace("\"", "\\\"") + "\")";
    }

    /** Read the first int of an input stream */
    static int readInt(InputStream in) throws IOException
    {
        InputStreamReader ird = new InputStreamReader(in, "UTF-8");
        BufferedReader brd = new BufferedReader(ird);
        // The first line must hold only the integer: "42" gives 42, while a missing line or any
        // extra text makes Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(brd.readLine());
    }

    /** Read an error from the input stream */
    public static Error readError(InputStream in) throws IOException, SAXException, ParserConfigurationException
    {
        // The type, short_message and message callbacks fill this object; a field whose element is
        // absent from the response stays unset.
        Error error = new Error();
        errorParser_.parse(in, error);
        return error;
    }

    /** Read a document's status from the input stream */
    static DocumentStatus readDocumentStatus(InputStream in) throws IOException, SAXException,
            ParserConfigurationException
            {
        // Any SAXException, including the one raised for a null element or an invalid status
        // length, is taken as the end of the collection.
        try {
            DocStatus docStatus = new DocStatus();
            documentStatusParser_.parse(in, docStatus);
            return new DocumentStatus(docStatus.uri, docStatus.stamp, docStatus.exist);
        } catch (SAXException e) {
            return null; // no more document to read
        }
            }

    /**
     * This function reads a list of document status
     */
    static DocumentStatus[] readDocumentStatusList(InputStream in) throws IOException, SAXException,
            ParserConfigurationException
            {
        // The parsed DocStatus holders are copied in list order into DocumentStatus objects; an
        // empty list gives an empty array, not null.
        ObjectListParserContext ctx = new ObjectListParserContext();
        documentStatusListParser_.parse(in, ctx);
        int size = ctx.getObjectList().size();
        DocumentStatus[] result = new DocumentStatus[size];
        for (int i = 0; i < size; ++i)
        {
            DocStatus docStatus = (DocStatus) ctx.getObjectList().get(i);
            result[i] = new DocumentStatus(docStatus.uri, docStatus.stamp, docStatus.exist);
        }
        return result;
            }

    /**
     * Parse checkpoint
     */
    static CheckpointInfo readCheckpoint(InputStream in, CheckpointInfoIterator parent) throws IOException, SAXException,
            ParserConfigurationException
            {
        CheckInfo checkpoint = new CheckInfo();
        checkpointParser_.parse(in, checkpoint);
        // The given parent iterator is attached to the checkpoint; readCheckpointList attaches
        // none.
        return new CheckpointInfo(checkpoint.name, checkpoint.value, parent);
            }

    /**
     * Read checkpoint list
     */
    static ArrayList<CheckpointInfo> readCheckpointList(InputStream in) throws IOException, SAXException, ParserConfigurationException
    {
        ObjectListParserContext ctx = new ObjectListParserContext();
        checkpointListParser_.parse(in, ctx);
        ArrayList<CheckpointInfo> checkpoints = new ArrayList<CheckpointInfo>();
        for (Object o : ctx.getObjectList()) {
            CheckInfo info = (CheckInfo) o;
            // Entries from a list are built with a null parent iterator.
            checkpoints.add(new CheckpointInfo(info.name, info.value, null));
        }
        return checkpoints;
    }

    /**
     * This function creates XML string from input uris.
     */
    static String writeURIList(String[] uris) throws IOException
    {
        // An empty array gives <uriList></uriList>; each uri is escaped with XMLUtil.xmlEscape
        // before it is wrapped in a uri element.
        StringBuffer buffer = new StringBuffer();
        buffer.append("<uriList>");
        for (String uri : uris)
        {
            buffer.append("<uri>" + XMLUtil.xmlEscape(uri) + "</uri>");
        }
        buffer.append("</uriList>");
        return buffer.toString();
    }

    /**
     * Binds one status to the iterator that hands it out; null maps to null, which the iterator
     * reads as end of data. Only uri and stamp are carried over, and the third argument is always
     * false whatever the status's exist flag is.
     */
    static SyncedEntry toSyncedEntry(DocumentStatus ds, SyncedEntriesIterator it)
    {
        if (ds == null)
        {
            return null;
        }
        else
        {
            return new SyncedEntry(ds.getUri(), ds.getStamp(), false, it);
        }
    }

    /**
     * Keeps order and length; a null array gives null rather than an empty list.
     */
    static List<SyncedEntry> toSyncedEntries(DocumentStatus[] ds, SyncedEntriesIterator it)
    {
        if (ds == null)
        {
            return null;
        }
        else
        {
            ArrayList<SyncedEntry> result = new ArrayList<SyncedEntry> ();
            for(DocumentStatus d : ds)
            {
                result.add(toSyncedEntry(d, it));
            }
            return result;
        }
    }

    /** Parses a task status.
     */
    static final int parseTaskStatus(String str) throws SAXException
    {
        // As in parseStatus, only the length decides: "running" (7 letters) gives 1, any 8-letter
        // value gives 2, any 5-letter value gives 4, and other lengths raise SAXException.
        switch (str.length())
        {
        case 8 /* "complete" */:
            return 2;
        case 7 /* "running" */:
            return 1;
        case 5 /* "error" */:
            return 4;
        default:
            throw new SAXException("invalid status: " + str);
        }
    }

    /**
     * This function reads a task status
     */
    static HttpPushAPI.TaskStatus readTaskStatus(InputStream in) throws IOException, SAXException, ParserConfigurationException
    {
        // Any exception from parsing, including the null-element SAXException, yields null instead
        // of a TaskStatus.
        try {
            HttpPushAPI.TaskStatus taskStatus = new HttpPushAPI.TaskStatus();
            taskStatusParser_.parse(in, taskStatus);
            return taskStatus;
        } catch (Exception e) {
            return null;
        }
    }
}
