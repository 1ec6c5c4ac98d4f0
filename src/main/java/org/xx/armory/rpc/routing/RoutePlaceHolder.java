/*
 * A placeholder token in a route pattern. It matches URL text at a position with a restriction
 * regex, by default one or more characters other than '/' and '\'. It also carries an optional
 * default that Route.match uses when the URL ends before this token. Equality and hashing use the
 * name, the default and the regex source.
 */
package org.xx.armory.rpc.routing;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The route place holder, e.g. /user/${userId}/profile.
 *
 */
final class RoutePlaceHolder extends RouteToken {
	private static final String DEFAULT_RESTRICTION_PATTERN = "[^/\\\\]+";
	/**
	 * COMMENTS mode means spaces in a restriction are ignored and '#' starts a comment, so a
	 * literal space or '#' has to be escaped.
	 */
	private static final int RESTRICTION_PATTERN_OPTIONS = Pattern.CASE_INSENSITIVE | Pattern.COMMENTS | Pattern.DOTALL | Pattern.UNICODE_CASE | Pattern.UNICODE_CHARACTER_CLASS;
	private final String _default;
	private final Pattern restriction;

	public RoutePlaceHolder(String name, String _default, String restriction) {
		super(name, RouteTokenType.PLACEHOLDER);
		this._default = _default;
		// A null restriction falls back to the default; an invalid expression throws
		// PatternSyntaxException here.
		restriction = restriction != null ? restriction : DEFAULT_RESTRICTION_PATTERN;
		this.restriction = Pattern.compile(restriction, RESTRICTION_PATTERN_OPTIONS);
	}

	public String getPattern() {
		return this.restriction.pattern();
	}

	public String getDefault() {
		return _default;
	}

	/**
	 * Accepts only a match that begins exactly at pos and returns its text. At pos 6 of
	 * "/user/42/profile", the default restriction gives "42". A restriction like "\\d+" against
	 * "42abc" takes "42" and leaves "abc" for the next token. A restriction that can match empty
	 * text returns "" and consumes nothing.
	 */
	@Override
	final String match(String url, int pos) {
		Matcher matcher = restriction.matcher(url);
		return matcher.find(pos) && matcher.start() == pos ? matcher.group(0) : null;
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.getName(), this.getDefault(), this.getPattern());
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (obj.getClass() != getClass()) {
			return false;
		}
		RoutePlaceHolder other = (RoutePlaceHolder) obj;
		return Objects.equals(this.getName(), other.getName())
				&& Objects.equals(this.getDefault(), other.getDefault())
				&& Objects.equals(this.getPattern(), other.getPattern());
	}

	@Override
	public String toString() {
		return this.getName() + ": " + this.getPattern();
	}
}
