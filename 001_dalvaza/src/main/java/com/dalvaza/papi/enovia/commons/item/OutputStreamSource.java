/*
 * Writes its content into the given stream; any exception propagates.
 */
package com.dalvaza.papi.enovia.commons.item;

import java.io.OutputStream;

public interface OutputStreamSource {
    public void writeTo(OutputStream outputStream) throws Exception;
}
