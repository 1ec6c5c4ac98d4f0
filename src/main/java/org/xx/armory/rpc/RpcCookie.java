package org.xx.armory.rpc;

import org.apache.commons.lang3.StringUtils;
import org.xx.armory.commons.Validators;

/**
 * HTTP cookie setting object.
 *
 */
public final class RpcCookie {

    private final String name;
    private final String value;
    private final long maxAge;
    private final String domain;
    private final String path;

    /**
     * Constructs http cookie.<ul>
     * <li>name: the name of cookie.</li>
     * <li>value: the value of cookie.</li>
     * <li>maxAge: the life time of cookie.</li>
     * <li>domain: the domain of cookie.</li>
     * <li>path: the path of cookie.</li>
     * </ul>
     *
     * @param name   cookie name
     * @param value  cookie value
     * @param maxAge cookie valid time interval
     * @param domain domain
     * @param path   path
     * @throws IllegalArgumentException an empty cookie name param
     */
    public RpcCookie(final String name, final String value, final long maxAge, final String domain,
                     final String path) {
        // The name must be non-blank and is stored trimmed. The other text fields fall back to an
        // empty string on null.
        this.name = Validators.notBlank(name, "name").trim();
        this.value = StringUtils.trimToEmpty(value);
        // maxAge is stored without range checks, so zero or negative values pass through
        // unchanged.
        this.maxAge = maxAge;
        this.domain = StringUtils.trimToEmpty(domain);
        this.path = StringUtils.trimToEmpty(path);
    }

    /**
     * @return cookie name
     */
    public String getName() {
        return this.name;
    }

    /**
     * @return cookie value
     */
    public String getValue() {
        return this.value;
    }

    /**
     * @return cookie valid time interval
     */
    public long getMaxAge() {
        return this.maxAge;
    }

    /**
     * @return domain
     */
    public String getDomain() {
        return this.domain;
    }

    /**
     * @return path
     */
    public String getPath() {
        return this.path;
    }

}
