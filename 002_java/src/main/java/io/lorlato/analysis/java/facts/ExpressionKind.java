package io.lorlato.analysis.java.facts;

/**
 * The single-dispatch expression patterns kept for rules.
 */
public enum ExpressionKind {
    /**
     * An ExpressionFact carries one of these to tell rules which pattern matched.
     */
    REFERENCE_COMPARISON, IDENTICAL_OPERANDS, INTEGER_DIVISION, STRING_CONCAT_IN_LOOP,
    NULL_CHECK_DEREFERENCE, ASSIGNMENT_CONDITION, RANDOM_INT_CAST, ODD_CHECK,
    ARRAY_TO_STRING, DATE_FIELD_OFFSET
}
