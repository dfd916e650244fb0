/* Stand-in for the platform's MIME detection library. */
package com.dalvaza.mimedetect;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** MIME types from file name extensions, and back. */
public class MIMETools {
    private static final Map<String, String> MIMES = new HashMap<String, String>();
    private static final Map<String, String> EXTENSIONS = new HashMap<String, String>();

    private static void add(String extension, String mime) {
        MIMES.put(extension, mime);
        if (!EXTENSIONS.containsKey(mime)) EXTENSIONS.put(mime, extension);
    }

    static {
        add("txt", "text/plain");
        add("html", "text/html");
        add("htm", "text/html");
        add("xml", "text/xml");
        add("csv", "text/csv");
        add("json", "application/json");
        add("pdf", "application/pdf");
        add("zip", "application/zip");
        add("doc", "application/msword");
        add("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        add("xls", "application/vnd.ms-excel");
        add("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        add("ppt", "application/vnd.ms-powerpoint");
        add("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        add("jpg", "image/jpeg");
        add("jpeg", "image/jpeg");
        add("png", "image/png");
        add("gif", "image/gif");
    }

    /** The MIME type of a file name, from its extension; null when unknown. */
    public static String getFilenameMime(String filename) {
        if (filename == null) return null;
        int dot = filename.lastIndexOf('.');
        int slash = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
        if (dot > slash) {
            String mime = MIMES.get(filename.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (mime != null) return mime;
        }
        return URLConnection.getFileNameMap().getContentTypeFor(filename);
    }

    /** The usual extension (without dot) of a MIME type; null when unknown. */
    public static String getFileTypeOfMime(String mime) {
        return mime != null ? EXTENSIONS.get(mime) : null;
    }
}
