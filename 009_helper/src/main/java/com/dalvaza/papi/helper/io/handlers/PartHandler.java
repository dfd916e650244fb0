/*
 * Per-part callback for the name and the content stream, plus a nested directive handler for that
 * part.
 */
package com.dalvaza.papi.helper.io.handlers;

import java.io.IOException;
import java.io.OutputStream;

public interface PartHandler extends IOCallbackHandler {

	public void onName (String name) throws Exception;
	/**
	 * The implementation returns the OutputStream that the part's content, of the given length, is
	 * written into.
	 */
	public OutputStream onStream (long length) throws IOException, Exception;
	public DirectiveHandler startDirective () throws Exception;

}
