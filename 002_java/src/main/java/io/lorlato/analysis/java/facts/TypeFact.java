/*
 * Immutable record of a type's name and superclass, its name and equals ranges, and whether it
 * declares hashCode.
 */
package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

public record TypeFact(
    String name,
    String superclass,
    SourceRange nameRange,
    SourceRange equalsRange,
    boolean declaresHashCode) {}
