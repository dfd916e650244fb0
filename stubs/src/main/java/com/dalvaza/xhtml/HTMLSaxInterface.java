/* Stand-in for the maker's HTML parser library (not available here). */
package com.dalvaza.xhtml;

/** Receives the events of {@link HTMLParser#parse}: tags opened and closed, and text, in document order. */
public interface HTMLSaxInterface {
    void open(HTMLTag tag);

    void close(HTMLTag tag);

    void text(String text);
}
