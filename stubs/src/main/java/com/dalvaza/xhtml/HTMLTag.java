/* Stand-in for the maker's HTML parser library (not available here). */
package com.dalvaza.xhtml;

import java.util.HashMap;
import java.util.Map;

/**
 * A tag seen by the parser, named by numeric ids: the tags that carry a link in HREF (A, AREA, LINK) or in
 * SRC (FRAME, IFRAME, IMG), and those two attributes. Other tags and attributes have the id -1.
 */
public class HTMLTag {
    public static final int A = 12, AREA = 37, LINK = 63, FRAME = 61, IFRAME = 88, IMG = 97;
    public static final int HREF = 9, SRC = 35;

    private static final Map<String, Integer> TAG_IDS = new HashMap<>();
    private static final Map<String, Integer> ATTR_IDS = new HashMap<>();
    static {
        TAG_IDS.put("a", A);
        TAG_IDS.put("area", AREA);
        TAG_IDS.put("link", LINK);
        TAG_IDS.put("frame", FRAME);
        TAG_IDS.put("iframe", IFRAME);
        TAG_IDS.put("img", IMG);
        ATTR_IDS.put("href", HREF);
        ATTR_IDS.put("src", SRC);
    }

    /** The tag's id, -1 for a tag without one. */
    public final int tagId;
    private final Map<Integer, String> attrs = new HashMap<>();

    HTMLTag(String name, Map<String, String> attributes) {
        this.tagId = TAG_IDS.getOrDefault(name.toLowerCase(), -1);
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            Integer id = ATTR_IDS.get(e.getKey().toLowerCase());
            if (id != null)
                attrs.put(id, e.getValue());
        }
    }

    /** The value of the attribute with this id, or null when the tag doesn't have it. */
    public String attrValueById(int attrId) {
        return attrs.get(attrId);
    }
}
