/*
 * Calls captcha routes through an RpcHandler built from TokenService.ROUTES with an in-memory
 * authentication decorator. Each row checks the PNG content type and size, then replays the
 * "__auth__" cookie to "/t/peek" to read the code kept in the token and match it against the row's
 * pattern. The handler is built once for all rows and disposed after them.
 */
package org.xx.armory.service.security.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.xx.armory.TestSupport;
import org.xx.armory.TestSupport.Request;
import org.xx.armory.TestSupport.Response;
import org.xx.armory.rpc.RpcHandler;
import org.xx.armory.rpc.RpcVerb;
import org.xx.armory.rpc.decorators.TokenService;

/**
 * Captcha providers routed as services: a PNG image of their size, and the code kept in the token for the next call.
 */
class CaptchaImageProviderTest {

    private static RpcHandler handler;

    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.configure("<decorator class='org.xx.armory.rpc.decorators.InMemoryAuthenticationDecorator'/>", "",
            TestSupport.SECURITY);
        handler = TestSupport.handler(TokenService.ROUTES);
    }

    @AfterAll
    static void tearDown() throws Exception {
        handler.dispose();
    }

    @ParameterizedTest
    @CsvSource({"/t/default, 60, 24, '\"?,[A-KMNP-Z2-9]{4}\"'", "/t/kaptcha, 108, 32, '\"?,[acdfghkpxy235678]{6}\"'"})
    void imageAndCodeInToken(final String path, final int width, final int height, final String code) throws Exception {
        final Response image = TestSupport.call(handler, new Request(RpcVerb.GET, path, ""));
        assertEquals("image/png", image.contentType);
        // ImageIO.read returns null for bytes it cannot decode, which would fail at getWidth.
        final BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image.content));
        assertEquals(width, picture.getWidth());
        assertEquals(height, picture.getHeight());
        // Sending back the image response's __auth__ cookie ties the peek call to the same token.
        final String peek = TestSupport.call(handler,
            new Request(RpcVerb.GET, "/t/peek", "").cookie("__auth__", image.cookie("__auth__"))).text();
        // String.matches needs the whole text to match, not a part.
        assertTrue(peek.matches(code), peek);
    }
}
