package com.dalvaza.papi.enovia.commons.ctx;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;

/**
 * this class provides helper method to play with the {@link HasName} capability
 */
public final class HasNameUtils {

	private HasNameUtils() {}

	/**
	 * a function that returns the name of an object {@link HasName}
	 */
	public static Function<HasName, String> GetName = new Function<HasName, String>() {

		@Override
		public String apply(final HasName s) {
			return s.getName();
		}
	};

	/**
	 * a singleton that returns a Function that get the name of a given {@link HasName}
	 *
	 * <br><br>Calling this method is better than just calling {@link HasNameUtils#GetName} because
	 * this latter needs casting (ptentially insecure) in order to be assign to a target
	 * Function&lt;T, String&gt; where T is not HasName
	 *
	 * @return a non-null Function
	 */
	@SuppressWarnings("unchecked")
	public static <T extends HasName> Function<T, String> getNameFun() {
		// The unchecked cast holds because a T is always a HasName and the function only reads
		// from it.
		return (Function<T, String>) GetName;
	}

	/**
	 * return a Predicate that can check if a {@link HasName} has
	 * a non empty String associated
	 *
	 * @return a non-null predicate
	 */
	public static <T extends HasName> Predicate<T> isNotEmptyName() {
		return new Predicate<T>() {
			@Override
			public boolean apply(final T input) {
				// Null and empty names are both treated as missing.
				final String n = input.getName();
				return !Strings.isNullOrEmpty(n);
			}
		};
	}

	/**
	 * return a Predicate that can compare the name of a {@link HasName} with
	 * a particular name.
	 *
	 * The name to be compared against cannot be null
	 *
	 * @param name the name to compare against
	 * @return a non-null reference
	 */
	public static <T extends HasName> Predicate<T> isNamePredicate(final String name) {
		// Null is rejected so apply can call equals on name; use isNotEmptyName to test for a
		// missing name.
		Preconditions.checkArgument(name != null, "Cannot compare against null argument. Use HasNameUtils#isNotEmptyName instead");
		return new Predicate<T>() {
			@Override
			public boolean apply(final T input) {
				// An element whose name is null does not match.
				return name.equals(input.getName());
			}
		};
	}

}
