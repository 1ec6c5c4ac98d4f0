/*
 * Each check is meant to be used inline, wrapping the value in an assignment or a further call, as
 * in this.path = Validators.notBlank(path, "path").trim().
 */
package org.xx.armory.commons;

import org.apache.commons.lang3.StringUtils;

/**
 * Argument checks; each returns the checked value or throws {@link IllegalArgumentException} naming
 * the argument.
 *
 */
public final class Validators {

    private Validators() {
    }

    public static <T> T notNull(final T value, final String name) {
        if (value == null) {
            throw new IllegalArgumentException("argument \"" + name + "\" cannot be null");
        }
        return value;
    }

    public static String notBlank(final String value, final String name) {
        // StringUtils.isBlank treats null, empty and whitespace-only text alike, so "  " fails
        // too. The value is returned untrimmed, so callers that need trimmed text call trim()
        // themselves.
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException("argument \"" + name + "\" cannot be blank");
        }
        return value;
    }

    public static int[] notEmpty(final int[] value, final String name) {
        if (value == null || value.length == 0) {
            throw new IllegalArgumentException("argument \"" + name + "\" cannot be empty");
        }
        return value;
    }

    public static int greaterThan(final int value, final String name, final int min) {
        // The bound is exclusive: greaterThan(0, "n", 0) throws, and greaterThan(1, "n", 0)
        // returns 1.
        if (value <= min) {
            throw new IllegalArgumentException("argument \"" + name + "\" must be greater than " + min + ": " + value);
        }
        return value;
    }

    public static int greaterThanOrEqual(final int value, final String name, final int min) {
        // The bound is inclusive: a value equal to min passes.
        if (value < min) {
            throw new IllegalArgumentException("argument \"" + name + "\" must not be less than " + min + ": " + value);
        }
        return value;
    }

    public static int validIndex(final int value, final String name) {
        // An index is valid when it is zero or more; no upper bound is checked.
        return greaterThanOrEqual(value, name, 0);
    }

}
