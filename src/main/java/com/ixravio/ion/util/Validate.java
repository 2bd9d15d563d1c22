/*
 * Argument guards that throw IllegalArgumentException with the argument's name at the start of the
 * message. For example, notNull(null, "directory") throws "directory cannot be null".
 */
package com.ixravio.ion.util;

/**
 * Argument checks that throw an {@link IllegalArgumentException} naming the argument.
 */
public final class Validate {

    private Validate() {
    }

    public static void notNull(Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " cannot be null");
        }
    }

    public static void notNullOrBlank(String value, String name) {
        // A string of only spaces, such as "  ", fails just as null does.
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " cannot be null or blank");
        }
    }

    public static void isPositive(long value, String name) {
        // Zero fails too: isPositive(0, "maxFileSize") throws "maxFileSize must be positive: 0".
        if (value <= 0) {
            throw new IllegalArgumentException(name + " must be positive: " + value);
        }
    }
}
