package io.lorlato.analysis.xhtml;

import io.lorlato.analysis.java.LineIndex;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.SourceRange;

import java.util.List;

/** One scanned XHTML view or XML resource with its well-formedness notes. */
public record XhtmlFacts(SourceText source, LineIndex lines, List<Note> notes) {

    /** Codes are the scanner's, such as {@code XHTML_MALFORMED} and {@code UNTERMINATED_COMMENT}. */
    public record Note(String code, String message, SourceRange range) {
    }
}
