/*
 * Gathers the fields of a Route through chained setters; build passes them to the full Route
 * constructor, which does all validation and method-name defaulting. Defaults and restrictions
 * collect in two owner-less RouteData maps keyed case-insensitively, and the constructor only
 * reads from them. enabled stays false unless setEnabled is called.
 */
package org.xx.armory.rpc.routing;

import org.apache.commons.lang3.StringUtils;
import org.xx.armory.commons.Converter;
import org.xx.armory.objectparser.ParsedObjectBuilder;
import org.xx.armory.rpc.RpcVerb;

/**
 * The {@link Route} builder.
 *
 */
final class RouteBuilder extends ParsedObjectBuilder<Route> {
	private final RouteData defaults = new RouteData(null);
	private final RouteData restrictions = new RouteData(null);
	private String name;
	private String pattern;
	private String className;
	private String methodName;
	private RpcVerb verb;
	private boolean enabled;
	private String description;
	private int[] permissions;

	public RouteBuilder() {
	}

	public final RouteBuilder setName(String name) {
		this.name = name;
		return this;
	}

	public final RouteBuilder setPattern(String pattern) {
		this.pattern = pattern;
		return this;
	}

	public final RouteBuilder setClassName(String className) {
		this.className = className;
		return this;
	}

	public final RouteBuilder setMethodName(String methodName) {
		this.methodName = methodName;
		return this;
	}

	public final RouteBuilder setVerb(RpcVerb verb) {
		this.verb = verb;
		return this;
	}

	public final RouteBuilder setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public final RouteBuilder setDescription(String description) {
		this.description = description;
		return this;
	}

	/**
	 * Parses comma-separated text such as "1,2,3" through Converter.toIntegerArray. Blank or null
	 * text gives null, which Route turns into an empty array.
	 */
	public final RouteBuilder setPermissions(String permissions) {
		if (StringUtils.isBlank(permissions)) {
			this.permissions = null;
		} else {
			this.permissions = Converter.toIntegerArray(permissions.split(","));
		}
		return this;
	}

	/**
	 * A later value for the same key, compared case-insensitively, replaces the earlier one.
	 */
	public final RouteBuilder addDefault(String key, String value) {
		defaults.put(key, value);
		return this;
	}

	/**
	 * Values are regex sources that RoutePlaceHolder compiles when build runs, so an invalid
	 * pattern fails in build rather than here.
	 */
	public final RouteBuilder addRestriction(String key, String value) {
		restrictions.put(key, value);
		return this;
	}

	@Override
	public Route build() {
		return new Route(getLineInfo(), name, pattern, className, methodName, verb, enabled, description, permissions, defaults, restrictions);
	}
}
