/*
 * Records one catch block with no statements, its caught exception types, variable and body range.
 */
package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

import java.util.List;

/**
 * A catch block with no statements.
 */
public record EmptyCatchFact(String memberSignature, SourceRange range,
                             List<String> exceptionTypes, String variable,
                             boolean closeOnly, SourceRange body) {
    /**
     * Exception types become an unmodifiable list.
     */
    public EmptyCatchFact {
        exceptionTypes = List.copyOf(exceptionTypes);
    }
}
