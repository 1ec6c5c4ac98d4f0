/*
 * Test service shared by the two authentication decorator tests. peek reports the current token's
 * user id and stored captcha code, while alice and bob replace the token with a signed-in one.
 * ROUTES places these under /t together with two captcha image providers, which have no method
 * attribute.
 */
package org.xx.armory.rpc.decorators;

import org.xx.armory.security.AuthenticationToken;
import org.xx.armory.service.ServiceContext;

/**
 * A service that reads and signs in the token of a call, with routes to it and to the captcha providers.
 */
public final class TokenService {

    public static final String ROUTES = "<root><module prefix='/t'>"
        + "<route pattern='/peek' verb='GET' class='org.xx.armory.rpc.decorators.TokenService' method='peek'/>"
        + "<route pattern='/alice' verb='GET' class='org.xx.armory.rpc.decorators.TokenService' method='alice'/>"
        + "<route pattern='/bob' verb='GET' class='org.xx.armory.rpc.decorators.TokenService' method='bob'/>"
        + "<route pattern='/default' verb='GET' class='org.xx.armory.service.security.impl.DefaultCaptchaImageProvider'/>"
        + "<route pattern='/kaptcha' verb='GET' class='org.xx.armory.service.security.impl.KaptchaImageProvider'/>"
        + "</module></root>";

    public String peek(final ServiceContext ctx) {
        // Prints the user id, a comma, then the captcha code, with "null" for an absent code.
        // Tests see an empty user id for a guest, as in ",null".
        return ctx.getToken().getUserId() + "," + ctx.getToken().getString("__captcha__");
    }

    public String alice(final ServiceContext ctx) {
        ctx.setToken(new AuthenticationToken("alice"));
        return "";
    }

    public String bob(final ServiceContext ctx) {
        // The second argument true is what the tests link to the year-long cookie and the Redis
        // key without expiry. alice is signed in without it.
        ctx.setToken(new AuthenticationToken("bob", true));
        return "";
    }
}
