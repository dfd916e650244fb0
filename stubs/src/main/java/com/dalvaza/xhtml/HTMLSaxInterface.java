/* Stand-in for the maker's HTML parser: receives the tags of a page as they are read. */
package com.dalvaza.xhtml;

public interface HTMLSaxInterface {
    void open(HTMLTag tag);

    void close(HTMLTag tag);

    void text(String text);
}
