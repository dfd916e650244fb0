/*
 * Handler for a list of documents; each startDocument opens the next one.
 */
package com.dalvaza.papi.helper.io.handlers;

public interface DocumentListHandler extends IOCallbackHandler {

	public DocumentHandler startDocument () throws Exception;
	
}
