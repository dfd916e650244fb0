/*
 * Callback for key/value directives, where one key may carry several values.
 */
package com.dalvaza.papi.helper.io.handlers;

import java.util.List;

public interface DirectiveHandler extends IOCallbackHandler {

	public void onKeyValue (String key, List<String> values) throws Exception;

}
