/*
 * Subclass of PushAPIException; PushAPISession.open catches it and returns without error, leaving
 * its opened flag unchanged.
 */
package com.dalvaza.papi.helper;

public class PushAPISessionExistsException extends PushAPIException {

  public PushAPISessionExistsException(String message) {
    super(message);
  }
  public PushAPISessionExistsException(Throwable cause) {
    super(cause);
  }
  public PushAPISessionExistsException(String message, Throwable cause) {
    super(message, cause);
  }
}
