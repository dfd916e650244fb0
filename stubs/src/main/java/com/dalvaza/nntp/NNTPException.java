/* Stand-in for the maker's NNTP client library (not available here); the protocol work is done by commons-net. */
package com.dalvaza.nntp;

/** Raised when the news server can't be reached or answers with an error. */
public class NNTPException extends Exception {
    public NNTPException(String message) { super(message); }
    public NNTPException(String message, Throwable cause) { super(message, cause); }
}
