/*
 * Handler for a part container; each startPart opens another part.
 */
package com.dalvaza.papi.helper.io.handlers;

public interface PartContainerHandler extends IOCallbackHandler {

	public PartHandler startPart () throws Exception;

}
