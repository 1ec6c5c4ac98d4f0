package org.xx.armory.rpc;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Date;

import org.xx.armory.commons.StreamWriter;

/**
 * RPC response.
 *
 */
public interface RpcResponse extends AutoCloseable {

    /**
     * Set size for this response.
     *
     * @param size content size.
     */
    void setContentSize(long size);

    /**
     * Setup type and charset for this response.
     * <p>
     * <i>charset</i> should be also written to response.
     *
     * @param type    MIME type.
     * @param charset charset for text types.
     */
    void setContentType(String type, Charset charset);

    /**
     * Set date for this response.
     * <p>
     *
     * @param date date for this response, can be null.
     */
    void setDate(Date date);

    /**
     * Get cookies set on response, to send these cookies to client.
     *
     * @return cookies set on response.
     */
    Collection<RpcCookie> getCookies();

    /**
     * Write OK response (http status 200).
     *
     * @param writer content writer to write content to client.
     */
    void ok(StreamWriter writer);

    /**
     * Write bad request response (http status 400).
     */
    void badRequest();

    /**
     * Write not found response (http status 404).
     */
    void notFound();

    /**
     * Write access denied response (http status 401)
     */
    void accessDenied();

    /**
     * Write exception response(http status 500).
     *
     * @param throwable a throwable.
     */
    void exception(Throwable throwable);

    /**
     * Abandon this response.
     *
     * @param throwable a throwable.
     */
    void abandon(Throwable throwable);

}
