package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** A parameter binding call on a statement receiver. */
public record ParameterBindingFact(String memberSignature, String receiverIdentity,
                                   String method, Integer index, SourceRange range) {}
