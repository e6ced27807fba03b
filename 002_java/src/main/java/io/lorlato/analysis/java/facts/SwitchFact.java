/*
 * Immutable record of a switch: its member, its range and an unmodifiable copy of its case groups.
 */
package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

import java.util.List;

public record SwitchFact(String memberSignature, SourceRange range, List<CaseGroupFact> groups) {
    public SwitchFact {
        // A null list or null element throws NullPointerException here.
        groups = List.copyOf(groups);
    }
}
