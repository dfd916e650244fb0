/* Stand-in for the platform's Push API server (the indexing server connectors push to is not available here). */
package com.dalvaza.cloudview.papiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Protocol 2: {@code /connectors/<name>/<command>}, parameters as multipart "PAPI_" fields, XML
 * replies carrying the "Papi-Version" header; errors are {@code <error>} documents with HTTP 400.
 */
class V2Protocol implements HttpHandler {
    static final String VERSION = "PAPI_v2.2";
    private static final Pattern LIST_INDEX = Pattern.compile("^PAPI__(\\d+):uri$");
    private static final Pattern URI_ELEMENT = Pattern.compile("<uri>(.*?)</uri>", Pattern.DOTALL);
    private static final Pattern ROOT_PATH = Pattern.compile("rootPath\\(\"((?:[^\"\\\\]|\\\\.)*)\"\\)", Pattern.DOTALL);
    private final PushAPIServer server;

    V2Protocol(PushAPIServer server) {
        this.server = server;
    }

    private static class Error extends Exception {
        final String type;

        Error(String type, String message) {
            super(message);
            this.type = type;
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        String[] seg = PushAPIServer.segments(exchange, "/connectors/");
        String name = seg.length > 0 ? seg[0] : "";
        String command = seg.length > 1 ? seg[1] : "";
        Request request = new Request(exchange, true);
        ConnectorStore store = server.connector(name);
        try {
            if (store == null) {
                server.print("papi 2", name, command, "-> InvalidConnectorError");
                throw new Error("InvalidConnectorError", "unknown connector " + name);
            }
            String out = run(store, command, request);
            PushAPIServer.reply(exchange, 200, Collections.singletonMap("Papi-Version", VERSION), "text/xml; charset=UTF-8",
                    out.getBytes(StandardCharsets.UTF_8));
        } catch (Error e) {
            PushAPIServer.reply(exchange, 400, Collections.singletonMap("Papi-Version", VERSION), "text/xml; charset=UTF-8",
                    PushAPIServer.error(e.type, e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String unxml(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static List<String> uriList(String xml) {
        List<String> uris = new ArrayList<String>();
        if (xml == null) return uris;
        Matcher m = URI_ELEMENT.matcher(xml);
        while (m.find()) uris.add(unxml(m.group(1)));
        return uris;
    }

    private static String rootPath(Request request) throws Error {
        String filter = request.get("PAPI_filter");
        Matcher m = ROOT_PATH.matcher(filter == null ? "" : filter);
        if (!m.matches()) throw new Error("InvalidFilterError", "unsupported filter " + filter);
        return m.group(1).replaceAll("\\\\(.)", "$1");
    }

    /** The document whose parameters start with "PAPI_" + prefix. */
    private static ConnectorStore.StoredDocument document(Request request, String prefix) throws Error {
        String p = "PAPI_" + prefix;
        String uri = request.get(p + "uri");
        if (uri == null) throw new Error("InvalidParameterError", "missing " + prefix + "uri");
        ConnectorStore.StoredDocument doc = new ConnectorStore.StoredDocument(uri);
        doc.stamp = request.get(p + "stamp");
        for (Map.Entry<String, List<byte[]>> param : request.params.entrySet()) {
            String key = param.getKey();
            if (key.startsWith(p + "meta_")) {
                for (String value : request.getAll(key)) doc.metas.add(new String[] {key.substring(p.length() + 5), value});
            } else if (key.startsWith(p + "part_bytes:")) {
                doc.parts.put(key.substring(p.length() + 11), param.getValue().get(0));
            }
        }
        return doc;
    }

    private static List<ConnectorStore.StoredDocument> documentList(Request request) throws Error {
        TreeSet<Integer> indexes = new TreeSet<Integer>();
        for (String key : request.params.keySet()) {
            Matcher m = LIST_INDEX.matcher(key);
            if (m.matches()) indexes.add(Integer.valueOf(m.group(1)));
        }
        List<ConnectorStore.StoredDocument> docs = new ArrayList<ConnectorStore.StoredDocument>();
        for (int i : indexes) docs.add(document(request, "_" + i + ":"));
        return docs;
    }

    private static String status(ConnectorStore store, String uri) {
        ConnectorStore.StoredDocument doc = store.documents.get(uri);
        return "<DocumentStatus><uri>" + PushAPIServer.xml(uri) + "</uri><stamp>" + PushAPIServer.xml(doc == null ? "" : doc.stamp)
                + "</stamp><status>" + (doc == null ? "false" : "exists") + "</status></DocumentStatus>";
    }

    private static String status(ConnectorStore.Entry e) {
        return "<DocumentStatus><uri>" + PushAPIServer.xml(e.path) + "</uri><stamp>" + PushAPIServer.xml(e.stamp)
                + "</stamp><status>exists</status></DocumentStatus>";
    }

    private static String checkpoint(Map.Entry<String, String[]> c) {
        return "<CheckpointInfo name=\"" + PushAPIServer.xml(c.getKey()) + "\">" + PushAPIServer.xml(c.getValue()[0]) + "</CheckpointInfo>";
    }

    private static int count(Request request) throws Error {
        try {
            return Integer.parseInt(request.get("PAPI_count"));
        } catch (NumberFormatException e) {
            throw new Error("InvalidParameterError", "bad count " + request.get("PAPI_count"));
        }
    }

    private Iterator<?> cursor(ConnectorStore store, Request request) throws Error {
        Iterator<?> it = null;
        try {
            it = store.cursors.get(Integer.valueOf(request.get("PAPI_iteratorID")));
        } catch (NumberFormatException e) {
            // reported below
        }
        if (it == null) throw new Error("InvalidIteratorError", "unknown iterator " + request.get("PAPI_iteratorID"));
        return it;
    }

    @SuppressWarnings("unchecked")
    private String run(ConnectorStore store, String command, Request request) throws Error {
        String name = store.name;
        synchronized (store) {
            if ("add_document".equals(command) || "update_document".equals(command)) {
                ConnectorStore.StoredDocument doc = document(request, "");
                server.print("papi 2", name, command, doc.toString());
                if ("add_document".equals(command)) store.put(doc);
                else store.update(doc, Collections.<String>emptyList());
                return "";
            } else if ("add_document_list".equals(command) || "update_document_list".equals(command)) {
                for (ConnectorStore.StoredDocument doc : documentList(request)) {
                    server.print("papi 2", name, command, doc.toString());
                    if ("add_document_list".equals(command)) store.put(doc);
                    else store.update(doc, Collections.<String>emptyList());
                }
                return "";
            } else if ("delete_document".equals(command)) {
                String uri = request.get("PAPI_uri");
                server.print("papi 2", name, command, "uri=" + uri);
                store.delete(uri);
                return "";
            } else if ("delete_document_list".equals(command)) {
                List<String> uris = uriList(request.get("PAPI_uriList"));
                server.print("papi 2", name, command, "uris=" + uris);
                for (String uri : uris) store.delete(uri);
                return "";
            } else if ("delete_document_collection".equals(command)) {
                String root = rootPath(request);
                int n = store.deleteRootPath(root, true);
                server.print("papi 2", name, command, "rootPath=" + root + " deleted=" + n);
                return "";
            } else if ("get_document_status".equals(command)) {
                String uri = request.get("PAPI_uri");
                server.print("papi 2", name, command, "uri=" + uri + " exists=" + store.documents.containsKey(uri));
                return status(store, uri);
            } else if ("get_document_status_list".equals(command)) {
                List<String> uris = uriList(request.get("PAPI_uriList"));
                server.print("papi 2", name, command, "uris=" + uris);
                StringBuilder out = new StringBuilder("<DocumentStatusList>");
                for (String uri : uris) out.append(status(store, uri));
                return out.append("</DocumentStatusList>").toString();
            } else if ("set_checkpoint".equals(command)) {
                String cp = request.get("PAPI_name");
                String value = request.get("PAPI_checkpoint");
                server.print("papi 2", name, command, "name=" + cp + " value=" + value);
                store.setCheckpoint(cp, value, true);
                return "";
            } else if ("get_checkpoint".equals(command)) {
                String cp = request.get("PAPI_name");
                String[] value = store.getCheckpoint(cp);
                server.print("papi 2", name, command, "name=" + cp + " -> " + (value == null ? null : value[0]));
                return value == null ? "" : value[0];
            } else if ("clear_all_checkpoints".equals(command)) {
                server.print("papi 2", name, command, "cleared=" + store.clearCheckpoints(""));
                return "";
            } else if ("open_checkpoint_info_iterator".equals(command)) {
                int id = store.openCursor(new ArrayList<Map.Entry<String, String[]>>(store.checkpoints.entrySet()).iterator());
                server.print("papi 2", name, command, "id=" + id + " checkpoints=" + store.checkpoints.size());
                return String.valueOf(id);
            } else if ("next_checkpoint_info_iterator".equals(command)) {
                Iterator<Map.Entry<String, String[]>> it = (Iterator<Map.Entry<String, String[]>>) cursor(store, request);
                server.print("papi 2", name, command, "id=" + request.get("PAPI_iteratorID"));
                return it.hasNext() ? checkpoint(it.next()) : "<CheckpointInfo/>";
            } else if ("next_batch_checkpoint_info_iterator".equals(command)) {
                Iterator<Map.Entry<String, String[]>> it = (Iterator<Map.Entry<String, String[]>>) cursor(store, request);
                int count = count(request);
                server.print("papi 2", name, command, "id=" + request.get("PAPI_iteratorID") + " count=" + count);
                StringBuilder out = new StringBuilder("<CheckpointInfoList>");
                for (int i = 0; i < count && it.hasNext(); i++) out.append(checkpoint(it.next()));
                return out.append("</CheckpointInfoList>").toString();
            } else if ("close_checkpoint_info_iterator".equals(command) || "close_document_status_collection_iterator".equals(command)) {
                cursor(store, request);
                store.cursors.remove(Integer.valueOf(request.get("PAPI_iteratorID")));
                server.print("papi 2", name, command, "id=" + request.get("PAPI_iteratorID"));
                return "";
            } else if ("open_document_status_collection_iterator".equals(command)) {
                String root = rootPath(request);
                String folder = request.get("PAPI_folder");
                ConnectorStore.Mode mode = folder == null ? ConnectorStore.Mode.RECURSIVE_DOCUMENTS
                        : "True".equalsIgnoreCase(folder) ? ConnectorStore.Mode.NOT_RECURSIVE_FOLDERS : ConnectorStore.Mode.NOT_RECURSIVE_DOCUMENTS;
                List<ConnectorStore.Entry> entries = store.entries(root, mode);
                int id = store.openCursor(entries.iterator());
                server.print("papi 2", name, command, "rootPath=" + root + " mode=" + mode + " id=" + id + " entries=" + entries.size());
                return String.valueOf(id);
            } else if ("next_document_status_collection_iterator".equals(command)) {
                Iterator<ConnectorStore.Entry> it = (Iterator<ConnectorStore.Entry>) cursor(store, request);
                server.print("papi 2", name, command, "id=" + request.get("PAPI_iteratorID"));
                return it.hasNext() ? status(it.next()) : "<null/>";
            } else if ("next_batch_document_status_collection_iterator".equals(command)) {
                Iterator<ConnectorStore.Entry> it = (Iterator<ConnectorStore.Entry>) cursor(store, request);
                int count = count(request);
                server.print("papi 2", name, command, "id=" + request.get("PAPI_iteratorID") + " count=" + count);
                StringBuilder out = new StringBuilder("<DocumentStatusList>");
                for (int i = 0; i < count && it.hasNext(); i++) out.append(status(it.next()));
                return out.append("</DocumentStatusList>").toString();
            } else if ("create_partial_flush_task".equals(command)) {
                store.indexingJob();
                int id = store.openCursor(Collections.emptyIterator());
                server.print("papi 2", name, command, "task=" + id);
                return String.valueOf(id);
            } else if ("get_task_status".equals(command)) {
                String task = request.get("PAPI_taskID");
                boolean known = false;
                try {
                    known = store.cursors.containsKey(Integer.valueOf(task));
                } catch (NumberFormatException e) {
                    // unknown task
                }
                server.print("papi 2", name, command, "task=" + task + (known ? " complete" : " unknown"));
                if (!known) return "<TaskStatus><status>error</status><message>unknown task " + PushAPIServer.xml(task) + "</message></TaskStatus>";
                return "<TaskStatus><status>complete</status><message></message></TaskStatus>";
            }
        }
        server.print("papi 2", name, command, "-> InvalidCommandError");
        throw new Error("InvalidCommandError", command);
    }
}
