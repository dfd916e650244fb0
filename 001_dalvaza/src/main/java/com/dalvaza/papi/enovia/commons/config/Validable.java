package com.dalvaza.papi.enovia.commons.config;

import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Interface for Connector Configuration classes to validate themselves.
 */
public interface Validable {

	/**
	 * Compound class that simply add all the error messages returns by {@link Validable} instances
	 */
	public class Validator {
		/**
		 * Messages are kept in insertion order and duplicates are not removed.
		 */
		private List<String> errorMessages = Lists.newArrayList();

		public void addValidationError(final String errorMessage) {
			errorMessages.add(errorMessage);
		}

		/**
		 * Validate returns true if no validation error has been added to this Validator
		 * @param errorMessage the message of the thrown exception
		 * @return true if no validation error was added
		 * @throws ConfigurationException if at least one validation error was added
		 */
		public boolean validate(final String errorMessage) throws ConfigurationException {
			// Throws on the first call once any error was recorded; it never returns false.
			if (CollectionUtils.isNotEmpty(errorMessages)) {
				throw new ConfigurationException(errorMessage, errorMessages);
			}
			return true;
		}

	}

	/**
	 * An exception thrown if a {@link Validable} is invalid
	 */
	public class ConfigurationException extends Exception {

		private static final long serialVersionUID = 1L;

		private List<String> errorMessages = Lists.newArrayList();

		public ConfigurationException(final String errorMessage, final List<String> errorMessages) {
			super(errorMessage);
			// The messages are copied, so later additions to the Validator do not change this
			// exception.
			this.errorMessages.addAll(errorMessages);
		}

		public Iterable<String> getErrorMessages() {
			return errorMessages;
		}

		@Override
		public String getMessage() {
			// The base message is followed directly by each error with a trailing newline and no
			// separator before the first, e.g. "Bad configa\nb\n".
			StringBuilder builder = new StringBuilder(super.getMessage());
			for (String errorMessage : errorMessages) {
				builder.append(errorMessage).append("\n");
			}
			return builder.toString();
		}

	}

	String validationId();

	/**
	 * implements this method to check if the underlying configuration/DTO
	 * is well-formed. The validity of an object should not depend on any
	 * asynchronous or blocking processing (i.e.: http request to enovia).
	 * Stronger contract should be checked at a higher level at validation time
	 *
	 * Assume the other required objects has a validate() that return at least false
	 * <code>
	 * 	if (!foo.validate(validator)) { return false; }
	 * 	if (!bar.validate(validator)) { return false; }
	 * 	return true;
	 * </code>
	 *
	 * might be more readable than
	 * <code>
	 * return foo.validate(validator) && bar.validate(validator);
	 * </code>
	 * @param validator
	 * @return true if well formed
	 */
	boolean validate(Validator validator) throws ConfigurationException;

}
