/*
 * Adapts an exchange of the JDK's HTTP server to RpcRequest, reading the method, headers, URI,
 * cookies and body from the exchange on demand. The body stream is read once, in full, into a
 * cached byte array, so getBody and getInputStream can both be called any number of times. Bad
 * input gives fallbacks instead of exceptions: a method missing from RpcVerb maps to UNKNOWN, and
 * an unparsable If-Modified-Since gives null.
 */
package org.xx.armory.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import com.sun.net.httpserver.HttpExchange;
import org.apache.commons.lang3.StringUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.rpc.RpcCookie;
import org.xx.armory.rpc.RpcRequest;
import org.xx.armory.rpc.RpcVerb;

/**
 * {@link RpcRequest} over an HTTP exchange of the JDK's HTTP server.
 *
 */
public final class HttpRpcRequest implements RpcRequest {

    private final HttpExchange exchange;
    private byte[] body = null;

    public HttpRpcRequest(final HttpExchange exchange) {
        this.exchange = Validators.notNull(exchange, "exchange");
    }

    @Override
    public InetAddress getRemoteHost() {
        return this.exchange.getRemoteAddress().getAddress();
    }

    @Override
    public RpcVerb getVerb() {
        try {
            // Upper-cased in the root locale, so "get" maps to GET whatever the default locale is.
            return RpcVerb.valueOf(this.exchange.getRequestMethod().toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException ex) {
            return RpcVerb.UNKNOWN;
        }
    }

    @Override
    public String getContentType() {
        return this.exchange.getRequestHeaders().getFirst("Content-Type");
    }

    @Override
    public String getAccept() {
        return this.exchange.getRequestHeaders().getFirst("Accept");
    }

    @Override
    public Date getIfModifiedSince() {
        final String value = this.exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            // Only the RFC 1123 form parses; any other form gives null, the same as a missing
            // header.
            return Date.from(ZonedDateTime.parse(value.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
        } catch (final DateTimeParseException ex) {
            return null;
        }
    }

    @Override
    public String getPath() {
        return this.exchange.getRequestURI().getPath();
    }

    @Override
    public String getQueryString() {
        // The raw query is still percent-encoded, unlike the decoded path that getPath returns.
        return this.exchange.getRequestURI().getRawQuery();
    }

    @Override
    public Collection<RpcCookie> getCookies() {
        final Collection<RpcCookie> result = new ArrayList<>();
        // Every Cookie header line is read, and a missing header gives an empty collection.
        for (final String header : this.exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            // Pairs are split on ';'. A pair with no '=', or with a blank name before it, is
            // skipped. The value is trimmed and its surrounding double quotes are stripped, so "x"
            // in quotes becomes x.
            for (final String pair : StringUtils.split(header, ';')) {
                final int i = pair.indexOf('=');
                if (i > 0 && StringUtils.isNotBlank(pair.substring(0, i))) {
                    // Max age -1 and empty domain and path, because a request's Cookie header
                    // carries only names and values.
                    result.add(new RpcCookie(pair.substring(0, i), StringUtils.strip(pair.substring(i + 1).trim(), "\""), -1, "", ""));
                }
            }
        }
        return result;
    }

    /**
     * synchronized, so two threads reading at once do not both consume the stream. The first read
     * caches every byte; a read error leaves body null, so a later call tries again.
     */
    private synchronized byte[] readBody() {
        if (this.body == null) {
            try (InputStream in = this.exchange.getRequestBody()) {
                this.body = in.readAllBytes();
            } catch (final IOException ex) {
                throw new UncheckedIOException("cannot read request body", ex);
            }
        }
        return this.body;
    }

    @Override
    public String getBody() {
        // Always decoded as UTF-8, whatever charset the Content-Type names.
        return new String(readBody(), StandardCharsets.UTF_8);
    }

    @Override
    public InputStream getInputStream() {
        // Each call returns a fresh stream over the same cached bytes.
        return new ByteArrayInputStream(readBody());
    }

    @Override
    public void close() throws IOException {
        // Closes only the request body stream; the exchange itself stays open.
        this.exchange.getRequestBody().close();
    }

    @Override
    public String toString() {
        return getVerb() + " " + getPath();
    }

}
