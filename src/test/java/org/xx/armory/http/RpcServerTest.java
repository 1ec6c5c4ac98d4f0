/*
 * Writes armory.xml and armory-routes.xml into APP_HOME/conf, starts a real server on a free port
 * and calls it with the JDK HTTP client. The tests cover system calls, parameter binding, error
 * statuses, file replies, token cookies and shutdown. The server and port are static state that
 * start sets once. Tests run in @Order order, and only disposeStopsTheServer carries an explicit
 * order, Integer.MAX_VALUE, so it runs after every other test has used the server.
 */
package org.xx.armory.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.xx.armory.TestSupport;
import org.xx.armory.bindings.Param;
import org.xx.armory.bindings.RawContent;
import org.xx.armory.commons.ValueEnum;
import org.xx.armory.service.ServiceContext;
import org.xx.armory.service.ServiceException;
import org.xx.armory.service.TempFileObject;

/**
 * The server started from the files of APP_HOME/conf, called over HTTP.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RpcServerTest {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static RpcServer server;
    private static int port;

    /**
     * longValue is ordinal + 1, giving RED = 1 and BLUE = 2, so the query value color=2 converts
     * to BLUE.
     */
    public enum Color implements ValueEnum {
        RED, BLUE;

        @Override
        public long longValue() {
            return ordinal() + 1;
        }
    }

    /**
     * Every route points at this class. Each method exercises one binding path or one error path,
     * and the tests check each by its status or body.
     */
    public static final class Svc {
        public String echo(@Param("id") final String id, @Param("name") final String name) {
            return id + ":" + name;
        }

        public String convert(@Param("at") final Date at, @Param("color") final Color color, @Param("ids") final int[] ids) {
            return at.getTime() + " " + color + " " + Arrays.toString(ids);
        }

        @RawContent
        public String raw(@Param("id") final String id, final byte[] body) {
            return id + Arrays.toString(body);
        }

        /**
         * Its route is configured, yet errorsAnswerTheirStatus expects 404 for it.
         */
        @Deprecated
        public void old() {
        }

        public void bad() {
            throw new IllegalArgumentException("bad");
        }

        public void fail() {
            throw new ServiceException("failed here");
        }

        /**
         * The message "secret" must not reach the client. The test expects a hex value between
         * dollar signs as the body instead.
         */
        public void crash() {
            throw new IllegalStateException("secret");
        }

        public TempFileObject file() {
            return new TempFileObject("report.txt", "hello".getBytes());
        }

        /**
         * put and take share a value through the token. The token survives between two requests
         * only through the __auth__ cookie set by the in-memory authentication decorator.
         */
        public void put(@Param("v") final String v, final ServiceContext ctx) {
            ctx.getToken().putString("v", v);
        }

        public String take(final ServiceContext ctx) {
            return ctx.getToken().getString("v");
        }
    }

    /**
     * Builds one route element that names Svc and the given method. Attribute values are
     * single-quoted, so no argument may contain a quote.
     */
    private static String route(final String verb, final String pattern, final String method) {
        return "<route pattern='" + pattern + "' verb='" + verb + "' class='" + Svc.class.getName() + "' method='" + method + "'/>";
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the operating system choose a free port. The socket is closed here so the
        // server can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // APP_HOME must be set in the environment, because this path is built from it.
        final Path conf = Files.createDirectories(Path.of(System.getenv("APP_HOME"), "conf"));
        // The service port and the in-memory authentication decorator come from this file. The
        // decorator supplies the token cookie that filesAndTokenCookies reads.
        Files.writeString(conf.resolve("armory.xml"), "<armory><logging level='WARN'/><service port='" + port + "'>"
            + "<decorator class='org.xx.armory.rpc.decorators.InMemoryAuthenticationDecorator'>"
            + "<property name='keyName' value='default'/></decorator></service><data/><security>"
            + TestSupport.SECURITY + "</security></armory>");
        // echo is routed for both GET and POST, and raw for POST only. The loop routes every other
        // method for GET only, so PATCH /file has no route.
        final StringBuilder routes = new StringBuilder("<root>").append(route("GET", "/echo/${id}", "echo"))
            .append(route("POST", "/echo/${id}", "echo")).append(route("POST", "/raw/${id}", "raw"));
        for (final String name : new String[]{"convert", "old", "bad", "fail", "crash", "file", "put", "take"}) {
            routes.append(route("GET", "/" + name, name));
        }
        Files.writeString(conf.resolve("armory-routes.xml"), routes.append("</root>"));
        server = new RpcServer();
        server.run();
    }

    @AfterAll
    static void stop() throws Exception {
        // disposeStopsTheServer has already disposed the server by now, so this is a second
        // dispose call.
        server.dispose();
    }

    private static HttpResponse<String> send(final HttpRequest.Builder builder) throws Exception {
        return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Builds a request to the loopback address and the chosen port. Callers add the method,
     * headers and body.
     */
    private static HttpRequest.Builder at(final String path) {
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
    }

    private static HttpResponse<String> get(final String path) throws Exception {
        return send(at(path));
    }

    @Test
    void systemCallsAnswerJson() throws Exception {
        // Paths that start with "!" are system calls answered as JSON. An unknown name answers
        // with a JSON string that quotes the path.
        final HttpResponse<String> info = get("/!system-info");
        assertEquals(200, info.statusCode());
        assertEquals("application/json; charset=UTF-8", info.headers().firstValue("Content-Type").orElse(""));
        assertTrue(info.body().contains("\"java.version\":\"" + System.getProperty("java.version") + "\""), info.body());
        assertTrue(get("/!threads").body().startsWith("{\""));
        assertEquals("\"unknown system call: /!name\"", get("/!name").body());
    }

    @Test
    void routedCallsBindPathQueryFormAndRawValues() throws Exception {
        // The id comes from the path and name from the query, with %20 decoded to a space.
        assertEquals("\"7:a b\"", get("/echo/7?name=a%20b").body());
        // The query gives name=q and the form body gives name=c. The reply "8:c" shows the form
        // value is the one bound.
        assertEquals("\"8:c\"", send(at("/echo/8?name=q").header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString("name=c"))).body());
        assertEquals("\"9[1, 2, 3]\"", send(at("/raw/9").header("Content-Type", "application/octet-stream")
            .POST(HttpRequest.BodyPublishers.ofByteArray(new byte[]{1, 2, 3}))).body());
        // 86400000 is taken as epoch milliseconds, and "1,2" is split into the int array [1, 2].
        assertEquals("\"86400000 BLUE [1, 2]\"", get("/convert?at=86400000&color=2&ids=1,2").body());
    }

    @Test
    void errorsAnswerTheirStatus() throws Exception {
        // Each of these answers 404: no route at all, a route to a deprecated method, and a path
        // whose only route uses another verb.
        assertEquals(404, get("/nowhere").statusCode());
        assertEquals(404, get("/old").statusCode());
        assertEquals(404, send(at("/file").method("PATCH", HttpRequest.BodyPublishers.noBody())).statusCode());
        // IllegalArgumentException maps to 400. ServiceException maps to 500 with its message as
        // the body. Any other exception maps to 500 with a $hex$ body in place of the message.
        assertEquals(400, get("/bad").statusCode());
        final HttpResponse<String> failed = get("/fail");
        assertEquals(500, failed.statusCode());
        assertEquals("failed here", failed.body());
        final HttpResponse<String> crashed = get("/crash");
        assertEquals(500, crashed.statusCode());
        assertTrue(crashed.body().matches("\\$[0-9a-f]+\\$"), crashed.body());
    }

    @Test
    void filesAndTokenCookies() throws Exception {
        // A TempFileObject is sent as its raw bytes, with a content type matching its .txt name.
        final HttpResponse<String> file = get("/file");
        assertEquals("hello", file.body());
        assertEquals("text/plain", file.headers().firstValue("Content-Type").orElse(""));
        final String cookie = get("/put?v=x").headers().firstValue("Set-Cookie").orElse("");
        // The pattern allows only a path attribute, so the cookie carries no Max-Age or domain.
        assertTrue(cookie.matches("__auth__=[^;]+; Path=/"), cookie);
        final String token = cookie.substring(0, cookie.indexOf(';'));
        // Putting another cookie before __auth__ checks that the server picks the token cookie out
        // of several.
        assertEquals("\"x\"", send(at("/take").header("Cookie", "a=1; " + token)).body());
        // Without a cookie a fresh token is used, so v is absent and the reply is JSON null.
        assertEquals("null", get("/take").body());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void disposeStopsTheServer() throws Exception {
        // Once disposed, a request fails with IOException. Binding the port again then succeeds
        // only if the listener is really closed.
        server.dispose();
        assertThrows(IOException.class, () -> get("/!threads"));
        new ServerSocket(port).close();
    }

}
