package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

import java.util.List;

/** A chain of conditions joined by a conjunction or disjunction. */
public record ConditionChainFact(String memberSignature, SourceRange range, List<OperandFact> conditions) {
    /**
     * Conditions are copied unmodifiable; a null list or condition throws here.
     */
    public ConditionChainFact {
        conditions = List.copyOf(conditions);
    }
}
