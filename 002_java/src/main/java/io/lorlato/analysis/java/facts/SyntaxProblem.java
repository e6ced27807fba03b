package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/**
 * A parser problem, classified into a syntax, unresolved or other bucket.
 */
public record SyntaxProblem(int id, String message, SourceRange range, boolean error, Category category) {
    /**
     * Category is separate from error, so any pairing of the two may occur.
     */
    public enum Category {SYNTAX, UNRESOLVED, OTHER}
}
