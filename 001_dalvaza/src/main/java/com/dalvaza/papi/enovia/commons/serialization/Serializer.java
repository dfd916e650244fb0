/*
 * Contract for turning a value into text and back; either direction may throw.
 */
package com.dalvaza.papi.enovia.commons.serialization;

public interface Serializer<P> {

    String serialize(P p) throws Exception;

    P deserialize(String p) throws Exception;

}
