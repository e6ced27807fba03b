/*
 * Immutable carrier of one self-assignment: the enclosing member, its range, both operands and a
 * shadowed-field name.
 */
package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

public record SelfAssignmentFact(
        String memberSignature,
        SourceRange range,
        OperandFact target,
        OperandFact value,
        String shadowedField) {}
