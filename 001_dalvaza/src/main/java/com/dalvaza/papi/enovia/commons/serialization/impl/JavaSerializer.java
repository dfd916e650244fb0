/*
 * Turns Serializable objects into Base64 text by feeding Java object serialization into a Base64
 * encoder, and reverses the same chain to read them back.
 */
package com.dalvaza.papi.enovia.commons.serialization.impl;

import com.dalvaza.papi.enovia.commons.serialization.Serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.codec.binary.Base64OutputStream;

public class JavaSerializer<P extends Serializable> implements Serializer<P> {

    @Override
    public String serialize(P p) throws Exception {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        Base64OutputStream b64Out = new Base64OutputStream(bOut);
        ObjectOutputStream out = new ObjectOutputStream(b64Out);
        out.writeObject(p);
        // Closing flushes the object stream and writes the final Base64 block with its padding;
        // bOut is incomplete before this.
        out.close();

        return new String(bOut.toByteArray());
    }

    @SuppressWarnings("unchecked")
    @Override
    public P deserialize(String p) throws Exception {
        Base64InputStream b64In = new Base64InputStream(new ByteArrayInputStream(p.getBytes()));
        ObjectInputStream in = new ObjectInputStream(b64In);
        // The cast is unchecked, so text holding another type fails only where the caller uses the
        // result.
        return (P) in.readObject();
    }

}
