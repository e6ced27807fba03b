package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/**
 * An outer null check on a field, whose body holds a {@code synchronized} block re-checking the
 * same field before it is assigned.
 */
public record DoubleCheckedLockingFact(String memberSignature, SourceRange range,
        String field, String fieldType, boolean volatileField, boolean resolved,
        SourceRange innerCheck, SourceRange assignment) {
}
