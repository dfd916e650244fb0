/* Stand-in for the host platform's MIME detection library (the platform's libraries are not available here). */
package com.dalvaza.mimedetect;

import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Maps file name extensions to MIME types and back. */
public class MIMETools {
    /** Extension to MIME type; the first extension listed for a type is the one given back for it. */
    protected static final Map<String, String> EXTENSIONS = new LinkedHashMap<String, String>();
    static {
        String[] table = {
            "txt", "text/plain", "text", "text/plain", "log", "text/plain",
            "csv", "text/csv", "html", "text/html", "htm", "text/html", "xml", "text/xml",
            "json", "application/json", "pdf", "application/pdf", "rtf", "application/rtf",
            "zip", "application/zip", "jar", "application/java-archive",
            "gz", "application/gzip", "tar", "application/x-tar",
            "doc", "application/msword",
            "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "xls", "application/vnd.ms-excel",
            "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "ppt", "application/vnd.ms-powerpoint",
            "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "odt", "application/vnd.oasis.opendocument.text",
            "eml", "message/rfc822", "jpg", "image/jpeg", "jpeg", "image/jpeg",
            "png", "image/png", "gif", "image/gif", "bin", "application/octet-stream",
        };
        for (int i = 0; i + 1 < table.length; i += 2) {
            EXTENSIONS.put(table[i], table[i + 1]);
        }
    }

    /** The MIME type of a file name from its extension; null when the extension is missing or unknown. */
    public static String getFilenameMime(String filename) {
        if (filename == null) {
            return null;
        }
        int dot = filename.lastIndexOf('.');
        if (dot == -1 || dot < Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'))) {
            return null;
        }
        String mime = EXTENSIONS.get(filename.substring(dot + 1).toLowerCase(Locale.ROOT));
        return mime != null ? mime : URLConnection.guessContentTypeFromName(filename);
    }

    /** The usual extension (without the dot) of a MIME type; null when the type is unknown. */
    public static String getFileTypeOfMime(String mime) {
        if (mime == null) {
            return null;
        }
        int params = mime.indexOf(';');
        String bare = (params != -1 ? mime.substring(0, params) : mime).trim().toLowerCase(Locale.ROOT);
        for (Map.Entry<String, String> e : EXTENSIONS.entrySet()) {
            if (e.getValue().equals(bare)) {
                return e.getKey();
            }
        }
        return null;
    }
}
