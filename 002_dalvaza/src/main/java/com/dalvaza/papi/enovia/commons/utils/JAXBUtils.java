package com.dalvaza.papi.enovia.commons.utils;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * JAXBUtils - Helper
 *
 */
public final class JAXBUtils {

  /**
   * Caches one context per class because building a JAXBContext is costly. Entries are never
   * removed.
   */
  private static Map<Class<?>, JAXBContext> contexts = Maps.newConcurrentMap();

  private JAXBUtils() {}

  /**
   * Marshal T (instance) into a String
   * @param object (reference to instance to marshal)
   * @return xml string (not formatted)
   * @throws JAXBException
   */
  public static <T> String marshal(T object) throws JAXBException {
    return marshal(object, false);
  }

  /**
   * Marshal T (instance) into a String
   * @param object (reference to instance to marshal)
   * @param format (pretty xml string : true|false)
   * @return xml string
   * @throws JAXBException
   */
  public static <T> String marshal(T object, boolean format) throws JAXBException {
    StringWriter writer = new StringWriter();
    marshal(object, writer, format);
    return writer.toString();
  }

  /**
   * Marshal T (instance) into a file
   * @param object (reference to instance to marshal)
   * @param file (reference to file)
   * @throws JAXBException
   * @throws IOException
   */
  public static <T> void marshal(T object, File file) throws JAXBException, IOException {
    marshal(object, file, false);
  }

  /**
   * Marshal T (instance) into a file
   * @param object (reference to instance to marshal)
   * @param file (reference to file)
   * @param format (pretty xml string : true|false)
   * @throws JAXBException
   * @throws IOException
   */
  public static <T> void marshal(T object, File file, boolean format) throws JAXBException, IOException {
    FileOutputStream os = new FileOutputStream(file);
    marshal(object, os, format);
    os.close();
  }

  /**
   * Marshal T (instance) into an output stream
   * @param object (reference to instance to marshal)
   * @param os (reference to outputstream)
   * @throws JAXBException
   * @throws IOException
   */
  public static <T> void marshal(T object, OutputStream os) throws JAXBException, IOException {
    marshal(object, os, false);
  }

  /**
   * Marshal T (instance) into an output stream
   * @param object (reference to instance to marshal)
   * @param os (reference to outputstream)
   * @param format (pretty xml string : true|false)
   * @throws JAXBException
   * @throws IOException
   */
  public static <T> void marshal(T object, OutputStream os, boolean format) throws JAXBException, IOException {
    // The writer encodes as UTF-8, matching the declared encoding. Closing the writer also closes os.
    OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
    marshal(object, writer, format);
    writer.close();
    os.close();
  }

  /**
   * Unmarshal input string to type of class T.
   * @param klass (class to unmarshal to)
   * @param input (string xml input)
   * @return reference to instance of class T
   * @throws JAXBException
   */
  public static <T> T unmarshal(Class<T> klass, String input) throws JAXBException {
    return unmarshal(klass, new StringReader(input));
  }

  /**
   * Unmarshal following file to type of class T.
   * @param klass (class to unmarshal to)
   * @param file (reference to file)
   * @return reference to instance of class T
   * @throws JAXBException
   * @throws IOException
   */
  public static <T> T unmarshal(Class<T> klass, File file) throws JAXBException, IOException {
    FileInputStream is = new FileInputStream(file);
    T result = unmarshal(klass, is);
    is.close();
    return result;
  }

  /**
   * Unmarshal following input stream to type of class T.
   * @param klass (class to unmarshal to)
   * @param is (reference to inputstream)
   * @return reference to instance of class T
   * @throws JAXBException
   * @throws IOException
   */
  @SuppressWarnings("unchecked")
  public static <T> T unmarshal(Class<T> klass, InputStream is) throws JAXBException, IOException {
    // The bytes go to the parser, which takes the encoding from the XML declaration (UTF-8 when
    // there is none). The stream is closed only after unmarshalling returns normally.
    Unmarshaller unmarshaller = getContext(klass).createUnmarshaller();
    XMLInputFactory factory = XMLInputFactory.newFactory();
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    T result;
    try {
      result = (T) unmarshaller.unmarshal(factory.createXMLStreamReader(is));
    } catch (XMLStreamException e) {
      throw new JAXBException(e);
    }
    is.close();
    return result;
  }

  /**
   * Unmarshal following Reader to type of class T.
   * @param klass (class to unmarshal to)
   * @param reader (reference to Reader)
   * @return reference to instance of class T
   * @throws JAXBException
   */
  @SuppressWarnings("unchecked")
  public static <T> T unmarshal(Class<T> klass, Reader reader) throws JAXBException {
    JAXBContext context = getContext(klass);
    Unmarshaller unmarshaller = context.createUnmarshaller();
    // external entities are never resolved
    XMLInputFactory factory = XMLInputFactory.newFactory();
    // Parsing goes through a StAX reader with external entities disabled, so entity references to
    // outside resources are not loaded.
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    try {
      return (T) unmarshaller.unmarshal(factory.createXMLStreamReader(reader));
    } catch (XMLStreamException e) {
      // Stream errors are wrapped so that callers only handle JAXBException.
      throw new JAXBException(e);
    }
  }

  /**
   * Marshal T (instance) into a Writer
   * @param object (reference to instance to marshal)
   * @param writer (reference to writer)
   * @throws JAXBException
   */
  public static <T> void marshal(T object, Writer writer) throws JAXBException {
    marshal(object, writer, false);
  }

  /**
   * Marshal T (instance) into a Writer
   * @param object (reference to instance to marshal)
   * @param writer (reference to writer)
   * @param format (pretty xml string : true|false)
   * @throws JAXBException
   */
  public static <T> void marshal(T object, Writer writer, boolean format) throws JAXBException {
    @SuppressWarnings("unchecked")
    JAXBContext context = getContext((Class<T>)object.getClass());
    Marshaller marshaller = context.createMarshaller();
    if (format) {
      // Output is indented only on request. By default it has no formatting whitespace.
      marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
    }
    marshaller.marshal(object, writer);
  }

  /**
   * Find JAXBContext from type class T.
   * @param klass (class to look for)
   * @return reference to instance of JAXBContext
   * @throws JAXBException
   */
  private static <T> JAXBContext getContext(Class<T> klass) throws JAXBException {
    // A cached value is never null, because newInstance either returns a context or throws.
    if ( contexts.containsKey(klass) ) {
      return contexts.get(klass);
    }
    JAXBContext context = JAXBContext.newInstance(klass);
    contexts.put(klass, context);
    return context;
  }

  /**
   * This method allows to validate the class allowing for JAXB based serialization.
   * @return
   */
  public static <T> boolean validateClass(Class<T> klass) throws JAXBException {
    // getContext will throw a JAXBException if the class has an issue
    // and return a valid context if not, so we return true and leave the
    // exception to be caught by initialization code externally
    getContext(klass);
    // Always true. An unusable class is reported through the JAXBException thrown by getContext.
    return true;
  }

}
