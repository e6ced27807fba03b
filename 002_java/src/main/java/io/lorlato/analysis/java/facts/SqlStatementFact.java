/*
 * Immutable record of an SQL string and its variable, with its placeholder count and whether
 * parameters are named.
 */
package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

public record SqlStatementFact(
    String memberSignature,
    String variableIdentity,
    String variableDisplay,
    String sql,
    int placeholderCount,
    boolean namedParameters,
    SourceRange range) {}
