package io.lorlato.analysis.java.facts;

/** The syntactic kind of an aggregation expression. */
public enum AggregationKind {
    /**
     * Each AggregationFact carries one of these to tell which syntax produced its operands.
     */
    ARRAY_INITIALIZER, ADDITION_CHAIN, METHOD_ARGUMENTS
}
