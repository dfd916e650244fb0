/*
 * Base interface shared by every handler in this package; it declares only endHandler.
 */
package com.dalvaza.papi.helper.io.handlers;

public interface IOCallbackHandler {
    
    void endHandler () throws Exception;

}
