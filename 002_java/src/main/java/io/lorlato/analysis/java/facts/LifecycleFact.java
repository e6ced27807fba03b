package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/**
 * One resource-lifecycle match site, with its kind, enclosing container, subject and detail.
 */
public record LifecycleFact(String kind, String memberSignature, SourceRange range,
                            SourceRange container, String subject, String detail) {}
