/*
 * A checked exception that carries only a caller-supplied message.
 */
package com.dalvaza.papi.framework.connectors;

public class UserNotAllowedException extends Exception {
  public UserNotAllowedException(final String msg) {
      super(msg);
  }
}
