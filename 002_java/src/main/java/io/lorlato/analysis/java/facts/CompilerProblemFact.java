package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/**
 * One compiler problem classified as a kept pattern.
 */
public record CompilerProblemFact(String memberSignature, CompilerProblemKind kind,
        int problemId, String message, SourceRange range, String subject, String subjectType,
        String origin, String originType, String excuse) {
}
