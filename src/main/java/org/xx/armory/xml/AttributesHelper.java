package org.xx.armory.xml;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.xml.sax.Attributes;

/**
 * Reads SAX attributes.
 *
 */
public final class AttributesHelper {

    private AttributesHelper() {
    }

    /**
     * @return the trimmed value, "" when absent.
     */
    public static String getString(final Attributes attributes, final String name) {
        // Present but blank gives "", not the default.
        return getString(attributes, name, "");
    }

    /**
     * @return the trimmed value, the default when absent.
     */
    public static String getString(final Attributes attributes, final String name, final String defaultValue) {
        final String value = attributes.getValue(name);
        return value == null ? defaultValue : value.trim();
    }

    /**
     * @return the value as a boolean ("true", "yes", "on"...), the default when absent.
     */
    public static boolean getBoolean(final Attributes attributes, final String name, final boolean defaultValue) {
        // BooleanUtils accepts true, yes, on, y, t in any case; anything else, including "", is
        // false rather than the default.
        final String value = attributes.getValue(name);
        return value == null ? defaultValue : BooleanUtils.toBoolean(value.trim());
    }

}
