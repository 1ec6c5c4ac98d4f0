package org.xx.armory.commons;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Builds objects by class name and sets their properties.
 *
 */
public final class BuilderUtils {

    private BuilderUtils() {
    }

    /**
     * Creates an object by its public no-arg constructor, or by the named public static no-arg
     * factory method, then sets each property through its setter.
     *
     * @param className   class name.
     * @param factoryName factory method name, blank for the constructor.
     * @param properties  property values by name, converted to the setter's String, int, long or
     *                    boolean parameter.
     * @param <T>         type of the object.
     * @return the object.
     * @throws IllegalArgumentException unknown class, method or setter.
     */
    @SuppressWarnings("unchecked")
    public static <T> T build(final String className, final String factoryName, final Map<String, String> properties) {
        // The class name is trimmed before lookup, and a blank name fails before any reflection.
        final String name = Validators.notBlank(className, "className").trim();
        final Object obj;
        try {
            final Class<?> clazz = Class.forName(name);
            if (StringUtils.isBlank(factoryName)) {
                // getConstructor finds only a public no-arg constructor.
                obj = clazz.getConstructor().newInstance();
            } else {
                // getMethod finds only a public no-arg method, which may be inherited.
                final Method factory = clazz.getMethod(factoryName.trim());
                // An instance method cannot be invoked with a null target, so it is rejected here
                // by name.
                if (!Modifier.isStatic(factory.getModifiers())) {
                    throw new IllegalArgumentException("factory method is not static: " + name + "." + factoryName);
                }
                obj = factory.invoke(null);
            }
        } catch (final ReflectiveOperationException ex) {
            // This covers an unknown class, an unknown constructor or method, access errors and
            // exceptions thrown inside the constructor or factory.
            throw new IllegalArgumentException("cannot create " + name + (StringUtils.isBlank(factoryName) ? "" : " by " + factoryName), ex);
        }
        // Properties are set in the map's iteration order, after the object exists.
        if (properties != null) {
            for (final Map.Entry<String, String> property : properties.entrySet()) {
                setProperty(obj, property.getKey(), property.getValue());
            }
        }
        return (T) obj;
    }

    private static void setProperty(final Object obj, final String name, final String value) {
        // Property "port" maps to setter setPort; the name is trimmed and its first letter
        // upper-cased.
        final String setterName = "set" + StringUtils.capitalize(Validators.notBlank(name, "name").trim());
        for (final Method method : obj.getClass().getMethods()) {
            // Overloads are tried in getMethods order, and the first one with a supported
            // parameter type is used.
            if (method.getName().equals(setterName) && method.getParameterCount() == 1) {
                final Class<?> type = method.getParameterTypes()[0];
                final Object arg;
                if (type == String.class) {
                    arg = value;
                } else if (type == int.class || type == Integer.class) {
                    // Number text is trimmed. Text that is not a number throws
                    // NumberFormatException, which is an IllegalArgumentException.
                    arg = Integer.parseInt(StringUtils.trim(value));
                } else if (type == long.class || type == Long.class) {
                    arg = Long.parseLong(StringUtils.trim(value));
                } else if (type == boolean.class || type == Boolean.class) {
                    // Forms such as "true", "yes" and "on" give true; anything else, including
                    // null, gives false.
                    arg = BooleanUtils.toBoolean(StringUtils.trim(value));
                } else {
                    // Setters with other parameter types are skipped rather than failed.
                    continue;
                }
                try {
                    method.invoke(obj, arg);
                    // Only the first matching setter is called.
                    return;
                } catch (final ReflectiveOperationException ex) {
                    throw new IllegalArgumentException("cannot set " + obj.getClass().getName() + "." + name, ex);
                }
            }
        }
        // Reached when no setter with a String, int, long or boolean parameter exists.
        throw new IllegalArgumentException("cannot find setter " + obj.getClass().getName() + "." + setterName);
    }

}
