package com.dalvaza.papi.connectors.filesystem.xml.processors;

import com.dalvaza.papi.connectors.filesystem.xml.processors.common.ConfigurationException;
import com.dalvaza.papi.connectors.filesystem.xml.processors.common.DataException;
import com.dalvaza.papi.connectors.filesystem.xml.processors.common.PAPIDOMProcessor;
import com.dalvaza.papi.connectors.filesystem.xml.processors.common.PAPIXMLProcessor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/** Processor that put an XML document into a Meta and/or a part of the current document.
 * It then processes the current document with a user-specified Processor.
 */
public class XMLAttachProcessor extends PAPIDOMProcessor {
    /** Name of the part that will receive the XML output */
    protected String partName;
    
    /** Name of the meta that will receive the XML output */
    protected String metaName;
    
    /** Child processor that will be called after the DOM XML document has been put into metas or parts */
    protected PAPIXMLProcessor childProcessor;
    
    /** Constructor 
     *  @param partName Part name that will receive the XML. null to disable.
     *  @param metaName Meta name that will receive the XML. null to disable.
     *  @param childProcessor A child processor to call. null to disable.
     */
    public XMLAttachProcessor(String partName, String metaName, PAPIXMLProcessor childProcessor) {
        this.partName = partName;
        this.metaName = metaName;
        this.childProcessor   = childProcessor;
    }
    
    /** Helper function to transform a DOM document into a byte array
     */
    public byte[] domToByteArray(Document domDocument) throws DataException, ConfigurationException
    {
        /* Encode the DOM model into a XML stream */
        Transformer trans;
        
        try {
            // A new Transformer is created on every call, so concurrent calls never share one
            // instance.
            trans = TransformerFactory.newInstance().newTransformer();
        }
        catch (Exception cause) {
            throw new ConfigurationException("Cannot instanciate XML Transformer", cause);
        }
        
        /* This SHOULD NOT throw any exception because it is an internal byte arry stream */
        ByteArrayOutputStream arrayStream = new ByteArrayOutputStream();
        StreamResult resultStream = new StreamResult(arrayStream);
        
        try {
            // With default transformer settings the output is UTF-8, which the String decoding in
            // process relies on.
            trans.transform(new DOMSource(domDocument), resultStream);
            return arrayStream.toByteArray();
        } catch (Exception cause) {
            throw new DataException("Cannot transform XML document", cause);
        } finally {
            try {
                arrayStream.close();
            } catch (IOException e) {
                // An exception thrown from finally replaces any exception raised by the transform;
                // closing a ByteArrayOutputStream has no effect in practice.
                throw new DataException("Cannot close output stream", e);
            }
        }
    }
    
    /** Overloaded handler for PAPIDOMProcessor */
    @Override
    public void process(Document domDocument) throws DataException, ConfigurationException {
        byte[] serializedXML;
        
        // Serialization happens once and the same bytes feed both the meta and the part, so the
        // two always match.
        serializedXML = domToByteArray(domDocument);
        
        if(metaName != null) {
            try {
                getPAPIDocument().getMetaContainer().addMeta(metaName, new String(serializedXML,"UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new ConfigurationException("UTF-8 charset is not supported", e);
            }
        }
        
        if(partName != null) {
            getPAPIDocument().getPartContainer().addPart(partName, serializedXML);
        }
        
        // The child processor runs after the XML has been attached, so it sees the document with
        // the new meta and part already in place.
        if(childProcessor != null) {
            childProcessor.process(domDocument,getPAPIDocument());
        }
        
    }
}
