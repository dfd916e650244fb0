/*
 * Serializes objects to XML text and back through JAXBUtils.
 */
package com.dalvaza.papi.enovia.commons.serialization.impl;

import com.dalvaza.papi.enovia.commons.serialization.Serializer;
import com.dalvaza.papi.enovia.commons.utils.JAXBUtils;

public class JAXBSerializer<P> implements Serializer<P> {

    /**
     * Generic types are erased at runtime, so the class to unmarshal into must be passed in
     * explicitly; marshalling needs only the object itself.
     */
    private final Class<P> pClass;

    public JAXBSerializer(Class<P> pClass) {
        this.pClass = pClass;
    }

    @Override
    public String serialize(P p) throws Exception {
        return JAXBUtils.marshal(p);
    }

    @Override
    public P deserialize(String p) throws Exception {
        return JAXBUtils.unmarshal(pClass, p);
    }
}
