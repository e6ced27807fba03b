package io.lorlato.analysis.diff;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Patch;

import java.util.ArrayList;
import java.util.List;

/** Minimal line diff base → current file content, built on java-diff-utils. */
public final class LineDiff {

    private LineDiff() {}

    /** 1-based line ranges that differ: [baseFrom..baseTo] → [currentFrom..currentTo]. */
    public record Hunk(int baseFrom, int baseTo, int currentFrom, int currentTo) {}

    /** Splits on \n, \r and \r\n; a final line terminator yields a trailing empty element. */
    public static List<String> lines(String text) {
        List<String> out = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r') {
                out.add(text.substring(start, i));
                // A \r\n pair counts as one terminator; a lone \r still ends a line.
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
                start = i + 1;
            }
        }
        // Always at least one element: "" gives [""], "a\n" gives ["a", ""].
        out.add(text.substring(start));
        return out;
    }

    /** 1-based hunks in the order of the diff's deltas. */
    public static List<Hunk> hunks(String baseText, String currentText) {
        Patch<String> patch = DiffUtils.diff(lines(baseText), lines(currentText));
        List<Hunk> out = new ArrayList<>();
        for (AbstractDelta<String> d : patch.getDeltas()) {
            int bp = d.getSource().getPosition();
            int bs = d.getSource().size();
            int cp = d.getTarget().getPosition();
            int cs = d.getTarget().size();
            // Positions are 0-based, so position 4 with size 2 is lines 5..6; size 0 yields to =
            // from - 1, an empty range.
            out.add(new Hunk(bp + 1, bp + bs, cp + 1, cp + cs));
        }
        return out;
    }

    /** Changed-line set of the CURRENT file against its base (null base = ALL). */
    public static ChangedLines changedLines(String baseText, String currentText) {
        // Without a base every current line counts as changed.
        if (baseText == null) return ChangedLines.ALL;
        return side(hunks(baseText, currentText), false, lines(currentText).size());
    }

    /** Same hunks projected on the BASE side (deleted/touched lines). */
    public static ChangedLines changedBaseLines(String baseText, String currentText) {
        return side(hunks(baseText, currentText), true, lines(baseText).size());
    }

    private static ChangedLines side(List<Hunk> hunks, boolean base, int lineCount) {
        List<ChangedLines.Interval> intervals = new ArrayList<>();
        // On the current side, a diff whose every hunk is empty there only deletes lines.
        boolean deletionsOnly = !base && !hunks.isEmpty();
        for (Hunk h : hunks) {
            int from = base ? h.baseFrom() : h.currentFrom();
            int to = base ? h.baseTo() : h.currentTo();
            // An empty side of a hunk (to = from - 1) would fail the Interval check, so it gets an
            // anchor line instead.
            if (to >= from) {
                intervals.add(new ChangedLines.Interval(from, to));
                deletionsOnly = false;
            } else {
                // Pure deletion/insertion: one anchor line on the touched side.
                int before = Math.max(1, from - 1);
                int after = Math.min(lineCount, Math.max(1, from));
                // The anchor uses neighbouring lines clamped to the file, e.g. from 5 gives [4,5],
                // from 1 gives [1,1], and one past the end gives [lineCount,lineCount].
                intervals.add(new ChangedLines.Interval(Math.min(before, after), Math.max(before, after)));
            }
        }
        return ChangedLines.of(intervals, deletionsOnly);
    }

}
