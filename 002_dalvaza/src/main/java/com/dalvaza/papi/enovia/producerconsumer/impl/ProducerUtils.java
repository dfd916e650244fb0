/*
 * Guava Function mapping a Producer to its getName(), for Guava transforms; a null producer throws
 * NullPointerException.
 */
package com.dalvaza.papi.enovia.producerconsumer.impl;

import com.dalvaza.papi.enovia.producerconsumer.Producer;
import com.google.common.base.Function;

public class ProducerUtils {
	public static final Function<Producer, String> GetName = new Function<Producer, String>() {
		@Override
		public String apply(Producer input) {
			return input.getName();
		}
	};
}
