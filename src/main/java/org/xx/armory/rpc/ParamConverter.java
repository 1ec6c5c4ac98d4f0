package org.xx.armory.rpc;

/**
 * RPC request parameter converter interface.
 *
 */
@FunctionalInterface
public interface ParamConverter {

    /**
     * Convert str to a custom data type.
     *
     * @param str request parameter set to be converted
     * @return converted data
     */
    Object apply(final String str);

}
