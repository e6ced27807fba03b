/*
 * Immutable record of one setter call: its member, run and statement index, receiver, argument,
 * and the source, getter and property names.
 */
package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

public record SetterCallFact(
    String memberSignature,
    String runId,
    int statementIndex,
    String receiverIdentity,
    String receiverDisplay,
    String methodName,
    OperandFact argument,
    String sourceIdentity,
    String sourceDisplay,
    String getterName,
    String matchingGetter,
    String property,
    SourceRange range) {}
