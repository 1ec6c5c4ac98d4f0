/*
 * Holds one RPC route: a URL pattern together with the target class, the target method and an HTTP
 * verb. The constructor requires a pattern that starts with "/" and does not end with "/". It
 * splits the pattern at ${name} markers into RouteText and RoutePlaceHolder tokens, and each
 * placeholder takes its default and restriction regex from the supplied RouteData maps. match
 * walks the tokens over a URL from left to right, each consuming text at the current position, and
 * collects placeholder values into a RouteData. Routes are equal when verb and pattern are equal.
 */
package org.xx.armory.rpc.routing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.SysUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.objectparser.LineInfo;
import org.xx.armory.objectparser.ParsedObject;
import org.xx.armory.rpc.RpcVerb;

/**
 * A rpc route.
 *
 */
public final class Route extends ParsedObject {
	/**
	 * Finds ${name} where the name is letters, digits, '_' or '-', in either case, and is not
	 * directly preceded or followed by $, { or }. For "/u/${id}/p" it captures "id". Because of
	 * those lookarounds, adjacent markers such as ${a}${b} are not recognised and stay literal
	 * text. COMMENTS mode ignores the spaces and # notes inside the expression.
	 */
	private static final Pattern PLACE_HOLDER = Pattern.compile(
			"(?<![${}]) # Leading chars.\n" +
					"\\$\\{([a-z0-9_-]+?)} # Placeholder name.\n" +
					"(?![${}]) # Tailing chars.\n",
			Pattern.CASE_INSENSITIVE | Pattern.COMMENTS | Pattern.DOTALL);
	private final Logger logger = LoggerFactory.getLogger(Route.class);
	private final String name;
	private final String pattern;
	private final String className;
	private final String methodName;
	private final RpcVerb verb;
	private final boolean enabled;
	private final String description;
	private final Collection<RouteToken> tokens;
	private final int[] permissions;

	@SuppressWarnings("unused")
	public Route(LineInfo lineInfo,
				 String name,
				 String pattern,
				 String className,
				 String methodName,
				 RpcVerb verb,
				 int[] permissions) {
		// Uses enabled = true, an empty description and no defaults or restrictions.
		this(lineInfo, name, pattern, className, methodName, verb, true, "", permissions, null, null);
	}

	@SuppressWarnings("unused")
	public Route(LineInfo lineInfo,
				 String name,
				 String pattern,
				 String className,
				 String methodName,
				 RpcVerb verb,
				 boolean enabled,
				 String description,
				 int[] permissions) {
		this(lineInfo, name, pattern, className, methodName, verb, enabled, description, permissions, null, null);
	}

	@SuppressWarnings("unused")
	public Route(LineInfo lineInfo,
				 String name,
				 String pattern,
				 String className,
				 String methodName,
				 RpcVerb verb,
				 boolean enabled,
				 String description,
				 int[] permissions,
				 RouteData default_,
				 RouteData restriction_) {
		super(lineInfo);
		this.name = StringUtils.trimToEmpty(name);
		this.pattern = Validators.notBlank(pattern, "pattern").trim();
		this.className = Validators.notBlank(className, "className").trim();
		this.verb = verb;
		this.enabled = enabled;
		this.description = StringUtils.trimToEmpty(description);
		this.tokens = new ArrayList<>();
		this.permissions = permissions == null ? new int[0] : permissions;
		// Rejects patterns that do not start with "/" or that end with "/", citing the source
		// line.
		if (this.pattern.startsWith("/") && !this.pattern.endsWith("/")) {
			methodName = StringUtils.trimToEmpty(methodName);
			// With no method name, one is derived from the verb, so GET maps to doGet. Any verb
			// other than GET, POST, PUT or DELETE throws.
			if (methodName.isEmpty()) {
				switch (this.verb) {
					case GET:
						this.methodName = "doGet";
						break;
					case POST:
						this.methodName = "doPost";
						break;
					case PUT:
						this.methodName = "doPut";
						break;
					case DELETE:
						this.methodName = "doDelete";
						break;
					default:
						throw new IllegalArgumentException("invalid verb: " + verb);
				}
			} else {
				this.methodName = methodName;
			}
			// Empty maps stand in for missing ones, so every lookup yields null: no default and
			// the placeholder's built-in restriction.
			default_ = default_ == null ? new RouteData(null) : default_;
			restriction_ = restriction_ == null ? new RouteData(null) : restriction_;
			Matcher matcher = PLACE_HOLDER.matcher(this.pattern);
			int pos = 0;
			// For "/user/${id}/profile" the loop yields the text "/user/", the placeholder id and,
			// after the loop, the text "/profile". The text token before each placeholder is added
			// even when it is empty.
			while (matcher.find()) {
				this.tokens.add(new RouteText(this.pattern.substring(pos, matcher.start())));
				String tokenName = matcher.group(1);
				this.tokens.add(new RoutePlaceHolder(tokenName, default_.get(tokenName, null), restriction_.get(tokenName, null)));
				pos = matcher.end(0);
			}
			// Adds any literal text after the last placeholder; a pattern ending in a placeholder
			// adds nothing.
			if (pos != this.pattern.length()) {
				this.tokens.add(new RouteText(this.pattern.substring(pos)));
			}
		} else {
			throw new IllegalArgumentException("illegal pattern \"" + this.pattern + "\" at " + getLineInfo());
		}
	}

	public String getName() {
		return name;
	}

	public String getPattern() {
		return pattern;
	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	public RpcVerb getVerb() {
		return verb;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getDescription() {
		return description;
	}

	public final int[] getPermissions() {
		return permissions;
	}

	private boolean matchMethod(RpcVerb expected, RpcVerb actual) {
		return expected == actual;
	}

	/**
	 * Returns the captured placeholder values, with this route attached, or null when the verb or
	 * the URL does not fit. A blank URL, or one that does not start with "/" or does end with "/",
	 * throws instead of returning null.
	 */
	public RouteData match(String url, RpcVerb httpMethod) {
		url = Validators.notBlank(url, "url").trim();
		if (url.startsWith("/") && !url.endsWith("/")) {
			if (!matchMethod(getVerb(), httpMethod)) {
				return null;
			}
			int pos = 0;
			int i = 0;
			RouteData data = new RouteData(this);
			for (RouteToken token : tokens) {
				if (token == null) {
					throw new IllegalArgumentException("tokens[" + i + "] is null");
				}
				i += 1;
				// Once the URL is used up, remaining placeholders with a default take it, a
				// remaining text token of exactly "/" is skipped, and anything else is a mismatch.
				// For example, pattern "/a/${p}" with default p=x against "/a": the text "/a/"
				// consumes "/a" (see RouteText), then p gets "x".
				if (pos == url.length()) {
					switch (token.getTokenType()) {
						case PLACEHOLDER:
							RoutePlaceHolder placeHolder = (RoutePlaceHolder) token;
							if (placeHolder.getDefault() == null) {
								logger.trace("mismatched: [{}] {} expected more chars", i, token);
								return null;
							}
							logger.trace("use default value: [{}] {} <=== {}", i, token, placeHolder.getDefault());
							data.put(token.getName(), placeHolder.getDefault());
							break;
						case TEXT:
							RouteText text = (RouteText) token;
							if (SysUtils.stringEquals(text.getContent(), "/")) {
								logger.trace("ignore tailing slash: [{}] {}", i, token);
							} else {
								logger.trace("mismatched: [{}] {} expected more chars", i, token);
								return null;
							}
							break;
						default:
							throw new IllegalStateException("unknown token: " + token);
					}
					continue;
				}
				// Each token consumes a prefix at pos; only placeholder values are recorded, under
				// the token's name.
				String text = token.match(url, pos);
				if (text == null) {
					logger.trace("mismatched: [{}] {} actual is {}", i, token, url.substring(pos));
					return null;
				}
				logger.trace("[{}] {} <=== {}", i, token, text);
				if (token.getTokenType() == RouteTokenType.PLACEHOLDER) {
					data.put(token.getName(), text);
				}
				pos += text.length();
			}
			// Leftover URL text is a mismatch. For "/a/b/c" against "/a/${p}", the default
			// restriction stops p at "b" and leaves "/c".
			if (pos != url.length()) {
				logger.trace("mismatched: unexpected tailing chars {}", url.substring(pos));
				return null;
			}
			return data;
		} else {
			throw new IllegalArgumentException("illegal url: " + url);
		}
	}

	/**
	 * Identity is verb plus pattern only. RouteTable relies on equals, so two routes that differ
	 * only in class or method count as duplicates.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(this.verb, this.pattern);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		Route other = (Route) obj;
		return this.verb == other.verb && (Objects.equals(this.pattern, other.pattern));
	}

	/**
	 * Writes one header line, then one numbered line per token.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("\"%s\" [%6s] %s.%s", name, verb, className, methodName));
		int i = 0;
		for (RouteToken token : tokens) {
			sb.append("\n").append(String.format("[%-2d] %s", ++i, token));
		}
		return sb.toString();
	}
}
