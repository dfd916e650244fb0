/*
 * Declares increment-and-read operations, one taking an int delta.
 */
package com.dalvaza.papi.enovia.commons.ctx;

public interface DocumentPushCounter {

	public long incAndGetDocumentPushCounter();

	public long incAndGetDocumentPushCounter(int delta);
}
