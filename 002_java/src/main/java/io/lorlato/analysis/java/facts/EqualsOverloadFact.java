package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** A type overloads {@code equals} rather than overriding {@code Object.equals(Object)}. */
public record EqualsOverloadFact(String memberSignature, String declaringType,
                                 String parameterType, SourceRange range,
                                 boolean equalsObject) {}
