/*
 * Turns a payload into Base64 text of its Java serialized bytes, and reverses both steps to read
 * it back.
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
    public String serialize(P payload) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Base64OutputStream b64os = new Base64OutputStream(baos);
        ObjectOutputStream oos = new ObjectOutputStream(b64os);
        oos.writeObject(payload);
        // Closing the object stream also closes the Base64 stream, which then writes its last
        // encoded bytes into baos.
        oos.close();
            
        return new String(baos.toByteArray());
    }
        
    @Override
    public P deserialize(String base64Value) throws Exception{
        Base64InputStream b64istream = new Base64InputStream(new ByteArrayInputStream(base64Value.getBytes()));
        ObjectInputStream ois = new ObjectInputStream(b64istream);
        // Unchecked cast: a stream holding another type fails only where the caller uses the
        // result as P.
        return (P) ois.readObject();
    }
}
