package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** A field declaration with the initializer expression's type name. */
public record FieldFact(String declaringType, String name, String typeName, boolean isStatic, boolean isFinal,
                        SourceRange range, String initializerType) {
}
