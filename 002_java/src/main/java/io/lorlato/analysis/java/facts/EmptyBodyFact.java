package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** A statement whose body is empty, with the statement that follows it. */
public record EmptyBodyFact(String memberSignature, SourceRange range, String statement,
                            String header, SourceRange semicolon, String following,
                            SourceRange followingRange) {
}
