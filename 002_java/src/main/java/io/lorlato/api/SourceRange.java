/*
 * Immutable span of source text holding both offsets and line/column positions; equality and
 * hashing compare all six fields, so two ranges over the same characters but with different line
 * data are unequal.
 */
package io.lorlato.api;

/**
 * A span of source text: offsets are 0-based with an exclusive end, lines and columns 1-based.
 */
public final class SourceRange {

    public final int startOffset;
    public final int endOffset;
    public final int startLine;
    public final int startColumn;
    public final int endLine;
    public final int endColumn;

    public SourceRange(int startOffset, int endOffset, int startLine, int startColumn, int endLine, int endColumn) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.startLine = startLine;
        this.startColumn = startColumn;
        this.endLine = endLine;
        this.endColumn = endColumn;
    }

    /** The number of characters covered. */
    public int length() {
        // Uses offsets only: a range from offset 10 to 14 has length 4 whatever its lines say.
        return endOffset - startOffset;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SourceRange r && r.startOffset == startOffset && r.endOffset == endOffset
                && r.startLine == startLine && r.startColumn == startColumn
                && r.endLine == endLine && r.endColumn == endColumn;
    }

    @Override
    public int hashCode() {
        // Folds the six fields in declaration order with factor 31; int overflow simply wraps.
        return ((((startOffset * 31 + endOffset) * 31 + startLine) * 31 + startColumn) * 31 + endLine) * 31 + endColumn;
    }
}
