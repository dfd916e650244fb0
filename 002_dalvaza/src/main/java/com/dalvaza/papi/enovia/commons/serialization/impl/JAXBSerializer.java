/*
 * Serializer that passes payloads to JAXBUtils in both directions.
 */
package com.dalvaza.papi.enovia.commons.serialization.impl;

import com.dalvaza.papi.enovia.commons.serialization.Serializer;
import com.dalvaza.papi.enovia.commons.utils.JAXBUtils;

import java.io.Serializable;

public class JAXBSerializer<P extends Serializable> implements Serializer<P> {
    /**
     * Target type that deserialize hands to JAXBUtils.unmarshal, since the erased P cannot name a
     * class at run time; serialize does not need it.
     */
    private final Class<P> payloadClass;
    
    public JAXBSerializer(Class<P> clazz) {
        this.payloadClass = clazz;
    }
    
    @Override
    public String serialize(P payload) throws Exception {
        return JAXBUtils.marshal(payload);
    }

    @Override
    public P deserialize(String payloadStr) throws Exception {
        return JAXBUtils.unmarshal(payloadClass, payloadStr);
    }
}
