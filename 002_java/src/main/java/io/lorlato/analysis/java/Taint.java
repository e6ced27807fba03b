package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.OriginKind;
import io.lorlato.analysis.java.facts.ValueOrigin;

import java.util.ArrayList;
import java.util.List;

/**
 * Taint carried on a value: the sources that can reach it, the escapes each has been through, and whether the value begins with a fixed prefix.
 *
 * <p>{@code sources} holds at most {@value #MAX_SOURCES} distinct origins. Once it is full, a {@linkplain OriginKind#request() request-class} source
 * replaces a non-request one, so request sources are kept in preference to others.
 *
 * <p>{@code flags} are per source. When the same origin meets itself in a {@link #union}, only the flags both sides carry survive.
 *
 * <p>{@code emptyBuilder} records that this value is a builder that nothing has been written to yet. A {@link #union} keeps it only when both sides carry
 * it, and {@link #flag}, {@link #withPrefix} and {@link #named} clear it.
 */
final class Taint {

    /**
     * Each flag is its own bit, so flags combine with | and are tested with &.
     */
    static final int HTML = 1;
    static final int SQL = 2;
    static final int PATH = 4;
    static final int URL = 8;
    static final int COMMAND = 16;
    /**
     * The host is a literal in code, so attacker control cannot reach the authority.
     */
    static final int FIXED_HTTP_AUTHORITY = 64;
    /**
     * All five escape categories; does not include {@link #FIXED_HTTP_AUTHORITY} or {@link #VALIDATED}.
     */
    static final int ALL_ESCAPES = HTML | SQL | PATH | URL | COMMAND;
    /** Marks a value as validated. */
    static final int VALIDATED = 32;

    record Source(ValueOrigin origin, int flags) {
        boolean escaped(int category) {
            return (flags & category) != 0;
        }
    }

    /** The most distinct sources kept per value. */
    private static final int MAX_SOURCES = 8;
    static final Taint NONE = new Taint(List.of(), false, false);
    final List<Source> sources;
    final boolean prefix;
    final boolean emptyBuilder;

    private Taint(List<Source> sources, boolean prefix, boolean emptyBuilder) {
        this.sources = sources;
        this.prefix = prefix;
        this.emptyBuilder = emptyBuilder;
    }

    static Taint of(ValueOrigin origin) {
        // A request-class origin starts with prefix set, and any other origin starts without it.
        return new Taint(List.of(new Source(origin, 0)), origin.kind().request(), false);
    }

    static Taint emptyBuilder() {
        return new Taint(List.of(), false, true);
    }

    boolean none() {
        return sources.isEmpty();
    }

    boolean hasRequest() {
        return sources.stream().anyMatch(s -> s.origin().kind().request());
    }

    Taint union(Taint o) {
        // The same instance joined with itself is returned unchanged.
        if (o == this) {
            return this;
        }
        boolean p = prefix || o.prefix;
        boolean e = emptyBuilder && o.emptyBuilder;
        // When one side adds nothing, the other instance is returned, which avoids a copy.
        if (o.sources.isEmpty() && p == prefix && e == emptyBuilder) {
            return this;
        }
        if (sources.isEmpty() && p == o.prefix && e == o.emptyBuilder) {
            return o;
        }
        List<Source> out = new ArrayList<>(sources);
        for (Source s : o.sources) {
            add(out, s);
        }
        return new Taint(List.copyOf(out), p, e);
    }

    /**
     * Merge one source in. The same origin occurring on both sides of a join keeps only the flags both sides carry.
     */
    private static void add(List<Source> out, Source s) {
        for (int i = 0; i < out.size(); i++) {
            Source t = out.get(i);
            if (t.origin().equals(s.origin())) {
                // Flags are intersected: if one side has HTML|SQL and the other has SQL, the
                // result is SQL. An escape counts only if every path applied it.
                out.set(i, new Source(t.origin(), t.flags() & s.flags()));
                return;
            }
        }
        // When the list is full, a non-request source is dropped. A request source is also dropped
        // if every slot already holds a request source.
        if (out.size() < MAX_SOURCES) {
            out.add(s);
        } else if (s.origin().kind().request()) {
            // When full, a request source replaces the last non-request one.
            for (int i = out.size() - 1; i >= 0; i--) {
                if (!out.get(i).origin().kind().request()) {
                    out.set(i, s);
                    return;
                }
            }
        }
    }

    /** Adds the flag to every source; {@code prefix} is kept and {@code emptyBuilder} cleared. */
    Taint flag(int flag) {
        if (none()) {
            return this;
        }
        List<Source> out = new ArrayList<>(sources.size());
        for (Source s : sources) {
            out.add(new Source(s.origin(), s.flags() | flag));
        }
        return new Taint(List.copyOf(out), prefix, false);
    }

    boolean allFlagged(int flag) {
        // An untainted value is never "all flagged".
        return !none() && sources.stream().allMatch(s -> s.escaped(flag));
    }

    Taint withoutFlag(int flag) {
        if (sources.stream().noneMatch(s -> s.escaped(flag))) {
            return this;
        }
        // Clears the flag from every source while prefix and emptyBuilder are kept.
        return new Taint(sources.stream().map(s -> new Source(s.origin(), s.flags() & ~flag)).toList(), prefix,
                emptyBuilder);
    }

    /** Marks every injectable origin as not injectable, keeping its flags, and clears {@code prefix}. */
    Taint inert() {
        if (none()) {
            return NONE;
        }
        List<Source> out = new ArrayList<>(sources.size());
        for (Source s : sources) {
            ValueOrigin o = s.origin();
            out.add(new Source(o.injectable() ? new ValueOrigin(o.kind(), o.text(), o.range(), o.name(), false) : o,
                    s.flags()));
        }
        // Both prefix and emptyBuilder come out false.
        return new Taint(List.copyOf(out), false, false);
    }

    Taint withPrefix(boolean p) {
        // Always clears emptyBuilder, even when prefix is unchanged.
        return p == prefix && !emptyBuilder ? this : new Taint(sources, p, false);
    }

    Taint named(String name, boolean forms) {
        if (none() || name == null) {
            return this;
        }
        List<Source> out = new ArrayList<>(sources.size());
        boolean changed = false;
        for (Source s : sources) {
            ValueOrigin o = s.origin();
            // && binds tighter than ||. An unnamed request origin is always renamed, while a named
            // one is renamed only for form or body kinds when forms is true.
            boolean rename = o.kind().request() && (o.name() == null || forms
                    && (o.kind() == OriginKind.REQUEST_FORM || o.kind() == OriginKind.REQUEST_BODY));
            if (rename) {
                out.add(new Source(new ValueOrigin(o.kind(), o.text(), o.range(), name, o.injectable()), s.flags()));
                changed = true;
            } else {
                out.add(s);
            }
        }
        return changed ? new Taint(List.copyOf(out), prefix, false) : this;
    }

    @Override
    public String toString() {
        return "Taint" + sources + (prefix ? " prefix" : "") + (emptyBuilder ? " empty" : "");
    }
}
