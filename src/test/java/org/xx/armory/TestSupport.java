/*
 * Builds the pieces that tests wire together: an armory.xml written to a temporary file and
 * registered with ConfigurationManager, an H2 data source element, an Oracle session factory, and
 * an RpcHandler parsed from route XML. call pushes an in-memory Request through a handler with its
 * own ServiceContext. It returns a Response that records what the handler did, so tests can assert
 * on status, content and cookies without a server.
 */
package org.xx.armory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.xx.armory.commons.StreamWriter;
import org.xx.armory.config.ConfigurationManager;
import org.xx.armory.config.XmlFileConfigurationProvider;
import org.xx.armory.db.DataSourceStorage;
import org.xx.armory.db.SessionFactories;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.TransactionManager;
import org.xx.armory.db.impl.ThreadContextTransactionManager;
import org.xx.armory.rpc.RpcCookie;
import org.xx.armory.rpc.RpcHandler;
import org.xx.armory.rpc.RpcRequest;
import org.xx.armory.rpc.RpcResponse;
import org.xx.armory.rpc.RpcVerb;
import org.xx.armory.rpc.routing.RouteTable;
import org.xx.armory.rpc.routing.XmlRouteFileParser;
import org.xx.armory.service.ServiceContext;

/**
 * Test helpers: a configuration written to a file, a handler on routes, and calls through it.
 */
public final class TestSupport {

    /** The keys and authentication settings of a test configuration. */
    public static final String SECURITY = "<authentication hash-salt='salt-1' default-password='pw-default'/>"
        + "<key name='default' algorithm='DES' value='reJPb+vyZDA='/><key name='sensitive' algorithm='DES' value='8oXUTeuNfP8='/>";

    private TestSupport() {
    }

    /** @return a data source "main" on a new H2 database in Oracle mode with the shipped schema. */
    public static String h2DataSource(final String name) {
        // The argument names only the in-memory database, so different names give separate
        // databases; the data source element itself is always named main, which sessionFactory
        // looks up. H2's DB_CLOSE_DELAY=-1 keeps the database alive after its last connection
        // closes, and INIT runs the schema script from the class path.
        return "<data-source name='main' url=\"jdbc:h2:mem:" + name
            + ";MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:armory-oracle.sql'\" user='sa' password=''/>";
    }

    /** Writes armory.xml with these sections to a temporary file and registers it. */
    public static void configure(final String service, final String data, final String security) {
        try {
            final Path file = Files.createTempFile("armory", ".xml");
            // The sections are inserted as raw XML, so callers pass element fragments such as the
            // output of h2DataSource or SECURITY.
            file.toFile().deleteOnExit();
            Files.writeString(file, "<armory><service>" + service + "</service><data>" + data + "</data><security>"
                + security + "</security></armory>");
            // Registered only after the file is fully written.
            ConfigurationManager.register(new XmlFileConfigurationProvider(file.toString()));
        } catch (final IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** @return an initialized Oracle session factory on a new pool of the configured data source "main". */
    public static SessionFactory sessionFactory() throws Exception {
        // The manager gets its data source before the factory takes the manager, and initialize
        // comes last, once both are set.
        final TransactionManager manager = new ThreadContextTransactionManager();
        manager.setDataSource(DataSourceStorage.getDataSource("main"));
        final SessionFactory factory = SessionFactories.createFactory("oracle");
        factory.setTransactionManager(manager);
        factory.initialize();
        return factory;
    }

    /** Closes the factory, its transaction and its pool. */
    public static void close(final SessionFactory factory) throws Exception {
        // The current transaction closes while its pool is still open, then the pool closes, then
        // the factory. The cast requires the data source from DataSourceStorage to be
        // AutoCloseable.
        factory.getTransactionManager().current().close();
        ((AutoCloseable) factory.getTransactionManager().getDataSource()).close();
        factory.close();
    }

    /** @return an initialized handler on the routes of this routes file content. */
    public static RpcHandler handler(final String routes) throws Exception {
        // Parallelism is 1, and the route text is encoded as UTF-8 for the parser.
        final RpcHandler handler = new RpcHandler().setParallelism(1).setRouteTable(
            new RouteTable(new XmlRouteFileParser().parse(new ByteArrayInputStream(routes.getBytes(StandardCharsets.UTF_8)))));
        handler.initialize();
        return handler;
    }

    /** Calls the handler and waits for the answer. */
    public static Response call(final RpcHandler handler, final Request request) throws Exception {
        final Response response = new Response();
        final ServiceContext context = new ServiceContext();
        context.initialize();
        // get blocks until the handler's future completes and rethrows a failure wrapped in an
        // ExecutionException.
        handler.handle(request, response, context).get();
        context.dispose();
        return response;
    }

    /** A request with a verb, path, query, form body and cookies. */
    public static final class Request implements RpcRequest {
        private final RpcVerb verb;
        private final String path;
        private final String query;
        private final Collection<RpcCookie> cookies = new ArrayList<>();
        /**
         * Defaults to a form content type, so a request without body() looks like a form post with
         * no fields.
         */
        private String contentType = "application/x-www-form-urlencoded";
        /**
         * getBody and getInputStream build a new string or stream on each call, so the body can be
         * read more than once.
         */
        private byte[] body = new byte[0];

        public Request(final RpcVerb verb, final String path, final String query) {
            this.verb = verb;
            this.path = path;
            this.query = query;
        }

        public Request body(final String contentType, final byte[] body) {
            this.contentType = contentType;
            this.body = body;
            return this;
        }

        public Request cookie(final String name, final String value) {
            // Cookies keep the order they were added in, and a repeated name is kept twice.
            this.cookies.add(new RpcCookie(name, value, -1, "", ""));
            return this;
        }

        @Override
        public InetAddress getRemoteHost() {
            return InetAddress.getLoopbackAddress();
        }

        @Override
        public RpcVerb getVerb() {
            return this.verb;
        }

        @Override
        public String getContentType() {
            return this.contentType;
        }

        @Override
        public String getAccept() {
            // No Accept value; getIfModifiedSince likewise returns null, as if the request carried
            // neither header.
            return null;
        }

        @Override
        public Date getIfModifiedSince() {
            return null;
        }

        @Override
        public String getPath() {
            return this.path;
        }

        @Override
        public String getQueryString() {
            return this.query;
        }

        @Override
        public Collection<RpcCookie> getCookies() {
            return this.cookies;
        }

        @Override
        public String getBody() {
            return new String(this.body, StandardCharsets.UTF_8);
        }

        @Override
        public InputStream getInputStream() {
            return new ByteArrayInputStream(this.body);
        }

        @Override
        public void close() {
        }

        @Override
        public String toString() {
            return this.verb + " " + this.path;
        }
    }

    /** A response that keeps its status, type, content and cookies. */
    public static final class Response implements RpcResponse {
        /**
         * Public fields let tests assert directly. status stays 0 until ok, badRequest, notFound,
         * accessDenied, exception or abandon is called.
         */
        public final List<RpcCookie> cookies = new ArrayList<>();
        public int status;
        public String contentType;
        public byte[] content = new byte[0];
        public Throwable exception;

        public String text() {
            return new String(this.content, StandardCharsets.UTF_8);
        }

        /** @return the value of the cookie of that name, or {@code null}. */
        public String cookie(final String name) {
            // Returns the value of the first cookie whose name matches exactly and
            // case-sensitively, or null.
            return this.cookies.stream().filter(c -> c.getName().equals(name)).map(RpcCookie::getValue).findFirst().orElse(null);
        }

        @Override
        public void setContentSize(final long size) {
        }

        @Override
        public void setContentType(final String type, final Charset charset) {
            // Only the type is kept; text always decodes the content as UTF-8, whatever charset
            // the handler names.
            this.contentType = type;
        }

        @Override
        public void setDate(final Date date) {
        }

        @Override
        public Collection<RpcCookie> getCookies() {
            // The live list, so cookies the handler adds here are what cookie later finds.
            return this.cookies;
        }

        @Override
        public void ok(final StreamWriter writer) {
            this.status = 200;
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // The whole output is buffered in memory. If the writer throws, status is already
                // 200, content keeps its old bytes, and the IOException is rethrown unchecked.
                writer.write(out);
            } catch (final IOException ex) {
                throw new UncheckedIOException(ex);
            }
            this.content = out.toByteArray();
        }

        @Override
        public void badRequest() {
            this.status = 400;
        }

        @Override
        public void notFound() {
            this.status = 404;
        }

        @Override
        public void accessDenied() {
            this.status = 401;
        }

        @Override
        public void exception(final Throwable throwable) {
            this.status = 500;
            this.exception = throwable;
        }

        @Override
        public void abandon(final Throwable throwable) {
            // -1 is not an HTTP status; it marks an abandoned exchange, apart from every code a
            // real answer sets.
            this.status = -1;
        }

        @Override
        public void close() {
        }
    }

}
