/*
 * Bundles everything extracted from one Java file: source text and line index, package and
 * top-level type names, analysis quality with notes, syntax problems, per-kind fact lists, the
 * code-pattern bundle and security facts. The compact constructor turns every list into an
 * unmodifiable one and fills defaults for the optional parts, so the two shorter constructors and
 * forResource all funnel into it. The lookup methods scan members and arrays linearly by range,
 * signature or name and return an Optional or a list rather than null.
 */
package io.lorlato.analysis.java.facts;

import io.lorlato.analysis.java.LineIndex;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.SourceRange;

import java.util.List;
import java.util.Optional;

/**
 * The parsed facts of one Java file, together with its source text and line index.
 */
public record JavaFileFacts(SourceText source, LineIndex lines, String packageName, List<String> topLevelTypes,
                            AnalysisQuality quality, List<String> qualityNotes, List<SyntaxProblem> problems,
                            List<MemberFact> members, List<ArrayInitializerFact> arrays,
                            List<AggregationFact> aggregations, List<ReadFact> reads,
                            List<CallFact> calls, List<CommentFact> comments,
                            List<SqlStatementFact> sqlStatements,
                            List<ParameterBindingFact> parameterBindings,
                            CodePatternFacts patterns, List<SecurityFact> security) {

    /**
     * Only security, sqlStatements, parameterBindings and patterns accept null, becoming an empty
     * list or CodePatternFacts.EMPTY; any other null list makes List.copyOf throw
     * NullPointerException.
     */
    public JavaFileFacts {
        security = security == null ? List.of() : List.copyOf(security);
        topLevelTypes = List.copyOf(topLevelTypes);
        qualityNotes = List.copyOf(qualityNotes);
        problems = List.copyOf(problems);
        members = List.copyOf(members);
        arrays = List.copyOf(arrays);
        aggregations = List.copyOf(aggregations);
        reads = List.copyOf(reads);
        calls = List.copyOf(calls);
        comments = List.copyOf(comments);
        sqlStatements = sqlStatements == null ? List.of() : List.copyOf(sqlStatements);
        parameterBindings = parameterBindings == null ? List.of() : List.copyOf(parameterBindings);
        // EMPTY is a bundle whose lists are all empty, so readers can call patterns() and its
        // accessors without a null check.
        patterns = patterns == null ? CodePatternFacts.EMPTY : patterns;
    }

    /** Facts without security facts. */
    public JavaFileFacts(SourceText source, LineIndex lines, String packageName, List<String> topLevelTypes,
                         AnalysisQuality quality, List<String> qualityNotes, List<SyntaxProblem> problems,
                         List<MemberFact> members, List<ArrayInitializerFact> arrays,
                         List<AggregationFact> aggregations, List<ReadFact> reads,
                         List<CallFact> calls, List<CommentFact> comments, List<SqlStatementFact> sqlStatements,
                         List<ParameterBindingFact> parameterBindings, CodePatternFacts patterns) {
        // Passes an empty security list, which gives the same result as passing null to the
        // canonical constructor.
        this(source, lines, packageName, topLevelTypes, quality, qualityNotes, problems, members, arrays,
                aggregations, reads, calls, comments, sqlStatements, parameterBindings, patterns, List.of());
    }

    /** Facts without code-pattern or security facts. */
    public JavaFileFacts(SourceText source, LineIndex lines, String packageName, List<String> topLevelTypes,
                         AnalysisQuality quality, List<String> qualityNotes, List<SyntaxProblem> problems,
                         List<MemberFact> members, List<ArrayInitializerFact> arrays,
                         List<AggregationFact> aggregations, List<ReadFact> reads,
                         List<CallFact> calls, List<CommentFact> comments,
                         List<SqlStatementFact> sqlStatements, List<ParameterBindingFact> parameterBindings) {
        // Chains through the constructor above, so patterns becomes CodePatternFacts.EMPTY and
        // security an empty list.
        this(source, lines, packageName, topLevelTypes, quality, qualityNotes, problems, members, arrays,
                aggregations, reads, calls, comments, sqlStatements, parameterBindings,
                CodePatternFacts.EMPTY);
    }

    /**
     * Delegates to the source text, so the path is whatever SourceText reports.
     */
    public String path() {
        return source.path();
    }

    /** File-level facts with no parsed file tree — every syntax-owned list is empty. */
    public static JavaFileFacts forResource(SourceText source, LineIndex lines,
                                            AnalysisQuality quality, List<String> qualityNotes) {
        // Used for files with no parse tree: the package name is empty, every syntax-owned list is
        // empty, and the shortest constructor supplies the empty pattern and security facts.
        return new JavaFileFacts(source, lines, "", List.of(), quality, qualityNotes, List.of(), List.of(),
                List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of());
    }

    /** The narrowest member containing {@code range}, if any. */
    public Optional<MemberFact> memberAt(SourceRange range) {
        // Keeps the member with the shortest range containing the query; contains is inclusive at
        // both ends, so a member whose range equals the query still matches. For a query at
        // 120..130 with members spanning 0..500 and 100..200, the second wins because 100 < 500.
        // On equal lengths the strict < keeps the earlier member in list order; with no container,
        // best stays null and the result is empty.
        MemberFact best = null;
        for (MemberFact member : members) {
            if (member.contains(range) && (best == null || member.range().length() < best.range().length())) {
                best = member;
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Returns the first member whose signature equals the argument; if several share a signature,
     * only the first in list order is found.
     */
    public Optional<MemberFact> member(String signature) {
        return members.stream().filter(m -> m.signature().equals(signature)).findFirst();
    }

    /** The array initializer with exactly this range. */
    public Optional<ArrayInitializerFact> arrayAt(SourceRange range) {
        // Matches only on identical start and end offsets; an initializer that encloses the range
        // or lies inside it is not returned, and the first exact match in list order wins.
        return arrays.stream()
                .filter(a -> a.range().startOffset == range.startOffset && a.range().endOffset == range.endOffset)
                .findFirst();
    }

    /**
     * Collects every member with this name, such as all overloads of a method, in list order;
     * Stream.toList gives an unmodifiable result.
     */
    public List<MemberFact> membersNamed(String name) {
        return members.stream().filter(m -> m.name().equals(name)).toList();
    }
}
