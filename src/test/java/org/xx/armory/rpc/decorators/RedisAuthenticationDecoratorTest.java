/*
 * Starts a redis-server on a free port, waits until it answers ping, and configures the Redis
 * authentication decorator with appName 'test' and slide 100. Tests read the token hashes directly
 * through Jedis under "armory.token:test." plus the decrypted token id. Teardown disposes the
 * handler, closes the client, then destroys the server process and waits for it to exit.
 */
package org.xx.armory.rpc.decorators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xx.armory.TestSupport;
import org.xx.armory.TestSupport.Request;
import org.xx.armory.TestSupport.Response;
import org.xx.armory.commons.CryptographicUtils;
import org.xx.armory.rpc.RpcHandler;
import org.xx.armory.rpc.RpcVerb;
import org.xx.armory.security.KeyStorage;

import redis.clients.jedis.Jedis;

/**
 * Tokens kept in a Redis server that the test starts: keys, slide expiry and sign-in.
 */
class RedisAuthenticationDecoratorTest {

    private static Process redis;
    private static Jedis jedis;
    private static RpcHandler handler;

    @BeforeAll
    static void setUp() throws Exception {
        final int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Snapshots and the append-only file are switched off and output is discarded, so the
        // server writes nothing to disk.
        redis = new ProcessBuilder("redis-server", "--port", "" + port, "--bind", "127.0.0.1", "--save", "",
            "--appendonly", "no").redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        jedis = new Jedis("127.0.0.1", port);
        // Pings until the server answers, sleeping 100 ms after each failure. Failures at i = 0
        // through 101 give 102 attempts before the last error is rethrown. Disconnecting after
        // each failure makes the next ping reconnect.
        for (int i = 0; ; i++) {
            try {
                jedis.ping();
                break;
            } catch (final RuntimeException ex) {
                jedis.disconnect();
                if (i > 100) {
                    throw ex;
                }
                Thread.sleep(100);
            }
        }
        TestSupport.configure("<decorator class='org.xx.armory.rpc.decorators.RedisAuthenticationDecorator'>"
                + "<property name='dataSourceName' value='main'/><property name='appName' value='test'/>"
                + "<property name='slide' value='100'/></decorator>",
            "<redis name='main' uri='redis://127.0.0.1:" + port + "' timeout='2000'/>", TestSupport.SECURITY);
        handler = TestSupport.handler(TokenService.ROUTES);
    }

    @AfterAll
    static void tearDown() throws Exception {
        handler.dispose();
        jedis.close();
        redis.destroy();
        redis.waitFor();
    }

    private static Response get(final String path, final String cookie) throws Exception {
        final Request request = new Request(RpcVerb.GET, path, "");
        return TestSupport.call(handler, cookie == null ? request : request.cookie("__auth__", cookie));
    }

    /**
     * Builds the key name used by the decorator from the app name and the token id decrypted from
     * the cookie.
     */
    private static String key(final String cookie) {
        return "armory.token:test." + CryptographicUtils.decryptWithBase64(cookie, KeyStorage.getInstance().getDESKey("default"));
    }

    @Test
    void tokenKeptUnderKeyWithSlideExpiry() throws Exception {
        // /t/default reaches the default captcha image provider. It stores a 4-character code in
        // field __captcha__ of the token hash, and peek then reports it.
        final String cookie = get("/t/default", null).cookie("__auth__");
        final String code = jedis.hget(key(cookie), "__captcha__");
        assertEquals(4, code.length());
        assertEquals("\",".concat(code).concat("\""), get("/t/peek", cookie).text());
        // A guest token expires within the 100-second slide.
        final long ttl = jedis.ttl(key(cookie));
        assertTrue(ttl > 0 && ttl <= 100, "ttl " + ttl);
        get("/t/bob", cookie);
        assertEquals(-1, jedis.ttl(key(cookie)));
    }

    @Test
    void signInDeletesOtherKeysOfUser() throws Exception {
        final String first = get("/t/alice", null).cookie("__auth__");
        // The user id sits in field __uid. A second sign-in of the same user deletes the key of
        // the first token.
        assertEquals("alice", jedis.hget(key(first), "__uid"));
        final String second = get("/t/alice", null).cookie("__auth__");
        assertFalse(jedis.exists(key(first)));
        assertEquals("alice", jedis.hget(key(second), "__uid"));
    }
}
