/* Stand-in for the host platform's consolidation server API (the server is not available here). */
package com.dalvaza.cloudview.consolidationapi;

import com.dalvaza.papi.helper.Document;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Declares on a pushed document, as directives, what the consolidation server builds from it: its
 * type and the arcs between documents. An arc is written "from BEL name BEL to", followed by BEL and
 * the aggregation meta when one is given.
 */
public final class PushAPITransformationHelpers {

    public static final String TYPE = "SDC:TYPE";
    public static final String TYPE_INHERITANCE = "SDC:TYPE-INHERITANCE";
    public static final String ARCS_TO = "SDC:SUCCESSORS";
    public static final String ARCS_FROM = "SDC:PREDECESSORS";
    public static final String UNMANAGED_DOCUMENTS = "SDC:DOCUMENT-ADDITION";
    private static final String SEPARATOR = "\u0007";

    private PushAPITransformationHelpers() {
    }

    /** Sets the type of the document and the types it inherits from. */
    public static void setType(Document document, String type, String[] parentTypes) {
        document.getDirectiveContainer().setKeyValue(TYPE, type);
        document.getDirectiveContainer().setKeyValues(TYPE_INHERITANCE, new ArrayList<String>(Arrays.asList(parentTypes)));
    }

    /** The types the document inherits from, as last set. */
    public static List<String> getTypeInheritanceList(Document document) {
        return document.getDirectiveContainer().getValues(TYPE_INHERITANCE);
    }

    /** An arc named arcName goes from the document at fromUri to this document. */
    public static void addArcFrom(Document document, String arcName, String fromUri) {
        document.getDirectiveContainer().addKeyValue(ARCS_FROM, fromUri + SEPARATOR + arcName + SEPARATOR + document.getUri());
    }

    public static void addArcFrom(Document document, String arcName, String fromUri, String meta) {
        document.getDirectiveContainer().addKeyValue(ARCS_FROM, fromUri + SEPARATOR + arcName + SEPARATOR + document.getUri() + SEPARATOR + meta);
    }

    /** An arc named arcName goes from this document to the document at toUri. */
    public static void addArcTo(Document document, String arcName, String toUri) {
        document.getDirectiveContainer().addKeyValue(ARCS_TO, document.getUri() + SEPARATOR + arcName + SEPARATOR + toUri);
    }

    public static void addArcTo(Document document, String arcName, String toUri, String meta) {
        addArcTo(document, arcName, toUri + SEPARATOR + meta);
    }

    /** Asks the server to create a document at uri, of that type, that no connector manages. */
    public static void createUnmanagedDocument(Document document, String uri, String type, String[] parentTypes) {
        StringBuilder value = new StringBuilder(uri).append(SEPARATOR).append(type);
        for (String parentType : parentTypes) {
            value.append(SEPARATOR).append(parentType);
        }
        document.getDirectiveContainer().addKeyValue(UNMANAGED_DOCUMENTS, value.toString());
    }
}
