/*
 * Gives trace-pipe errors their own PushAPIException subtype that carries only a message.
 */
package com.dalvaza.papi.helper.pipe.trace;

import com.dalvaza.papi.helper.PushAPIException;

public class TraceException extends PushAPIException {

  private static final long serialVersionUID = 5926878970287589868L;

  public TraceException(String string) {
    super(string);
  }

}
