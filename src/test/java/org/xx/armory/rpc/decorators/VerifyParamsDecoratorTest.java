/*
 * Generates an RSA key pair and registers its public key as 'verify-params-public' in the security
 * configuration. It signs "alice100" with SHA256withRSA and posts the form to a @WithSignature
 * method. The unchanged form returns the result, while a changed amount fails verification with a
 * ServiceException and status 500.
 */
package org.xx.armory.rpc.decorators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.xx.armory.TestSupport;
import org.xx.armory.bindings.Param;
import org.xx.armory.rpc.RpcHandler;
import org.xx.armory.rpc.RpcVerb;
import org.xx.armory.service.ServiceException;
import org.xx.armory.service.WithSignature;

/**
 * Signed parameters verified by the configured decorator.
 */
public class VerifyParamsDecoratorTest {

    public static class Transfer {
        /**
         * The signed text is from followed by amount, "alice" + "100", without the signature
         * parameter. Changing either value breaks the match.
         */
        @WithSignature
        public String pay(@Param("from") final String from, @Param("amount") final int amount,
                          @Param("signature") final String signature) {
            return from + amount;
        }
    }

    @Test
    public void verifiesSignedParameters() throws Exception {
        final KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        TestSupport.configure("<decorator class='" + VerifyParamsDecorator.class.getName() + "'/>", "",
            TestSupport.SECURITY + "<key name='verify-params-public' algorithm='RSA' value='"
                + Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()) + "'/>");
        final Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update("alice100".getBytes(StandardCharsets.UTF_8));
        // The Base64 signature is URL-encoded because '+', '/' and '=' would otherwise be altered
        // when the form is decoded.
        final String signature = URLEncoder.encode(Base64.getEncoder().encodeToString(signer.sign()), StandardCharsets.UTF_8);
        final RpcHandler handler = TestSupport.handler("<root><route pattern='/pay' verb='POST' class='"
            + Transfer.class.getName() + "' method='pay'/></root>");
        try {
            assertEquals("\"alice100\"", call(handler, "from=alice&amount=100&signature=" + signature).text());
            // Amount 101 makes the text "alice101", which no longer matches the signature.
            final TestSupport.Response changed = call(handler, "from=alice&amount=101&signature=" + signature);
            assertEquals(500, changed.status);
            assertInstanceOf(ServiceException.class, changed.exception);
            assertEquals("verify parameters failed", changed.exception.getMessage());
        } finally {
            handler.dispose();
        }
    }

    /**
     * Posts the form as an urlencoded body with an empty query string.
     */
    private static TestSupport.Response call(final RpcHandler handler, final String form) throws Exception {
        return TestSupport.call(handler, new TestSupport.Request(RpcVerb.POST, "/pay", "")
            .body("application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8)));
    }

}
