/*
 * Drives JdtAnalyzer end to end over small Java sources, asserting the facts it reports: members,
 * aggregations, calls, comments and SQL bindings; quality on syntax errors; failures and
 * cancellation; code patterns, compiler problems, lifecycle and security facts; the withAst
 * callback; and reuse of the secondary-type cache. Helpers write each source under src/ of a fresh
 * temporary project and pass the same text as a SourceText keyed by its project-relative path, so
 * disk files and snapshots agree. Results are looked up by that key.
 */
package io.lorlato.analysis.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.analysis.java.facts.AggregationKind;
import io.lorlato.analysis.java.facts.CompilerProblemFact;
import io.lorlato.analysis.java.facts.CompilerProblemKind;
import io.lorlato.analysis.java.facts.InvocationKind;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.SecurityFact;
import io.lorlato.analysis.java.facts.SecurityKind;
import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.CancelToken;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JdtAnalyzerTest {

    /**
     * JUnit supplies a new empty directory for each test, so files and caches never carry over
     * between tests.
     */
    @TempDir
    Path root;

    /**
     * Points the analyzer at src, where write puts every file.
     */
    private JavaProjectContext context() {
        return JavaProjectContext.builder(root).sourceRoot(Path.of("src")).build();
    }

    /** Writes each "path" / "text" pair under src/ and returns the sources in that order. */
    private List<SourceText> write(String... pathsAndTexts) throws IOException {
        List<SourceText> out = new java.util.ArrayList<>();
        // Arguments come in path, text pairs; an odd count makes the i + 1 access throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pathsAndTexts.length; i += 2) {
            Path file = root.resolve("src").resolve(pathsAndTexts[i]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, pathsAndTexts[i + 1]);
            // The key src/<path> is the same one later used to fetch facts from Result.files().
            out.add(SourceText.of("src/" + pathsAndTexts[i], pathsAndTexts[i + 1]));
        }
        return out;
    }

    private JavaFileFacts analyzeOne(String code) throws IOException {
        JdtAnalyzer.Result r = new JdtAnalyzer().analyze(context(), write("p/A.java", code), CancelToken.none());
        // Any failure fails the test here, so callers only get facts from a successful run over
        // the single file A.java.
        assertEquals(Map.of(), r.failures());
        return r.files().get("src/p/A.java");
    }

    @Test
    void structuralFactsWithResolvedBindings() throws IOException {
        JavaFileFacts f = analyzeOne("""
                package p;
                import java.sql.*;
                /** Users. */
                class A {
                    private int base;
                    // sum
                    int sum(int x, int y) { return x + base + y; }
                    String find(Connection c, String name) throws SQLException {
                        PreparedStatement ps = c.prepareStatement("SELECT id FROM users WHERE name = ? AND x = ?");
                        ps.setString(1, name);
                        return String.valueOf(sum(1, 2));
                    }
                }
                """);
        // Connection and the other JDK types resolve, so the whole file is RESOLVED.
        assertEquals(AnalysisQuality.RESOLVED, f.quality());
        assertEquals(List.of("p.A"), f.topLevelTypes());
        List<String> members = f.members().stream().map(m -> m.signature()).toList();
        // Signatures are type name, #, member name and, for methods, parameter types as written in
        // the source, here the imported simple names.
        assertTrue(members.containsAll(List.of("p.A#base", "p.A#sum(int,int)", "p.A#find(Connection,String)")), members.toString());
        var chain = f.aggregations().stream().filter(a -> a.kind() == AggregationKind.ADDITION_CHAIN).findFirst().orElseThrow();
        assertEquals("p.A#sum(int,int)", chain.memberSignature());
        // Reads are linked to an aggregation through its id; the chain x + base + y must include
        // both parameters, keyed param:x and param:y.
        List<String> read = f.reads().stream().filter(r -> chain.id().equals(r.aggregationId()))
                .map(r -> r.read().declarationKey()).toList();
        assertTrue(read.containsAll(List.of("param:x", "param:y")), read.toString());
        assertTrue(f.calls().stream().anyMatch(c -> c.calleeName().equals("sum") && c.resolved()));
        // The two comments are the Javadoc on A and the line comment above sum.
        assertEquals(2, f.comments().size());
        var sql = f.sqlStatements().get(0);
        assertEquals("SELECT id FROM users WHERE name = ? AND x = ?", sql.sql());
        // The count is of the two ? placeholders in the query text.
        assertEquals(2, sql.placeholderCount());
        var binding = f.parameterBindings().get(0);
        assertEquals("setString", binding.method());
        assertEquals(1, binding.index());
        // The setString call is tied to the statement through the variable ps: its receiver
        // identity equals the identity recorded for the SQL statement.
        assertEquals(sql.variableIdentity(), binding.receiverIdentity());
    }

    @Test
    void syntaxErrorsFailuresAndCancellation() throws IOException {
        JavaFileFacts broken = analyzeOne("package p;\nclass A { void m() { int x = ; } }\n");
        assertEquals(AnalysisQuality.RECOVERED, broken.quality());
        assertTrue(broken.problems().stream().anyMatch(p -> p.error() && p.range().startLine == 2));

        // A byte-order mark is dropped by the parser, so the tree no longer covers the snapshot.
        SourceText bom = SourceText.of("src/p/B.java", "\uFEFFpackage p; class B {}");
        // The BOM source is passed without being written to disk; the failure is keyed by its path
        // and names the length mismatch.
        JdtAnalyzer.Result failed = new JdtAnalyzer().analyze(context(), List.of(bom), CancelToken.none());
        assertTrue(failed.failures().get("src/p/B.java").contains("length differs"), failed.failures().toString());

        // A token that always stops yields a cancelled result with no file facts.
        JdtAnalyzer.Result cancelled = new JdtAnalyzer().analyze(context(), write("p/C.java", "package p; class C {}"), () -> true);
        assertTrue(cancelled.cancelled());
        assertTrue(cancelled.files().isEmpty());

        // A token that trips once JDT polls it, while the one file is being parsed, and stays so.
        boolean[] tripped = {false};
        CancelToken midParse = () -> tripped[0] |= StackWalker.getInstance().walk(frames -> frames.anyMatch(
                f -> f.getClassName().startsWith("org.eclipse.jdt")));
        List<SourceText> d = write("p/D.java", "package p; class D {}");
        // Stopping in the middle of a parse is cancellation, not a failure, so the failures map
        // stays empty.
        JdtAnalyzer.Result stopped = new JdtAnalyzer().analyze(context(), d, midParse);
        assertTrue(stopped.cancelled());
        assertEquals(Map.of(), stopped.failures());
        // Reset so the token trips again during withAst's own parse; a cancelled withAst returns
        // null instead of the callback's result.
        tripped[0] = false;
        assertNull(new JdtAnalyzer().withAst(context(), d.get(0), cu -> cu, midParse));
    }

    @Test
    void codePatterns() throws IOException {
        var p = analyzeOne("""
                package p;
                class A {
                    private int count;
                    void self(int count) { count = count; }
                    int branches(boolean b) { if (b) { return 1; } else { return 1; } }
                    void swallow() { try { Thread.sleep(1); } catch (InterruptedException e) { } }
                    int fall(int k) { int x = 0; switch (k) { case 1: x = 1; case 2: x = 2; break; default: x = 3; } return x; }
                    static class Rule { String regex; }
                    void compile(java.util.List<Rule> rules, String fixed) {
                        for (Rule r : rules) { java.util.regex.Pattern.compile(r.regex); java.util.regex.Pattern.compile(fixed); }
                    }
                }
                """).patterns();
        // The parameter count assigned to itself is reported along with the field it shadows.
        assertEquals("count", p.selfAssignments().get(0).shadowedField());
        // Both branches return 1, so the if is reported for its member.
        assertEquals("p.A#branches(boolean)", p.identicalBranches().get(0).memberSignature());
        assertEquals("p.A#swallow()", p.emptyCatches().get(0).memberSignature());
        var groups = p.switches().get(0).groups();
        // case 1 runs on into case 2, while case 2 ends with break.
        assertTrue(groups.get(0).fallsThrough());
        assertFalse(groups.get(1).fallsThrough());
        // Only the regex that is the same on every pass is reported; r.regex changes with r.
        List<String> hoistable = p.invocations().stream().filter(i -> i.kind() == InvocationKind.REGEX_IN_LOOP)
                .map(i -> i.arguments().get(0).text()).toList();
        assertEquals(List.of("fixed"), hoistable);
    }

    @Test
    void compilerProblems() throws IOException {
        // Four members each trigger one kind of problem: an unclosed reader, a reader handed to
        // another method, a dereference of a null local, and an int key looked up in a Map with
        // String keys.
        List<CompilerProblemFact> problems = analyzeOne("""
                package p;
                import java.io.*;
                import java.util.*;
                class A {
                    int read(File f) throws IOException {
                        FileReader r = new FileReader(f);
                        return r.read();
                    }
                    void handOver(File f) throws IOException {
                        FileReader r = new FileReader(f);
                        keep(r);
                    }
                    void keep(Reader r) {}
                    int nul() {
                        String s = null;
                        return s.length();
                    }
                    boolean unlikely(Map<String, Integer> map, int n) {
                        return map.containsKey(n);
                    }
                }
                """).patterns().compilerProblems();
        // toMap throws IllegalStateException on a repeated kind, so the test also requires one
        // fact per kind.
        Map<CompilerProblemKind, CompilerProblemFact> byKind = problems.stream()
                .collect(Collectors.toMap(CompilerProblemFact::kind, Function.identity()));
        CompilerProblemFact leak = byKind.get(CompilerProblemKind.RESOURCE_NEVER_CLOSED);
        assertEquals("p.A#read(File)", leak.memberSignature());
        assertEquals("r", leak.subject());
        assertEquals("java.io.FileReader", leak.subjectType());
        assertEquals("new FileReader(f)", leak.origin());
        assertEquals(6, leak.range().startLine);
        // In read, r is only the receiver of read(), neither returned nor passed as an argument,
        // so no excuse is given.
        assertEquals(null, leak.excuse());
        // In handOver, r is an argument of keep, so the report carries that call as its excuse.
        assertEquals("passed to keep", byKind.get(CompilerProblemKind.RESOURCE_MAY_NOT_BE_CLOSED).excuse());
        CompilerProblemFact nul = byKind.get(CompilerProblemKind.NULL_VARIABLE);
        assertEquals("s", nul.subject());
        // The origin is the initializer of s, here the literal null.
        assertEquals("null", nul.origin());
        CompilerProblemFact unlikely = byKind.get(CompilerProblemKind.UNLIKELY_ARGUMENT);
        assertEquals("n", unlikely.subject());
        // For an unlikely argument the origin is the receiver of the call, map, and its type is
        // given without type arguments.
        assertEquals("map", unlikely.origin());
        assertEquals("java.util.Map", unlikely.originType());
    }

    @Test
    void lockWithoutUnlockInFinally() throws IOException {
        // lock() and unlock() sit in straight-line code with no finally, and the stream s is
        // counted twice in twice but once per arm in arms.
        var lifecycle = analyzeOne("""
                package p;
                import java.util.concurrent.locks.ReentrantLock;
                class A {
                    private final ReentrantLock lock = new ReentrantLock();
                    private int count;
                    void locked() { lock.lock(); count++; lock.unlock(); }
                    long twice(java.util.stream.Stream<String> s) { s.count(); return s.count(); }
                    long arms(java.util.stream.Stream<String> s, int k) { return switch (k) { case 1 -> s.count(); default -> s.count(); }; }
                }
                """).patterns().lifecycle();
        assertTrue(lifecycle.stream().anyMatch(l -> l.kind().equals("LOCK_RELEASE")
                && l.memberSignature().equals("p.A#locked()")), lifecycle.toString());
        // Each switch arm consumes the stream on its own path, so only twice reuses it.
        assertEquals(List.of("p.A#twice(java.util.stream.Stream<String>)"), lifecycle.stream()
                .filter(l -> l.kind().equals("STREAM_REUSE")).map(l -> l.memberSignature()).toList());
    }

    @Test
    void securityFacts() throws IOException {
        // An annotation named GetMapping marks find and pick; the parameter name is concatenated
        // into the query directly in find and inside a yield block in pick.
        List<SecurityFact> security = analyzeOne("""
                package p;
                import java.security.MessageDigest;
                import java.sql.*;
                class A {
                    @interface GetMapping {}
                    @GetMapping
                    ResultSet find(Connection c, String name) throws Exception {
                        Statement st = c.createStatement();
                        return st.executeQuery("SELECT * FROM users WHERE name = '" + name + "'");
                    }
                    byte[] hash(byte[] b) throws Exception { return MessageDigest.getInstance("MD5").digest(b); }
                    @GetMapping
                    ResultSet pick(Connection c, String name, int k) throws Exception {
                        String q = switch (k) { case 1 -> { yield "SELECT * FROM users WHERE name = '" + name + "'"; } default -> "SELECT 1"; };
                        return c.createStatement().executeQuery(q);
                    }
                }
                """).security();
        SecurityFact sql = security.stream().filter(s -> s.kind() == SecurityKind.SQL).findFirst().orElseThrow();
        assertEquals("java.sql.Statement.executeQuery", sql.api());
        // The first origin is the parameter name, and its kind reports it as request input.
        assertEquals("name", sql.origins().get(0).name());
        assertTrue(sql.origins().get(0).kind().request());
        // Calling MessageDigest.getInstance with MD5 yields a WEAK_HASH fact in hash.
        assertTrue(security.stream().anyMatch(s -> s.kind() == SecurityKind.WEAK_HASH
                && s.memberSignature().equals("p.A#hash(byte[])")));
        // A value yielded from a block arm of a switch expression keeps its taint.
        assertTrue(security.stream().anyMatch(s -> s.kind() == SecurityKind.SQL
                && s.memberSignature().equals("p.A#pick(Connection,String,int)")), security.toString());
    }

    @Test
    void withAstHandsTheParsedUnit() throws IOException {
        SourceText source = write("p/A.java", "package p; class A { int f; }").get(0);
        // withAst hands the parsed unit to the function and returns whatever it returns, here the
        // count of top-level types.
        Integer types = new JdtAnalyzer().withAst(context(), source,
                (CompilationUnit cu) -> cu.types().size(), CancelToken.none());
        assertEquals(1, types);
    }

    @Test
    void secondaryTypeCacheIsReusedAcrossAnalyzers() throws IOException {
        Path cache = root.resolve("cache");
        // Helper is a secondary type declared in Other.java, while only A.java is analyzed, so
        // resolving Helper needs the files on disk.
        List<SourceText> sources = write("p/A.java", "package p; class A { Helper h = new Helper(); }",
                "p/Other.java", "package p; class Other {} class Helper {}");
        JdtAnalyzer first = new JdtAnalyzer();
        first.useCacheDirectory(cache);
        first.analyze(context(), List.of(sources.get(0)), CancelToken.none());
        try (Stream<Path> files = Files.list(cache)) {
            // The first analyzer leaves at least one jdt-secondary-*.json file in the cache
            // directory.
            assertTrue(files.anyMatch(p -> p.getFileName().toString().matches("jdt-secondary-.*\\.json")));
        }
        JdtAnalyzer second = new JdtAnalyzer();
        second.useCacheDirectory(cache);
        JavaFileFacts again = second.analyze(context(), List.of(sources.get(0)), CancelToken.none()).files().get("src/p/A.java");
        // A fresh analyzer on the same directory still resolves Helper, and its stats show entries
        // reused from the cache.
        assertEquals(AnalysisQuality.RESOLVED, again.quality());
        SecondaryTypeCache.Stats stats = second.secondaryTypeStatsForTests(context().projectRoot());
        assertNotNull(stats);
        assertTrue(stats.reused() > 0, stats.toString());
    }
}
