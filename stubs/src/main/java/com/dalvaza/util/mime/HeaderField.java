/* Stand-in for the maker's MIME library: one header field value and its parameters, parsed by Jakarta Mail. */
package com.dalvaza.util.mime;

import jakarta.mail.internet.ParameterList;

/** A header value such as "text/html; charset=UTF-8": the value before ';' and its attributes. */
public class HeaderField {
    private final String value;
    private final ParameterList parameters;

    private HeaderField(String value, ParameterList parameters) {
        this.value = value;
        this.parameters = parameters;
    }

    public static HeaderField parse(String field) {
        int semi = field.indexOf(';');
        ParameterList params = new ParameterList();
        if (semi >= 0) {
            try {
                params = new ParameterList(field.substring(semi));
            } catch (jakarta.mail.internet.ParseException e) {
                throw new IllegalArgumentException("malformed header field: " + field, e);
            }
        }
        return new HeaderField((semi >= 0 ? field.substring(0, semi) : field).trim(), params);
    }

    public String getValue() {
        return value;
    }

    /** The attribute's value, or null. */
    public String getAttribute(String name) {
        return parameters.get(name);
    }
}
