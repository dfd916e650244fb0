/* Stand-in for the maker's HTML parser: a plain tag scanner (comments, scripts and styles skipped). */
package com.dalvaza.xhtml;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the tags of a page and hands each opening and closing tag, and the text between them, to the handler in order. */
public class HTMLParser {
    private static final Pattern TAG = Pattern.compile("<!--.*?-->|<(script|style)\\b.*?</\\1\\s*>|<(/?)([A-Za-z][A-Za-z0-9]*)((?:[^>\"']|\"[^\"]*\"|'[^']*')*)>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR = Pattern.compile("([A-Za-z_:][-A-Za-z0-9_:.]*)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+)))?");

    /** Parses bytes in the encoding enc (empty or unknown: UTF-8). */
    public void parse(byte[] bytes, String enc, HTMLSaxInterface handler) {
        Charset cs = StandardCharsets.UTF_8;
        if (enc != null && !enc.isEmpty() && Charset.isSupported(enc)) {
            cs = Charset.forName(enc);
        }
        String page = new String(bytes, cs);
        Matcher m = TAG.matcher(page);
        int end = 0;
        while (m.find()) {
            if (m.start() > end) {
                handler.text(page.substring(end, m.start()));
            }
            end = m.end();
            if (m.group(3) == null) {
                continue;
            }
            Map<String, String> attributes = new HashMap<String, String>();
            Matcher a = ATTR.matcher(m.group(4));
            while (a.find()) {
                String v = a.group(2) != null ? a.group(2) : a.group(3) != null ? a.group(3) : a.group(4);
                attributes.put(a.group(1).toLowerCase(), v != null ? v.replace("&amp;", "&") : "");
            }
            HTMLTag tag = new HTMLTag(m.group(3), attributes);
            if (m.group(2).isEmpty()) {
                handler.open(tag);
            } else {
                handler.close(tag);
            }
        }
        if (end < page.length()) {
            handler.text(page.substring(end));
        }
    }
}
