/*
 * Masks a secret for logging by keeping its first character and appending twenty asterisks:
 * "secret" becomes "s" plus twenty stars, and null or empty gives "<empty>".
 */
package com.dalvaza.papi.enovia.commons.utils;

import org.apache.commons.lang3.StringUtils;

public abstract class EnoviaUtils {

	private EnoviaUtils() {
	}

	public static String getPasswordForLog(String value) {
		if (StringUtils.isEmpty(value)) {
			return "<empty>";
		}

		final StringBuilder passwordForLog = new StringBuilder(StringUtils.substring(value, 0, 1));
		for (int i = 0; i < 20; i++) {
			passwordForLog.append("*");
		}

		return passwordForLog.toString();
	}
}
