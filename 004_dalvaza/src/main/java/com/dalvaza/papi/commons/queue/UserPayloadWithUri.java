package com.dalvaza.papi.commons.queue;

/**
 * A message of a queue that also names the URI of the item it is about.
 */
public class UserPayloadWithUri<U, V> extends UserPayload<U, V> {
    /**
     * Set once with the user and value and not checked for null.
     */
    protected final String uri;

    public UserPayloadWithUri(U user, V value, String uri) {
        super(user, value);
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }
}
