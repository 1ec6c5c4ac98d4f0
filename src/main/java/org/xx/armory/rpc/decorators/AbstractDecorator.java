package org.xx.armory.rpc.decorators;

import org.xx.armory.bindings.BoundParamCollection;
import org.xx.armory.commons.AbstractLifeCycle;
import org.xx.armory.rpc.Decorator;
import org.xx.armory.service.Invocation;
import org.xx.armory.service.ServiceContext;

/**
 * Abstract {@link Decorator}.
 *
 */
public abstract class AbstractDecorator extends AbstractLifeCycle implements Decorator {

    /**
     * before() runs outside the try, so if it fails neither the invocation nor always() runs.
     * done() runs only after success. always() follows done() or any failure, and an exception
     * thrown by always() replaces the earlier one.
     */
    @Override
    public Object execute(final Invocation invocation, final BoundParamCollection params,
                          final ServiceContext serviceContext) throws Throwable {
        before(invocation, params, serviceContext);
        try {
            final Object ret = invocation.execute(params, serviceContext);
            return done(invocation, params, serviceContext, ret);
        } finally {
            always(invocation, params, serviceContext);
        }
    }

    /**
     * Adds code before real service execution.
     *
     * @param invocation     the {@link Invocation} instance.
     * @param params         the specified parameter list.
     * @param serviceContext the {@link ServiceContext} instance.
     *
     * @throws Exception if any exception occurs.
     */
    protected void before(final Invocation invocation, final BoundParamCollection params, final ServiceContext serviceContext) throws Exception {
    }

    /**
     * Adds code after real service execution. This method will NOT be called if exception occurred.
     *
     * @param invocation     the {@link Invocation} instance.
     * @param params         the specified parameter list.
     * @param serviceContext the {@link ServiceContext} instance.
     * @param result         execution result.
     *
     * @return the final result.
     *
     * @throws Exception if any exception occurs.
     */
    protected Object done(final Invocation invocation, final BoundParamCollection params, final ServiceContext serviceContext, final Object result)
        throws Exception {
        // By default the result passes through unchanged.
        return result;
    }

    /**
     * Adds code after execution (no matter any exception occured or not). This method will be
     * called AFTER method <code>done</code>.
     *
     * @param invocation     the {@link Invocation} instance.
     * @param params         the specified parameter list.
     * @param serviceContext the {@link ServiceContext} instance.
     *
     * @throws Exception if any exception occurs.
     */
    protected void always(final Invocation invocation, final BoundParamCollection params, final ServiceContext serviceContext) throws Exception {
    }

}
