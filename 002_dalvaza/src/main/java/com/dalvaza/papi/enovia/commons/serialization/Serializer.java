/*
 * Contract for turning a Serializable payload into a String and back.
 */
package com.dalvaza.papi.enovia.commons.serialization;

import java.io.Serializable;

public interface Serializer<P extends Serializable> {
    public String serialize(P payload) throws Exception;
    
    public P deserialize(String payloadStr) throws Exception;
}
