package org.xx.armory.rpc;

import org.xx.armory.bindings.BoundParamCollection;
import org.xx.armory.commons.LifeCycle;
import org.xx.armory.service.Invocation;
import org.xx.armory.service.ServiceContext;

/**
 * RPC component decorator interface.
 *
 */
public interface Decorator extends LifeCycle {

    /**
     * Add additional functions to RPC interface.
     *
     * @param target          RPC method
     * @param request         request parameter collection
     * @param serviceContext  RPC context
     * @return result returned by RPC method
     * @throws Throwable process error
     */
    Object execute(final Invocation target, final BoundParamCollection request, final ServiceContext serviceContext)
        throws Throwable;

}
