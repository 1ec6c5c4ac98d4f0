/*
 * Stores authentication tokens as Redis hashes through a pool built from a named redis
 * configuration section. A token-id maps to key "armory.token:<appName>.<id>", so app "app" with
 * id "k1" gives "armory.token:app.k1", holding the fields from tokenToMap. loadToken reads the
 * hash, falls back to a guest token, and resets a non-persist key's time to live to slide seconds.
 * saveToken writes or deletes the hash, and signIn scans this app's keys and deletes those holding
 * the same user id. Token calls need initialize to have created the pool.
 */
package org.xx.armory.rpc.decorators;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.Validators;
import org.xx.armory.config.ConfigurationException;
import org.xx.armory.config.ConfigurationManager;
import org.xx.armory.config.data.RedisSection;
import org.xx.armory.db.JedisPoolFactory;
import org.xx.armory.rpc.Decorator;
import org.xx.armory.security.AuthenticationToken;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

/**
 * Redis used authentication request handler.
 *
 */
public final class RedisAuthenticationDecorator extends AbstractAuthenticationDecorator implements Decorator {

    private static final String TABLE_NAME = "armory.token";
    private static final String DEFAULT_APP_NAME = "app";

    private final Logger logger = LoggerFactory.getLogger(RedisAuthenticationDecorator.class);
    private String appName = DEFAULT_APP_NAME;
    private String dataSourceName;
    /**
     * This is null until initialize runs, and dispose closes it.
     */
    private JedisPool pool = null;

    private String key(final String tokenId) {
        return TABLE_NAME + ":" + appName + "." + tokenId;
    }

    /**
     * signIn's SCAN uses this glob pattern to limit the scan to this app's token keys.
     */
    private String keysPattern() {
        return TABLE_NAME + ":" + appName + ".*";
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(final String appName) {
        assertNotInitialized();
        this.appName = appName;
    }

    public final String getDataSourceName() {
        return dataSourceName;
    }

    public final void setDataSourceName(final String dataSourceName) {
        assertNotInitialized();
        this.dataSourceName = Validators.notBlank(dataSourceName, "dataSourceName").trim();
    }

    @Override
    public void initialize() throws Exception {
        super.initialize();
        final RedisSection redisSection = ConfigurationManager.getConfiguration().getData()
            .getRedis(getDataSourceName());
        // A null section means no redis entry has this name, which makes initialize fail.
        if (redisSection == null) {
            throw new ConfigurationException("cannot find redis data source: " + getDataSourceName());
        }
        pool = JedisPoolFactory.createPool(redisSection.getUri(), redisSection.getTimeout());
    }

    @Override
    public void dispose() throws Exception {
        pool.close();
        super.dispose();
    }

    protected JedisPool getPool() {
        return pool;
    }

    @Override
    protected final AuthenticationToken loadToken(final String tokenId) {
        final String id = Validators.notBlank(tokenId, "tokenId").trim();
        // Each call borrows a connection and returns it through try-with-resources.
        try (final Jedis jedis = getPool().getResource()) {
            final String key = key(id);
            logger.trace("load token {}", key);
            // Loads token.
            AuthenticationToken token = mapToToken(jedis.hgetAll(key));
            if (token != null) {
                logger.trace("loaded token {}:{}", id, token);
            } else {
                token = AuthenticationToken.guest();
                logger.trace("null loaded, use guest token instead {}:{}", id, token);
            }
            // Keeps token alive for another slide seconds.
            if (!token.isPersist()) {
                jedis.expire(key, getSlide());
                logger.trace("expire token {} after {} seconds", key, getSlide());
            }
            return token;
        } catch (Exception ex) {
            // Every failure, including a pool failure, reaches callers as an unchecked exception.
            throw new IllegalStateException("cannot load token", ex);
        }
    }

    @Override
    public void saveToken(final String tokenId, final AuthenticationToken token) {
        final String id = Validators.notBlank(tokenId, "tokenId").trim();
        try (final Jedis jedis = getPool().getResource()) {
            final String key = key(id);
            if (token != null) {
                logger.trace("save token {}:{}", key, token);
                // HMSET only adds or overwrites fields, so fields already in the stored hash but
                // absent from this map stay.
                jedis.hmset(key, tokenToMap(token));
                // A new token lives for slide seconds like a loaded one; a persist token does not expire.
                if (token.isPersist()) {
                    // PERSIST removes any time to live. For example, a token switched from
                    // non-persist to persist loses the slide expiry it had before.
                    jedis.persist(key);
                } else {
                    jedis.expire(key, getSlide());
                }
            } else {
                logger.trace("delete exists token {}", key);
                // A null token means deletion, as the saveToken contract states.
                jedis.del(key);
            }
        } catch (Exception ex) {
            throw new IllegalStateException("cannot save token", ex);
        }
    }

    @Override
    protected void signIn(final AuthenticationToken token) {
        Validators.notNull(token, "token");
        try (final Jedis jedis = getPool().getResource()) {
            final List<String> removedKeys = new ArrayList<>();
            // Finds out all user id duplicated keys.
            final ScanParams scanParams = new ScanParams().count(100).match(keysPattern());
            // The cursor starts at "0", and the loop ends when the server returns "0" again.
            String cursor = ScanParams.SCAN_POINTER_START;
            boolean scanFinished = false;
            while (!scanFinished) {
                final ScanResult<String> scanResult = jedis.scan(cursor, scanParams);
                scanResult.getResult().stream()
                    .filter(key -> {
                        // Each scanned key costs one HGET of its user id field; keys of other
                        // users are kept.
                        final String userId = jedis.hget(key, UID_KEY_NAME);
                        return Objects.equals(token.getUserId(), userId);
                    })
                    .forEach(removedKeys::add);
                cursor = scanResult.getStringCursor();
                if (ScanParams.SCAN_POINTER_START.equals(cursor)) {
                    scanFinished = true;
                }
            }
            // Deletes all user id duplicated keys.
            logger.trace("{} repetitive token id found", removedKeys.size());
            // Keys are deleted one DEL each after the scan completes; done then saves the new
            // token under its own id.
            removedKeys.forEach(key -> {
                logger.trace("delete repetitive token {}", key);
                jedis.del(key);
            });
        } catch (Exception ex) {
            throw new IllegalStateException("cannot scan repetitive token(s)", ex);
        }
    }

}
