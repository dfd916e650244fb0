/* Stand-in for the platform's utility library. */
package com.dalvaza.util;

/** An exception of the platform's libraries. */
public class TypedException extends Exception {
    public TypedException(String message) {
        super(message);
    }

    public TypedException(String message, Throwable cause) {
        super(message, cause);
    }
}
