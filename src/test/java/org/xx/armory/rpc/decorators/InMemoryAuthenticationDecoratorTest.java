/*
 * Drives the in-memory authentication decorator through the TokenService routes. The cookie value
 * is the token id encrypted with the DES key "default", and the tests decrypt it to compare ids.
 * The handler is built once and shared, so the tokens held in memory persist across tests.
 */
package org.xx.armory.rpc.decorators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.xx.armory.TestSupport.call;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xx.armory.TestSupport;
import org.xx.armory.TestSupport.Request;
import org.xx.armory.TestSupport.Response;
import org.xx.armory.commons.CryptographicUtils;
import org.xx.armory.rpc.RpcCookie;
import org.xx.armory.rpc.RpcHandler;
import org.xx.armory.rpc.RpcVerb;
import org.xx.armory.security.KeyStorage;

/**
 * Tokens kept in memory: the encrypted token-id cookie, sign-in and undecryptable cookies.
 */
class InMemoryAuthenticationDecoratorTest {

    private static RpcHandler handler;

    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.configure("<decorator class='org.xx.armory.rpc.decorators.InMemoryAuthenticationDecorator'>"
            + "<property name='keyName' value='default'/><property name='path' value='api'/>"
            + "<property name='domain' value='a.test'/></decorator>", "", TestSupport.SECURITY);
        handler = TestSupport.handler(TokenService.ROUTES);
    }

    @AfterAll
    static void tearDown() throws Exception {
        handler.dispose();
    }

    /**
     * A null cookie sends no __auth__ cookie, which starts a guest token.
     */
    private static Response get(final String path, final String cookie) throws Exception {
        final Request request = new Request(RpcVerb.GET, path, "");
        return call(handler, cookie == null ? request : request.cookie("__auth__", cookie));
    }

    /**
     * Decrypts with the same key the decorator is configured to use through keyName.
     */
    private static String tokenId(final String cookie) {
        return CryptographicUtils.decryptWithBase64(cookie, KeyStorage.getInstance().getDESKey("default"));
    }

    @Test
    void cookieCarriesEncryptedTokenId() throws Exception {
        // The guest cookie is a session cookie (max age -1). Its path is "/api", built from the
        // configured 'api' with a slash in front, and its domain is as configured.
        final RpcCookie guest = get("/t/peek", null).cookies.get(0);
        assertEquals("__auth__", guest.getName());
        assertFalse(tokenId(guest.getValue()).isEmpty());
        assertEquals(-1, guest.getMaxAge());
        assertEquals("/api", guest.getPath());
        assertEquals("a.test", guest.getDomain());

        // Signing in as bob with the second flag set keeps the same token id but raises the max
        // age to 31536000 seconds, which is 365 days.
        final RpcCookie bob = get("/t/bob", guest.getValue()).cookies.get(0);
        assertEquals(tokenId(guest.getValue()), tokenId(bob.getValue()));
        assertEquals(31536000, bob.getMaxAge());
        // "bob,null" shows the signed-in user with no captcha code stored.
        assertEquals("\"bob,null\"", get("/t/peek", bob.getValue()).text());
    }

    @Test
    void signInDropsOtherTokensOfUser() throws Exception {
        final String first = get("/t/alice", null).cookie("__auth__");
        assertEquals("\"alice,null\"", get("/t/peek", first).text());
        // A second sign-in of alice with no cookie makes a new token. The first cookie then reads
        // as a guest with an empty user id.
        final String second = get("/t/alice", null).cookie("__auth__");
        assertEquals("\",null\"", get("/t/peek", first).text());
        assertEquals("\"alice,null\"", get("/t/peek", second).text());
    }

    @Test
    void undecryptableCookieStartsGuestToken() throws Exception {
        // A cookie that cannot be decrypted is treated as absent, so a new guest token and a new
        // cookie are issued.
        final Response response = get("/t/peek", "garbage");
        assertEquals("\",null\"", response.text());
        assertFalse(tokenId(response.cookie("__auth__")).isEmpty());
    }
}
