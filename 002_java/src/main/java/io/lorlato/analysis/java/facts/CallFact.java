package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/**
 * A call site: the calling member, the callee's type, name and key, and whether the callee was resolved.
 */
public record CallFact(String callerSignature, String calleeType, String calleeName,
                       String calleeKey, boolean resolved, SourceRange range) {
}
