/*
 * Immutable record of one name read: its identity, receiver, type, declaration key, range and
 * analysis quality.
 */
package io.lorlato.analysis.java.facts;

import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.SourceRange;

/** One observable name read. */
public record SymbolRead(
        String identity, String display, String name, RefKind kind, ReceiverKind receiverKind,
        String receiverIdentity, AnalysisQuality quality, boolean constant, String typeName,
        String declarationKey, SourceRange range, String unavailableReason) {
    /**
     * True only when identity is non-null; no other field, including unavailableReason, affects
     * the result.
     */
    public boolean hasIdentity() {
        return identity != null;
    }
}
