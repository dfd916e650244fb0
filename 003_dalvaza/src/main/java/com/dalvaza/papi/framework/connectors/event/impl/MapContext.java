package com.dalvaza.papi.framework.connectors.event.impl;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A bean representing a map context accessible via JAXB.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class MapContext implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The map context.
	 */
	@XmlTransient
	private Map<String, String> source;	
	
	/**
	 * The map values as a list of {K,V}.
	 */
	@XmlElement
	private List<KeyValue> keyValues = Lists.newArrayList();
	
	/**
	 * Empty constructor. 
	 */
	public MapContext() {
	}
	
	/**
	 * Returns the map.
	 * @return <code>Map</code>.
	 */
	public Map<String, String> toMap() {
		// Null until fromMap or JAXB unmarshalling has run; a plain new MapContext() returns null
		// here.
		return source;
	}
	
	/**
	 * Creates an instance of {@link MapContext} from a Map.
	 * @param contextMap The map.
	 * @return the instance of {@link MapContext}.
	 */
	public static MapContext fromMap (Map<String, String> contextMap) {
		MapContext result = new MapContext();

		// Entries go into keyValues in the map's own iteration order, which is the order they are
		// marshalled in.
		for (String key : contextMap.keySet()) {
			result.keyValues.add(new KeyValue(key, contextMap.get(key)));
		}
		
		// The copy is immutable, so later changes to contextMap do not reach toMap(), and a null
		// key or value fails here.
		result.source = ImmutableMap.copyOf(contextMap);
		
		return result;
	}

	/**
     * Callback called after unmarshalling.
     * @param unmarshaller The {@link Unmarshaller} instance.
     * @param parent The parent object.
     */
    public void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {

   	 // Keys repeated in the XML collapse: the last KeyValue wins in the map, while keyValues still
   	 // holds every entry.
   	 Map<String, String> mapValues = Maps.newHashMap();

   	 //Re-insert the keys/values in a new hashmap and make it unmodifiable.
   	 for (KeyValue keyValue : keyValues) {
   		 mapValues.put(keyValue.key, keyValue.value);
   	 }

	 // Same immutable view as fromMap, so toMap() behaves alike whichever way the instance was
	 // built.
	 source = ImmutableMap.copyOf(mapValues);
	}
	
	@Override
	public String toString() {
		if (keyValues.isEmpty()) {
			return "<EMPTY_MAP>";
		}
		StringBuilder printer = new StringBuilder();
		printer.append("Map size :").append(keyValues.size()).append("\n");
		int position = 0;
		
		for (KeyValue keyValue : keyValues) {
			printer.append("'").append(keyValue.key).append("'->'").append(keyValue.value).append("'\n");
			position++;
			// Adds a progress marker after every tenth entry but not after the last; with 25
			// entries markers show at 10/25 and 20/25.
			if (position % 10 == 0 && position < keyValues.size()) {
				printer.append("Position ").append(position).append("/").append(keyValues.size()).append("\n");
			}
		}
		
		return printer.toString();
	}

	/**
	 * A simple bean representing a set of a key-value to store into a {@link MapContext} instance. 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class KeyValue implements Serializable {

		/**
		 * Key and value are attributes, so each entry marshals as one element carrying both.
		 */
		@XmlAttribute(required=true)
		private String key;
		@XmlAttribute(required=true)
		private String value;
		
		/** Empty constructor. */
		public KeyValue() {
		}
		
		public KeyValue(String key, String value) {
			this.key = key;
			this.value = value;
		}
		
		public String getKey() {
			return key;
		}
		
		public void setKey(String key) {
			this.key = key;
		}
		
		public String getValue() {
			return value;
		}
		
		public void setValue(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return "KeyValue [key=" + key + ", value=" + value + "]";
		}
	}
}
