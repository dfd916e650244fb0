/*
 * Walks a server-side collection of document statuses, identified by an iterator id, and turns
 * them into SyncedEntry objects. It fetches entries one at a time or in batches through the
 * HttpPushAPI connector, and Utils parses each response. hasNext reads one entry ahead into
 * bufferedEntry, and both next and nextBatch hand that buffered entry out first, so an entry read
 * ahead is not lost. Reaching the end, getting a short batch or failing a batch closes the server
 * iterator. After that, the closed flag makes readNext return null and makes close do nothing.
 */
package com.dalvaza.papi.helper.http.V2;

import com.dalvaza.papi.helper.SyncedEntriesIterator;
import com.dalvaza.papi.helper.SyncedEntry;
import com.dalvaza.papi.helper.UnknownErrorException;

import java.util.ArrayList;

/**
 * Iterates over synced entries obtained through HTTP.
 */
public class HttpSyncedEntriesIterator implements SyncedEntriesIterator {

    /**
     * Server-side iterator id, sent as the iteratorID parameter of every request this class makes.
     */
    private String id;
    private HttpPushAPI connector;
    /**
     * Becomes true once close has run, even if the close request failed, so no later call sends
     * another request for this id.
     */
    private boolean closed;
    /**
     * Entry read ahead by hasNext and not yet handed out; null when nothing is buffered.
     */
    private SyncedEntry bufferedEntry;

    protected HttpSyncedEntriesIterator(String id, HttpPushAPI connector)
    {
        this.id = id;
        this.connector = connector;
        closed = false;
        bufferedEntry = null;
    }

    /** {@inheritDoc} */
    public SyncedEntry next()
    {
        if (bufferedEntry != null)
        {
            SyncedEntry result = bufferedEntry;
            bufferedEntry = null;
            return result;
        }

        SyncedEntry result = readNext();
        // A null result means the server had no more entries; the iterator is closed, and close
        // errors are ignored.
        if (result == null)
        {
            try { this.close(); } catch (Exception e2) {}
        }
        return result;
    }

    /**
     * Obtains the next entry available on the server side, or null when there is none; a failure is
     * thrown unchecked.
     * The connection may be closed after this return. Thus, do not forget to close the iterator if it is not
     * properly closed.
     */
    protected SyncedEntry readNext()
    {
        if (closed)
        {
            return null;
        }
        HTTPCommandResult result = null;
        try
        {
            HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
            container.addParameter("iteratorID",id);
            result = connector.process(1,
                    "next_document_status_collection_iterator", container);
            // readDocumentStatus yields null when the response holds a null element, and
            // toSyncedEntry passes that null on as the end-of-data marker.
            SyncedEntry indexedEntry = Utils.toSyncedEntry(Utils.readDocumentStatus(result.getInputStream()), this);
            result.getInputStream().close();
            return indexedEntry;
        }
        catch (Exception e)
        {
            // Wrapped unchecked so that next and hasNext, which declare no checked exceptions, can
            // let the failure propagate.
            throw new RuntimeException(new UnknownErrorException(e));
        }
    }

    /** {@inheritDoc} */
    public SyncedEntry[] nextBatch(int count) throws UnknownErrorException
    {
        ArrayList<SyncedEntry> indexedEntries = new ArrayList<SyncedEntry> ();
        int realCount;

        // The buffered entry counts toward count, so one fewer is asked of the server: with count
        // 10 and an entry buffered, realCount is 9.
        if (bufferedEntry != null)
        {
            indexedEntries.add(bufferedEntry);
            bufferedEntry = null;
            realCount = count - 1;
        }
        else
        {
            realCount = count;
        }

        HTTPCommandResult result = null;
        try
        {
            HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
            container.addParameter("iteratorID",id);
            container.addParameter("count",""+realCount);
            result = connector.process(1,
                    "next_batch_document_status_collection_iterator", container);
            indexedEntries.addAll(Utils.toSyncedEntries(Utils.readDocumentStatusList(
                    result.getInputStream()), this));
            // A batch smaller than asked means the server has no more: with count 10, one buffered
            // entry and 5 returned, 6 are collected and the iterator closes.
            if (indexedEntries.size() < count)
            {
                close();
            }
            return indexedEntries.toArray(new SyncedEntry[indexedEntries.size()]);
        }
        catch (Exception e)
        {
            // A failed batch closes the server iterator before the error is rethrown.
            close();
            throw new UnknownErrorException(e);
        }
        finally
        {
            if (result != null)
            {
                try
                {
                    // The response stream is closed on both the success and the failure path, and
                    // a failure while closing it is thrown as UnknownErrorException.
                    result.getInputStream().close();
                }
                catch (Exception e2)
                {
                    throw new UnknownErrorException(e2);
                }
            }
        }
    }

    /** {@inheritDoc} */
    public void close() throws UnknownErrorException
    {
        if (closed)
        {
            return;
        }
        try
        {
            HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
            container.addParameter("iteratorID",id);
            HTTPCommandResult result = connector.process(1,
                    "close_document_status_collection_iterator", container);
            result.getInputStream().close();
        }
        catch (Exception e)
        {
            throw new UnknownErrorException(e);
        }
        finally
        {
            closed = true;
        }
    }

    /** {@inheritDoc} */
    public boolean hasNext()
    {
        if (bufferedEntry != null)
        {
            return true;
        }
        // Reads ahead; the entry stays buffered until next or nextBatch takes it, so repeated
        // hasNext calls fetch only once.
        bufferedEntry = readNext();
        if (bufferedEntry != null)
        {
            return true;
        }
        // No entry is left: the server iterator is closed and close errors are ignored, so hasNext
        // just answers false.
        try { this.close(); } catch (Exception e2) {}
        return false;
    }

    /** Not supported **/
    public void remove() 
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
