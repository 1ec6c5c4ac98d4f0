package org.xx.armory.commons;

/**
 * An enum with a numeric value.
 *
 */
public interface ValueEnum {

    /**
     * Matched by Converter.toValueEnum, so keep it unique among constants.
     */
    long longValue();

}
