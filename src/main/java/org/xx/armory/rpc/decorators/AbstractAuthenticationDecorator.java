package org.xx.armory.rpc.decorators;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.bindings.BoundParamCollection;
import org.xx.armory.commons.Converter;
import org.xx.armory.commons.CryptographicException;
import org.xx.armory.commons.CryptographicUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.rpc.Decorator;
import org.xx.armory.rpc.RpcCookie;
import org.xx.armory.rpc.RpcRequest;
import org.xx.armory.rpc.RpcResponse;
import org.xx.armory.security.AuthenticationToken;
import org.xx.armory.security.KeyStorage;
import org.xx.armory.service.Invocation;
import org.xx.armory.service.ServiceContext;

/**
 * Abstract {@link org.xx.armory.security.AuthenticationToken} decorator.
 *
 */
@SuppressWarnings("WeakerAccess")
public abstract class AbstractAuthenticationDecorator extends AbstractDecorator implements Decorator {

    /**
     * Year constants give a persistent cookie lifetime of 525600 * 60 = 31,536,000 seconds, which
     * still fits in an int.
     */
    protected static final int MILLISECONDS_PER_SECOND = 1000;
    protected static final int SECONDS_PER_MINUTE = 60;
    protected static final int MINUTES_PER_ONE_YEAR = 525600;
    protected static final String TOKEN_COOKIE_NAME = "__auth__";
    protected static final String DEFAULT_PATH = "/";
    protected static final String UID_KEY_NAME = "__uid";
    protected static final String PERSIST_KEY_NAME = "__persist";

    private static final String DEFAULT_KEY_NAME = "default";
    private static final int DEFAULT_SLIDE = 1200;
    /**
     * A random number below 2^130 written in base 36 has at most 26 characters, and fewer when the
     * leading digits are zero.
     */
    private static final int TOKEN_ID_BITS = 130;
    private static final SecureRandom TOKEN_ID_RANDOM = new SecureRandom();

    private final Logger logger = LoggerFactory.getLogger(AbstractAuthenticationDecorator.class);
    private String domain = "";
    private String path = DEFAULT_PATH;
    private String keyName = DEFAULT_KEY_NAME;
    private int slide = DEFAULT_SLIDE;

    protected AbstractAuthenticationDecorator() {
    }

    /**
     * A null token becomes an empty map, which mapToToken turns back into null. The LinkedHashMap
     * puts the user id and the persist flag first, then the token's own string entries.
     */
    protected Map<String, String> tokenToMap(final AuthenticationToken token) {
        if (token == null) {
            return Collections.emptyMap();
        }
        final Map<String, String> result = new LinkedHashMap<>();
        result.put(UID_KEY_NAME, token.getUserId());
        result.put(PERSIST_KEY_NAME, String.valueOf(token.isPersist()));
        for (String key : token) {
            result.put(key, token.getString(key));
        }
        return result;
    }

    /**
     * Returns null for a null or empty map, and callers treat that as a guest. A missing user id
     * becomes "". A missing or unrecognised persist value becomes false.
     */
    protected AuthenticationToken mapToToken(final Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            return null;
        }
        final String userId = map.getOrDefault(UID_KEY_NAME, "");
        final boolean persist = BooleanUtils.toBoolean(map.getOrDefault(PERSIST_KEY_NAME, ""));
        final AuthenticationToken result = new AuthenticationToken(userId, persist);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // The reserved keys are skipped so they do not also show up as ordinary string
            // entries.
            if (!UID_KEY_NAME.equals(entry.getKey()) && !PERSIST_KEY_NAME.equals(entry.getKey())) {
                result.putString(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * Get token cookie domain.
     *
     * @return token cookie domain.
     */
    public final String getDomain() {
        return domain;
    }

    /**
     * Set token-id cookie domain. Default is empty.
     *
     * @param domain token cookie domain.
     */
    public final void setDomain(final String domain) {
        assertNotInitialized();
        // A null domain is stored as "".
        this.domain = StringUtils.trimToEmpty(domain);
    }

    /**
     * Get token-id cookie path.
     *
     * @return token-id cookie path.
     */
    public final String getPath() {
        return path;
    }

    /**
     * Set token-id cookie path. Should be a URI path, for example <code>/</code>, <code>/armory</code>
     * or <code>/a/b/c/d/e/f</code>. Valid token-id cookie is only available on the specified URI path
     * and all its sub-paths.
     * <p/>
     * Default value is <code>/</code> if not set. Blank String is also treated as <code>/</code>.
     * Absolute URI or relative URI that does NOT start with <code>/</code> will be prefixed with
     * <code>/</code> automatically.
     *
     * @param path token-id cookie path to be set.
     */
    public final void setPath(final String path) {
        assertNotInitialized();
        // Examples: null or "  " gives "/", " armory " gives "/armory", and "/a/b" is kept as it
        // is.
        final String p = StringUtils.trimToEmpty(path);
        if (StringUtils.isBlank(p)) {
            this.path = DEFAULT_PATH;
        } else if (!p.startsWith("/")) {
            this.path = "/" + p;
        } else {
            this.path = p;
        }
    }

    /**
     * Get key name of used to encrypt & decrypt token ID.
     *
     * @return the key name.
     */
    public final String getKeyName() {
        return keyName;
    }

    /**
     * Set key name to be used to encrypt & decrypt token ID. Default is <code>default</code>.
     *
     * @param keyName the key name.
     */
    public final void setKeyName(final String keyName) {
        assertNotInitialized();
        this.keyName = Validators.notBlank(keyName, "keyName").trim();
    }

    /**
     * Get slide variable, in seconds. If a token-id given, and the relative token does exist, it
     * will be kept alive for one more <tt>slide</tt> seconds. This variable should be reasonable,
     * and it will do NO effect on tokens that have been saved.
     *
     * @return slide value.
     */
    public final int getSlide() {
        return slide;
    }

    /**
     * Set slide variable. Its default value is {@link #DEFAULT_SLIDE}.
     *
     * @param slide slide value, in seconds.
     */
    public final void setSlide(final int slide) {
        assertNotInitialized();
        // Zero is accepted. Negative values are rejected.
        this.slide = Validators.greaterThanOrEqual(slide, "slide", 0);
    }

    /**
     * An absent cookie is decrypted as "". If decryption throws, tokenId stays empty. An empty id
     * is replaced by a fresh random id, so a request with no readable cookie starts with an id of
     * its own.
     */
    private String loadTokenId(final RpcRequest request) {
        Validators.notNull(request, "request");
        String tokenId = "";
        final String encryptedTokenId = request.getCookies().stream()
            .filter(cookie -> TOKEN_COOKIE_NAME.equals(cookie.getName()))
            .map(RpcCookie::getValue)
            .findAny()
            .orElse("");
        try {
            tokenId = CryptographicUtils.decryptWithBase64(encryptedTokenId, KeyStorage.getInstance().getDESKey(getKeyName()));
        } catch (CryptographicException ex) {
            logger.warn("cannot decrypt token-id, use empty token-id", ex);
        }
        if (tokenId.isEmpty()) {
            tokenId = new BigInteger(TOKEN_ID_BITS, TOKEN_ID_RANDOM).toString(Character.MAX_RADIX);
        }
        logger.trace("read token-id: {}", tokenId);
        return tokenId;
    }

    /**
     * A blank id writes no cookie. Otherwise the cookie is written again on every successful call.
     */
    private void saveTokenId(final String tokenId, final boolean isPersist, final RpcResponse response) {
        final String id = StringUtils.trimToEmpty(tokenId);
        logger.trace("write token-id: {}", id);
        if (!id.isEmpty()) {
            final String encryptedTokenId = CryptographicUtils.encryptWithBase64(id, KeyStorage.getInstance().getDESKey(getKeyName()));
            // A persist token gets 31,536,000 seconds. Any other token gets -1.
            final long maxAge = isPersist ? MINUTES_PER_ONE_YEAR * SECONDS_PER_MINUTE : -1;
            response.getCookies().add(new RpcCookie(TOKEN_COOKIE_NAME, encryptedTokenId, maxAge, getDomain(), getPath()));
        }
    }

    /**
     * Load {@link AuthenticationToken} by token-id.
     *
     * @param tokenId the token-id.
     *
     * @return corresponding {@link AuthenticationToken}, or a guest token if token-id is invalid or cannot
     * be found.
     */
    protected abstract AuthenticationToken loadToken(final String tokenId);

    /**
     * Save specified {@link AuthenticationToken}.
     *
     * @param tokenId the token-id.
     * @param token   {@link AuthenticationToken} to be saved, or <code>null</code> to delete corresponding
     *                token, using specified <code>tokenId</code> value.
     */
    protected abstract void saveToken(final String tokenId, final AuthenticationToken token);

    /**
     * Hook point. Called by <code>done</code> method when loaded token is in guest state, but
     * the expected one to save is not.
     * <p/>
     * Plugins can use this hook point to implement repetitive session dropping, for example,
     * remove all session with the same user ID stored in database.
     *
     * @param token the {@link AuthenticationToken} to be saved.
     */
    protected void signIn(final AuthenticationToken token) {
    }

    /**
     * Hook point. Called by <code>done</code> method when loaded token is NOT in guest state, but
     * the expected one to save IS.
     * <p/>
     * Plugins can use this hook point to implement session removal. In this method specified
     * token, with its user ID available, is going to be a guest. Plugins can drop all session
     * data with this token's user ID as primary key to implement session drop.
     *
     * @param token the {@link AuthenticationToken} that is going to be a guest.
     */
    protected void signOut(final AuthenticationToken token) {
    }

    /**
     * The id is stored in the context so that done() saves under the same id, including one
     * freshly generated here.
     */
    @Override
    protected void before(final Invocation invocation, final BoundParamCollection params, final ServiceContext serviceContext) throws Exception {
        super.before(invocation, params, serviceContext);
        final String tokenId = loadTokenId(invocation.getRequest());
        final AuthenticationToken token = loadToken(tokenId);
        serviceContext.put(ServiceContext.TOKEN_ID_KEY, tokenId);
        serviceContext.setToken(token);
        logger.trace("load token: {}", token);
    }

    /**
     * This is only reached when the invocation succeeded, so token changes made by a failing call
     * are never saved. The context token must be non-null.
     */
    @Override
    protected Object done(final Invocation invocation, final BoundParamCollection params, final ServiceContext serviceContext, final Object result)
        throws Exception {
        final String tokenId = Converter.toString(serviceContext.get(ServiceContext.TOKEN_ID_KEY));
        final AuthenticationToken token = serviceContext.getToken();
        // Saves token.
        // Takes care of token creation & deletion.
        final AuthenticationToken oldToken = loadToken(tokenId);
        if (oldToken.isGuest() && !token.isGuest()) {
            // signIn runs before saveToken. Store cleanup that drops entries with the same user id
            // therefore cannot remove the token about to be saved.
            signIn(token);
        } else if (!oldToken.isGuest() && token.isGuest()) {
            signOut(oldToken);
        }
        // The token is stored before the cookie is written, so the cookie always refers to a saved
        // token.
        saveToken(tokenId, token);
        saveTokenId(tokenId, token.isPersist(), invocation.getResponse());
        logger.trace("save token: {}", token);
        return super.done(invocation, params, serviceContext, result);
    }

}
