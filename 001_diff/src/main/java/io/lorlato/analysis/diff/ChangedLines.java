package io.lorlato.analysis.diff;

import io.lorlato.api.SourceRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Inclusive line intervals (1-based) of the current file's changed regions, plus the
 *  deletions-only flag. */
public final class ChangedLines {

    /** No diff data available: every line is in scope. */
    public static final ChangedLines ALL = new ChangedLines(null, false);
    /**
     * Known diff with no changes: nothing is in scope, so intersects is always false, unlike ALL.
     */
    public static final ChangedLines NONE = new ChangedLines(List.of(), false);

    public record Interval(int from, int to) {
        public Interval {
            if (to < from) throw new IllegalArgumentException("to < from");
        }
    }

    /** null = ALL (no diff data). */
    private final List<Interval> intervals;
    private final boolean deletionsOnly;

    private ChangedLines(List<Interval> intervals, boolean deletionsOnly) {
        // Copied and read-only; null is kept as the ALL marker and must not become an empty list.
        this.intervals = intervals == null ? null
                : Collections.unmodifiableList(new ArrayList<>(intervals));
        this.deletionsOnly = deletionsOnly;
    }

    /** Merges adjacent/overlapping intervals into maximal regions (fewer buckets, same coverage). */
    public static ChangedLines of(List<Interval> raw) {
        return of(raw, false);
    }

    /** {@link #of(List)} carrying the deletions-only flag of a diff that only removes lines. */
    static ChangedLines of(List<Interval> raw, boolean deletionsOnly) {
        if (raw.isEmpty()) return NONE;
        List<Interval> sorted = new ArrayList<>(raw);
        sorted.sort((a, b) -> Integer.compare(a.from(), b.from()));
        List<Interval> merged = new ArrayList<>();
        Interval cur = sorted.get(0);
        for (int i = 1; i < sorted.size(); i++) {
            Interval n = sorted.get(i);
            // Relies on the sort by start; touching intervals merge too, e.g. [1,3] and [4,6]
            // become [1,6].
            if (n.from() <= cur.to() + 1) {
                cur = new Interval(cur.from(), Math.max(cur.to(), n.to()));
            } else {
                merged.add(cur);
                cur = n;
            }
        }
        merged.add(cur);
        return new ChangedLines(merged, deletionsOnly);
    }

    public boolean isAll() { return intervals == null; }

    public boolean isEmpty() { return intervals != null && intervals.isEmpty(); }

    public List<Interval> intervals() {
        // ALL also returns an empty list here; check isAll first to tell it from NONE.
        return intervals == null ? List.of() : intervals;
    }

    public boolean intersects(SourceRange range) {
        if (intervals == null) return true;
        for (Interval i : intervals) {
            // Both ends inclusive: a range ending on line 9 hits an interval starting on line 9.
            if (range.startLine <= i.to() && range.endLine >= i.from()) return true;
        }
        return false;
    }

    public boolean deletionsOnly() { return deletionsOnly; }

    @Override
    public String toString() { return intervals == null ? "ALL" : intervals.toString(); }
}
