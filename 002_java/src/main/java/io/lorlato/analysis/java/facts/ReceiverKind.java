package io.lorlato.analysis.java.facts;

/** The receiver shape of a field access or assignment target. */
public enum ReceiverKind {
    /** No receiver. */
    NONE,
    /** Bare access with no explicit receiver. */
    IMPLICIT_THIS,
    /** {@code this.x}. */
    THIS,
    /** {@code Outer.this.x}. */
    QUALIFIED_THIS,
    /** {@code super.x}. */
    SUPER,
    /** {@code SomeType.x} — a static field access. */
    STATIC,
    /** {@code local.x} for a local variable that is not reassigned. */
    STABLE_LOCAL,
    /** Anything else. */
    UNPROVEN;
}
