package org.xx.armory.commons;

import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Value conversions.
 *
 */
public final class Converter {

    private Converter() {
    }

    /**
     * @param obj an object.
     * @return text of the object, "" for null.
     */
    public static String toString(final Object obj) {
        // Null becomes "" rather than "null".
        return obj == null ? "" : obj.toString();
    }

    /**
     * @param array texts of integers, each trimmed.
     * @return the integers.
     * @throws NumberFormatException a text is not an integer.
     */
    public static int[] toIntegerArray(final String[] array) {
        // Each text is trimmed, so " 7" gives 7. A null element throws NumberFormatException.
        return Stream.of(Validators.notNull(array, "array")).mapToInt(s -> Integer.parseInt(StringUtils.trim(s))).toArray();
    }

    /**
     * @return the constant with that value, or {@code null}.
     */
    public static <T extends ValueEnum> T toValueEnum(final T[] constants, final long value) {
        // This is a linear scan. The first constant with the value wins, so a duplicate value
        // hides later constants.
        for (final T constant : constants) {
            if (constant.longValue() == value) {
                return constant;
            }
        }
        return null;
    }

    /**
     * @return the constant with that value, or {@code null}.
     */
    public static <T extends StringEnum> T toStringEnum(final T[] constants, final String value) {
        for (final T constant : constants) {
            // A null value matches no constant, so null is returned.
            if (constant.stringValue().equals(value)) {
                return constant;
            }
        }
        return null;
    }

}
