package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

import java.util.List;

/** A getter or setter-shaped member and the field it touches. */
public record AccessorFact(String memberSignature, String declaringType, AccessorKind kind,
        String property, String field, String parameter, String assignedFrom,
        boolean assignedFromParameter, SourceRange fieldRange, List<String> classFields) {
    /**
     * Copies classFields into an unmodifiable list; a null list or a null field name throws.
     */
    public AccessorFact {
        classFields = List.copyOf(classFields);
    }
}
