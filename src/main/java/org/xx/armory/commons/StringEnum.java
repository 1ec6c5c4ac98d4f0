package org.xx.armory.commons;

/**
 * An enum with a text value.
 *
 */
public interface StringEnum {

    /**
     * Matched exactly by Converter.toStringEnum, so keep it unique among constants.
     */
    String stringValue();

}
