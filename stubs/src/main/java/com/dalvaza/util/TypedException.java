/* Stand-in for the host platform's typed exception (the platform's libraries are not available here). */
package com.dalvaza.util;

/** A failure of a platform service, such as a document that its converter can't open. */
public class TypedException extends Exception {
    private static final long serialVersionUID = 1L;

    public TypedException(String message) { super(message); }
    public TypedException(String message, Throwable cause) { super(message, cause); }
}
