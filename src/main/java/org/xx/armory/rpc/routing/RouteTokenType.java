package org.xx.armory.rpc.routing;

/**
 * @see RouteToken
 */
enum RouteTokenType {
	/**
	 * Route.match switches on these values and throws for any other value.
	 */
	PLACEHOLDER, TEXT
}
