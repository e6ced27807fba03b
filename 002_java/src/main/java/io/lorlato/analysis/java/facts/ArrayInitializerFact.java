package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

import java.util.List;

/**
 * An array initializer, its nesting depth, positional elements, and the array type.
 */
public record ArrayInitializerFact(String id, String memberSignature, int ordinalInMember,
        SourceRange range, int depth, boolean malformed,
        List<ElementFact> elements, String arrayType) {
    public ArrayInitializerFact {
        elements = List.copyOf(elements);
    }

    /**
     * Equals the number of recorded elements; {1, 2, 3} gives 3.
     */
    public int length() {
        return elements.size();
    }
}
