package org.xx.armory.db;

/**
 * SQL type of a parameter.
 *
 */
public enum ParameterType {
    /**
     * An INTEGER value is bound as an int, and a null is bound as an integer NULL.
     */
    INTEGER
}
