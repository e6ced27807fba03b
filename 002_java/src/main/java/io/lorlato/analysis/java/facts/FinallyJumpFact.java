package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** A control-transfer statement in a {@code finally} block. */
public record FinallyJumpFact(String memberSignature, String statement, SourceRange range,
                              SourceRange finallyRange, boolean inCatch, boolean conditional,
                              boolean addsSuppressed) {}
