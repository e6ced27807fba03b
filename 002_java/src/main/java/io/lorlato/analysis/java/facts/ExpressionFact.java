/*
 * Records one match of an ExpressionKind with its operator, both operands, the surrounding context
 * and an optional enclosing loop.
 */
package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/**
 * An expression pattern the expression family rules look at, with its operator and operands.
 */
public record ExpressionFact(ExpressionKind kind, String memberSignature, SourceRange range,
                             String operator, OperandFact left, OperandFact right, String contextType,
                             String context, LoopContext loop) {

    /**
     * Shorthand for facts with no loop context: delegates to the canonical constructor with loop
     * set to null.
     */
    public ExpressionFact(ExpressionKind kind, String memberSignature, SourceRange range,
                          String operator, OperandFact left, OperandFact right,
                          String contextType, String context) {
        this(kind, memberSignature, range, operator, left, right, contextType, context, null);
    }
}
