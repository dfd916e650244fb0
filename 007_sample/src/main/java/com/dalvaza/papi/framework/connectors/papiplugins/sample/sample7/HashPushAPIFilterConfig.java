/*
 * Holds the three settings that HashPushAPIFilter reads for each document: the meta name under
 * which each hash is stored, the digest algorithm name, and the size limit for hashed parts.
 */
package com.dalvaza.papi.framework.connectors.papiplugins.sample.sample7;

import com.dalvaza.config.bean.EnumFieldType;
import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PossibleValueType;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.framework.connectors.PushAPIFilterConfig;

/**
 * The configuration of the HashPushAPIFilter component.
 * 
 * @see PushAPIFilterConfig
 */

@PropertyLabel("PushAPI Filter: Compute part content hash")
@CVComponentConfigClass(configClass = HashPushAPIFilterConfig.class)

public class HashPushAPIFilterConfig extends PushAPIFilterConfig.DefaultImpl {
	// Configuration variables managed by this component:
	protected String meta = "content_hash";
	/**
	 * HashPushAPIFilter passes this name to MessageDigest.getInstance, so an unsupported name
	 * fails as a PushAPIException. A null value makes the filter forward documents unchanged.
	 */
	protected String method = "MD5";
	/**
	 * The limit is inclusive. A part whose stream length is exactly 10000000 bytes is hashed and
	 * loaded into memory, while a 10000001-byte part is passed on unchanged.
	 */
	protected int maxSize = 10000000;

	public HashPushAPIFilterConfig() {
		// Names the component class that this configuration belongs to.
		setComponentClassName(HashPushAPIFilter.class.getName());
	}

	@IsMandatory(true)
	@PropertyDescription("Meta-data to produce")
	public void setMeta(String meta) {
		this.meta = meta;
	}

	public String getMeta() {
		return meta;
	}

	@IsMandatory(true)
	@EnumFieldType(possibleValue = { 
		@PossibleValueType("MD2"), 
		@PossibleValueType("MD5"),
		@PossibleValueType("SHA-1"), @PossibleValueType("SHA-256"), 
		@PossibleValueType("SHA-384"), @PossibleValueType("SHA-512") })	
	@PropertyDescription("Hashing method")
	public void setMethod(String method) {
		this.method = method;
	}

	public String getMethod() {
		return method;
	}

	@IsMandatory(true)
	@PropertyDescription("Maximum size of files to be hashed")
	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public int getMaxSize() {
		return maxSize;
	}

}
