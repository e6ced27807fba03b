package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

import java.util.List;

/** A multiplication chain with its product and factors. */
public record MultiplicationFact(String memberSignature, SourceRange range, OperandFact product,
                                 List<OperandFact> factors, String contextType, String context) {
    /**
     * Copies factors unmodifiable; a null list or factor throws here.
     */
    public MultiplicationFact {
        factors = List.copyOf(factors);
    }
}
