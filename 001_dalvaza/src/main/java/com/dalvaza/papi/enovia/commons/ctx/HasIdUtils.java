package com.dalvaza.papi.enovia.commons.ctx;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

/**
 * this class provides helper method to play with the {@link HasId} capability
 */
public final class HasIdUtils {

	private HasIdUtils() {}

	/**
	 * a function that returns the Id of an object {@link HasId}
	 */
	public static Function<HasId, String> GetId = new Function<HasId, String>() {

		@Override
		public String apply(final HasId s) {
			// Throws NullPointerException when given a null element.
			return s.getId();
		}
	};

	/**
	 * a singleton that returns a Function that get the Id of a given {@link HasId}
	 *
	 * <br><br>Calling this method is better than just calling {@link HasIdUtils#GetId} because
	 * this latter needs casting (ptentially insecure) in order to be assign to a target
	 * Function&lt;T, String&gt; where T is not HasId
	 *
	 * @return a non-null Function
	 */
	@SuppressWarnings("unchecked")
	public static <T extends HasId> Function<T, String> getId() {
		// The unchecked cast holds because a T is always a HasId and the function only reads from
		// it.
		return (Function<T, String>) GetId;
	}

	/**
	 * return a Predicate that can compare the id of a {@link HasId} with
	 * a particular id
	 *
	 * The id to be compared against cannot be null
	 *
	 * @param id the id to compare against
	 * @return a non-null reference
	 */
	public static <T extends HasId> Predicate<T> isIdPredicate(final String id) {
		// Null is rejected up front so apply can call equals on id; an element with a null id
		// simply does not match.
		Preconditions.checkArgument(id != null, "Cannot compare against null argument");
		return new Predicate<T>() {
			@Override
			public boolean apply(final T input) {
				return id.equals(input.getId());
			}
		};
	}

}
