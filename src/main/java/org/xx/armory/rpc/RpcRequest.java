package org.xx.armory.rpc;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Date;

/**
 * RPC request.
 *
 */
public interface RpcRequest extends AutoCloseable {

    /**
     * Get client remote host.
     *
     * @return client remote host.
     */
    InetAddress getRemoteHost();

    /**
     * Get RPC Verb.
     * <p>
     * This is HTTP verb.
     *
     * @return RPC Verb.
     */
    RpcVerb getVerb();

    /**
     * The handler checks this case-insensitively for "form-urlencoded" to decide whether the body
     * is decoded as form fields.
     */
    String getContentType();

    String getAccept();

    Date getIfModifiedSince();

    /**
     * Get requested path.
     * <p>
     * This is HTTP request path
     *
     * @return requested path.
     */
    String getPath();

    /**
     * Get request query string.
     * <p>
     * This is HTTP query string.
     *
     * @return request query string.
     */
    String getQueryString();

    /**
     * Get cookies.
     * <p>
     * This is HTTP standard cookie.
     *
     * @return cookies.
     */
    Collection<RpcCookie> getCookies();

    /**
     * Get body of request.
     *
     * @return body of request.
     */
    String getBody();

    /**
     * Get input stream of request.
     *
     * @return input stream of request.
     */
    InputStream getInputStream();

}
