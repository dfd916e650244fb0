package com.dalvaza.papi.commons.queue;

/**
 * A message of a queue: the user (receiver) it is for and its value.
 */
public class UserPayload<U, V> {
    /**
     * Both fields are set once by the constructor and neither is checked for null.
     */
    protected final U user;
    protected final V value;

    public UserPayload(U user, V value) {
        this.user = user;
        this.value = value;
    }

    public U getUser() {
        return user;
    }

    public V getValue() {
        return value;
    }
}
