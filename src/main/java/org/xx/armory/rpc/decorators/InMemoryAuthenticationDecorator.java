/*
 * Keeps authentication tokens in a process-local concurrent sorted map, keyed by trimmed token-id,
 * each value being the string map built by tokenToMap. loadToken rebuilds a token with mapToToken
 * and falls back to a guest token when nothing is stored. saveToken replaces or removes the entry.
 * signIn removes every entry whose user id matches the signing-in token, before done saves the new
 * one. Entries are removed only by saveToken and signIn.
 */
package org.xx.armory.rpc.decorators;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

import org.xx.armory.commons.Validators;
import org.xx.armory.rpc.Decorator;
import org.xx.armory.security.AuthenticationToken;

/**
 * In-memory {@link org.xx.armory.security.AuthenticationToken} decorator. Manages
 * {@link org.xx.armory.security.AuthenticationToken} with local memory.
 *
 */
public class InMemoryAuthenticationDecorator extends AbstractAuthenticationDecorator implements Decorator {

    private final Map<String, Map<String, String>> tokens = new ConcurrentSkipListMap<>();

    @Override
    protected AuthenticationToken loadToken(final String tokenId) {
        // Blank ids are rejected, and trimming makes " a " and "a" the same entry.
        final String id = Validators.notBlank(tokenId, "tokenId").trim();
        final Map<String, String> s = tokens.get(id);
        AuthenticationToken token = mapToToken(s);
        // mapToToken returns null for a missing or empty entry.
        if (token == null) {
            token = AuthenticationToken.guest();
        }
        return token;
    }

    @Override
    protected void saveToken(final String tokenId, final AuthenticationToken token) {
        final String id = Validators.notBlank(tokenId, "tokenId").trim();
        if (token != null) {
            // Adds or updates.
            tokens.put(id, tokenToMap(token));
        } else {
            // Deletes.
            tokens.remove(id);
        }
    }

    /**
     * Drops all sessions with the same user id.
     *
     * @param token the {@link AuthenticationToken} to be saved.
     */
    @Override
    protected void signIn(final AuthenticationToken token) {
        Validators.notNull(token, "token");
        // Matching ids are collected first and removed afterwards, so the map is not changed while
        // its key set is streamed; keys whose entry has already gone are skipped.
        final Collection<String> removedTokenIdList = tokens.keySet().stream()
            .filter(tokenId -> {
                final Map<String, String> map = tokens.get(tokenId);
                return map != null && Objects.equals(token.getUserId(), map.get(UID_KEY_NAME));
            })
            .collect(Collectors.toList());
        removedTokenIdList.forEach(tokens::remove);
    }

}
