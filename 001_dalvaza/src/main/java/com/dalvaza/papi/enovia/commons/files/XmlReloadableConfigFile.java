/*
 * Binds ReloadableConfigFile to a JAXBSerializer for the given class, so the resource is parsed as
 * XML.
 */
package com.dalvaza.papi.enovia.commons.files;

import com.dalvaza.papi.enovia.commons.serialization.impl.JAXBSerializer;

public class XmlReloadableConfigFile<C> extends ReloadableConfigFile<C> {

	public XmlReloadableConfigFile(ReloadableFile file, Class<C> clz) {
		super(file, new JAXBSerializer<C>(clz));
	}

}
