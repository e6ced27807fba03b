package io.lorlato.analysis.java.facts;

/** The compiler-owned patterns the extractor keeps. */
public enum CompilerProblemKind {
    /**
     * Stored beside the raw problemId, which stays available for finer distinctions.
     */
    RESOURCE_NEVER_CLOSED, RESOURCE_NOT_CLOSED_AT_EXIT,
    RESOURCE_MAY_NOT_BE_CLOSED, RESOURCE_MAY_NOT_BE_CLOSED_AT_EXIT,
    NULL_VARIABLE, NULL_UNBOXING, UNLIKELY_ARGUMENT;
}
