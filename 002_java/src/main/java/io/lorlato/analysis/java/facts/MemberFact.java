package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

import java.util.List;

/** A member of a type: method, constructor, initializer, field, enum constant or annotation member. */
public record MemberFact(String signature, MemberKind kind, String name, String declaringType,
                         SourceRange range, List<String> parameterNames, List<String> parameterTypes) {
    public MemberFact {
        parameterNames = List.copyOf(parameterNames);
        parameterTypes = List.copyOf(parameterTypes);
    }

    /**
     * Inclusive on both ends, so a member contains its own range. Example: 10..50 contains both
     * 10..50 and 12..20.
     */
    public boolean contains(SourceRange other) {
        return other.startOffset >= range.startOffset && other.endOffset <= range.endOffset;
    }
}
