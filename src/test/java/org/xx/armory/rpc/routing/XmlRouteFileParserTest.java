/*
 * Checks that an XML route file read by XmlRouteFileParser becomes a RouteTable whose lookups
 * apply module prefixes, defaults, restrictions, disabled routes and the fallback verb and method,
 * and that a schema error is reported with its line. The parse helper feeds UTF-8 bytes to a fresh
 * parser and wraps the result, so the two tests share no state.
 */
package org.xx.armory.rpc.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.xx.armory.objectparser.ParserException;
import org.xx.armory.rpc.RpcVerb;

/**
 * Routes files parsed into a route table and matched.
 */
public class XmlRouteFileParserTest {

    private static RouteTable parse(final String xml) {
        return new RouteTable(new XmlRouteFileParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void parsesAndMatchesRoutes() {
        final RouteTable table = parse("<root><module prefix='/m'>"
            + "<route pattern='/items/${id}' verb='GET' class='a.B' method='get'>"
            + "<defaults><param name='id' value='7'/></defaults><restrictions><param name='id' value='\\d+'/></restrictions></route>"
            + "<route pattern='/div/${a}/${b}' verb='GET' class='a.B'><restrictions><param name='a' value='\\d+'/></restrictions></route>"
            + "<route pattern='/off' verb='GET' class='a.B' enabled='false'/></module>"
            + "<route pattern='/top' class='a.B'/></root>");
        // The disabled /off route is left out, so the two module routes plus /top make 3.
        assertEquals(3, table.size());
        // The module prefix '/m' is joined to the pattern, and "12" passes the \d+ restriction.
        assertEquals("12", table.find("/m/items/12", RpcVerb.GET).getRouteData().get("id"));
        // With the segment absent, the default '7' fills id.
        assertEquals("7", table.find("/m/items", RpcVerb.GET).getRouteData().get("id"));
        // A value failing its restriction yields null, not an exception.
        assertNull(table.find("/m/items/ab", RpcVerb.GET));
        // Only a is restricted, but "x" failing it rejects the whole route.
        assertNull(table.find("/m/div/x/3", RpcVerb.GET));
        assertNull(table.find("/m/off", RpcVerb.GET));
        // /top gives no verb or method, yet matches POST and names "execute", so these are the
        // fallbacks.
        assertEquals("execute", table.find("/top", RpcVerb.POST).getRoute().getMethodName());
    }

    @Test
    public void rejectsFileBreakingSchema() {
        final ParserException ex = assertThrows(ParserException.class,
            () -> parse("<root>\n<route pattern='/x' verb='GET' class='a.B'/>\n<route pattern='/y'/>\n</root>"));
        assertTrue(ex.getMessage().contains("line 3"), ex.getMessage());
    }

}
