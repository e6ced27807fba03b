package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

import java.util.List;

/** An aggregation expression in one file, such as an array initializer, an addition chain or method arguments. */
public record AggregationFact(String id, String memberSignature, AggregationKind kind,
        SourceRange range, List<ElementFact> operands, String target) {
    /**
     * Copies operands into an unmodifiable list; a null list or a null operand throws here.
     */
    public AggregationFact {
        operands = List.copyOf(operands);
    }
}
