/*
 * Records each added document in a static list shared by every instance, then passes it on down
 * the pipe, so tests can read the list after a scan.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIDelegator;
import com.dalvaza.papi.helper.PushAPIException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A Push API pipe that keeps the documents it passes on. */
public class RecordingPushAPI extends PushAPIDelegator {
    /**
     * CopyOnWriteArrayList lets several document threads add at once while a test iterates over a
     * snapshot.
     */
    static final List<Document> documents = new CopyOnWriteArrayList<Document>();

    public RecordingPushAPI(PushAPI papi) {
        super(papi);
    }

    public static PushAPI createPushAPIPlugin(PushAPI papi, String[] keys, String[] values) {
        return new RecordingPushAPI(papi);
    }

    @Override
    public void addDocument(Document document) throws PushAPIException {
        documents.add(document);
        super.addDocument(document);
    }
}
