package io.lorlato.analysis.java.facts;

/** A name read in a member, with the id of the aggregation expression containing it. */
public record ReadFact(SymbolRead read, String memberSignature, String aggregationId) {
}
