/* Stand-in for the platform's Push API server (the indexing server connectors push to is not available here). */
package com.dalvaza.cloudview.papiserver;

import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.io.handlers.CommandHandler;
import com.dalvaza.papi.helper.io.handlers.DirectiveHandler;
import com.dalvaza.papi.helper.io.handlers.DocumentHandler;
import com.dalvaza.papi.helper.io.handlers.DocumentListHandler;
import com.dalvaza.papi.helper.io.handlers.EmitCommandPushAPI;
import com.dalvaza.papi.helper.io.handlers.MetaHandler;
import com.dalvaza.papi.helper.io.handlers.PartContainerHandler;
import com.dalvaza.papi.helper.io.handlers.PartHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The replay protocol: {@code POST /replay/1.0/connectors/<name>}, one streamed body holding, for
 * each command, a true marker and the command as the project's command writer encodes it, then a
 * false marker. Each command is decoded with the project's reader and applied; queries are only
 * printed (the client reads no reply).
 */
class ReplayProtocol implements HttpHandler {
    private final PushAPIServer server;

    ReplayProtocol(PushAPIServer server) {
        this.server = server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String[] seg = PushAPIServer.segments(exchange, "/replay/");
        String name = seg.length > 2 ? seg[2] : "";
        ConnectorStore store = server.connector(name);
        if (seg.length != 3 || !"connectors".equals(seg[1]) || store == null) {
            server.print("replay", name, exchange.getRequestURI().getPath(), "-> unknown connector");
            Request.readAll(exchange.getRequestBody());
            PushAPIServer.reply(exchange, seg.length == 3 ? 400 : 404, null, "unknown connector " + name);
            return;
        }
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        int count = 0;
        try {
            while (in.readBoolean()) {
                EmitCommandPushAPI.receiveCommand(in, new Applier(store));
                count++;
            }
        } catch (EOFException e) {
            // the stream ended without its final marker
        } catch (Exception e) {
            server.print("replay", name, "error", String.valueOf(e));
            PushAPIServer.reply(exchange, 400, null, "bad command stream: " + e);
            return;
        }
        Request.readAll(in);
        server.print("replay", name, "end of stream", count + " commands");
        PushAPIServer.reply(exchange, 200, null, "");
    }

    /** Applies one decoded command to a connector's store. */
    private class Applier implements CommandHandler {
        private final ConnectorStore store;

        Applier(ConnectorStore store) {
            this.store = store;
        }

        private void print(String command, String details) {
            server.print("replay", store.name, command, details);
        }

        /** Collects the documents of a command, then hands each to apply. */
        private abstract class Docs implements DocumentListHandler {
            final String command;
            int index;

            Docs(String command) {
                this.command = command;
            }

            abstract void apply(ConnectorStore.StoredDocument doc, int index);

            public DocumentHandler startDocument() {
                final ConnectorStore.StoredDocument[] doc = new ConnectorStore.StoredDocument[1];
                return new DocumentHandler() {
                    public void onUri(String uri) {
                        doc[0] = new ConnectorStore.StoredDocument(uri);
                    }

                    public void onStamp(String stamp) {
                        doc[0].stamp = stamp;
                    }

                    public MetaHandler startMeta() {
                        return new MetaHandler() {
                            public void onMeta(String name, String value) {
                                doc[0].metas.add(new String[] {name, value});
                            }

                            public void endHandler() {
                            }
                        };
                    }

                    public PartContainerHandler startPartContainer() {
                        return new PartContainerHandler() {
                            public PartHandler startPart() {
                                final String[] partName = new String[1];
                                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                return new PartHandler() {
                                    public void onName(String name) {
                                        partName[0] = name;
                                    }

                                    public OutputStream onStream(long length) {
                                        return bytes;
                                    }

                                    public DirectiveHandler startDirective() {
                                        return directives(doc[0], "part_directive:" + partName[0] + ":");
                                    }

                                    public void endHandler() {
                                        doc[0].parts.put(partName[0], bytes.toByteArray());
                                    }
                                };
                            }

                            public void endHandler() {
                            }
                        };
                    }

                    public DirectiveHandler startDirective() {
                        return directives(doc[0], "directive:");
                    }

                    public void endHandler() {
                        apply(doc[0], index++);
                    }
                };
            }

            public void endHandler() {
            }
        }

        private DirectiveHandler directives(final ConnectorStore.StoredDocument doc, final String prefix) {
            return new DirectiveHandler() {
                public void onKeyValue(String key, List<String> values) {
                    doc.directives.put(prefix + key, values);
                }

                public void endHandler() {
                }
            };
        }

        private DocumentListHandler add(final String command) {
            return new Docs(command) {
                void apply(ConnectorStore.StoredDocument doc, int index) {
                    print(command, doc.toString());
                    store.put(doc);
                }
            };
        }

        private DocumentListHandler update(final String command, final String[][] fields, final String[] uris, final String[] stamps) {
            return new Docs(command) {
                void apply(ConnectorStore.StoredDocument doc, int index) {
                    // the metas-only commands carry uri and stamp beside a placeholder document
                    if (uris != null) {
                        ConnectorStore.StoredDocument real = new ConnectorStore.StoredDocument(uris[index]);
                        real.stamp = stamps == null ? null : stamps[index];
                        real.metas.addAll(doc.metas);
                        doc = real;
                    }
                    List<String> f = fields == null || fields[index] == null ? Collections.<String>emptyList() : Arrays.asList(fields[index]);
                    print(command, doc + " fields=" + f);
                    store.update(doc, f);
                }
            };
        }

        public void onPing() {
            print("PING", "");
        }

        public DocumentListHandler onAddDocument() {
            return add("ADD_DOCUMENT");
        }

        public DocumentListHandler onAddDocumentList() {
            return add("ADD_DOCUMENT_LIST");
        }

        public DocumentListHandler onUpdateDocument(String[] fields) {
            return update("UPDATE_DOCUMENT", new String[][] {fields}, null, null);
        }

        public DocumentListHandler onUpdateDocumentMetas(String uri, String stamp) {
            return update("UPDATE_DOCUMENT_METAS", null, new String[] {uri}, new String[] {stamp});
        }

        public DocumentListHandler onUpdateDocumentList(String[][] fields) {
            return update("UPDATE_DOCUMENT_LIST", fields, null, null);
        }

        public DocumentListHandler onUpdateDocumentMetasList(String[] uris, String[] stamps) {
            return update("UPDATE_DOCUMENT_METAS_LIST", null, uris, stamps);
        }

        public void onDeleteDocument(String uri) {
            print("DELETE_DOCUMENT", "uri=" + uri);
            store.delete(uri);
        }

        public void onDeleteDocumentList(String[] uris) {
            print("DELETE_DOCUMENT_LIST_URIS", "uris=" + Arrays.toString(uris));
            for (String uri : uris) store.delete(uri);
        }

        public void onDeleteDocumentList(int[] dids, int[] slices) {
            List<String> uris = new ArrayList<String>();
            for (int did : dids) {
                ConnectorStore.StoredDocument doc = store.byDid(did);
                if (doc != null) uris.add(doc.uri);
            }
            print("DELETE_DOCUMENT_LIST_DIDS", "dids=" + Arrays.toString(dids) + " slices=" + Arrays.toString(slices) + " uris=" + uris);
            for (String uri : uris) store.delete(uri);
        }

        public void onDeleteDocumentRootPath(String rootPath, boolean recursive, boolean clearCache) {
            print("DELETE_DOCUMENTS_ROOT_PATH", "rootPath=" + rootPath + " recursive=" + recursive + " deleted=" + store.deleteRootPath(rootPath, recursive));
        }

        public void onDeleteDocumentsWithPrefix(String prefix, boolean clearCache) {
            print("DELETE_DOCUMENTS_PREFIX", "prefix=" + prefix + " deleted=" + store.deletePrefix(prefix));
        }

        public void onGetDocumentStatus(String uri) {
            ConnectorStore.StoredDocument doc = store.documents.get(uri);
            print("GET_DOCUMENTS_STATUS", "uri=" + uri + " -> " + (doc == null ? "absent" : "stamp=" + doc.stamp));
        }

        public void onGetDocumentStatusList(String[] uris) {
            for (String uri : uris) onGetDocumentStatus(uri);
        }

        public void onSetCheckpoint(String value, String name, boolean sync) {
            print("SET_CHECKPOINT", "name=" + name + " value=" + value + " sync=" + sync + " -> " + store.setCheckpoint(name, value, sync));
        }

        public void onGetCheckpoint(String name) {
            String[] value = store.getCheckpoint(name);
            print("GET_CHECKPOINT", "name=" + name + " -> " + (value == null ? null : value[0]));
        }

        public void onGetCheckpointInfo(String name, boolean showSynchronizedOnly) {
            String[] value = store.getCheckpoint(name);
            print("GET_CHECKPOINT_INFO", "name=" + name + " -> " + (value == null ? null : value[0] + " synchronized=" + value[1]));
        }

        public void onClearCheckpoints(String prefix) {
            print("CLEAR_CHECKPOINTS", "prefix=" + prefix + " cleared=" + store.clearCheckpoints(prefix));
        }

        public void onClearAllCheckpoints() {
            print("CLEAR_ALL_CHECKPOINTS", "cleared=" + store.clearCheckpoints(""));
        }

        public void onEnumerateCheckpointInfo() {
            print("ENUMERATE_CHECKPOINTS_INFO", "-> " + store.checkpoints.keySet());
        }

        public void onSync() {
            store.indexingJob();
            print("SYNC", "");
        }

        public void onSynchronize() {
            store.indexingJob();
            print("SYNCHRONIZE", "-> " + store.serial);
        }

        public void onTriggerIndexingJob() {
            store.indexingJob();
            print("TRIGGER_INDEXING_JOB", "");
        }

        public void onAreDocumentsSearchable(BigInteger serial) {
            print("ARE_DOCUMENTS_SEARCHABLE", "serial=" + serial + " -> " + (serial.longValue() <= store.serial));
        }

        public void onAreDocumentsSearchable(BigInteger serial, boolean timeoutFatal, boolean checkAllSlices) {
            onAreDocumentsSearchable(serial);
        }

        public void onEnumerateSyncedEntries(String rootPath, EnumerationMode mode) {
            List<String> paths = new ArrayList<String>();
            for (ConnectorStore.Entry e : store.entries(rootPath, ConnectorStore.Mode.valueOf(mode.name()))) paths.add(e.path);
            print("ENUMERATE_SYNCED_ENTRIES", "rootPath=" + rootPath + " mode=" + mode + " -> " + paths);
        }

        public void onCountSyncedEntries(String rootPath, EnumerationMode mode) {
            print("COUNT_SYNCED_ENTRIES", "rootPath=" + rootPath + " mode=" + mode + " -> " + store.entries(rootPath, ConnectorStore.Mode.valueOf(mode.name())).size());
        }

        public void onSuggestSyncedEntries(String pattern, int max) {
            print("SUGGEST_SYNCED_ENTRIES", "rootPath=" + pattern + " limit=" + max);
        }

        public void onGetDocumentDidsAndSlices(String[] uris) {
            print("GET_DOCUMENT_DIDS_AND_SLICES", "uris=" + Arrays.toString(uris));
        }

        public void onStartPushSession() {
            print("START_SESSION", "-> " + store.session(server.session()));
        }

        public void onStopPushSession(boolean disconnect) {
            print("STOP_SESSION", "release=" + disconnect);
        }

        public void endHandler() {
        }
    }
}
