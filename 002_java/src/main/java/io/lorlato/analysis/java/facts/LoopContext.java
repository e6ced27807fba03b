package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/**
 * The loop enclosing an expression or invocation fact.
 */
public record LoopContext(Kind kind, SourceRange range, String header, int fixedCount) {
    /**
     * Five forms, including STREAM, share one record; a rule wanting only statement loops must
     * check kind.
     */
    public enum Kind { FOR, FOREACH, WHILE, DO, STREAM }
}
