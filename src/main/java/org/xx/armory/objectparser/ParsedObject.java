package org.xx.armory.objectparser;

/**
 * An object parsed from a file, which knows where it was written.
 *
 */
public abstract class ParsedObject {

    private final LineInfo lineInfo;

    /**
     * The position is kept without a null check. getLineInfo is final, so subclasses cannot change
     * it.
     */
    protected ParsedObject(final LineInfo lineInfo) {
        this.lineInfo = lineInfo;
    }

    public final LineInfo getLineInfo() {
        return this.lineInfo;
    }

}
