/*
 * Subclass of PushAPIException so callers can catch this case separately; its constructors only
 * forward message and cause.
 */
package com.dalvaza.papi.helper;

public class PushAPISessionNotFoundException extends PushAPIException {
  public PushAPISessionNotFoundException(String message) {
    super(message);
  }
  public PushAPISessionNotFoundException(Throwable cause) {
    super(cause);
  }
  public PushAPISessionNotFoundException(String message, Throwable cause) {
    super(message, cause);
  }
}
