/*
 * Per-document callback receiving the URI and stamp, and opening child handlers for metas, parts
 * and directives.
 */
package com.dalvaza.papi.helper.io.handlers;

public interface DocumentHandler extends IOCallbackHandler {
	
	public void onUri (String uri) throws Exception;
	public void onStamp (String stamp) throws Exception;
	public MetaHandler startMeta () throws Exception;
	public PartContainerHandler startPartContainer () throws Exception;
	public DirectiveHandler startDirective () throws Exception;

}
