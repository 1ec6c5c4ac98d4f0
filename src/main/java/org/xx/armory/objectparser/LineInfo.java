package org.xx.armory.objectparser;

/**
 * A position in a parsed file.
 *
 */
public final class LineInfo {

    private final int line;
    private final int column;

    /**
     * Values are kept as given. XMLFileParser passes 0, 0 without a locator, and a SAX locator
     * reports -1 when it has no position.
     */
    public LineInfo(final int line, final int column) {
        this.line = line;
        this.column = column;
    }

    public int getLine() {
        return this.line;
    }

    public int getColumn() {
        return this.column;
    }

    @Override
    public String toString() {
        return "line " + this.line + ", column " + this.column;
    }

}
