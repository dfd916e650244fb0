/*
 * Callback receiving a document's metas as name/value string pairs.
 */
package com.dalvaza.papi.helper.io.handlers;

public interface MetaHandler extends IOCallbackHandler {

	public void onMeta (String name, String value) throws Exception;

}
