/*
 * Parses the config service's XML replies with three reusable readers, one for each reply shape: a
 * single value, a list, or a full configuration. The factory and readers are static and are built
 * by init, which registers callbacks per element name. Each read call creates a fresh context, the
 * callbacks fill it while parsing, and the result is taken from it. init must run before any read,
 * and a later init replaces all the readers.
 */
package com.dalvaza.papi.helper.config.V2;

import com.dalvaza.papi.helper.utils.SimpleXMLReader;
import com.dalvaza.papi.helper.utils.SimpleXMLReaderCallback;
import com.dalvaza.papi.helper.utils.SimpleXMLReaderFactory;
import com.dalvaza.papi.helper.utils.SimpleXMLReaderStartCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Config API XML parsing utilities
 */
class Utils
{
    /**
     * Shared by every HTTPConfigAPI; null until init first runs.
     */
    private static SimpleXMLReaderFactory factory_;
    private static SimpleXMLReader confParser_;
    private static SimpleXMLReader valueParser_;
    private static SimpleXMLReader listParser_;

    /**
     * State of one readConf parse: the map being built, the values seen so far in the current key,
     * and that key's name from its start tag.
     */
    private static class ConfParserContext
    {
        private HashMap conf = new HashMap();
        private ArrayList values = new ArrayList();
        private String keyName;

        /**
         * Called at each key end tag to move the collected values into conf. One value is stored
         * as a String, several as an Object[] in document order, and none stores nothing; for
         * example, a key with values a and b becomes Object[]{a, b}. values and keyName are then
         * reset so the next key starts empty.
         */
        private void pushKey()
        {
            if (this.values.size() == 1)
                this.conf.put(this.keyName, this.values.get(0));
            else
            if (this.values.size() > 1)
                this.conf.put(this.keyName, this.values.toArray());
            this.values = new ArrayList();
            this.keyName = null;
        }
    }

    /**
     * Stays null unless a value element sets it.
     */
    private static class ValueParserContext
    {
        private String value;
    }

    private static class ListParserContext
    {
        private ArrayList values = new ArrayList();
    }

    /**
     * Rebuilds the factory and all three readers; a factory failure becomes
     * UnsupportedOperationException.
     */
    static void init() throws UnsupportedOperationException
    {
        try
        {
            factory_ = new SimpleXMLReaderFactory();
        }
        catch (Exception e)
        {
            throw new UnsupportedOperationException("error while instanciating a new sax parser factory");
        }
        confParser_ = factory_.newSimpleXMLReader();
        valueParser_ = factory_.newSimpleXMLReader();
        listParser_ = factory_.newSimpleXMLReader();
        // The conf root has a no-op callback; the data comes from the key and value callbacks.
        confParser_.register("conf", new SimpleXMLReaderCallback()
        {

            public void call(String content, Object ctx) throws SAXException
            {
            }
        });
        // The key name is read from the name attribute at the start tag, before its values arrive;
        // a missing attribute leaves null, which HashMap accepts as a key.
        confParser_.registerStart("key", new SimpleXMLReaderStartCallback()
        {

            public void call(Attributes atts, Object ctx) throws SAXException
            {
                ((ConfParserContext) ctx).keyName = (atts.getValue("name") != null) ? atts.getValue("name").toString() : null;
            }
        });
        confParser_.register("key", new SimpleXMLReaderCallback()
        {

            public void call(String content, Object ctx) throws SAXException
            {
                ((ConfParserContext) ctx).pushKey();
            }
        });
        // Value text is buffered until the enclosing key ends.
        confParser_.register("value", new SimpleXMLReaderCallback()
        {

            public void call(String content, Object ctx) throws SAXException
            {
                ((ConfParserContext) ctx).values.add(content.toString());
            }
        });
        // Only the value reader fails on a mismatch, and callers report its SAXException as an
        // invalid format.
        valueParser_.setMisMatchCallBack(new SimpleXMLReaderCallback()
        {

            public void call(String content, Object ctx) throws SAXException
            {
                throw new SAXException("Invalid token");
            }
        });
        // A null element sets the result to null explicitly.
        valueParser_.register("null", new SimpleXMLReaderCallback()
        {

            public void call(String content, Object ctx) throws SAXException
            {
                ((ValueParserContext) ctx).value = null;
            }
        });
        valueParser_.register("value", new SimpleXMLReaderCallback()
        {

            public void call(String content, Object ctx) throws SAXException
            {
                ((ValueParserContext) ctx).value = content.toString();
            }
        });
        // The list root is a no-op; each value element is appended in order.
        listParser_.register("list", new SimpleXMLReaderCallback()
        {

            public void call(String content, Object ctx) throws SAXException
            {
            }
        });
        listParser_.register("value", new SimpleXMLReaderCallback()
        {

            public void call(String content, Object ctx) throws SAXException
            {
                ((ListParserContext) ctx).values.add(content.toString());
            }
        });
    }

    static String readValue(InputStream in) throws IOException, SAXException, ParserConfigurationException
    {
        ValueParserContext ctx = new ValueParserContext();
        valueParser_.parse(in, ctx);
        return ctx.value;
    }

    /**
     * Copies the collected values into a String array of the same size and order; zero values give
     * an empty array.
     */
    static String[] readList(InputStream in) throws IOException, SAXException, ParserConfigurationException
    {
        ListParserContext ctx = new ListParserContext();
        listParser_.parse(in, ctx);
        String[] result = new String[ctx.values.size()];
        for (int i = 0; i < ctx.values.size(); i++)
            result[i] = (String) ctx.values.get(i);
        return result;
    }

    /**
     * Returns the map filled by pushKey; a key with no value elements is absent from it.
     */
    static HashMap readConf(InputStream in) throws IOException, SAXException, ParserConfigurationException
    {
        ConfParserContext ctx = new ConfParserContext();
        confParser_.parse(in, ctx);
        return ctx.conf;
    }
}
