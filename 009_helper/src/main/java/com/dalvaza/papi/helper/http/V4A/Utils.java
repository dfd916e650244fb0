/*
 * Converts between the helper's Document model and the V4A protocol buffer messages, and maps
 * checkpoint, synced-entry and enumeration-mode values between the two sides. toMsg walks a
 * document in a fixed order. It opens one content stream per part, then copies the URI, stamp,
 * escaped meta names, directives and part bytes into a DocumentMsg builder, and closes every
 * opened stream in a finally block. Failures on single items are collected in one
 * DocumentsPushAPIException, so a bad meta or part name does not stop the rest from being
 * examined, and the builder is returned only when nothing was collected. The other helpers are
 * one-pass conversions that build fresh lists from message lists.
 */
package com.dalvaza.papi.helper.http.V4A;

import com.dalvaza.papi.helper.CheckpointInfo;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.DocumentsPushAPIException;
import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.KeyValuesContainer;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.SyncedEntry;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.DirectivesMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.DocumentMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.EnumerationModeMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.MetaContainerMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.MetaMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.PartContainerMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.PartMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.SetCheckpointMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.StringListMsg;
import com.dalvaza.papi.helper.V4A.message.PushAPIMsg.SyncedEntryMsg;
import com.dalvaza.papi.helper.http.V3.HttpSender;
import com.dalvaza.papi.helper.stream.ContentInputStream;
import com.dalvaza.papi.helper.stream.ContentStreamSafe;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class Utils {

    /**
     * Builds the message for one document. It throws the collected exception if any meta name,
     * part name or content read failed, and returns null when the part streams could not be
     * opened.
     */
    static PushAPIMsg.DocumentMsg.Builder toMsg(final Document doc) throws DocumentsPushAPIException {
        PushAPIMsg.DocumentMsg.Builder dmb = PushAPIMsg.DocumentMsg.newBuilder();

        // Acts as an error collector rather than being thrown at once: each failure is added and
        // processing moves on.
        DocumentsPushAPIException ex = new DocumentsPushAPIException("addDocumentList errors");
        List<ContentInputStream> contentInputStreams = new ArrayList<>(); // streams opened for this document, closed at the end

        try {

            List<Part> parts = null;
            ContentInputStream[] csis = null;

            // Parts are extracted only when the container list is non-empty, so parts and csis
            // stay null for a document without parts and the part loop below is skipped.
            if (doc.getPartContainer().getList() != null && !doc.getPartContainer().getList().isEmpty()) {
                parts = extractParts(doc);

                try {
                    csis = extractStreams(parts);
                } catch (IOException e) {
                    ex.add(doc, e, false);
                }

                // Reached when extractStreams threw. The method returns null at once and the
                // recorded exception is not thrown to the caller; the finally block still runs,
                // with no streams registered.
                if (csis == null) {
                    return null;
                }

                // Registering the streams here lets the finally block close them on every path
                // below, including a failed content read.
                Collections.addAll(contentInputStreams, csis);
            }

            dmb.setUri(doc.getUri());
            // The stamp is optional, and a null stamp leaves the message field unset.
            if (doc.getStamp() != null) {
                dmb.setStampInner(doc.getStamp());
            }
            MetaContainerMsg.Builder mcb = PushAPIMsg.MetaContainerMsg.newBuilder();
            for (Meta m : doc.getMetaContainer()) {
                // A meta whose name fails escaping is left out of the message and its error
                // recorded, while the remaining metas are still added.
                try {
                    String name = HttpSender.escapeName(m.getName());
                    MetaMsg metaMsg = PushAPIMsg.MetaMsg.newBuilder()
                            .setName(name)
                            .setValue(m.getValue()).build();
                    mcb.addMetas(metaMsg);
                } catch (PushAPIException e) {
                    ex.add(doc, e, false);
                }
            }

            dmb.setMs(mcb.build());

            DirectivesMsg.Builder directiveBuilder = DirectivesMsg.newBuilder();
            KeyValuesContainer<String, String> dc = doc.getDirectiveContainer();
            // A directive key is kept only if at least one of its values is non-null, and then only
            // its non-null values are stored; repeated puts on the same key just overwrite
            // it.
            for (Map.Entry<String, List<String>> entry : dc) {
                for (String item : entry.getValue()) {
                    if (item != null) {
                        directiveBuilder.putContainer(entry.getKey(), StringListMsg.newBuilder().addAllValues(entry.getValue().stream().filter(Objects::nonNull).collect(Collectors.toList())).build());
                    }
                }
            }
            dmb.setDirectives(directiveBuilder.build());

            PartContainerMsg.Builder builder = PartContainerMsg.newBuilder();
            if (parts != null) {
                // csis was built from this same parts list, so index j pairs each part with its
                // own stream.
                for (int j = 0; j < parts.size(); j++) {
                    Part p = parts.get(j);

                    PartMsg.Builder partBuilder = PartMsg.newBuilder();

                    ContentInputStream csi = csis[j];
                    // A part with no stream gets neither a name nor content, only its directives.
                    if (csi != null) {
                        try {
                            String name = HttpSender.escapeName(p.getName());
                            partBuilder.setName(name);
                        } catch (PushAPIException e) {
                            ex.add(doc, e, false);
                        }

                        // Reads the whole part content into memory; an IOException here goes to
                        // the outer catch, which records it as a document error.
                        ByteString bytes = ByteString.readFrom(csi.getStreamReference());
                        partBuilder.setPart(bytes);
                    }

                    // Part directives follow the same rule as document directives: keys whose
                    // values are all null are dropped.
                    KeyValuesContainer<String, String> pdc = p.getDirectiveContainer();
                    DirectivesMsg.Builder partDirectivesBuilder = DirectivesMsg.newBuilder();
                    for (Map.Entry<String, List<String>> entry : pdc) {
                        for (String p_val : entry.getValue()) {
                            if (p_val != null) {
                                partDirectivesBuilder.putContainer(entry.getKey(), StringListMsg.newBuilder().addAllValues(entry.getValue().stream().filter(Objects::nonNull).collect(Collectors.toList())).build());
                            }
                        }
                    }
                    partBuilder.setDirectives(partDirectivesBuilder.build());

                    builder.addParts(partBuilder.build());
                }
            }
            dmb.setPc(builder.build());
        } catch (IOException e) {
            ex.add(doc, e, false);
        } finally {
            // Runs on every exit, including the early null return. closeStreams swallows close
            // errors, so they cannot replace an exception already in flight.
            Utils.closeStreams(contentInputStreams.toArray(new ContentInputStream[0]));
        }

        // Any collected error discards the whole builder, so a partly converted document is never
        // returned.
        if (ex.size() != 0) {
            throw ex;
        }

        return dmb;
    }

    /**
     * Rebuilds a Document from its message, the reverse of toMsg, copying back directives, metas,
     * and parts with their bytes and directives. The stamp is copied unconditionally, whereas
     * toMsg sets it only when non-null.
     */
    private static Document fromMsg(DocumentMsg msg) {
        Document document = new Document(msg.getUri());
        document.setStamp(msg.getStampInner());

        msg.getDirectives().getContainerMap().forEach((s, listMsg) -> document.setCustomDirectives(s, listMsg.getValuesList()));
        msg.getMs().getMetasList().forEach(metaMsg -> document.addMeta(metaMsg.getName(), metaMsg.getValue()));
        msg.getPc().getPartsList().forEach(partMsg -> {
            Part part = new Part(partMsg.getName(), partMsg.getPart().toByteArray());
            partMsg.getDirectives().getContainerMap().forEach((s, listMsg) -> part.addCustomDirectives(s, listMsg.getValuesList()));
            document.addPart(part);
        });

        return document;
    }

    /**
     * Closes each non-null stream and ignores close failures, so one failing stream does not leave
     * the later ones open.
     */
    private static void closeStreams(ContentInputStream[] csis) {
        for (ContentInputStream ci : csis) {
            if(ci != null) {
                try {
                    ci.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
    }

    /**
     * Opens one stream per part in list order. If opening throws, the exception propagates and
     * toMsg records it.
     */
    private static ContentInputStream[] extractStreams(List<Part> parts) throws IOException {
        ContentInputStream[] streams = new ContentInputStream[parts.size()];
        for (int i = 0; i < parts.size(); i++) {
            Part part = parts.get(i);
            ContentStreamSafe contentStreamSafe = part.getContentStreamSafe();
            streams[i] = contentStreamSafe.getContentInputStream();
        }
        return streams;
    }

    /**
     * Copies the container into a list so parts can be addressed by index alongside the stream
     * array.
     */
    private static List<Part> extractParts(Document d) {
        List<Part> parts = new ArrayList<Part>();        // hold the list of parts of this document.
        for (Part p : d.getPartContainer()) {
            parts.add(p);
        }
        return parts;
    }

    /**
     * Converts eagerly into a new list, so an empty message list yields an empty result.
     */
    public static Iterable<CheckpointInfo> packCheckpoints(List<SetCheckpointMsg> checkpointsList) {
        List<CheckpointInfo> result = new ArrayList<>();
        checkpointsList.forEach(msg -> result.add(packCheckpoint(msg)));
        return result;
    }

    /**
     * The last constructor argument is always null here, since the message supplies only name,
     * value and sync.
     */
    static CheckpointInfo packCheckpoint(SetCheckpointMsg msg) {
        return new CheckpointInfo(msg.getName(), msg.getValue(), msg.getSync(), null);
    }

    /**
     * Only these four modes are mapped. Any other value throws IllegalArgumentException, and a
     * null mode makes the switch throw NullPointerException.
     */
    static EnumerationModeMsg convertMode(EnumerationMode mode) {
        switch (mode) {
            case NOT_RECURSIVE_FOLDERS:
                return EnumerationModeMsg.NOT_RECURSIVE_FOLDERS;
            case NOT_RECURSIVE_DOCUMENTS:
                return EnumerationModeMsg.NOT_RECURSIVE_DOCUMENTS;
            case NOT_RECURSIVE_ALL:
                return  EnumerationModeMsg.NOT_RECURSIVE_ALL;
            case RECURSIVE_DOCUMENTS:
                return  EnumerationModeMsg.RECURSIVE_DOCUMENTS;
            default:
                throw new IllegalArgumentException("Unsupported EnumerationMode " + mode);
        }
    }

    /**
     * Eager conversion into a fresh list, with one entry per message in the same order.
     */
    static Iterable<SyncedEntry> toSyncedEntries(List<SyncedEntryMsg> entriesList) {
        List<SyncedEntry> result = new ArrayList<>();
        entriesList.forEach(syncedEntryMsg -> result.add(toSyncedEntry(syncedEntryMsg)));
        return result;
    }

    private static SyncedEntry toSyncedEntry(SyncedEntryMsg entry) {
        return new SyncedEntry(entry.getName(), entry.getStamp(), entry.getIsDirectory(), null);
    }
}
