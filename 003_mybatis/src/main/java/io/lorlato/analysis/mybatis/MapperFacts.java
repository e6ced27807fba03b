package io.lorlato.analysis.mybatis;

import io.lorlato.analysis.java.LineIndex;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.ReviewableFiles;
import io.lorlato.api.SourceRange;

import java.util.List;

/**
 * Syntactic facts from one MyBatis or legacy iBATIS mapper: its statements, the
 * substitutions spliced into their SQL text, and XML well-formedness notes.
 */
public record MapperFacts(
        SourceText source,
        LineIndex lines,
        ReviewableFiles.MapperDialect dialect,
        // mybatis namespace; fully-qualified refid include resolution uses it
        String namespace,
        List<Statement> statements,
        // every ${...} or iBATIS $name$ spliced into SQL text; #{...} bind
        // markers never appear here
        List<Substitution> substitutions,
        List<Note> notes) {

    /**
     * List.copyOf makes the lists unmodifiable and throws on a null list or null element.
     */
    public MapperFacts {
        statements = List.copyOf(statements);
        substitutions = List.copyOf(substitutions);
        notes = List.copyOf(notes);
    }

    public String path() {
        return source.path();
    }

    /** One statement body. {@code id} is null when the id attribute is missing
     *  or blank. */
    public record Statement(String element, String id, SourceRange range) {
        /** {@code namespace#id}, or {@code namespace#<element>} when the id is missing. */
        public String signature(String namespace) {
            // For namespace a.B and a select without an id, the signature is "a.B#<select>". A
            // null namespace gives "#" plus the id.
            return (namespace == null ? "" : namespace) + "#"
                    + (id == null ? "<" + element + ">" : id);
        }
    }

    public enum Kind {
        /** A parameter substitution: {@code ${name}} in MyBatis, {@code $name$} in iBATIS. */
        PARAMETER,
        /** MyBatis {@code ${name}} bound by an &lt;include&gt; property in every
         *  including context, with no {@code ${} left in any bound value. */
        INCLUDE_PROPERTY,
        /** iBATIS {@code ${name}}: configuration substitution. */
        CONFIGURATION
    }

    /**
     * text is the raw source including delimiters and escapes, and range covers it. expression has
     * escapes removed. statement indexes statements().
     */
    public record Substitution(String text, String expression, SourceRange range, int statement,
            // element names between the statement and the text, outermost first
            List<String> elements,
            // foreach index/item names in scope, outermost first
            List<String> loopVariables,
            Kind kind) {
        public Substitution {
            elements = List.copyOf(elements);
            loopVariables = List.copyOf(loopVariables);
        }
    }

    /**
     * Codes from the shared scanner have the XML_ prefix in place of XHTML_.
     */
    public record Note(String code, String message, SourceRange range) {
    }
}
