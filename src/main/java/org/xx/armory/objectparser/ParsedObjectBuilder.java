package org.xx.armory.objectparser;

/**
 * Collects the values of a {@link ParsedObject} while its element is parsed, then builds it.
 *
 * @param <T> type of the built object.
 */
public abstract class ParsedObjectBuilder<T> {

    private LineInfo lineInfo;

    public final LineInfo getLineInfo() {
        return this.lineInfo;
    }

    /**
     * Returns this for chaining. getLineInfo() returns null until this is called.
     */
    public final ParsedObjectBuilder<T> setLineInfo(final LineInfo lineInfo) {
        this.lineInfo = lineInfo;
        return this;
    }

    public abstract T build();

}
