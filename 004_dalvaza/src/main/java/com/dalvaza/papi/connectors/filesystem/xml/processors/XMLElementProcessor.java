package com.dalvaza.papi.connectors.filesystem.xml.processors;

import com.dalvaza.papi.connectors.filesystem.xml.config.XMLElementProcessorConfig;
import com.dalvaza.papi.connectors.filesystem.xml.config.XMLElementSpec;
import com.dalvaza.papi.connectors.filesystem.xml.processors.common.PAPISAXProcessor;
import com.google.common.base.Strings;

import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Select XML elements to be indexed in the source document.
 *
 */

public class XMLElementProcessor extends PAPISAXProcessor {

    private final boolean aggregateTextContent;
    private final boolean verbose;

    /**
     * Specs ordered EXCLUDEATTRIBUTE, EXCLUDE, INCLUDEATTRIBUTE, INCLUDE; later matches in
     * startElement overwrite earlier ones, so for the same element name an INCLUDE spec is applied
     * last.
     */
    private final LinkedList<XMLElementSpec> xmlElements;

    /**
     * Parallel stacks, one entry pushed per startElement and popped per endElement, restoring the
     * parent's state, meta and text buffer when an element closes.
     */
    private Vector<XMLElementSpec.Action>   stateStack       = new Vector<>();
    private Vector<String>                  metaStack        = new Vector<>();
    private Vector<StringBuilder>           textContentStack = new Vector<>();

    private XMLElementSpec.Action state;
    private String meta;

    public XMLElementProcessor(XMLElementProcessorConfig xmlElmtConfig) {
        this(xmlElmtConfig, false);
    }

    public XMLElementProcessor(XMLElementProcessorConfig xmlElmtConfig, boolean verbose) {

        xmlElements = new LinkedList<>();

        List<XMLElementSpec> excludeElements = new LinkedList<>();
        List<XMLElementSpec> includeElements = new LinkedList<>();
        List<XMLElementSpec> excludeAttributeElements = new LinkedList<>();
        List<XMLElementSpec> includeAttributeElements = new LinkedList<>();

        // Sort xmlelements by action
        for (final XMLElementSpec spec: xmlElmtConfig.getXmlElements()) {
            // Specs with any other action, including null, are put in none of the lists and are
            // ignored.
            switch (spec.action) {
                case EXCLUDE:
                    excludeElements.add(spec);
                    break;
                case INCLUDE:
                    includeElements.add(spec);
                    break;
                case EXCLUDEATTRIBUTE:
                    excludeAttributeElements.add(spec);
                    break;
                case INCLUDEATTRIBUTE:
                    includeAttributeElements.add(spec);
                    break;
            }
        }

        // First put excludeAttributes
        xmlElements.addAll(excludeAttributeElements);
        // then excludeElements
        xmlElements.addAll(excludeElements);

        // ends up with INCLUDEATTRIBUTE
        xmlElements.addAll(includeAttributeElements);

        // here with includeElements, then use the stack so that children imbrication is correctly handled
        xmlElements.addAll(includeElements);

        aggregateTextContent = xmlElmtConfig.getConcatenateTextContent();
        this.verbose = verbose;
    }

    /*
     * An InputSource transfers data from the application to the SAXParser.
     * This handler simulates an empty entity: any XML entity resolution asked
     * by the SAXParser gets an empty String.
     */
    @Override
    public InputSource resolveEntity (String publicId, String systemId) {
        // Every external entity resolves to empty content, so the parser never reads DTDs or other
        // external resources.
        return new InputSource(new StringReader(""));
    }

    @Override
    public void characters(char [] ch, int start, int length) throws SAXException {
        // Text is recorded only while the current element, or an ancestor, has state INCLUDE.
        if (state == XMLElementSpec.Action.INCLUDE) {

            /* If no aggregateTextContent, that means that characters discrete blocks will be indexed as meta.
             * Lets take an example to understand that:
             * <tag>&amp;aaaa <b>bbbb</b> &lt;cccc</tag>
             * This <tag></tag> will be detected as an XMLElement to index. It will be indexed as:
             * tag => &aaaa
             * b => bbbb
             * tag => <cccc
             */
            if (this.aggregateTextContent) {
                // Text is appended to the innermost element's buffer only; endElement flushes each
                // element's own buffer, so a parent's meta does not receive its children's text.
                textContentStack.lastElement().append(ch, start, length);
            } else {
                // The parser may split one text run into several calls, each of which becomes a
                // separate meta value.
                String metaValue = new String(ch, start, length);
                if (verbose) connector.getLogger().info("Meta " + meta + ":" + metaValue);
                papiDocument.getMetaContainer().addMeta(meta, metaValue);
            }
        }
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        // Push before any change so endElement can restore the parent's state exactly.
        stateStack.add(state);
        metaStack.add(meta);
        textContentStack.add(new StringBuilder());

        // Attributes are skipped when the enclosing element is excluded; attributes of the element
        // being opened are also dropped below if it matches an EXCLUDE spec.
        if (state == null || state != XMLElementSpec.Action.EXCLUDE) {
            for (int i = 0; i < attributes.getLength(); i++) {
                String attributeName = attributes.getQName(i);
                XMLElementSpec.Action attributeAction = null;


                for (XMLElementSpec spec: xmlElements) {
                    // NB : elements to be analyzed for attributes normally do not have exclusion rules,
                    // but we don't want to index (or search for) them if they happen to be excluded
                    if (attributeName.equals(spec.attributeName)) {
                        // Once EXCLUDEATTRIBUTE is set it sticks: a later matching spec cannot
                        // re-include this attribute.
                        if (attributeAction != XMLElementSpec.Action.EXCLUDEATTRIBUTE) {
                            attributeAction = spec.action;
                        }
                    }

                    // If element is excluded, exclude all its attributes
                    if (name.equals(spec.elementName)) {
                        if (spec.action == XMLElementSpec.Action.EXCLUDE) {
                            attributeAction = XMLElementSpec.Action.EXCLUDEATTRIBUTE;
                        }
                    }
                }

                if (attributeAction == XMLElementSpec.Action.INCLUDEATTRIBUTE) {
                    for (XMLElementSpec spec: xmlElements) {
                        // if the attribute has an alias use it instead of its qualified name
                        String metaName = spec.meta != null ? spec.meta : spec.attributeName;
                        // Every INCLUDEATTRIBUTE or other spec naming this attribute adds a meta,
                        // so two specs for the same attribute name produce two metas.
                        if (attributeName.equals(spec.attributeName) && attributeAction == XMLElementSpec.Action.INCLUDEATTRIBUTE) {
                            String metaValue = attributes.getValue(spec.attributeName);
                            if (verbose) connector.getLogger().info("Meta " + meta + ":" + metaValue);
                            papiDocument.getMetaContainer().addMeta(metaName, metaValue);
                        }
                    }
                }
            }
        }
        for (XMLElementSpec spec: xmlElements) {
            if (name.equals(spec.elementName)) {
                if (verbose) connector.getLogger().info("Found " + localName + " (" + name + ")");
                // An excluded ancestor keeps its descendants excluded even when they match an
                // INCLUDE spec.
                if (state == XMLElementSpec.Action.EXCLUDE) {
                    state = XMLElementSpec.Action.EXCLUDE;
                } else if (spec.action == null) {
                    state = XMLElementSpec.Action.INCLUDE;
                } else {
                    state = spec.action;
                }
                // Without an alias the qualified element name is used as the meta name.
                if (spec.meta == null) {
                    meta = name;
                } else {
                    meta = spec.meta;
                }
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // In aggregate mode, elements with no text of their own add no meta.
        if (aggregateTextContent) {
            String metaValue = textContentStack.lastElement().toString();
            if (!Strings.isNullOrEmpty(metaValue)) {
                if (verbose) connector.getLogger().info("Meta " + meta + ":" + metaValue);
                papiDocument.getMetaContainer().addMeta(meta, metaValue);
            }
        }
        state = stateStack.lastElement();
        meta  = metaStack.lastElement();
        // Drop the top of each stack; popping must stay in step with the pushes made in
        // startElement.
        textContentStack.setSize(textContentStack.size()-1);
        stateStack.setSize(stateStack.size()-1);
        metaStack.setSize(metaStack.size()-1);
    }

}
