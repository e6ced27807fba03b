package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** An if/else chain with two branches whose recorded statement texts are identical. */
public record IdenticalBranchesFact(String memberSignature, SourceRange range, int first, int second,
        int branches, boolean finalElse, boolean allIdentical, int statements, boolean onlyJumps,
        SourceRange firstRange, SourceRange secondRange) {
}
