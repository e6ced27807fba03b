/*
 * Holds one positional element: index, kind, range, text, read and malformed flag.
 */
package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

public record ElementFact(int index, ElementKind kind, SourceRange range, String text, SymbolRead read,
                          boolean malformed) {
}
