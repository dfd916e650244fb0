/*
 * Configuration file whose text is read as XML into the given class through a JAXBSerializer.
 */
package com.dalvaza.papi.enovia.commons.files;

import com.dalvaza.papi.enovia.commons.serialization.impl.JAXBSerializer;

import java.io.Serializable;

public class XmlReloadableConfigFile<C extends Serializable> extends ReloadableConfigFile<C> {

	public XmlReloadableConfigFile(ReloadableFile file, Class<C> classType) {
		super(file, new JAXBSerializer<C>(classType));
	}

}
