package com.dalvaza.papi.helper.utils;

/**
 * XML text helpers.
 */
public class XMLUtil
{
    /** Escapes the characters that XML text and attribute values can't hold as they are. */
    public static String xmlEscape(String text)
    {
        // Escaping never shortens the text, so its length is a lower bound for the capacity.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            // Both quote kinds are escaped so the result fits inside either kind of quoted
            // attribute.
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
