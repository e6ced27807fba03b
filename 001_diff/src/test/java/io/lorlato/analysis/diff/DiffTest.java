/*
 * Checks the line diff between two texts, the merging and inclusive intersection of changed-line
 * intervals, and matching of an edited method's region between facts from two JdtAnalyzer runs.
 * The last test analyzes the old and new text of one file in a temporary project and feeds both
 * fact sets plus the changed lines to the matcher.
 */
package io.lorlato.analysis.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.analysis.java.JavaProjectContext;
import io.lorlato.analysis.java.JdtAnalyzer;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.CancelToken;
import io.lorlato.api.SourceRange;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiffTest {

    /**
     * Offsets are zero and columns 1, so only the two line numbers carry meaning, and the
     * intersection checks below depend on lines alone.
     */
    private static SourceRange lines(int from, int to) {
        return new SourceRange(0, 0, from, 1, to, 1);
    }

    @Test
    void hunksAndChangedLinesOfTwoTexts() {
        String base = "a\nb\nc\nd\n";
        // The current text swaps b for B, inserts "new" before d and uses CRLF endings, which on
        // their own count as no change.
        String current = "a\r\nB\r\nc\r\nnew\r\nd\r\n";
        assertEquals(List.of(new LineDiff.Hunk(2, 2, 2, 2), new LineDiff.Hunk(4, 3, 4, 4)),
                LineDiff.hunks(base, current));
        // On the current side the changed lines are 2 (B) and 4 (new); the unchanged c between
        // them keeps the intervals apart.
        assertEquals(List.of(new ChangedLines.Interval(2, 2), new ChangedLines.Interval(4, 4)),
                LineDiff.changedLines(base, current).intervals());
        // The base side of the insertion is anchored on its neighbours, lines 3 and 4.
        assertEquals(List.of(new ChangedLines.Interval(2, 4)), LineDiff.changedBaseLines(base, current).intervals());
        assertTrue(LineDiff.changedLines("a\n", "a\r\n").isEmpty());
        // A null base has nothing to compare against, so every line counts as changed.
        assertTrue(LineDiff.changedLines(null, current).isAll());
    }

    @Test
    void deletionsOnlyFlag() {
        ChangedLines deleted = LineDiff.changedLines("a\nb\nc\n", "a\nc\n");
        assertTrue(deleted.deletionsOnly());
        assertEquals(List.of(new ChangedLines.Interval(1, 2)), deleted.intervals());
        assertFalse(LineDiff.changedLines("a\nb\nc\n", "a\nx\n").deletionsOnly());
        assertFalse(LineDiff.changedLines("a\nb\nc\n", "c\nb\nz\n").deletionsOnly());
        assertFalse(LineDiff.changedBaseLines("a\nb\nc\n", "a\nc\n").deletionsOnly());
    }

    @Test
    void changedLinesMergeAndIntersectInclusively() {
        ChangedLines c = ChangedLines.of(List.of(new ChangedLines.Interval(7, 9),
                new ChangedLines.Interval(1, 3), new ChangedLines.Interval(4, 5), new ChangedLines.Interval(8, 12)));
        // 3 and 4 are adjacent, so 1-3 and 4-5 join into 1-5; 7-9 and 8-12 overlap into 7-12;
        // input order does not matter.
        assertEquals(List.of(new ChangedLines.Interval(1, 5), new ChangedLines.Interval(7, 12)), c.intervals());
        assertTrue(c.intersects(lines(12, 20)));
        assertTrue(c.intersects(lines(6, 7)));
        assertFalse(c.intersects(lines(6, 6)));
        assertTrue(ChangedLines.ALL.intersects(lines(6, 6)));
        assertFalse(ChangedLines.NONE.intersects(lines(1, 100)));
    }

    @Test
    void regionMatchFollowsARenamedParameter(@TempDir Path root) {
        String before = "package p;\nclass A {\n    int base;\n    int sum(int x, int y) {\n        return x + base + y;\n    }\n}\n";
        String after = "package p;\nclass A {\n    int base;\n    int sum(int p, int y) {\n        return p + base + y + base;\n    }\n}\n";
        JavaProjectContext ctx = JavaProjectContext.builder(root).build();
        JdtAnalyzer analyzer = new JdtAnalyzer();
        JavaFileFacts oldFacts = analyzer.analyze(ctx, List.of(SourceText.of("A.java", before)), CancelToken.none())
                .files().get("A.java");
        JavaFileFacts newFacts = analyzer.analyze(ctx, List.of(SourceText.of("A.java", after)), CancelToken.none())
                .files().get("A.java");

        List<RegionMatcher.Match> matches = new RegionMatcher(2, 0.5, 0.2)
                .match(oldFacts, newFacts, LineDiff.changedLines(before, after));
        assertEquals(1, matches.size());
        RegionMatcher.Match m = matches.get(0);
        assertEquals(RegionMatcher.Quality.UNIQUE, m.quality());
        assertTrue(m.basis().contains("parameter renames {param:x=param:p}"), m.basis().toString());
        // The field base is read once in the old body and twice in the new, so its delta counts 1
        // then 2 and reports an increase.
        RegionMatcher.Delta base = RegionMatcher.deltas(m).stream()
                .filter(d -> "base".equals(d.newDisplay())).findFirst().orElseThrow();
        assertEquals(1, base.oldCount());
        assertEquals(2, base.newCount());
        assertTrue(base.increased());
    }
}
