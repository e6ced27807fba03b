/*
 * Finds MyBatis update and delete statements whose dynamic SQL can render with no effective WHERE
 * clause, and reports each one with the branch choices that produce it. The constructor scans the
 * mapper XML once, indexing each element's direct children and each sql fragment id. For each
 * candidate statement, analyze resets the shared expansions counter, then render walks the element
 * tree recursively. Every test is judged by evaluate, which assumes all input properties are null.
 * Any construct that render cannot settle throws UnsupportedOperationException, and analyze
 * records it as unresolved instead of as a risk.
 */
package io.lorlato.analysis.mybatis;

import io.lorlato.analysis.xhtml.XhtmlScanner;
import io.lorlato.api.ReviewableFiles;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Enumerate a small, deterministic slice of dynamic SQL decisions; report only concrete witnesses. */
public final class DynamicWhereAnalyzer {
    /**
     * The sql field holds the rendered text with whitespace runs collapsed to single spaces, and
     * witness joins the recorded decisions with "; ".
     */
    public record Risk(MapperFacts.Statement statement, String sql, String witness) {}
    public record Result(List<Risk> risks, List<String> unresolved, List<String> limitations) {}

    /**
     * Matches an identifier that may contain dots; inputProperty and the comparison pattern in
     * evaluate narrow it further.
     */
    private static final Pattern PROPERTY = Pattern.compile("[a-zA-Z_$][a-zA-Z0-9_$.]*");

    private final List<XhtmlScanner.Element> elements;
    private final List<XhtmlScanner.Text> texts;
    /**
     * Keys are element indexes; values list the direct child indexes in document order.
     */
    private final Map<Integer, List<Integer>> children = new HashMap<>();
    /**
     * Maps a fragment id to its element index; if two sql elements share an id, the later one
     * wins.
     */
    private final Map<String, Integer> fragments = new HashMap<>();
    private final String namespace;
    /**
     * Counts render calls for the current statement; analyze zeroes it before each render, so the
     * limit applies per statement.
     */
    private int expansions;

    private DynamicWhereAnalyzer(MapperFacts mapper) {
        var scan = XhtmlScanner.scan(mapper.source().text());
        elements = scan.elements(); texts = scan.texts(); namespace = mapper.namespace();
        // Holds the chain of open ancestors; an element at the same or greater depth than the
        // current one has closed, so it is popped before the top is taken as the parent.
        Deque<Integer> stack = new ArrayDeque<>();
        for (int i = 0; i < elements.size(); i++) {
            var e = elements.get(i);
            while (!stack.isEmpty() && elements.get(stack.peek()).depth() >= e.depth()) stack.pop();
            if (!stack.isEmpty()) children.computeIfAbsent(stack.peek(), k -> new ArrayList<>()).add(i);
            if (e.name().equals("sql") && e.attribute("id") != null) fragments.put(e.attribute("id").value(), i);
            stack.push(i);
        }
    }

    public static Result analyze(MapperFacts mapper) {
        // A non-MyBatis mapper yields an empty result with no limitation message.
        if (mapper.dialect() != ReviewableFiles.MapperDialect.MYBATIS) return new Result(List.of(), List.of(), List.of());
        if (mapper.notes().stream().anyMatch(n -> n.code().startsWith("XML_MALFORMED") || n.code().startsWith("UNTERMINATED")))
            return new Result(List.of(), List.of(), List.of("Malformed XML; dynamic SQL witness unavailable"));
        var analyzer = new DynamicWhereAnalyzer(mapper);
        List<Risk> risks = new ArrayList<>(); List<String> unresolved = new ArrayList<>();
        for (var statement : mapper.statements()) {
            if (!Set.of("update", "delete").contains(statement.element())) continue;
            // The statement's element is found by exact start offset; a statement with no match is
            // skipped.
            int index = -1; for (int i = 0; i < analyzer.elements.size(); i++) if (analyzer.elements.get(i).start() == statement.range().startOffset) { index = i; break; }
            if (index < 0) continue;
            var statementElement = analyzer.elements.get(index);
            // Only statements containing one of these tags somewhere inside are rendered, because
            // static SQL has no branch that could drop its WHERE.
            boolean dynamic = analyzer.elements.stream().anyMatch(e -> e.start() > statementElement.start() && e.start() < statementElement.contentEnd()
                    && Set.of("where", "trim", "if", "choose", "foreach", "include").contains(e.name()));
            if (!dynamic) continue;
            try {
                analyzer.expansions = 0; List<String> decisions = new ArrayList<>();
                String sql = analyzer.render(index, new HashSet<>(), decisions).trim();
                // A risk needs at least one recorded decision as well as an unbounded rendering.
                if (!decisions.isEmpty() && unbounded(sql)) risks.add(new Risk(statement, sql.replaceAll("\\s+", " "), String.join("; ", decisions)));
            } catch (UnsupportedOperationException e) {
                unresolved.add(statement.signature(mapper.namespace()) + ": " + e.getMessage());
            }
        }
        return new Result(List.copyOf(risks), List.copyOf(unresolved), List.of());
    }

    private String render(int index, Set<Integer> visiting, List<String> decisions) {
        // Stops at 2000 render calls, 64 nested elements, or an index already on the current path,
        // which catches include cycles; the finally block removes the index again, so siblings may
        // reuse one fragment.
        if (++expansions > 2000 || visiting.size() > 64 || !visiting.add(index)) throw unsupported("include/depth limit");
        var element = elements.get(index);
        try {
            String name = element.name();
            if (name.equals("if") || name.equals("when")) {
                // A false test renders nothing, and a true one falls through to the generic body
                // rendering below.
                String test = attribute(element, "test", ""); Boolean matches = evaluate(test);
                if (matches == null) throw unsupported("Cannot evaluate test with null parameters: " + test);
                decisions.add(test + " => " + matches); if (!matches) return "";
            }
            if (name.equals("choose")) {
                Integer otherwise = null;
                // The first when whose test holds is rendered, even when otherwise comes earlier;
                // failing tests are recorded, and otherwise is used only if no when holds.
                for (int c : children.getOrDefault(index, List.of())) {
                    var child = elements.get(c);
                    if (child.name().equals("otherwise")) otherwise = c;
                    else if (child.name().equals("when")) {
                        String test = attribute(child, "test", ""); Boolean matches = evaluate(test);
                        if (matches == null) throw unsupported("Unsupported choose test: " + test);
                        // A holding test is recorded once, when render enters the when.
                        if (matches) return render(c, visiting, decisions); decisions.add(test + " => " + matches);
                    }
                }
                return otherwise == null ? "" : render(otherwise, visiting, decisions);
            }
            if (name.equals("include")) {
                if (!children.getOrDefault(index, List.of()).isEmpty()) throw unsupported("include properties require runtime values");
                // A refid prefixed with this mapper's namespace is shortened, e.g. namespace "a.B"
                // turns "a.B.cols" into "cols"; other prefixes stay and usually miss the lookup.
                String ref = attribute(element, "refid", ""); if (namespace != null && ref.startsWith(namespace + ".")) ref = ref.substring(namespace.length() + 1);
                Integer fragment = fragments.get(ref); if (fragment == null) throw unsupported("Unresolved include: " + ref);
                return render(fragment, visiting, decisions);
            }
            if (name.equals("foreach")) {
                // Under the null assumption a foreach renders as empty only when its collection is
                // a plain input property and nullable is "true".
                String collection = attribute(element, "collection", ""); if (!inputProperty(collection)) throw unsupported("Cannot establish null collection: " + collection);
                if (!attribute(element, "nullable", "false").equals("true")) throw unsupported("Null foreach collection may throw; no executable SQL witness");
                decisions.add(collection + " is null (nullable foreach)"); return "";
            }
            if (name.equals("bind") || name.equals("property")) throw unsupported("bind/include properties require runtime values");
            // Only these elements are rendered through their bodies; others, such as set-free
            // custom tags, are unsupported.
            if (!Set.of("update", "delete", "sql", "if", "when", "otherwise", "where", "set", "trim").contains(name))
                throw unsupported("Unsupported dynamic element: " + name);
            record Piece(int start, String text, Integer child) {}
            List<Piece> pieces = new ArrayList<>(); List<Integer> nested = children.getOrDefault(index, List.of());
            // Keeps text nodes inside this element's body but not inside a child element, since
            // each child's text arrives through its own render.
            for (var t : texts) if (t.start() >= element.end() && t.end() <= element.contentEnd() && nested.stream().noneMatch(c -> t.start() >= elements.get(c).start() && t.start() < elements.get(c).contentEnd()))
                pieces.add(new Piece(t.start(), t.text(), null));
            for (int c : nested) pieces.add(new Piece(elements.get(c).start(), null, c));
            // Sorting by start offset interleaves text and rendered children in document order.
            pieces.sort(Comparator.comparingInt(Piece::start));
            StringBuilder out = new StringBuilder();
            for (var piece : pieces) out.append(' ').append(piece.child == null ? piece.text : render(piece.child, visiting, decisions));
            String content = out.toString().trim();
            // The check runs after the children are rendered, so a ${ inside an included fragment
            // also stops the witness.
            if (content.contains("${")) throw unsupported("Runtime text substitution prevents a concrete SQL witness");
            // Strips one leading AND or OR, e.g. "AND id = #{id}" becomes " WHERE id = #{id}"; an
            // empty body drops the WHERE entirely.
            if (name.equals("where")) { content = content.replaceFirst("(?i)^(AND|OR)\\b", "").trim(); return content.isEmpty() ? "" : " WHERE " + content; }
            if (name.equals("set")) return content.isEmpty() ? "" : " SET " + content.replaceFirst(",\\s*$", "");
            if (name.equals("trim")) {
                // Only the first matching prefixOverrides entry is removed, compared
                // case-insensitively; the suffix loop below works the same way at the end.
                for (String prefix : attribute(element, "prefixOverrides", "").split("\\|")) if (!prefix.isBlank() && content.toUpperCase(Locale.ROOT).startsWith(prefix.toUpperCase(Locale.ROOT))) { content = content.substring(prefix.length()).trim(); break; }
                for (String suffix : attribute(element, "suffixOverrides", "").split("\\|")) if (!suffix.isBlank() && content.toUpperCase(Locale.ROOT).endsWith(suffix.toUpperCase(Locale.ROOT))) { content = content.substring(0, content.length() - suffix.length()).trim(); break; }
                return content.isEmpty() ? "" : attribute(element, "prefix", "") + " " + content + " " + attribute(element, "suffix", "");
            }
            return content;
        } finally { visiting.remove(index); }
    }

    private static String attribute(XhtmlScanner.Element e, String name, String fallback) { var attr = e.attribute(name); return attr == null ? fallback : attr.value(); }
    private static UnsupportedOperationException unsupported(String reason) { return new UnsupportedOperationException(reason); }
    /**
     * Accepts a single undotted name that does not start with an underscore and is not a literal,
     * e.g. "ids" passes, "user.ids" and "_parameter" do not.
     */
    private static boolean inputProperty(String expression) { return PROPERTY.matcher(expression).matches() && !expression.contains(".") && !expression.startsWith("_") && !Set.of("null", "true", "false").contains(expression); }

    /**
     * Returns true or false under the all-null assumption, or null when the expression cannot be
     * decided that way.
     */
    static Boolean evaluate(String expression) {
        String s = expression.trim().replace("&amp;", "&");
        // Strips parentheses only when they wrap the whole string; for "(a) or (b)" the first
        // close is not the last character.
        if (s.startsWith("(") && matchingClose(s, 0) == s.length() - 1) return evaluate(s.substring(1, s.length() - 1));
        // OR is split before AND, so AND binds tighter; when the left side already decides the
        // result, the right side is never evaluated and cannot make it undecidable.
        for (String op : List.of(" or ", "||", " and ", "&&")) {
            int at = topLevel(s, op); if (at < 0) continue; Boolean left = evaluate(s.substring(0, at)); boolean and = op.contains("and") || op.equals("&&");
            if (left != null && ((and && !left) || (!and && left))) return left;
            Boolean right = evaluate(s.substring(at + op.length())); if (left == null || right == null) return null;
            return and ? left && right : left || right;
        }
        if (s.startsWith("!")) { Boolean x = evaluate(s.substring(1)); return x == null ? null : !x; }
        if (s.equals("true") || s.equals("false")) return Boolean.valueOf(s);
        // Only comparisons with null are decided, e.g. "name == null" gives true and "name !=
        // null" gives false, while "name == 'x'" gives null.
        var comparison = Pattern.compile("([A-Za-z_$][A-Za-z0-9_$.]*)\\s*(==|!=|eq|neq)\\s*(null|true|false|'[^']*'|[0-9]+)").matcher(s);
        if (comparison.matches()) {
            String property = comparison.group(1); if (!inputProperty(property) || !comparison.group(3).equals("null")) return null;
            return comparison.group(2).equals("==") || comparison.group(2).equals("eq");
        }
        // A bare input property is null under the assumption, so it counts as false.
        if (inputProperty(s)) return false;
        return null;
    }

    /**
     * Returns the first index of the operator outside quotes and parentheses, or -1.
     */
    private static int topLevel(String s, String operator) {
        int depth = 0; char quote = 0; for (int i = 0; i <= s.length() - operator.length(); i++) {
            char c = s.charAt(i); if (quote != 0) { if (c == quote) quote = 0; continue; }
            if (c == '\'' || c == '"') quote = c; else if (c == '(') depth++; else if (c == ')') depth--;
            if (depth == 0 && s.startsWith(operator, i)) return i;
        } return -1;
    }
    /**
     * Returns the index of the parenthesis that closes the one at from, or -1.
     */
    private static int matchingClose(String s, int from) { int depth = 0; for (int i = from; i < s.length(); i++) { if (s.charAt(i) == '(') depth++; if (s.charAt(i) == ')' && --depth == 0) return i; } return -1; }

    /**
     * Removes comments, masks string literals, and drops everything inside parentheses so that a
     * WHERE in a subquery does not count. Without a WHERE, a full UPDATE...SET or DELETE FROM
     * shape is unbounded; with one, a predicate such as "1 = 1;" reduces to "1=1" and also counts.
     */
    private static boolean unbounded(String sql) {
        String clean = sql.replaceAll("(?s)/\\*.*?\\*/|--[^\\r\\n]*", " ").replaceAll("'([^']|'')*'|\"([^\"]|\"\")*\"", " VALUE ");
        StringBuilder top = new StringBuilder(); int depth = 0; for (char c : clean.toCharArray()) { if (c == '(') depth++; else if (c == ')') depth--; else if (depth == 0) top.append(c); }
        String outer = top.toString().replaceAll("\\s+", " ").trim(); var where = Pattern.compile("(?i)\\bWHERE\\b").matcher(outer);
        if (!where.find()) return Pattern.compile("(?i)^\\s*(UPDATE\\b.+\\bSET\\b.+|DELETE\\s+FROM\\s+\\S+.*)$").matcher(outer).matches();
        String predicate = outer.substring(where.end()).replaceAll("\\s|;", "").toLowerCase(Locale.ROOT);
        return predicate.equals("1=1") || predicate.equals("true");
    }
}
