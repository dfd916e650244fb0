/*
 * Turns a server response, one entry per line, into SyncedEntry objects that can be taken singly
 * through hasNext and next or in groups through nextBatch. Both paths read lines through
 * readStream and share a one-entry lookahead, so an entry that hasNext reads early is handed out
 * by whichever call comes next. When the end of the stream is reached, the reader is closed and
 * later calls find nothing.
 */
package com.dalvaza.papi.helper.http.V3;

import com.dalvaza.papi.helper.SyncedEntriesIterator;
import com.dalvaza.papi.helper.SyncedEntry;
import com.dalvaza.papi.helper.UnknownErrorException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;

public class HttpSyncedEntriesIterator implements SyncedEntriesIterator {
    /**
     * Constructor
     * @param stream the stream returned by the HTTP Server
     */
    protected HttpSyncedEntriesIterator(InputStream stream) throws Exception {
        // The response bytes are decoded as UTF-8 before any line is read.
        this.stream = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        this.bufferedEntry = null;
        this.closed = false;
    }

    public void close() throws UnknownErrorException {
        // Closing a second time does nothing, and closed is set only after a successful close, so
        // a failed close can be tried again.
        if (closed) {
            return;
        }
        try {
            stream.close();
            closed = true;
        } catch (Exception e) {
            throw new UnknownErrorException(e);
        }
    }

    // Read line, produces a SyncedEntry
    private SyncedEntry readStream() throws IOException {
        String path, stamp;
        int pos;
        // Read a line
        String line = stream.readLine();
        if (line == null) {
            return null;
        }
        // The path starts after the kind character and a space, and ends at the next space. For
        // example, "X a%2Fb 123" gives a non-folder with path "a/b" and a stamp built from "123".
        pos = line.indexOf(" ", 2 /*strlen "F "*/);
        boolean isFolder = line.charAt(0) == 'F';
        path = line.substring(2, pos);
        path = URLDecoder.decode(path, "UTF-8");
        stamp = null;
        if (!isFolder) {
            // The stamp is everything after that space, so it may itself contain spaces.
            stamp = HttpPushAPI.escape(line.substring(pos + 1));
        }
        return new SyncedEntry(path, stamp, isFolder, this);
    }

    public SyncedEntry[] nextBatch(int maxElems) throws UnknownErrorException {
        if (closed) {
            return null;
        }
        if (maxElems == 0) {
            return new SyncedEntry[0];
        }
        ArrayList<SyncedEntry> result = new ArrayList<SyncedEntry>();
        int index = 0;
        // The entry that hasNext read early counts toward maxElems, so it is neither lost nor
        // returned twice.
        if (bufferedEntry != null) {
            result.add(bufferedEntry);
            bufferedEntry = null;
            index++;
        }
        try {
            while (index < maxElems) {
                SyncedEntry tmp = readStream();
                if (tmp == null) {
                    // Once the stream is exhausted, this call returns what it gathered, and every
                    // later nextBatch returns null instead of an empty array.
                    close();
                    break;
                }
                result.add(tmp);
                index++;
            }
            return result.toArray(new SyncedEntry[result.size()]);
        } catch (Exception e) {
            throw new UnknownErrorException(e);
        }
    }

    public boolean hasNext() {
        // If a value is already buffered, return true
        if (closed) {
            return false;
        }
        if (bufferedEntry != null) {
            return true;
        }
        try {
            // Else, try to read from stream
            bufferedEntry = readStream();
            // If it is null, it's the last value
            if (bufferedEntry != null) {
                return true;
            }
            close();
            return false;
        } catch (Exception e) {
            // A read or parse failure is reported to the caller; the reader is marked closed without
            // being closed.
            closed = true;
            throw new RuntimeException(e);
        }
    }

    public SyncedEntry next() {
        // At the end of the stream this returns null and does not throw, and a read failure comes
        // up as the RuntimeException thrown by hasNext.
        hasNext();
        SyncedEntry result = bufferedEntry;
        bufferedEntry = null;
        return result;
    }

    public void remove() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    protected void finalize() throws Throwable {
        // This closes the reader if the caller never did.
        close();
        super.finalize();
    }

    // Private attributes
    private BufferedReader stream;
    /**
     * This entry was read by hasNext but not yet returned, and it is cleared as soon as next or
     * nextBatch hands it out.
     */
    private SyncedEntry bufferedEntry;
    private boolean closed;
}
