/*
 * Describes one case group in a switch: its labels and their range, whether it is empty or falls
 * through, and the variables it assigns.
 */
package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

import java.util.List;

/** One {@code case} group within a switch. */
public record CaseGroupFact(String labels, SourceRange labelRange, boolean empty, boolean fallsThrough,
                            boolean commentBeforeNext, List<String> assigns,
                            List<String> writesBeforeRead) {
    /**
     * Both lists become unmodifiable; a null list is rejected.
     */
    public CaseGroupFact {
        assigns = List.copyOf(assigns);
        writesBeforeRead = List.copyOf(writesBeforeRead);
    }
}
