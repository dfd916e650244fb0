/*
 * Converts filesystem queries to and from XML text with JAXB bound to FileSystemQuery. serialize
 * marshals into a byte buffer and decodes it as UTF-8. deserialize parses through a StAX reader
 * with DTD support and external entities turned off, then casts the result to FileSystemQuery.
 */
package com.dalvaza.papi.connectors.filesystem.interconnector;

import com.dalvaza.connector.Query;
import com.dalvaza.connector.Serializer;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;

public class FileSystemQuerySerializer implements Serializer {
        
    public String serialize(Query query) throws Exception {
        // A fresh JAXBContext is built on every call, so the two methods share no state between
        // calls.
        JAXBContext jc2 = JAXBContext.newInstance(FileSystemQuery.class);
        Marshaller marshaller = jc2.createMarshaller();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The query must be a FileSystemQuery, the only class bound to this context, or
        // marshalling fails.
        marshaller.marshal(query, bos);
        // The marshaller writes UTF-8 by default
        return bos.toString("UTF-8");
    }

    
    @Override
    public Query deserialize(String queryString) throws Exception {
        JAXBContext jc2 = JAXBContext.newInstance(FileSystemQuery.class);
        Unmarshaller unmarshallerConnector = jc2.createUnmarshaller();
        StringReader reader = new StringReader(queryString);
        // Refuse DTDs and external entities in incoming queries
        XMLInputFactory inputFactory = XMLInputFactory.newFactory();
        // Both properties must be set on the factory before createXMLStreamReader, because the
        // reader takes the factory's settings when it is created.
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        FileSystemQuery marshalledQuery = (FileSystemQuery) unmarshallerConnector.unmarshal(inputFactory.createXMLStreamReader(reader));
        return marshalledQuery;
    }
}
