/*
 * Converts objects to and from XML with JAXB, over strings, files, streams and writers. Each
 * overload narrows to the Writer or Reader form. That form takes a JAXBContext for the class from
 * a shared cache and runs with the thread context class loader set to that class's loader, putting
 * the old one back afterwards. Stream and file overloads use UTF-8 and close the streams they open
 * or receive. Unmarshalling parses through a SAX reader set to skip external entities and external
 * DTDs, and generateXsd writes a class's schema to a file.
 */
package com.dalvaza.papi.enovia.commons.utils;

import com.google.common.collect.Maps;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.SchemaOutputResolver;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class JAXBUtils {

	private JAXBUtils() {
		/*
		 * Prevent instanciation.
		 */
	}

	public static <T> String marshal(T toMarshall) throws JAXBException {
		return marshal(toMarshall, false);
	}

	public static <T> String marshal(T toMarshall, boolean formatted) throws JAXBException {
		StringWriter sw = new StringWriter();
		// A StringWriter needs no closing; its buffer holds the whole document once marshal
		// returns.
		marshal(toMarshall, sw, formatted);

		return sw.toString();
	}

	public static <T> void marshal(T toMarshall, File file) throws JAXBException, IOException {
		marshal(toMarshall, file, false);
	}

	public static <T> void marshal(T toMarshall, File file, boolean formatted) throws JAXBException, IOException {
		// The OutputStream overload already closes this stream, so the close below is a second
		// close, which FileOutputStream allows.
		FileOutputStream fos = new FileOutputStream(file);
		marshal(toMarshall, fos, formatted);

		fos.close();
	}

	public static <T> void marshal(T toMarshall, OutputStream os) throws JAXBException, IOException {
		marshal(toMarshall, os, false);
	}

	public static <T> void marshal(T toMarshall, OutputStream os, boolean formatted) throws JAXBException, IOException {
		// Uses UTF-8, and closes both the writer and the caller's stream.
		OutputStreamWriter out = new OutputStreamWriter(os, StandardCharsets.UTF_8);
		marshal(toMarshall, out, formatted);

		out.close();
		os.close();
	}

	public static <T> T unmarshal(Class<T> clazz, String toUnmarshall) throws JAXBException {
		StringReader sr = new StringReader(toUnmarshall);
		return unmarshal(clazz, sr);
	}

	public static <T> T unmarshal(Class<T> clazz, File file) throws JAXBException, IOException {
		FileInputStream fis = new FileInputStream(file);
		T result = unmarshal(clazz, fis);

		fis.close();
		return result;
	}

	public static <T> T unmarshal(Class<T> clazz, InputStream is) throws JAXBException, IOException {
		// Decodes as UTF-8, as marshal writes, and closes the reader, which also closes the caller's
		// stream.
		InputStreamReader in = new InputStreamReader(is, StandardCharsets.UTF_8);
		T result = unmarshal(clazz, in);

		in.close();

		return result;

	}

	public static <T> T unmarshal(Class<T> clazz, Reader in) throws JAXBException {
		ClassLoader current = Thread.currentThread().getContextClassLoader();

		try {
			// JAXB lookups that go through the thread context class loader now see the target
			// class's loader; finally puts the caller's loader back even when parsing fails.
			Thread.currentThread().setContextClassLoader(clazz.getClassLoader());

			Unmarshaller unmarshaller = getContext(clazz)
					.createUnmarshaller();

			// External entities and DTDs are never resolved
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// JAXB needs a namespace-aware reader to match namespaced elements to annotated
			// classes.
			spf.setNamespaceAware(true);
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			@SuppressWarnings("unchecked")
			T unmarshall = (T) unmarshaller.unmarshal(
					new SAXSource(spf.newSAXParser().getXMLReader(), new InputSource(in)));

			return unmarshall;
		} catch (ParserConfigurationException | SAXException e) {
			// Parser setup and parse errors reach callers as JAXBException, so this is the only
			// checked exception declared.
			throw new JAXBException(e);
		} finally {
			Thread.currentThread().setContextClassLoader(current);
		}
	}

	public static <T> void marshal(T toMarshall, Writer out) throws JAXBException {
		marshal(toMarshall, out, false);
	}

	public static <T> void marshal(T toMarshall, Writer out, boolean formatted) throws JAXBException {
		ClassLoader current = Thread.currentThread().getContextClassLoader();

		try {
			// The loader and context come from the object's runtime class; a null object throws
			// NullPointerException before the loader changes.
			Thread.currentThread().setContextClassLoader(toMarshall.getClass().getClassLoader());

			Marshaller marshaller = getContext(toMarshall.getClass())
					.createMarshaller();

			// Formatted output is switched on only when asked; otherwise the marshaller default
			// applies.
			if(formatted) {
				marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			}

			marshaller.marshal(toMarshall, out);
		} finally {
			Thread.currentThread().setContextClassLoader(current);
		}
	}

	public static void generateXsd(final File destFile, Class<?> clazz) throws JAXBException, IOException {
		JAXBContext ctx = JAXBContext.newInstance(clazz);
		// Every schema file JAXB asks for goes to destFile, with destFile's URL as its system id.
		ctx.generateSchema(new SchemaOutputResolver()
		{
			@Override
			public Result createOutput(String namespaceUri, String suggestedFileName)
					throws IOException {
				StreamResult result = new StreamResult(destFile);
				result.setSystemId(destFile.toURI().toURL().toString());
				return result;
			}
		});
	}

	/**
	 * Keeps one context per class in the static map; entries are never removed.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static <T> JAXBContext getContext(Class<T> clazz) throws JAXBException{
		// The check and the insert are not atomic, so concurrent callers may each build a context;
		// the map is a concurrent map shared by all callers.
		if(contexts.containsKey(clazz)) {
			return (JAXBContext) contexts.get(clazz);
		}

		JAXBContext ret = JAXBContext.newInstance(clazz);
		contexts.put(clazz, ret);

		return ret;
	}

	/**
	 * Returns true when a context can be built and cached for the class; otherwise the
	 * JAXBException propagates.
	 */
	public static <T> boolean validateClass(Class<T> toValidate) throws JAXBException {
		getContext(toValidate);

		return true;
	}

	@SuppressWarnings("rawtypes")
	private static Map<Class<?>, JAXBContext> contexts = Maps.newConcurrentMap();
}
