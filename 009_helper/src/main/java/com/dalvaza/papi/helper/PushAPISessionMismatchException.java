/*
 * Subclass of PushAPIException so callers can catch this case separately; its constructors only
 * forward message and cause.
 */
package com.dalvaza.papi.helper;

public class PushAPISessionMismatchException extends PushAPIException {

  public PushAPISessionMismatchException(String message) {
    super(message);
  }
  public PushAPISessionMismatchException(Throwable cause) {
    super(cause);
  }
  public PushAPISessionMismatchException(String message, Throwable cause) {
    super(message, cause);
  }
}
