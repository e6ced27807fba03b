/*
 * Holds one source comment's kind (line, block or Javadoc), range and text.
 */
package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

public record CommentFact(Kind kind, SourceRange range, String text) {
    public enum Kind { LINE, BLOCK, JAVADOC }
}
