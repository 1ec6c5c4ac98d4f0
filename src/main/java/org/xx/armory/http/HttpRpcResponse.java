/*
 * Adapts an exchange of the JDK's HTTP server to RpcResponse. Setters place headers or remember
 * the content size, and cookies collect in a list. Each outcome method calls send, which writes
 * the Set-Cookie headers, the status and any body. send marks the response as sent, so a later
 * abandon only closes the exchange instead of writing a second status. Of the error outcomes, only
 * exception sends a body, which holds the message as UTF-8 text.
 */
package org.xx.armory.http;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import com.sun.net.httpserver.HttpExchange;
import org.apache.commons.lang3.StringUtils;
import org.xx.armory.commons.StreamWriter;
import org.xx.armory.commons.Validators;
import org.xx.armory.rpc.ResponseException;
import org.xx.armory.rpc.RpcCookie;
import org.xx.armory.rpc.RpcResponse;

/**
 * {@link RpcResponse} over an HTTP exchange of the JDK's HTTP server.
 *
 */
public final class HttpRpcResponse implements RpcResponse {

    private static final int OK = 200;
    private static final int BAD_REQUEST = 400;
    private static final int UNAUTHORIZED = 401;
    private static final int NOT_FOUND = 404;
    private static final int INTERNAL_SERVER_ERROR = 500;

    private final HttpExchange exchange;
    private final Collection<RpcCookie> cookies = new ArrayList<>();
    /**
     * -1 means unknown, and send then streams the content with chunked transfer.
     */
    private long contentSize = -1;
    private boolean sent = false;

    public HttpRpcResponse(final HttpExchange exchange) {
        this.exchange = Validators.notNull(exchange, "exchange");
    }

    @Override
    public void setContentSize(final long size) {
        this.contentSize = size;
    }

    @Override
    public void setContentType(final String type, final Charset charset) {
        if (type != null) {
            // For example, text/html with UTF-8 gives "text/html; charset=UTF-8". A null type
            // leaves the header unchanged, and a null charset omits the parameter.
            this.exchange.getResponseHeaders().set("Content-Type", charset != null ? type + "; charset=" + charset.name() : type);
        }
    }

    @Override
    public void setDate(final Date date) {
        if (date != null) {
            // Formatted in UTC in RFC 1123 form, the date form HTTP uses.
            this.exchange.getResponseHeaders().set("Date",
                DateTimeFormatter.RFC_1123_DATE_TIME.format(date.toInstant().atOffset(ZoneOffset.UTC)));
        }
    }

    @Override
    public Collection<RpcCookie> getCookies() {
        // The live list: callers add cookies to it, and send turns each one into a header.
        return this.cookies;
    }

    /**
     * Sends the status and headers, then the content, whose size is the one set, or unknown when
     * none was set; an answer to HEAD has no content.
     */
    private void send(final int status, final long size, final StreamWriter writer) {
        for (final RpcCookie cookie : this.cookies) {
            final StringBuilder value = new StringBuilder(cookie.getName()).append('=').append(cookie.getValue());
            // A negative max age, such as the -1 that parsed request cookies carry, adds no
            // Max-Age attribute. add rather than set gives each cookie its own Set-Cookie header.
            if (cookie.getMaxAge() >= 0) {
                value.append("; Max-Age=").append(cookie.getMaxAge());
            }
            if (!cookie.getDomain().isEmpty()) {
                value.append("; Domain=").append(cookie.getDomain());
            }
            if (!cookie.getPath().isEmpty()) {
                value.append("; Path=").append(cookie.getPath());
            }
            this.exchange.getResponseHeaders().add("Set-Cookie", value.toString());
        }
        try {
            // Marked before any I/O, so an abandon after a failed send does not try to send
            // headers again.
            this.sent = true;
            final boolean head = "HEAD".equals(this.exchange.getRequestMethod());
            // The JDK server reads -1 as no body and 0 as chunked of unknown length, so an unknown
            // size of -1 becomes 0 through Math.max. For example, contentSize 1024 sends
            // Content-Length 1024, while size 0, a HEAD request or no writer sends no body.
            this.exchange.sendResponseHeaders(status, head || size == 0 || writer == null ? -1 : Math.max(size, 0));
            // Uses the same conditions as the length above, so content is written only when the
            // headers announced a body; closing the stream ends the response body.
            if (writer != null && size != 0 && !head) {
                try (OutputStream out = this.exchange.getResponseBody()) {
                    writer.write(out);
                }
            }
        } catch (final IOException ex) {
            throw new ResponseException(ex);
        }
    }

    @Override
    public void ok(final StreamWriter writer) {
        // Uses the size that setContentSize last gave, or -1 if it was never called.
        send(OK, this.contentSize, writer);
    }

    @Override
    public void badRequest() {
        send(BAD_REQUEST, 0, null);
    }

    @Override
    public void notFound() {
        send(NOT_FOUND, 0, null);
    }

    @Override
    public void accessDenied() {
        send(UNAUTHORIZED, 0, null);
    }

    @Override
    public void exception(final Throwable throwable) {
        // A null throwable or a null message gives an empty byte array, so size is 0 and send
        // writes no body.
        final byte[] bytes = StringUtils.defaultString(throwable != null ? throwable.getMessage() : null).getBytes(StandardCharsets.UTF_8);
        setContentType("text/plain", StandardCharsets.UTF_8);
        send(INTERNAL_SERVER_ERROR, bytes.length, out -> out.write(bytes));
    }

    @Override
    public void abandon(final Throwable throwable) {
        // A bare 500 goes out only if nothing was sent yet; once headers have been sent they
        // cannot change, so the exchange is just closed.
        if (!this.sent) {
            this.sent = true;
            try {
                this.exchange.sendResponseHeaders(INTERNAL_SERVER_ERROR, -1);
            } catch (final IOException ex) {
                // The exchange is closed below anyway.
            }
        }
        // Closed in both cases, which also ends any half-written response.
        this.exchange.close();
    }

    @Override
    public void close() {
        this.exchange.close();
    }

}
