/*
 * Holds one parsed audit template: a category and action number, a trimmed format string and a
 * list of keywords, with its source line info kept by ParsedObject.
 */
package org.xx.armory.rpc.routing;

import java.util.ArrayList;
import java.util.Collection;

import org.xx.armory.commons.Validators;
import org.xx.armory.objectparser.LineInfo;
import org.xx.armory.objectparser.ParsedObject;

/**
 * The audit template.
 *
 */
public final class AuditTemplate extends ParsedObject {
	private final long category;
	private final long action;
	private final String format;
	private final Collection<String> keywords;

	public AuditTemplate(LineInfo lineInfo, long category, long action, String format, Collection<String> keywords) {
		super(lineInfo);
		this.category = category;
		this.action = action;
		// A blank or null format is rejected by Validators.notBlank; surrounding whitespace is
		// removed.
		this.format = Validators.notBlank(format, "format").trim();
		// Keywords are copied into a new list, so later changes to the caller's collection are not
		// seen; a null collection gives an empty list. getKeywords hands out this internal list
		// itself.
		this.keywords = new ArrayList<>();
		if (keywords != null) {
			this.keywords.addAll(keywords);
		}
	}

	public final long getCategory() {
		return category;
	}

	public final long getAction() {
		return action;
	}

	public final String getFormat() {
		return format;
	}

	public final Collection<String> getKeywords() {
		return keywords;
	}
}
