package org.xx.armory.bindings;

import java.lang.annotation.Annotation;

/**
 * The {@link Param} of a method parameter, if any.
 *
 */
public final class ParamAnnotation {

    private final Param param;

    private ParamAnnotation(final Param param) {
        this.param = param;
    }

    /**
     * @param annotations annotations of a method parameter.
     * @return the parameter's binding.
     */
    public static ParamAnnotation of(final Annotation[] annotations) {
        // Null annotations count as none and give an unbindable result.
        if (annotations != null) {
            for (final Annotation annotation : annotations) {
                // The first Param found wins, and any later ones are ignored.
                if (annotation instanceof Param) {
                    return new ParamAnnotation((Param) annotation);
                }
            }
        }
        return new ParamAnnotation(null);
    }

    /**
     * @return whether the parameter is bound to a request value.
     */
    public boolean isBindable() {
        return this.param != null;
    }

    public String getName() {
        // An unbound parameter reports an empty name. Bound names are trimmed, so " id " becomes
        // "id".
        return this.param != null ? this.param.value().trim() : "";
    }

    public boolean isText() {
        return this.param != null && this.param.text();
    }

}
