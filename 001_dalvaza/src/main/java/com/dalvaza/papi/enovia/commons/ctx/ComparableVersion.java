/*
 * Wraps an int version number so versions can be ordered, compared for equality and hashed by that
 * number alone; fromString parses decimal text and reuses the shared constants for 1 to 4.
 */
package com.dalvaza.papi.enovia.commons.ctx;

import com.google.common.base.Preconditions;

/**
 * a simple class that embed an Integer to be compared one to the other.
 */
public class ComparableVersion implements Comparable<ComparableVersion> {

	private final int versionNumber;

	public static final ComparableVersion VERSION_1 = new ComparableVersion(1);
	public static final ComparableVersion VERSION_2 = new ComparableVersion(2);
	public static final ComparableVersion VERSION_3 = new ComparableVersion(3);
	public static final ComparableVersion VERSION_4 = new ComparableVersion(4);

	public ComparableVersion(final int versionNumber) {
		this.versionNumber = versionNumber;
	}

	@Override
	public int compareTo(final ComparableVersion version) {
		Preconditions.checkNotNull(version, "Cannot compare against null version");
		// The sign of the difference gives the order: comparing 3 against 1 returns 2, so the
		// higher number sorts later.
		return this.versionNumber - version.versionNumber;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof ComparableVersion) {
			final ComparableVersion that = ComparableVersion.class.cast(obj);
			return that.versionNumber == this.versionNumber;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Integer.hashCode(versionNumber);
	}

	@Override
	public String toString() {
		return Integer.toString(versionNumber, 10);
	}

	public static ComparableVersion fromString(final String intAsString) throws NumberFormatException {
		final int version = Integer.parseInt(intAsString, 10);
		// Values 1 to 4 map to the shared constants, and any other parsed value such as 7 gets a
		// new instance, which still equals another 7 because equals and hashCode use only the
		// number.
		switch (version) {
		case 1: return VERSION_1;
		case 2: return VERSION_2;
		case 3: return VERSION_3;
		case 4: return VERSION_4;
		default: return new ComparableVersion(version);
		}
	}

}
