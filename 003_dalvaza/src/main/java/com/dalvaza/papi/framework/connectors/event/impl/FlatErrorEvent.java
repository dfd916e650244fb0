/*
 * Concrete error event whose persist only prints toString(), with a main method for running the
 * add and emit path by hand. All context storage and encoding come from FlatEvent; this class only
 * supplies itself as the builder and this persist step.
 */
package com.dalvaza.papi.framework.connectors.event.impl;

import com.dalvaza.papi.framework.connectors.event.ErrorEvent;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

public class FlatErrorEvent extends FlatEvent<FlatErrorEvent, FlatErrorEvent> implements ErrorEvent {
	
	private static final long serialVersionUID = 1L;

	public FlatErrorEvent(Logger connectorLogger) {
		super(connectorLogger);
	}

	@Override
	protected FlatErrorEvent getCurrentInstance() {
		// Returns this so that chained builder calls stay on the same event.
		return this;
	}

	@Override
	public List<ErrorHolder> getErrors() {
		return null;
	}

	@Override
	public int getFailureCount() {
		return 0;
	}
	
	/*
	 * Just for manual unit tests
	 */
	public static void main(String[] args) {
		// Adds 499 contexts, one below FlatEvent's cap of 500, then emits twice and times the
		// second emit, which must decode and re-encode every context stored by the first.
		FlatErrorEvent flatErrorEvent = new FlatErrorEvent(Logger.getLogger(FlatErrorEvent.class));
		flatErrorEvent.withCode("COCODE").withIdentifier("ID");
		for(int i = 0 ; i < 499 ; i++) {
			try {
				flatErrorEvent.addContext(new StringHolder("TEXT::" + i));
			} catch(Throwable t) {
				System.out.println("Oups");
				t.printStackTrace();
			}
		}
		try {
			flatErrorEvent = flatErrorEvent.emit();
		} catch(Throwable t) {
			System.out.println("Oups");
			t.printStackTrace();
		}
		long timer = System.currentTimeMillis();
		try {
			flatErrorEvent = flatErrorEvent.emit();
		} catch(Throwable t) {
			System.out.println("Oups");
			t.printStackTrace();
		}
		timer = System.currentTimeMillis() - timer;
		System.out.println("Time to emit : " + timer + "ms");
	}

	@Override
	protected void persist() {
		// Output only; nothing is written to backend storage.
		System.out.println(toString());
	}
	
	/**
	 * Sample context type: annotated as a JAXB root element with field access, and given a public
	 * no-argument constructor, for the JAXB path that the EventBuilder documentation mentions.
	 */
	@XmlRootElement
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class StringHolder implements Serializable {

		private static final long serialVersionUID = 1L;

		@XmlElement
		private String string;

		public StringHolder() {
		}

		public StringHolder(String string) {
			this.string = string;
		}

	}

}
