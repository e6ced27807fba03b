package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/**
 * A field write the resource-lifecycle rules read.
 */
public record FieldWriteFact(String memberSignature, String declaringType, String component,
                             String field, String fieldType, SourceRange range, SourceRange fieldRange) {}
