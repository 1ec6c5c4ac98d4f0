package org.xx.armory.commons;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

/**
 * JSON helpers.
 *
 */
public final class JsonUtils {

    /**
     * A single shared mapper; Jdk8Module lets Optional and other JDK 8 types be written.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new Jdk8Module());

    private JsonUtils() {
    }

    /**
     * @param obj an object.
     * @return the object in JSON text.
     * @throws IllegalArgumentException the object cannot be written as JSON.
     */
    public static String toJson(final Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (final JsonProcessingException ex) {
            // Wrapped, so callers need not handle the checked Jackson exception.
            throw new IllegalArgumentException("cannot write json", ex);
        }
    }

}
