/* Stand-in for the maker's HTML parser library (not available here); parsing is done by jsoup. */
package com.dalvaza.xhtml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeVisitor;

/** Parses an HTML page and hands its tags and text to an {@link HTMLSaxInterface}, in document order. */
public class HTMLParser {
    /**
     * @param bytes the page
     * @param encoding its charset; empty (or null) to take it from the page's meta tag, else UTF-8
     */
    public void parse(byte[] bytes, String encoding, final HTMLSaxInterface handler) throws IOException {
        String charset = (encoding == null || encoding.isEmpty()) ? null : encoding;
        Element doc = Jsoup.parse(new ByteArrayInputStream(bytes), charset, "");
        doc.traverse(new NodeVisitor() {
            @Override
            public void head(Node node, int depth) {
                if (node instanceof Element)
                    handler.open(tag((Element) node));
                else if (node instanceof TextNode)
                    handler.text(((TextNode) node).getWholeText());
            }

            @Override
            public void tail(Node node, int depth) {
                if (node instanceof Element)
                    handler.close(tag((Element) node));
            }
        });
    }

    private static HTMLTag tag(Element element) {
        Map<String, String> attributes = new LinkedHashMap<>();
        for (Attribute a : element.attributes())
            attributes.put(a.getKey(), a.getValue());
        return new HTMLTag(element.tagName(), attributes);
    }
}
