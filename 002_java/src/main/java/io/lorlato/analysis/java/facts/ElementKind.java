package io.lorlato.analysis.java.facts;

/** The syntactic kind of a positional element or operand. */
public enum ElementKind {
    /**
     * Shared by ElementFact and OperandFact, so a new kind affects both.
     */
    VARIABLE_READ, LITERAL, NULL_LITERAL, TYPE_LITERAL, METHOD_CALL, OBJECT_CREATION, ARRAY_INITIALIZER,
    ARRAY_CREATION, CAST, INCREMENT, ASSIGNMENT, ARRAY_ACCESS, LAMBDA, OPERATOR, CONDITIONAL, OTHER
}
