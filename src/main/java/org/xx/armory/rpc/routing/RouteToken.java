/*
 * The base type for route pattern tokens, holding a trimmed name (empty for text) and a token
 * type. Route.match switches on that type before casting to the subclass. Each subclass implements
 * match to report the URL text it consumes at a position.
 */
package org.xx.armory.rpc.routing;

import org.apache.commons.lang3.StringUtils;
import org.xx.armory.commons.Validators;

/**
 * Superclass of {@link RouteText} and {@link RoutePlaceHolder}.
 *
 */
abstract class RouteToken {
	private final String name;
	private final RouteTokenType tokenType;

	RouteToken(String name, RouteTokenType tokenType) {
		this.name = StringUtils.trimToEmpty(name);
		this.tokenType = Validators.notNull(tokenType, "tokenType");
	}

	public String getName() {
		return name;
	}

	RouteTokenType getTokenType() {
		return tokenType;
	}

	/**
	 * Returns the URL text this token consumes starting at pos, or null when it does not match
	 * there.
	 */
	abstract String match(String url, int pos);
}
