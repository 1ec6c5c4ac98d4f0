package org.xx.armory.db;

/**
 * How a text parameter is matched by LIKE.
 *
 */
public enum MatchType {
    /**
     * The value is found anywhere in the column.
     */
    CONTAINS
}
