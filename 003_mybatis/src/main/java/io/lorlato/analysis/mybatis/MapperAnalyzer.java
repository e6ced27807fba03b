/*
 * Turns one mapper XML source into MapperFacts. analyze scans the markup with XhtmlScanner and
 * turns scanner problems into XML notes. It rebuilds the element tree from depths and takes the
 * root's direct children whose names are statement elements for the dialect. For MyBatis, Includes
 * records the property bindings each sql fragment is reached with. Each text run is then tied to
 * its innermost element and walked up to its statement, and the mybatis or ibatis scanner reports
 * substitutions through a Sink. resolve reuses the mybatis scanner to fill ${name} in refid and
 * property values.
 */
package io.lorlato.analysis.mybatis;

import io.lorlato.analysis.java.LineIndex;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.xhtml.XhtmlScanner;
import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.ReviewableFiles;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Builds {@link MapperFacts}: XML notes, statement bodies, and the
 * substitution expressions found in statement text.
 *
 * <p>Well-formedness goes through the shared {@link XhtmlScanner}, so malformed
 * markup yields XML notes rather than a parser failure.
 */
public final class MapperAnalyzer {
    /**
     * Only direct children of the root with these names become statements; a matching name nested
     * deeper is ignored.
     */
    private static final Set<String> MYBATIS_STATEMENTS =
            Set.of("select", "insert", "update", "delete", "sql");
    private static final Set<String> IBATIS_STATEMENTS =
            Set.of("statement", "select", "insert", "update", "delete", "procedure", "sql");
    /**
     * A property chain must start with a letter or underscore, so "user.items[0]" matches while "a
     * b" or an empty name does not.
     */
    private static final Pattern IBATIS_PROPERTY =
            Pattern.compile("[A-Za-z_][A-Za-z0-9_.\\[\\]]*");
    // shared work budget across all include expansions; past it no include contexts are kept
    private static final int MAX_EXPANSIONS = 10_000;

    private MapperAnalyzer() {
    }

    public static boolean isXml(String path) {
        return ReviewableFiles.isXml(path);
    }

    public static MapperFacts analyze(SourceText source) {
        String text = source.text();
        LineIndex lines = new LineIndex(text);
        // A null dialect means the text is not treated as a mapper, and analysis stops after the
        // notes.
        ReviewableFiles.MapperDialect dialect = ReviewableFiles.mapperDialect(text);
        XhtmlScanner.Result scan = XhtmlScanner.scan(text);

        List<MapperFacts.Note> notes = new ArrayList<>();
        for (XhtmlScanner.Problem p : scan.problems()) {
            // The scanner's XHTML_ code prefix is rewritten to XML_, and each note gets a
            // zero-width range at the problem offset.
            notes.add(new MapperFacts.Note(p.code().replace("XHTML_", "XML_"), p.message(),
                    lines.range(p.offset(), p.offset())));
        }

        List<XhtmlScanner.Element> elements = scan.elements();
        int[] parents = parents(elements);
        // Element 0, the first scanned element, is taken as the root; with no elements there is no
        // root and no namespace.
        int root = elements.isEmpty() ? -1 : 0;
        XhtmlScanner.Attribute ns = root < 0 ? null : elements.get(root).attribute("namespace");
        String namespace = ns == null || ns.value().isBlank() ? null : ns.value().trim();

        if (dialect == null || root < 0) {
            // not a mapper: only the well-formedness notes carry over
            return new MapperFacts(source, lines, dialect, namespace, List.of(), List.of(), notes);
        }

        Set<String> statementNames = dialect == ReviewableFiles.MapperDialect.MYBATIS
                ? MYBATIS_STATEMENTS : IBATIS_STATEMENTS;
        List<MapperFacts.Statement> statements = new ArrayList<>();
        Map<Integer, Integer> statementOf = new HashMap<>();
        for (int i = 0; i < elements.size(); i++) {
            XhtmlScanner.Element e = elements.get(i);
            if (parents[i] != root || !statementNames.contains(e.name())) {
                continue;
            }
            // statementOf maps an element index to that statement's position in the statements
            // list, the index later stored in each Substitution.
            statementOf.put(i, statements.size());
            XhtmlScanner.Attribute id = e.attribute("id");
            statements.add(new MapperFacts.Statement(e.name(),
                    id == null || id.value().isBlank() ? null : id.value().trim(),
                    lines.range(e.start(), end(text, e))));
        }

        // ${} that arrive through include fragments get their property bindings;
        // only MyBatis <include> uses the refid/property model.
        Map<Integer, List<Map<String, String>>> contexts = dialect == ReviewableFiles.MapperDialect.MYBATIS
                ? new Includes(elements, parents, statementOf, namespace).contexts()
                : Map.of();

        List<XhtmlScanner.Text> texts = scan.texts();
        int[] owners = owners(elements, texts);
        List<MapperFacts.Substitution> substitutions = new ArrayList<>();
        for (int t = 0; t < texts.size(); t++) {
            // walk to the owning statement; any include or property element on the
            // way means the text is a template fragment, not the statement's SQL
            List<String> path = new ArrayList<>();
            List<String> loops = new ArrayList<>();
            int statement = -1;
            boolean sql = true;
            // Climbs from the innermost element until it hits a statement element; reaching -1 or
            // the root leaves statement at -1, so text outside statements is skipped.
            for (int e = owners[t]; e >= 0; e = parents[e]) {
                Integer s = statementOf.get(e);
                if (s != null) {
                    statement = s;
                    break;
                }
                XhtmlScanner.Element el = elements.get(e);
                // Once an include or property element is seen on the way up, sql stays false for
                // this text.
                sql &= !el.name().equals("include") && !el.name().equals("property");
                path.add(el.name());
                // foreach variables are added innermost first, with index before item, and the
                // later reversal puts the outermost loop first.
                if (dialect == ReviewableFiles.MapperDialect.MYBATIS && el.name().equals("foreach")) {
                    for (String a : List.of("index", "item")) {
                        XhtmlScanner.Attribute v = el.attribute(a);
                        if (v != null && !v.value().isBlank()) {
                            loops.add(v.value().trim());
                        }
                    }
                }
            }
            if (statement < 0 || !sql) {
                continue;
            }
            Collections.reverse(path);
            Collections.reverse(loops);
            XhtmlScanner.Text tx = texts.get(t);
            List<Map<String, String>> included = contexts.getOrDefault(statement, List.of());
            int index = statement;
            // Only PARAMETER results can become INCLUDE_PROPERTY; iBATIS always gets an empty
            // context map, so its kinds pass through unchanged.
            Sink sink = (from, to, expression, kind) -> substitutions.add(
                    new MapperFacts.Substitution(tx.text().substring(from, to), expression,
                            lines.range(tx.start() + from, tx.start() + to), index, path, loops,
                            kind == MapperFacts.Kind.PARAMETER && property(included, expression)
                                    ? MapperFacts.Kind.INCLUDE_PROPERTY : kind));
            if (dialect == ReviewableFiles.MapperDialect.MYBATIS) {
                mybatis(tx.text(), sink);
            } else {
                ibatis(tx.text(), sink);
            }
        }
        return new MapperFacts(source, lines, dialect, namespace, statements, substitutions, notes);
    }

    /**
     * The file counts as malformed when any note code starts with XML_MALFORMED or UNTERMINATED,
     * which lowers quality to RECOVERED with a caveat about positions.
     */
    public static JavaFileFacts resourceFacts(MapperFacts m) {
        boolean malformed = m.notes().stream().anyMatch(n -> n.code().startsWith("XML_MALFORMED")
                || n.code().startsWith("UNTERMINATED"));
        return JavaFileFacts.forResource(m.source(), m.lines(),
                malformed ? AnalysisQuality.RECOVERED : AnalysisQuality.RESOLVED,
                malformed ? List.of("markup is not well-formed; positions after the first "
                        + "problem may be approximate") : List.of());
    }

    /** Receives each substitution found in a text, as offsets into that text. */
    @FunctionalInterface
    interface Sink {
        void substitution(int from, int to, String expression,
                MapperFacts.Kind kind);
    }

    // ${name} is a substitution; the escaped sequence \${ is literal text. A
    // backslash-escaped closing brace belongs to the expression.
    static void mybatis(String s, Sink sink) {
        // offset is where the next "${" search starts. Example: in "\${x}${b\}c}", the first "${"
        // at 1 follows a backslash and is skipped. The one at 5 reads "b", merges the escaped
        // brace, reads "c", and reports (5, 12, "b}c").
        int offset = 0;
        for (int start = s.indexOf("${"); start >= 0; start = s.indexOf("${", offset)) {
            if (start > 0 && s.charAt(start - 1) == '\\') {
                offset = start + 2;
                continue;
            }
            StringBuilder expression = new StringBuilder();
            int from = start + 2;
            int end = s.indexOf('}', from);
            // end > from keeps charAt(end - 1) inside the expression, so "${}" yields an empty
            // expression rather than reading the opening brace.
            while (end >= 0 && end > from && s.charAt(end - 1) == '\\') {
                expression.append(s, from, end - 1).append('}');
                from = end + 1;
                end = s.indexOf('}', from);
            }
            if (end < 0) {
                // An unterminated "${" ends scanning of the whole text, so no later substitution
                // in it is reported.
                return;
            }
            expression.append(s, from, end);
            sink.substitution(start, end + 1, expression.toString(),
                    MapperFacts.Kind.PARAMETER);
            offset = end + 1;
        }
    }

    // ${...} is configuration substitution, never a bind variable. $$ is a
    // literal dollar; $name$ is bind syntax only when the name is a property
    // chain, so a bare $Price stays text.
    static void ibatis(String s, Sink sink) {
        // Example: "$$ $id$ ${c} $P" skips the $$, reports "id" as PARAMETER at 3..7 and "c" as
        // CONFIGURATION at 8..12, then returns because "$P" has no closing dollar.
        int i = s.indexOf('$');
        while (i >= 0) {
            // A "${" with no closing brace falls through to the $$ and $name$ handling below.
            if (s.startsWith("${", i)) {
                int end = s.indexOf('}', i + 2);
                if (end >= 0) {
                    sink.substitution(i, end + 1, s.substring(i + 2, end),
                            MapperFacts.Kind.CONFIGURATION);
                    i = s.indexOf('$', end + 1);
                    continue;
                }
            }
            if (s.startsWith("$$", i)) {
                i = s.indexOf('$', i + 2);
                continue;
            }
            int close = s.indexOf('$', i + 1);
            if (close < 0) {
                return;
            }
            String name = s.substring(i + 1, close);
            if (IBATIS_PROPERTY.matcher(name).matches()) {
                sink.substitution(i, close + 1, name, MapperFacts.Kind.PARAMETER);
                i = s.indexOf('$', close + 1);
            } else {
                // When the text between dollars is not a property chain, the closing dollar is
                // retried as an opener; in "$a b$c$", "a b" fails and "c" is then reported.
                i = close;
            }
        }
    }

    /**
     * open holds the current ancestor chain, one index per depth, and is cut back to the element's
     * depth before taking the top as parent. Example: depths 0,1,2,1 give parents -1,0,1,0.
     */
    private static int[] parents(List<XhtmlScanner.Element> elements) {
        int[] parents = new int[elements.size()];
        List<Integer> open = new ArrayList<>();
        for (int i = 0; i < elements.size(); i++) {
            while (open.size() > elements.get(i).depth()) {
                open.remove(open.size() - 1);
            }
            parents[i] = open.isEmpty() ? -1 : open.get(open.size() - 1);
            open.add(i);
        }
        return parents;
    }

    /**
     * Merges elements and texts, both in start order. Elements that start before a text are pushed
     * after popping those already closed. Elements whose content ends before the text ends are
     * then popped, leaving the innermost enclosing element, or -1.
     */
    private static int[] owners(List<XhtmlScanner.Element> elements,
            List<XhtmlScanner.Text> texts) {
        int[] owners = new int[texts.size()];
        Deque<Integer> open = new ArrayDeque<>();
        int next = 0;
        for (int t = 0; t < texts.size(); t++) {
            XhtmlScanner.Text tx = texts.get(t);
            while (next < elements.size() && elements.get(next).start() < tx.start()) {
                XhtmlScanner.Element e = elements.get(next);
                while (!open.isEmpty()
                        && elements.get(open.peek()).contentEnd() <= e.start()) {
                    open.pop();
                }
                open.push(next++);
            }
            while (!open.isEmpty() && elements.get(open.peek()).contentEnd() < tx.end()) {
                open.pop();
            }
            owners[t] = open.isEmpty() ? -1 : open.peek();
        }
        return owners;
    }

    private static int end(String text, XhtmlScanner.Element e) {
        // When a closing tag sits at contentEnd, the range runs through its '>' or to the end of
        // the text if '>' is missing; otherwise it stops at the self-closing end or at contentEnd.
        if (!e.selfClosing() && text.startsWith("</", e.contentEnd())) {
            int gt = text.indexOf('>', e.contentEnd());
            return gt < 0 ? text.length() : gt + 1;
        }
        return e.selfClosing() ? e.end() : e.contentEnd();
    }

    /**
     * True only if at least one context exists and every context binds the name to a value without
     * "${". Example: contexts {t:"users"} and {t:"${x}"} give false.
     */
    private static boolean property(List<Map<String, String>> contexts, String name) {
        return !contexts.isEmpty()
                && contexts.stream().allMatch(
                        c -> c.containsKey(name) && !c.get(name).contains("${"));
    }

    /** Expands <include refid> along the include graph, collecting the <property>
     *  bindings each sql fragment is reached with. */
    private static final class Includes {
        private final List<XhtmlScanner.Element> elements;
        private final int[] parents;
        private final Map<Integer, Integer> statementOf;
        private final String namespace;
        /**
         * Maps a sql fragment id to its element index; putIfAbsent keeps the first fragment for a
         * duplicate id.
         */
        private final Map<String, Integer> fragments = new HashMap<>();
        /**
         * Keyed by the statement index of a sql fragment; each list gets one binding map per
         * include path that reaches it.
         */
        private final Map<Integer, List<Map<String, String>>> contexts = new HashMap<>();
        private int expansions;

        Includes(List<XhtmlScanner.Element> elements, int[] parents,
                Map<Integer, Integer> statementOf, String namespace) {
            this.elements = elements;
            this.parents = parents;
            this.statementOf = statementOf;
            this.namespace = namespace;
        }

        Map<Integer, List<Map<String, String>>> contexts() {
            // Fragments are registered before any expansion, so an include can target a sql
            // element that appears later in the document.
            statementOf.keySet().stream().sorted().forEach(index -> {
                XhtmlScanner.Attribute id = elements.get(index).attribute("id");
                if (elements.get(index).name().equals("sql") && id != null) {
                    fragments.putIfAbsent(id.value().trim(), index);
                }
            });
            // statements in document order; nested sql fragments expand from the
            // statement that reaches them
            for (int e : statementOf.keySet().stream().sorted().toList()) {
                if (!elements.get(e).name().equals("sql")) {
                    // Expansion starts only from non-sql statements with no bindings, so a
                    // fragment that nothing includes gets no context.
                    expand(e, Map.of(), new ArrayDeque<>());
                }
            }
            return expansions > MAX_EXPANSIONS ? Map.of() : contexts;
        }

        private void expand(int element, Map<String, String> properties,
                Deque<Integer> through) {
            int contentEnd = elements.get(element).contentEnd();
            // Visits every descendant of the element, not just its children, since descendants are
            // exactly the later elements that start before its contentEnd.
            for (int i = element + 1; i < elements.size()
                    && elements.get(i).start() < contentEnd; i++) {
                XhtmlScanner.Element include = elements.get(i);
                XhtmlScanner.Attribute refid = include.attribute("refid");
                if (!include.name().equals("include") || refid == null
                        || ++expansions > MAX_EXPANSIONS) {
                    continue;
                }
                // The refid is resolved with the current bindings first; refid="${t}" with t bound
                // to "cols" targets the fragment "cols".
                Integer target = fragment(resolve(refid.value().trim(), properties));
                // through holds the fragments on the current include path, so a fragment that
                // includes itself, directly or indirectly, is not expanded again.
                if (target == null || through.contains(target)) {
                    continue;
                }
                // The inner bindings start from the outer ones; the include's direct property
                // children then override them, with values resolved against the outer bindings.
                Map<String, String> inner = new HashMap<>(properties);
                for (int j = i + 1; j < elements.size()
                        && elements.get(j).start() < include.contentEnd(); j++) {
                    XhtmlScanner.Attribute name = elements.get(j).attribute("name");
                    XhtmlScanner.Attribute value = elements.get(j).attribute("value");
                    if (parents[j] == i && elements.get(j).name().equals("property")
                            && name != null) {
                        inner.put(name.value(),
                                resolve(value == null ? "" : value.value(), properties));
                    }
                }
                contexts.computeIfAbsent(statementOf.get(target),
                        k -> new ArrayList<>()).add(inner);
                // Pushing before the recursive call and popping after it keeps through equal to
                // the current path for the sibling includes that follow.
                through.push(target);
                expand(target, inner, through);
                through.pop();
            }
        }

        /**
         * Tries the exact id first, then drops a leading "namespace."; with namespace "a.B", refid
         * "a.B.cols" finds fragment "cols".
         */
        private Integer fragment(String refid) {
            Integer target = fragments.get(refid);
            if (target == null && namespace != null
                    && refid.startsWith(namespace + ".")) {
                target = fragments.get(refid.substring(namespace.length() + 1));
            }
            return target;
        }
    }

    /**
     * Each ${name} is replaced by its bound value, and unbound or backslash-escaped ones stay as
     * written. done[0] marks how much text is already copied. Example: "${t}_x" with t bound to
     * "users" gives "users_x", and values are not resolved again.
     */
    static String resolve(String text, Map<String, String> properties) {
        if (properties.isEmpty() || !text.contains("${")) {
            return text;
        }
        StringBuilder out = new StringBuilder();
        int[] done = {0};
        mybatis(text, (from, to, expression, kind) -> {
            out.append(text, done[0], from)
                    .append(properties.getOrDefault(expression, text.substring(from, to)));
            done[0] = to;
        });
        return out.append(text, done[0], text.length()).toString();
    }
}
