/*
 * Compiles the configured XPath expressions and keeps them for extraction into metas. On class
 * load, a system property ties a private object-model key to a named XPathFactory implementation,
 * chosen by whether RuntimeUtils reports AIX. Each instance first asks for a factory under that
 * key, falls back to the default factory on failure, and then builds one XPath object. setXPath
 * uses that object to compile every XPathMap it is given and appends the maps to xpathMaps.
 */
package com.dalvaza.papi.connectors.filesystem.xml.config;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.papi.framework.log.StandardLogger;
import com.dalvaza.util.RuntimeUtils;

import java.util.Vector;
import java.util.logging.Level;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFactoryConfigurationException;

/** XPath extraction configuration. */
public class XPathProcessorConfig extends CommonProcessorConfig {

	/**
	 * Serves as the object-model URI. The static block registers it under the
	 * "javax.xml.xpath.XPathFactory:" property prefix, which XPathFactory.newInstance(uri) looks
	 * up.
	 */
	private static final String JAXP_XPATH = XPathProcessorConfig.class.getName() + ":jaxp_xpath";

	static {
		// Binds this class's object model URI to a platform-specific XPath factory implementation
		System.setProperty("javax.xml.xpath.XPathFactory:" + JAXP_XPATH,
				RuntimeUtils.isAIX() ? "org.apache.xpath.jaxp.XPathFactoryImpl"
						: "com.sun.org.apache.xpath.internal.jaxp.XPathFactoryImpl");
	}

	protected XPathFactory factory;
	protected XPath xpath;
	/**
	 * Public and appended to by each setXPath call, so entries from earlier calls remain.
	 */
	public Vector<XPathMap> xpathMaps = new Vector<XPathMap>();

	public XPathProcessorConfig() throws Exception {
		try {
			// Throws XPathFactoryConfigurationException when no factory can be created for this
			// URI, for example when the class named in the property cannot be loaded.
			factory = XPathFactory.newInstance(JAXP_XPATH);
		} catch (XPathFactoryConfigurationException e) {
			StandardLogger.getLogger().log(Level.WARNING, e.toString());
			// Falls back to the platform's default W3C DOM object model and logs the cause only at
			// WARNING level.
			factory = XPathFactory.newInstance();
		}
		// One XPath object is shared by all compilations done in setXPath.
		xpath = factory.newXPath();
	}

	public Vector<XPathMap> getXpathMaps() {
		return this.xpathMaps;
	}

	@IsMandatory(false)
	@PropertyLabel("Xpaths")
	@PropertyDescription("The XML Connector will apply the list of xpath in each document and "
			+ "append their string content to the specific meta."
			+ "The XML Element include/exlude list is not taken into account for these XPath. ")
	public void setXPath(final XPathMap[] maps) throws XPathExpressionException {
		StandardLogger.getLogger().log(Level.INFO, "Setting xpath");
		// A null array only logs and adds nothing.
		if (maps != null) {
			for (XPathMap x : maps) {
				StandardLogger.getLogger().log(Level.INFO,
						"Compiling for meta " + x.meta + " xpath: " + x.xpath);
				// Invalid syntax throws XPathExpressionException and ends the loop. Maps earlier
				// in the array have already been added to xpathMaps; the failing map and any after
				// it have not.
				x.expr = xpath.compile(x.xpath);
				this.xpathMaps.add(x);
			}
		}
	}

}
