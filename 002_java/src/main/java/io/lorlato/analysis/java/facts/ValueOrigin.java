/*
 * Immutable record of a value's origin kind, text, range and name, plus an injectable flag.
 */
package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

public record ValueOrigin(
        OriginKind kind, String text, SourceRange range, String name, boolean injectable) {}
