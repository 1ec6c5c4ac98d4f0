package org.xx.armory.rpc.decorators;

import org.xx.armory.bindings.BoundParamCollection;
import org.xx.armory.rpc.Decorator;
import org.xx.armory.security.AuthenticationToken;
import org.xx.armory.service.Invocation;
import org.xx.armory.service.ServiceContext;
import org.xx.armory.service.ServiceNotAccessibleException;

/**
 * Abstract {@link org.xx.armory.security.AuthenticationToken} decorator.
 *
 */
@SuppressWarnings("WeakerAccess")
public abstract class AbstractAuthorizationDecorator extends AbstractDecorator implements Decorator {

    /**
     * Declared final so subclasses cannot bypass the check. They decide only through isPermitted.
     */
    @Override
    protected final void before(final Invocation invocation, final BoundParamCollection params, final ServiceContext serviceContext) throws Exception {
        super.before(invocation, params, serviceContext);
        // Checks permissions.
        final AuthenticationToken token = serviceContext.getToken();
        final int[] permissions = invocation.getPermission();
        // Nothing if no permission(s) is defined for this method.
        if (permissions.length == 0) {
            return;
        }
        // Checks permissions on target service method.
        if (!isPermitted(token, permissions)) {
            // Throwing here stops the invocation before it runs. The message names the route taken
            // from the context.
            throw new ServiceNotAccessibleException("cannot access " + serviceContext.get(ServiceContext.ROUTE_KEY));
        }
    }

    /**
     * Whether specified {@link AuthenticationToken} can access code represented by specified
     * permission value(s).
     *
     * @param token       the {@link AuthenticationToken} to be checked.
     * @param permissions the permission values.
     *
     * @return whether specified {@link AuthenticationToken} can access code represented by specified
     * permission value.
     *
     * @throws Exception if any exception occurs.
     */
    protected abstract boolean isPermitted(final AuthenticationToken token, final int[] permissions) throws Exception;

}
