package com.dalvaza.papi.helper.http.V2;

import java.io.InputStream;

/**
 * Represents a command result to be received from the server.
 * Class used internally by the HttpPushAPI for processing messages received from the server.
 *
 */
class HTTPCommandResult {

    /**
     * The stream is held as given. Reading and closing it is up to the caller.
     */
    HTTPCommandResult(InputStream is) {
        is_ = is;
    }

    private InputStream is_;

    // Internal methods
    InputStream getInputStream() {
        return is_;
    }
}
