/*
 * Serves RPC routes over HTTP. start loads armory-routes.xml into a RouteTable, initializes one
 * RpcHandler on it, and only then opens an HttpServer on the configured port, with every path sent
 * to handle. Each exchange gets its own request, response and ServiceContext. finish ends the
 * exchange once the handler's future completes or the call throws.
 */
package org.xx.armory.http;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.Application;
import org.xx.armory.config.ConfigurationManager;
import org.xx.armory.rpc.RpcHandler;
import org.xx.armory.rpc.routing.RouteTable;
import org.xx.armory.rpc.routing.XmlRouteFileParser;
import org.xx.armory.service.ServiceContext;

/**
 * The program: serves the routes of conf/armory-routes.xml over HTTP, on the port of
 * conf/armory.xml.
 *
 */
public class RpcServer extends Application {

    private final Logger logger = LoggerFactory.getLogger(RpcServer.class);
    private RpcHandler handler = null;
    private HttpServer server = null;

    public static void main(final String[] args) {
        new RpcServer().run();
    }

    @Override
    protected void start() throws Exception {
        final RouteTable routeTable;
        try (InputStream in = new FileInputStream(getConfigurationUrl("armory-routes.xml"))) {
            routeTable = new RouteTable(new XmlRouteFileParser().parse(in));
        }
        // The handler is initialized before it is stored and before the server starts, so no
        // exchange sees it half set up.
        final RpcHandler handler = new RpcHandler().setParallelism(0).setRouteTable(routeTable);
        handler.initialize();
        this.handler = handler;
        final int port = ConfigurationManager.getConfiguration().getService().getPort();
        // A backlog of 0 lets the JDK choose its default; with no executor set, exchanges run on
        // the server's own thread.
        this.server = HttpServer.create(new InetSocketAddress(port), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
        logger.info("armory serves {} routes on port {}", routeTable.size(), port);
    }

    private void handle(final HttpExchange exchange) {
        final HttpRpcRequest request = new HttpRpcRequest(exchange);
        final HttpRpcResponse response = new HttpRpcResponse(exchange);
        final ServiceContext serviceContext = new ServiceContext();
        try {
            serviceContext.initialize();
            // finish runs on whichever thread completes the future; a throw before the future
            // exists, such as from initialize, is finished by the catch below instead.
            this.handler.handle(request, response, serviceContext)
                .whenComplete((result, ex) -> finish(request, response, serviceContext, ex));
        } catch (final Exception ex) {
            finish(request, response, serviceContext, ex);
        }
    }

    /**
     * Ends the exchange, with no body after a failure, and disposes the call's context.
     */
    private void finish(final HttpRpcRequest request, final HttpRpcResponse response, final ServiceContext serviceContext,
                        final Throwable ex) {
        if (ex != null) {
            logger.error("cannot answer " + request, ex);
            response.abandon(ex);
        }
        response.close();
        try {
            // Failures here are only logged, since finish may run as a completion callback where a
            // thrown exception would go nowhere.
            serviceContext.dispose();
        } catch (final Exception dex) {
            logger.warn("cannot dispose service context", dex);
        }
    }

    @Override
    public void dispose() throws Exception {
        if (this.server != null) {
            // The server stops before the handler is disposed, so no new exchange reaches a
            // disposed handler. stop(0) does not wait for running exchanges, and clearing the
            // fields lets a repeated dispose, or one after a failed start, skip what is gone.
            this.server.stop(0);
            this.server = null;
        }
        if (this.handler != null) {
            this.handler.dispose();
            this.handler = null;
        }
        super.dispose();
    }

}
