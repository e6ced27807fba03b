package io.lorlato.api;

/**
 * How much of an analysis result rests on resolved types. The values are ordered from best to worst.
 */
public enum AnalysisQuality {
    RESOLVED,
    RECOVERED,
    SYNTAX_ONLY,
    UNAVAILABLE;

    /** The worse of the two. */
    public static AnalysisQuality worst(AnalysisQuality a, AnalysisQuality b) {
        return a.ordinal() >= b.ordinal() ? a : b;
    }
}
