/*
 * Signals that a requested class method is deprecated, as a kind of ServiceNotFoundException. Both
 * names are trimmed, null becomes empty, and the message reads "method Cls.m deprecated"; the
 * getters return the same trimmed values.
 */
package org.xx.armory.rpc.routing;

import org.apache.commons.lang3.StringUtils;
import org.xx.armory.service.ServiceNotFoundException;

/**
 * Exception that the class method is deprecated.
 *
 */
public class DeprecatedClassMethodException extends ServiceNotFoundException {
	private static final long serialVersionUID = 1L;
	private final String className;
	private final String methodName;

	public DeprecatedClassMethodException(String className, String methodName) {
		this(className, methodName, null);
	}

	@SuppressWarnings("WeakerAccess")
	public DeprecatedClassMethodException(String className, String methodName, Throwable cause) {
		// The names are trimmed here and again for the fields, because super must be the first
		// statement.
		super("method " + StringUtils.trimToEmpty(className) + '.' + StringUtils.trimToEmpty(methodName) + " deprecated",
				cause);
		this.className = StringUtils.trimToEmpty(className);
		this.methodName = StringUtils.trimToEmpty(methodName);
	}

	public final String getClassName() {
		return className;
	}

	public final String getMethodName() {
		return methodName;
	}
}
