/*
 * Checked exception for push API operations, built from a message, a cause, or both.
 */
package com.dalvaza.papi.helper;

public class PushAPIException extends Exception {
  public PushAPIException(String message) {
        super(message);
    }

  public PushAPIException(Throwable cause) {
    super(cause);
  }

  public PushAPIException(String message, Throwable cause) {
    super(message, cause);
  }
}
