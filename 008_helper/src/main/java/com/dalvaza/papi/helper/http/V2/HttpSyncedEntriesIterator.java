/*
 * Walks a server-side iterator over document statuses, named by an id, by sending next, batch and
 * close commands through the connector's process method and turning each status into a synced
 * entry. hasNext reads one entry ahead into a buffer, and next and nextBatch hand that entry out
 * first so it is never lost. When a read returns null, a batch comes back short or a batch call
 * fails, close is sent, and the closed flag then stops any further reads from the server.
 */
package com.dalvaza.papi.helper.http.V2;

import com.dalvaza.papi.helper.DocumentStatus;
import com.dalvaza.papi.helper.SyncedEntriesIterator;
import com.dalvaza.papi.helper.SyncedEntry;
import com.dalvaza.papi.helper.UnknownErrorException;

import java.util.ArrayList;

public class HttpSyncedEntriesIterator implements SyncedEntriesIterator {

    private String id;
    private HttpPushAPI connector;
    /**
     * Set by close even when the close command fails, so close is never sent twice.
     */
    private boolean closed;
    /**
     * Entry already read ahead by hasNext; null when nothing is buffered.
     */
    private SyncedEntry bufferedEntry;

    protected HttpSyncedEntriesIterator(String id, HttpPushAPI connector) {
        this.id = id;
        this.connector = connector;
        this.closed = false;
        this.bufferedEntry = null;
    }

    @Override
    public SyncedEntry next() {
        if (bufferedEntry != null) {
            SyncedEntry result = bufferedEntry;
            bufferedEntry = null;
            return result;
        }

        // A null result is taken as the end, so the server iterator is closed; any close failure
        // is ignored so that next still returns null.
        SyncedEntry result = readNext();
        if (result == null) {
            try {
                this.close();
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * Reads the next entry from the server.
     *
     * @return the next entry, or null when there is none
     */
    protected SyncedEntry readNext() {
        // Once closed, returns null without a server round trip, which is what ends hasNext and
        // next.
        if (closed) {
            return null;
        }
        HTTPCommandResult result = null;
        try {
            HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
            container.addParameter("iteratorID", id);
            result = this.connector.process(HttpPushAPI.METHOD_POST, "next_document_status_collection_iterator", container);

            DocumentStatus gds = Utils.readDocumentStatus(result.getInputStream());
            SyncedEntry indexedEntry = Utils.toSyncedEntry(gds, this);

            result.getInputStream().close();
            return indexedEntry;
        } catch (Exception e) {
            // Wrapped unchecked because the Iterator methods that call this cannot throw checked
            // exceptions; the iterator is not closed here.
            throw new RuntimeException(new UnknownErrorException(e));
        }
    }

    @Override
    public SyncedEntry[] nextBatch(int count) throws UnknownErrorException {
        ArrayList<SyncedEntry> indexedEntries = new ArrayList<SyncedEntry>();
        int realCount;
        if (bufferedEntry != null) {
            indexedEntries.add(bufferedEntry);
            bufferedEntry = null;
            // The buffered entry counts toward the requested total: with count 10 and an entry
            // buffered, only 9 are asked for.
            realCount = count - 1;
        } else {
            realCount = count;
        }
        HTTPCommandResult result = null;
        try {

            HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
            container.addParameter("iteratorID", id);
            container.addParameter("count", "" + realCount);

            result = this.connector.process(HttpPushAPI.METHOD_POST, "next_batch_document_status_collection_iterator", container);

            DocumentStatus[] gdses = Utils.readDocumentStatusList(result.getInputStream());
            indexedEntries.addAll(Utils.toSyncedEntries(gdses, this));

            // A batch shorter than requested is treated as the end of the collection; asking for
            // 10 and getting 7 closes the iterator.
            if (indexedEntries.size() < count) {
                this.close();
            }

            return indexedEntries.toArray(new SyncedEntry[indexedEntries.size()]);
        } catch (Exception e) {
            this.close();
            throw new UnknownErrorException(e);
        } finally {
            try {
                if (result != null) {
                    result.getInputStream().close();
                }
            } catch (Exception ex) {
                throw new UnknownErrorException(ex);
            }
        }
    }

    @Override
    public void close() throws UnknownErrorException {
        if (this.closed == true) {
            return;
        }
        try {
            HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
            container.addParameter("iteratorID", id);
            HTTPCommandResult result = this.connector.process(HttpPushAPI.METHOD_POST, "close_document_status_collection_iterator", container);
            result.getInputStream().close();
        } catch (Exception e) {
            throw new UnknownErrorException(e);
        } finally {
            // In finally so that a failed close still marks the iterator closed.
            closed = true;
        }
    }

    @Override
    public boolean hasNext() {
        if (bufferedEntry != null) {
            return true;
        }
        // Takes one entry from the server; the following next or nextBatch returns it before
        // reading more.
        bufferedEntry = readNext();
        if (bufferedEntry != null) {
            return true;
        }
        try {
            this.close();
        } catch (Exception ex) {
        }
        return false;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
