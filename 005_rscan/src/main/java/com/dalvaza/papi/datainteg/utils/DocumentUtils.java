package com.dalvaza.papi.datainteg.utils;

import com.dalvaza.fetch.FetchContext;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.Part;

import java.util.Map;

/** Conversions of the platform's documents. */
public class DocumentUtils {

    /** The Push API document of a fetched document (null stays null). */
    public static Document fromPDOC(FetchContext.Document pdoc) {
        if (pdoc == null) {
            return null;
        }
        Document document = new Document(pdoc.uri, pdoc.stamp);
        // Each meta is a pair: meta[0] is the name and meta[1] the value.
        for (String[] meta : pdoc.metas) {
            document.addMeta(meta[0], meta[1]);
        }
        // Part names are the map keys. Part order follows the map's iteration order.
        for (Map.Entry<String, byte[]> part : pdoc.parts.entrySet()) {
            document.addPart(new Part(part.getKey(), part.getValue()));
        }
        return document;
    }
}
