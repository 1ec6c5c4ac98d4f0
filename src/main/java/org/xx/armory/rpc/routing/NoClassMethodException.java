/*
 * Signals that no method was found for a class and method name, as a ServiceNotFoundException. The
 * names are trimmed, null becomes empty, the message reads "cannot find method Cls.m", and the
 * getters return the same trimmed names.
 */
package org.xx.armory.rpc.routing;

import org.apache.commons.lang3.StringUtils;
import org.xx.armory.service.ServiceNotFoundException;

/**
 * Exception that no class or method found.
 *
 */
public class NoClassMethodException extends ServiceNotFoundException {
	private static final long serialVersionUID = 1L;
	private final String className;
	private final String methodName;

	public NoClassMethodException(String className, String methodName) {
		this(className, methodName, null);
	}

	@SuppressWarnings("WeakerAccess")
	public NoClassMethodException(String className, String methodName, Throwable cause) {
		super("cannot find method " + StringUtils.trimToEmpty(className) + '.' + StringUtils.trimToEmpty(methodName),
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
