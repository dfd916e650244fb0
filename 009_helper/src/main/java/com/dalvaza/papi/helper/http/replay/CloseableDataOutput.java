/*
 * Combines DataOutput with Closeable so one value can be both written to and closed.
 */
package com.dalvaza.papi.helper.http.replay;

import java.io.Closeable;
import java.io.DataOutput;

public interface CloseableDataOutput extends DataOutput, Closeable, AutoCloseable {
}
