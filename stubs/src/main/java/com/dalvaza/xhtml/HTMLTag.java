/* Stand-in for the maker's HTML parser: one tag, with the parser's numeric tag and attribute ids. */
package com.dalvaza.xhtml;

import java.util.HashMap;
import java.util.Map;

/** A tag; tagId and the attribute ids are this parser's own numbers (-1 for a name it does not know). */
public class HTMLTag {
    /** Tag ids: a 12, area 37, frame 61, link 63, iframe 88, layer 97. */
    static final Map<String, Integer> TAGS = new HashMap<String, Integer>();
    static {
        TAGS.put("a", 12);
        TAGS.put("area", 37);
        TAGS.put("frame", 61);
        TAGS.put("link", 63);
        TAGS.put("iframe", 88);
        TAGS.put("layer", 97);
    }

    public final String name;
    public final int tagId;
    protected final Map<String, String> attributes;

    public HTMLTag(String name, Map<String, String> attributes) {
        this.name = name.toLowerCase();
        Integer id = TAGS.get(this.name);
        this.tagId = id != null ? id : -1;
        this.attributes = attributes;
    }

    /** Attribute ids: href 9, src 35. */
    static String attributeName(int id) {
        return id == 9 ? "href" : id == 35 ? "src" : null;
    }

    /** The value of the attribute with that id, or null. */
    public String attrValueById(int id) {
        String n = attributeName(id);
        return n != null ? attributes.get(n) : null;
    }

    public String attrValue(String name) {
        return attributes.get(name.toLowerCase());
    }
}
