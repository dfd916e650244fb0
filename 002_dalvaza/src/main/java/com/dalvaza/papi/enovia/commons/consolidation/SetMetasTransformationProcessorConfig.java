/*
 * Holds the settings of a processor component that sets metas: a target type and an array of meta
 * entries, each pairing a meta name with its string values. The class-level annotations give the
 * component its label and description and name this class as its own config class. Each setter
 * carries a description and marks its property mandatory. Fields are plain references with no
 * validation or copying, so arrays passed in are stored and returned as the same objects.
 */
package com.dalvaza.papi.enovia.commons.consolidation;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.config.CVComponentConfig;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;

@PropertyLabel("Set metas")
@CVComponentConfigClass(configClass = SetMetasTransformationProcessorConfig.class)
@CVComponentDescription("Set metas from a given path")
public class SetMetasTransformationProcessorConfig implements CVComponentConfig {

	private String type;
	private MetaSet[] metas;

	public SetMetasTransformationProcessorConfig() {
	}

	/**
	 * Returns the property names "Type" and "Metas", which match the suffixes of the
	 * getType/setType and getMetas/setMetas pairs.
	 */
	public static String[] getMethods() {
		return new String[] { "Type", "Metas" };
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	@PropertyDescription("The type on which this processor is applied")
	@IsMandatory(value = true)
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the metas
	 */
	public MetaSet[] getMetas() {
		return metas;
	}

	/**
	 * @param metas
	 *            the metas to set
	 */
	@PropertyDescription("The metas to be set")
	@IsMandatory(value = true)
	public void setMetas(MetaSet[] metas) {
		this.metas = metas;
	}

	/**
	 * One meta entry, holding the name of a meta and the values set on it; a null or empty values
	 * array is stored as given.
	 */
	public static class MetaSet {
		private String name;
		private String[] values;

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @param name
		 *            the name to set
		 */
		@PropertyDescription("The name of the meta on which values are set")
		@IsMandatory(value = true)
		public void setName(String name) {
			this.name = name;
		}

		/**
		 * @return the values
		 */
		public String[] getValues() {
			return values;
		}

		/**
		 * @param values
		 *            the values to set
		 */
		@PropertyDescription("The values of the meta")
		@IsMandatory(value = true)
		public void setValues(String[] values) {
			this.values = values;
		}
	}

}
