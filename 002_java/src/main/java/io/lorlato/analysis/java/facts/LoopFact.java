/*
 * Records one loop statement in a member, with its loop and updated variables and the ranges of
 * its condition and update.
 */
package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

import java.util.List;

/** A loop statement with its loop and updated variables. */
public record LoopFact(String memberSignature, SourceRange range, List<String> loopVariables,
                       List<String> updatedVariables, SourceRange conditionRange, SourceRange updateRange) {
    public LoopFact {
        loopVariables = List.copyOf(loopVariables);
        updatedVariables = List.copyOf(updatedVariables);
    }
}
