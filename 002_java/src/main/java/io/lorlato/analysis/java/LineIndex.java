package io.lorlato.analysis.java;

import io.lorlato.api.SourceRange;

import java.util.Arrays;

/**
 * Maps character offsets to 1-based (line, column) positions for one source string.
 *
 * <p>Column is also 1-based. A lone {@code \r}, {@code \n}, or
 * {@code \r\n} terminates a line.</p>
 */
public final class LineIndex {

    private final int[] lineStarts;
    private final int length;

    public LineIndex(final String text) {
        int[] starts = new int[16];
        int count = 0;
        starts[count++] = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A \r directly followed by \n does not end the line; the \n does, so \r\n counts
            // once. For "a\r\nb", the line starts are {0, 3}.
            boolean lineEnd = c == '\n'
                    || (c == '\r' && (i + 1 >= text.length() || text.charAt(i + 1) != '\n'));
            if (lineEnd) {
                if (count == starts.length) {
                    // Doubling keeps growth amortised; the array is trimmed to count below.
                    starts = Arrays.copyOf(starts, count * 2);
                }
                starts[count++] = i + 1;
            }
        }
        this.lineStarts = Arrays.copyOf(starts, count);
        this.length = text.length();
    }

    /** Number of lines (a trailing empty line counts). */
    public int lineCount() {
        // A trailing terminator adds a start at the text length, so "a\n" has 2 lines.
        return lineStarts.length;
    }

    /** The 1-based line containing {@code offset} (0-based internally). */
    public int line(final int offset) {
        // Out-of-range offsets are clamped to the text instead of throwing.
        int clamped = Math.max(0, Math.min(offset, length));
        int idx = Arrays.binarySearch(lineStarts, clamped);
        if (idx < 0) {
            // A miss returns -(insertion point) - 1, and this maps it to the preceding line start.
            // With starts {0, 4}, offset 2 gives -2, so idx 0 and line 1.
            idx = -idx - 2;
        }
        return idx + 1;
    }

    /** The 1-based column of {@code offset}. */
    public int column(final int offset) {
        int clamped = Math.max(0, Math.min(offset, length));
        return clamped - lineStarts[line(clamped) - 1] + 1;
    }

    /** @return the 0-based start offset of the 1-based {@code line} */
    public int lineStart(final int line) {
        if (line < 1 || line > lineStarts.length) {
            throw new IndexOutOfBoundsException("line " + line);
        }
        return lineStarts[line - 1];
    }

    /** A range spanning {@code [startOffset, endOffsetExclusive)}. */
    public SourceRange range(final int startOffset, final int endOffsetExclusive) {
        return new SourceRange(startOffset, endOffsetExclusive,
                line(startOffset), column(startOffset),
                line(endOffsetExclusive), column(endOffsetExclusive));
    }
}
