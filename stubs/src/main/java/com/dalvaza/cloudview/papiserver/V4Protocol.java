/* Stand-in for the platform's Push API server (the indexing server connectors push to is not available here). */
package com.dalvaza.cloudview.papiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Protocol 4: {@code /papi/4/connectors/<name>/<command>}, "PAPI_" parameters in the query string
 * or a multipart body, replies one item per line (uris url-encoded, stamps and values with CR and
 * LF written as \r and \n), with the "X-Papi-Version: 4" header. An error reply holds the error
 * type on its first line and the message on the second. Parameter names come %XX-escaped.
 */
class V4Protocol implements HttpHandler {
    static final String VERSION_HEADER = "X-Papi-Version";
    static final String VERSION = "4";
    private static final Pattern DOC_INDEX = Pattern.compile("^PAPI_(\\d+):uri$");
    private final PushAPIServer server;

    V4Protocol(PushAPIServer server) {
        this.server = server;
    }

    static class Error extends Exception {
        final String type;
        final int code;

        Error(int code, String type, String message) {
            super(message);
            this.code = code;
            this.type = type;
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        String[] seg = PushAPIServer.segments(exchange, "/papi/");
        // <version>/connectors/<name>/<command>
        String name = seg.length > 2 ? seg[2] : "";
        String command = seg.length > 3 ? seg[3] : "";
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put(VERSION_HEADER, VERSION);
        try {
            if (seg.length < 4 || !VERSION.equals(seg[0]) || !"connectors".equals(seg[1])) {
                server.print("papi 4", name, exchange.getRequestURI().getPath(), "-> InvalidCommandError");
                throw new Error(404, "InvalidCommandError", "unknown path " + exchange.getRequestURI().getPath());
            }
            Request request = new Request(exchange, true);
            ConnectorStore store = server.connector(name);
            if (store == null) {
                server.print("papi 4", name, command, "-> InvalidConnectorError");
                throw new Error(400, "InvalidConnectorError", "unknown connector " + name);
            }
            checkSession(store, request.get("PAPI_session"));
            String out = run(store, command, request);
            PushAPIServer.reply(exchange, 200, headers, out);
        } catch (Error e) {
            PushAPIServer.reply(exchange, e.code, headers, e.type + "\n" + e.getMessage() + "\n");
        }
    }

    /** A command sent inside a push session names it; it must be the connector's current one. */
    private void checkSession(ConnectorStore store, String session) throws Error {
        if (session == null) return;
        if (!session.equals(String.valueOf(server.session()))) {
            throw new Error(400, "SessionMismatchError", "session " + session + " is not the current session " + server.session());
        }
    }

    /** Undoes the %XX escaping of a parameter name. */
    static String unescape(String name) {
        if (name.indexOf('%') < 0) return name;
        return java.net.URLDecoder.decode(name.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("\r", "\\r").replace("\n", "\\n");
    }

    private static String param(Request request, String name) throws Error {
        String value = request.get("PAPI_" + name);
        if (value == null) throw new Error(400, "InvalidParameterError", "missing PAPI_" + name);
        return value;
    }

    private static ConnectorStore.Mode mode(Request request) throws Error {
        try {
            return ConnectorStore.Mode.valueOf(param(request, "mode"));
        } catch (IllegalArgumentException e) {
            throw new Error(400, "InvalidParameterError", "bad mode " + request.get("PAPI_mode"));
        }
    }

    /** The documents of an add/update command; fields receives each document's "field" directives. */
    private static List<ConnectorStore.StoredDocument> documents(Request request, List<List<String>> fields) {
        TreeSet<Integer> indexes = new TreeSet<Integer>();
        for (String key : request.params.keySet()) {
            Matcher m = DOC_INDEX.matcher(key);
            if (m.matches()) indexes.add(Integer.valueOf(m.group(1)));
        }
        List<ConnectorStore.StoredDocument> docs = new ArrayList<ConnectorStore.StoredDocument>();
        for (int i : indexes) {
            String p = "PAPI_" + i + ":";
            ConnectorStore.StoredDocument doc = new ConnectorStore.StoredDocument(request.get(p + "uri"));
            doc.stamp = request.get(p + "stamp");
            List<String> docFields = new ArrayList<String>();
            for (String key : request.params.keySet()) {
                if (key.startsWith(p + "meta:")) {
                    for (String value : request.getAll(key)) doc.metas.add(new String[] {unescape(key.substring(p.length() + 5)), value});
                } else if (key.startsWith(p + "part_bytes:")) {
                    doc.parts.put(unescape(key.substring(p.length() + 11)), request.params.get(key).get(0));
                } else if (key.equals(p + "directive:field")) {
                    docFields.addAll(request.getAll(key));
                } else if (key.startsWith(p + "directive:") || key.startsWith(p + "part_directive:")) {
                    doc.directives.put(unescape(key.substring(p.length())), request.getAll(key));
                }
            }
            docs.add(doc);
            fields.add(docFields);
        }
        return docs;
    }

    private String run(ConnectorStore store, String command, Request request) throws Error {
        String name = store.name;
        StringBuilder out = new StringBuilder();
        synchronized (store) {
            if ("ping".equals(command) || "sync".equals(command)) {
                server.print("papi 4", name, command, "");
                if ("sync".equals(command)) store.indexingJob();
            } else if ("trigger_indexing_job".equals(command)) {
                server.print("papi 4", name, command, request.get("PAPI_wait_idle") == null ? "" : "wait_idle=" + request.get("PAPI_wait_idle"));
                store.indexingJob();
            } else if ("get_current_session_id".equals(command)) {
                long id = store.session(server.session());
                server.print("papi 4", name, command, "-> " + id);
                out.append(id).append('\n');
            } else if ("add_documents".equals(command) || "update_documents".equals(command)) {
                List<List<String>> fields = new ArrayList<List<String>>();
                List<ConnectorStore.StoredDocument> docs = documents(request, fields);
                for (int i = 0; i < docs.size(); i++) {
                    ConnectorStore.StoredDocument doc = docs.get(i);
                    if ("add_documents".equals(command)) {
                        server.print("papi 4", name, command, doc.toString());
                        store.put(doc);
                    } else {
                        server.print("papi 4", name, command, doc + " fields=" + fields.get(i));
                        store.update(doc, fields.get(i));
                    }
                }
            } else if ("delete_documents".equals(command)) {
                List<String> uris = request.getAll("PAPI_uri");
                List<String> dids = request.getAll("PAPI_did");
                for (String did : dids) {
                    ConnectorStore.StoredDocument doc = store.byDid(Long.parseLong(did));
                    if (doc != null) uris.add(doc.uri);
                }
                server.print("papi 4", name, command, "uris=" + uris + (dids.isEmpty() ? "" : " dids=" + dids + " slices=" + request.getAll("PAPI_slice")));
                for (String uri : uris) store.delete(uri);
            } else if ("delete_documents_root_path".equals(command)) {
                String root = param(request, "rootPath");
                boolean recursive = !"false".equals(request.get("PAPI_recursive"));
                int n = store.deleteRootPath(root, recursive);
                server.print("papi 4", name, command, "rootPath=" + root + " recursive=" + recursive + " deleted=" + n);
            } else if ("get_dids".equals(command)) {
                List<String> uris = request.getAll("PAPI_uri");
                server.print("papi 4", name, command, "uris=" + uris);
                for (String uri : uris) {
                    ConnectorStore.StoredDocument doc = store.documents.get(uri);
                    out.append(doc == null ? -1 : doc.did).append(' ').append(0).append('\n');
                }
            } else if ("get_documents_status".equals(command)) {
                List<String> uris = request.getAll("PAPI_uri");
                server.print("papi 4", name, command, "uris=" + uris);
                for (String uri : uris) {
                    ConnectorStore.StoredDocument doc = store.documents.get(uri);
                    if (doc == null) out.append("X ").append(enc(uri)).append('\n');
                    else out.append("D ").append(enc(uri)).append(' ').append(esc(doc.stamp)).append('\n');
                }
            } else if ("set_checkpoint".equals(command)) {
                String cp = request.get("PAPI_name");
                String value = param(request, "checkpoint");
                boolean sync = "true".equals(request.get("PAPI_sync"));
                long serial = store.setCheckpoint(cp, value, sync);
                server.print("papi 4", name, command, "name=" + cp + " value=" + value + " sync=" + sync + " -> " + serial);
                out.append(serial).append('\n');
            } else if ("get_checkpoint".equals(command) || "get_checkpoint_info".equals(command)) {
                String cp = request.get("PAPI_name");
                String[] value = store.getCheckpoint(cp);
                server.print("papi 4", name, command, "name=" + cp + " -> " + (value == null ? null : value[0]));
                if ("get_checkpoint_info".equals(command)) out.append(value != null && "true".equals(value[1])).append(' ');
                if (value != null) out.append(value[0]);
            } else if ("clear_all_checkpoints".equals(command) || "clear_checkpoints".equals(command)) {
                String prefix = "clear_checkpoints".equals(command) ? param(request, "prefix") : "";
                server.print("papi 4", name, command, "prefix=" + prefix + " cleared=" + store.clearCheckpoints(prefix));
            } else if ("enumerate_checkpoints_info".equals(command) || "enumerate_stated_checkpoints_info".equals(command)) {
                boolean stated = "enumerate_stated_checkpoints_info".equals(command);
                boolean syncedOnly = "true".equals(request.get("PAPI_showSynchronizedOnly"));
                int n = 0;
                for (Map.Entry<String, String[]> c : store.checkpoints.entrySet()) {
                    if (syncedOnly && !"true".equals(c.getValue()[1])) continue;
                    out.append(enc(c.getKey())).append(' ');
                    if (stated) out.append(c.getValue()[1]).append(' ');
                    out.append(esc(c.getValue()[0])).append('\n');
                    n++;
                }
                server.print("papi 4", name, command, (stated ? "showSynchronizedOnly=" + syncedOnly + " " : "") + "-> " + n + " checkpoints");
            } else if ("enumerate_synced_entries".equals(command) || "count_synced_entries".equals(command)) {
                String root = param(request, "rootPath");
                ConnectorStore.Mode mode = mode(request);
                List<ConnectorStore.Entry> entries = store.entries(root, mode);
                server.print("papi 4", name, command, "rootPath=" + root + " mode=" + mode + " -> " + entries.size() + " entries");
                if ("count_synced_entries".equals(command)) {
                    out.append(entries.size()).append('\n');
                } else {
                    for (ConnectorStore.Entry e : entries) {
                        out.append(e.folder ? "F " : "D ").append(enc(e.path)).append(' ').append(e.folder ? "" : esc(e.stamp)).append('\n');
                    }
                }
            } else if ("suggest_synced_entries".equals(command)) {
                String root = param(request, "rootPath");
                int limit;
                try {
                    limit = Integer.parseInt(param(request, "limit"));
                } catch (NumberFormatException e) {
                    throw new Error(400, "InvalidParameterError", "bad limit " + request.get("PAPI_limit"));
                }
                List<String> found = new ArrayList<String>();
                for (String uri : store.documents.keySet()) {
                    if (found.size() < limit && uri.startsWith(root)) found.add(uri);
                }
                server.print("papi 4", name, command, "rootPath=" + root + " limit=" + limit + " -> " + found);
                for (String uri : found) out.append(enc(uri)).append('\n');
            } else if ("are_documents_searchable".equals(command)) {
                long serial;
                try {
                    serial = Long.parseLong(param(request, "serial"));
                } catch (NumberFormatException e) {
                    throw new Error(400, "InvalidParameterError", "bad serial " + request.get("PAPI_serial"));
                }
                boolean searchable = serial <= store.serial;
                server.print("papi 4", name, command, "serial=" + serial + " -> " + searchable);
                out.append(searchable).append('\n');
            } else {
                server.print("papi 4", name, command, "-> InvalidCommandError");
                throw new Error(400, "InvalidCommandError", "unknown command " + command);
            }
        }
        return out.toString();
    }
}
