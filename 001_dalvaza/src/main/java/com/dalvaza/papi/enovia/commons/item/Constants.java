/*
 * Holds a shared error message; the private constructor throws, so the class is never
 * instantiated, even by reflection.
 */
package com.dalvaza.papi.enovia.commons.item;

/**
 * Some constants
 *
 */
public final class Constants {

    public static final String NO_BINARY_MANAGER_ERROR_MESSAGE = "You cannot add a binary because no binary manager is available";

    private Constants() {
        throw new IllegalAccessError("Verbotten");
    }
}
