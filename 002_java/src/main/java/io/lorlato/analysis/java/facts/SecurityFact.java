/*
 * Records one security-relevant API use in a member, with the value passed, its origins, a
 * validation flag and details.
 */
package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

import java.util.List;

public record SecurityFact(SecurityKind kind, String memberSignature, SourceRange range,
        SourceRange primary, String api, OperandFact value, List<ValueOrigin> origins,
        boolean validated, List<String> details) {
    public SecurityFact {
        origins = List.copyOf(origins);
        details = List.copyOf(details);
    }
}
