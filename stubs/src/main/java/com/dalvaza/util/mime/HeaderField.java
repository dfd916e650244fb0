/* Stand-in for the maker's MIME library (not available here); parameters are parsed by Jakarta Mail. */
package com.dalvaza.util.mime;

import jakarta.mail.internet.ParameterList;
import jakarta.mail.internet.ParseException;

/** A header field's value, as in "text/html; charset=utf-8": the value before the first ';' and its parameters. */
public class HeaderField {
    private final ParameterList parameters;

    private HeaderField(ParameterList parameters) {
        this.parameters = parameters;
    }

    /** Parses a header value; parameters that can't be read are left out. */
    public static HeaderField parse(String field) {
        int semi = field.indexOf(';');
        ParameterList parameters;
        try {
            parameters = new ParameterList(semi < 0 ? "" : field.substring(semi));
        } catch (ParseException e) {
            parameters = new ParameterList();
        }
        return new HeaderField(parameters);
    }

    /** The parameter with this name (case ignored), or null. */
    public String getAttribute(String name) {
        return parameters.get(name);
    }
}
