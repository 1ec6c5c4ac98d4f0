package org.xx.armory.rpc;

import java.io.IOException;

/**
 * RPC writer.
 *
 */
@FunctionalInterface
public interface RpcWriter {

    /**
     * write result of a call or a event to response.
     *
     * @param obj      result of a call or event.
     * @param response response.
     *
     * @throws IOException cannot write object to response.
     */
    void write(Object obj, RpcResponse response) throws IOException;

}
