/*
 * A literal text token of a route pattern. It matches case-insensitively at a URL position and
 * returns the URL's own text, so the caller advances by that length. A literal ending in '/' also
 * matches when the URL ends one character short of it.
 */
package org.xx.armory.rpc.routing;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.text.StringEscapeUtils;

/**
 * @see Route
 */
final class RouteText extends RouteToken {
	private final String content;

	/**
	 * Text tokens always have an empty name; content must not be null.
	 */
	public RouteText(String content) {
		super("", RouteTokenType.TEXT);
		this.content = Validate.notNull(content);
	}

	public String getContent() {
		return content;
	}

	@Override
	final String match(String url, int pos) {
		assert url != null;
		// StringUtils.substring clamps to the URL end, so near the end part can be shorter than the
		// content.
		String part = StringUtils.substring(url, pos, pos + this.content.length());
		int contentLength = this.content.length();
		boolean matched;
		// For content "/user/" and URL "/user" at pos 0, part is "/user", five characters against
		// six, and the content ends in '/', so "/user" + "/" matches. Then "/user" is returned and
		// the URL is fully consumed.
		if (contentLength > 0 && part.length() == contentLength - 1 && this.content.charAt(contentLength - 1) == '/') {
			matched = StringUtils.equalsIgnoreCase(part + '/', this.content); // whether pattern ends with '/'
		} else {
			matched = StringUtils.equalsIgnoreCase(part, this.content);
		}
		// The returned text may be one character shorter than the content, which is why
		// Route.match advances by its length.
		return matched ? part : null;
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.content);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (obj.getClass() != this.getClass()) {
			return false;
		}
		RouteText other = (RouteText) obj;
		return Objects.equals(this.content, other.content);
	}

	/**
	 * Quotes the content with Java escapes, for example "/a\tb" for a tab.
	 */
	@Override
	public String toString() {
		return String.valueOf('"') + StringEscapeUtils.escapeJava(this.getContent()) + '"';
	}
}
