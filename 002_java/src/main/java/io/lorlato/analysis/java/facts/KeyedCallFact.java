package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** A call on a receiver with a key argument. */
public record KeyedCallFact(String memberSignature, String blockId, int statementIndex,
                            String receiverIdentity, String receiverDisplay,
                            String methodName, String key, SourceRange keyRange,
                            SourceRange range) {}
