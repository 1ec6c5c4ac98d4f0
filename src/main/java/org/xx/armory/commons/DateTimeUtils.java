package org.xx.armory.commons;

import java.util.Date;

/**
 * Date helpers.
 *
 */
public final class DateTimeUtils {

    private DateTimeUtils() {
    }

    /**
     * @return the earliest date.
     */
    public static Date minValue() {
        // A new Date is made on each call, so a caller changing it does not affect others.
        return new Date(Long.MIN_VALUE);
    }

}
