/* Stand-in for the platform's Push API server (the indexing server connectors push to is not available here). */
package com.dalvaza.cloudview.papiserver;

import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.CheckpointsMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.ClearCheckpointsMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.DeleteDocumentMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.DocsMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.DocumentMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.DocumentStatiMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.DocumentStatusMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.GetCheckpointInfoMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.MetaMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.PartMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.SearchableMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.SetCheckpointMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.StringListMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.SuggestSyncedEntriesMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.SyncEntriesMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.SyncedEntriesMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.SyncedEntryMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.UrisMsg;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The protobuf protocol: {@code /push4A/<command>?iu=<index unit>&source=<connector>}, protobuf
 * request and reply bodies (numbers and booleans as plain text); errors are a text body with HTTP
 * 400 (unknown connector, bad message) or 404 (unknown command).
 */
class V4AProtocol implements HttpHandler {
    private final PushAPIServer server;

    V4AProtocol(PushAPIServer server) {
        this.server = server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String[] seg = PushAPIServer.segments(exchange, "/push4A/");
        String command = seg.length > 0 ? seg[0] : "";
        Request request = new Request(exchange, true);
        String name = request.get("source");
        ConnectorStore store = server.connector(name);
        if (store == null) {
            server.print("papi 4A", name, command, "-> unknown connector");
            PushAPIServer.reply(exchange, 400, null, "unknown connector " + name);
            return;
        }
        try {
            Object out = run(store, command, request.body, "iu=" + request.get("iu") + " ");
            if (out == null) {
                server.print("papi 4A", name, command, "-> unknown command");
                PushAPIServer.reply(exchange, 404, null, "unknown command " + command);
            } else if (out instanceof Message) {
                PushAPIServer.reply(exchange, 200, null, "application/x-protobuf", ((Message) out).toByteArray());
            } else {
                PushAPIServer.reply(exchange, 200, null, out.toString());
            }
        } catch (InvalidProtocolBufferException e) {
            server.print("papi 4A", name, command, "-> bad message " + e.getMessage());
            PushAPIServer.reply(exchange, 400, null, "bad message: " + e.getMessage());
        }
    }

    private static ConnectorStore.StoredDocument document(DocumentMsg msg, List<String> fields) {
        ConnectorStore.StoredDocument doc = new ConnectorStore.StoredDocument(msg.getUri());
        doc.stamp = msg.hasStampInner() ? msg.getStampInner() : null;
        for (MetaMsg meta : msg.getMs().getMetasList()) doc.metas.add(new String[] {V4Protocol.unescape(meta.getName()), meta.getValue()});
        for (PartMsg part : msg.getPc().getPartsList()) doc.parts.put(V4Protocol.unescape(part.getName()), part.getPart().toByteArray());
        for (Map.Entry<String, StringListMsg> d : msg.getDirectives().getContainerMap().entrySet()) {
            if ("field".equals(d.getKey())) fields.addAll(d.getValue().getValuesList());
            else doc.directives.put(d.getKey(), d.getValue().getValuesList());
        }
        return doc;
    }

    private static SetCheckpointMsg checkpoint(String name, String[] value) {
        return SetCheckpointMsg.newBuilder().setName(name).setValue(value[0]).setSync("true".equals(value[1])).build();
    }

    /** Runs one command; returns the reply (a message or text), or null for an unknown command. */
    private Object run(ConnectorStore store, String command, byte[] body, String iu) throws InvalidProtocolBufferException {
        String name = store.name;
        synchronized (store) {
            if ("ping".equals(command) || "triggerIndexingJob".equals(command)) {
                server.print("papi 4A", name, command, iu);
                if (!"ping".equals(command)) store.indexingJob();
                return "";
            } else if ("sync".equals(command)) {
                store.indexingJob();
                server.print("papi 4A", name, command, iu + "-> " + store.serial);
                return String.valueOf(store.serial);
            } else if ("getCurrentSessionID".equals(command)) {
                long id = store.session(server.session());
                server.print("papi 4A", name, command, iu + "-> " + id);
                return id + "\n";
            } else if ("addDocuments".equals(command) || "updateDocuments".equals(command)) {
                for (DocumentMsg msg : DocsMsg.parseFrom(body).getDocsList()) {
                    List<String> fields = new ArrayList<String>();
                    ConnectorStore.StoredDocument doc = document(msg, fields);
                    if ("addDocuments".equals(command)) {
                        server.print("papi 4A", name, command, iu + doc);
                        store.put(doc);
                    } else {
                        server.print("papi 4A", name, command, iu + doc + " fields=" + fields);
                        store.update(doc, fields);
                    }
                }
                return "";
            } else if ("deleteDocuments".equals(command)) {
                List<String> uris = UrisMsg.parseFrom(body).getUriList();
                server.print("papi 4A", name, command, iu + "uris=" + uris);
                for (String uri : uris) store.delete(uri);
                return "";
            } else if ("deleteDocumentsRootPath".equals(command) || "deleteDocumentsWithPrefix".equals(command)) {
                DeleteDocumentMsg msg = DeleteDocumentMsg.parseFrom(body);
                int n = "deleteDocumentsRootPath".equals(command) ? store.deleteRootPath(msg.getPrefix(), msg.getRecursive())
                        : store.deletePrefix(msg.getPrefix());
                server.print("papi 4A", name, command, iu + "prefix=" + msg.getPrefix() + " recursive=" + msg.getRecursive() + " deleted=" + n);
                return "";
            } else if ("getDocumentStatus".equals(command)) {
                List<String> uris = UrisMsg.parseFrom(body).getUriList();
                server.print("papi 4A", name, command, iu + "uris=" + uris);
                DocumentStatiMsg.Builder reply = DocumentStatiMsg.newBuilder();
                for (String uri : uris) {
                    ConnectorStore.StoredDocument doc = store.documents.get(uri);
                    DocumentStatusMsg.Builder status = DocumentStatusMsg.newBuilder().setUri(uri).setExist(doc != null);
                    if (doc != null && doc.stamp != null) status.setStampInner(doc.stamp);
                    reply.addMessages(status);
                }
                return reply.build();
            } else if ("setCheckpoint".equals(command)) {
                SetCheckpointMsg msg = SetCheckpointMsg.parseFrom(body);
                long serial = store.setCheckpoint(msg.getName(), msg.getValue(), msg.getSync());
                server.print("papi 4A", name, command, iu + "name=" + msg.getName() + " value=" + msg.getValue() + " sync=" + msg.getSync() + " -> " + serial);
                return String.valueOf(serial);
            } else if ("getCheckpoint".equals(command)) {
                GetCheckpointInfoMsg msg = GetCheckpointInfoMsg.parseFrom(body);
                String[] value = store.getCheckpoint(msg.getName());
                server.print("papi 4A", name, command, iu + "name=" + msg.getName() + " -> " + (value == null ? null : value[0]));
                return checkpoint(msg.getName(), value == null ? new String[] {"", "false"} : value);
            } else if ("clearAllCheckpoints".equals(command) || "clearCheckpoints".equals(command)) {
                String prefix = "clearCheckpoints".equals(command) ? ClearCheckpointsMsg.parseFrom(body).getPrefix() : "";
                server.print("papi 4A", name, command, iu + "prefix=" + prefix + " cleared=" + store.clearCheckpoints(prefix));
                return "";
            } else if ("enumerateCheckpointInfo".equals(command) || "enumerateStatedCheckpointInfo".equals(command)) {
                boolean syncedOnly = "enumerateStatedCheckpointInfo".equals(command) && GetCheckpointInfoMsg.parseFrom(body).getShowSynchronizedOnly();
                CheckpointsMsg.Builder reply = CheckpointsMsg.newBuilder();
                for (Map.Entry<String, String[]> c : store.checkpoints.entrySet()) {
                    if (!syncedOnly || "true".equals(c.getValue()[1])) reply.addCheckpoints(checkpoint(c.getKey(), c.getValue()));
                }
                server.print("papi 4A", name, command, iu + "-> " + reply.getCheckpointsCount() + " checkpoints");
                return reply.build();
            } else if ("enumerateSyncedEntries".equals(command) || "countSyncedEntries".equals(command)) {
                SyncEntriesMsg msg = SyncEntriesMsg.parseFrom(body);
                List<ConnectorStore.Entry> entries = store.entries(msg.getRootPath(), ConnectorStore.Mode.valueOf(msg.getMode().name()));
                server.print("papi 4A", name, command, iu + "rootPath=" + msg.getRootPath() + " mode=" + msg.getMode() + " -> " + entries.size() + " entries");
                if ("countSyncedEntries".equals(command)) return String.valueOf(entries.size());
                SyncedEntriesMsg.Builder reply = SyncedEntriesMsg.newBuilder();
                for (ConnectorStore.Entry e : entries) {
                    reply.addEntries(SyncedEntryMsg.newBuilder().setName(e.path).setStamp(e.stamp == null ? "" : e.stamp).setIsDirectory(e.folder));
                }
                return reply.build();
            } else if ("suggestSyncedEntries".equals(command)) {
                SuggestSyncedEntriesMsg msg = SuggestSyncedEntriesMsg.parseFrom(body);
                UrisMsg.Builder reply = UrisMsg.newBuilder();
                for (String uri : store.documents.keySet()) {
                    if (reply.getUriCount() < msg.getLimit() && uri.startsWith(msg.getRootPath())) reply.addUri(uri);
                }
                server.print("papi 4A", name, command, iu + "rootPath=" + msg.getRootPath() + " limit=" + msg.getLimit() + " -> " + reply.getUriList());
                return reply.build();
            } else if ("areDocumentsSearchable".equals(command)) {
                SearchableMsg msg = SearchableMsg.parseFrom(body);
                boolean searchable = msg.getSerial() <= store.serial;
                server.print("papi 4A", name, command, iu + "serial=" + msg.getSerial() + " -> " + searchable);
                return String.valueOf(searchable);
            }
        }
        return null;
    }
}
