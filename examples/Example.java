/*
 * A command-line program that prints one line for each fact about a project. It prints
 * JdtAnalyzer's Java facts under src/main/java, the substitutions and dynamic-WHERE risks of each
 * XML file whose root is a mapper, and each view's element count and quality. It also prints the
 * beans and bundle variables from BeanIndexer. Given an older copy, it diffs each Java file
 * present in both copies and prints its region matches. Facts that have a range are printed
 * indented, with the range's start line.
 */
import io.lorlato.analysis.diff.ChangedLines;
import io.lorlato.analysis.diff.LineDiff;
import io.lorlato.analysis.diff.RegionMatcher;
import io.lorlato.analysis.java.JavaProjectContext;
import io.lorlato.analysis.java.JdtAnalyzer;
import io.lorlato.analysis.java.LineIndex;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.analysis.java.facts.CodePatternFacts;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.mybatis.DynamicWhereAnalyzer;
import io.lorlato.analysis.mybatis.MapperAnalyzer;
import io.lorlato.analysis.mybatis.MapperFacts;
import io.lorlato.analysis.xhtml.BeanIndex;
import io.lorlato.analysis.xhtml.BeanIndexer;
import io.lorlato.analysis.xhtml.XhtmlFacts;
import io.lorlato.analysis.xhtml.XhtmlScanner;
import io.lorlato.analysis.xhtml.XhtmlSupport;
import io.lorlato.api.CancelToken;
import io.lorlato.api.ReviewableFiles;
import io.lorlato.api.SourceRange;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** Prints, one line a fact, what each part reports for a project: java Example.java PROJECT [OLDER_COPY] */
public class Example {

    /**
     * A relative source root, resolved against whichever project is being analysed.
     */
    static final Path SOURCES = Path.of("src/main/java");

    public static void main(String[] args) throws Exception {
        // The first argument is required, and without it args[0] throws.
        Path project = Path.of(args[0]);
        List<SourceText> java = XhtmlSupport.javaSources(project, List.of(SOURCES), StandardCharsets.UTF_8);
        // The same helper analyses the older copy later, and the diff step looks up the older
        // map's keys in this map.
        Map<String, JavaFileFacts> facts = analyze(project, java);
        for (JavaFileFacts f : facts.values()) {
            System.out.println("java " + f.path() + ": " + f.quality() + ", " + f.members().size() + " members");
            CodePatternFacts p = f.patterns();
            p.expressions().forEach(x -> fact("pattern " + x.kind(), x.range()));
            p.invocations().forEach(x -> fact("pattern " + x.kind(), x.range()));
            p.emptyCatches().forEach(x -> fact("pattern EMPTY_CATCH", x.range()));
            p.compilerProblems().forEach(x -> fact("compiler " + x.kind() + " " + x.subject(), x.range()));
            p.lifecycle().forEach(x -> fact("lifecycle " + x.kind(), x.range()));
            f.security().forEach(x -> fact("security " + x.kind() + " " + x.api(), x.range()));
            f.sqlStatements().forEach(x -> fact("sql " + x.sql(), x.range()));
        }

        // The walk covers the whole project tree, and sorting gives a stable output order. The
        // stream is closed by try-with-resources.
        try (Stream<Path> files = Files.walk(project)) {
            for (Path file : files.filter(x -> ReviewableFiles.isXml(x.toString())).sorted().toList()) {
                // Files.readString decodes as UTF-8 and throws on malformed bytes, which ends the
                // run.
                String text = Files.readString(file);
                // The cheap root check skips XML that is not a mapper before any full analysis.
                if (ReviewableFiles.mapperDialect(text) == null) continue;
                // Mapper paths are made relative to the project.
                MapperFacts m = MapperAnalyzer.analyze(SourceText.of(project.relativize(file).toString(), text));
                System.out.println("mapper " + m.path() + ": " + m.dialect() + " " + m.namespace());
                m.substitutions().forEach(s -> fact("substitution " + s.text() + " " + s.kind(), s.range()));
                // Each risk is printed with its statement signature, the SQL left after the
                // dynamic parts drop, and the witness.
                for (DynamicWhereAnalyzer.Risk r : DynamicWhereAnalyzer.analyze(m).risks()) {
                    fact("risk " + r.statement().signature(m.namespace()) + ": " + r.sql() + " when " + r.witness(),
                            r.statement().range());
                }
            }
        }

        for (SourceText view : XhtmlSupport.xhtmlSources(project, StandardCharsets.UTF_8)) {
            LineIndex lines = new LineIndex(view.text());
            XhtmlScanner.Result scan = XhtmlScanner.scan(view.text());
            // Notes are built as XhtmlTest builds them, since the quality is derived from them.
            List<XhtmlFacts.Note> notes = scan.problems().stream()
                    .map(n -> new XhtmlFacts.Note(n.code(), n.message(), lines.range(n.offset(), n.offset()))).toList();
            System.out.println("view " + view.path() + ": " + scan.elements().size() + " elements, "
                    + XhtmlSupport.resourceFacts(new XhtmlFacts(view, lines, notes)).quality());
        }
        // faces-config files are found with the default roots, so beans can come from both
        // annotations and XML.
        BeanIndex beans = BeanIndexer.build(java, XhtmlSupport.facesConfigs(project), "17");
        for (String name : beans.beanNames()) {
            beans.beans(name).forEach(b -> System.out.println("bean " + name + ": " + b.type() + " " + b.properties()));
        }
        System.out.println("bundle variables " + beans.bundleVariables());

        // Diffing runs only when an older copy is given as the second argument.
        if (args.length > 1) {
            Path older = Path.of(args[1]);
            List<SourceText> oldJava = XhtmlSupport.javaSources(older, List.of(SOURCES), StandardCharsets.UTF_8);
            Map<String, JavaFileFacts> oldFacts = analyze(older, oldJava);
            for (var e : oldFacts.entrySet()) {
                JavaFileFacts current = facts.get(e.getKey());
                // A file present in only one copy is skipped.
                if (current == null) continue;
                // Lines are compared from the old text to the current text, and the result also
                // guides the region matching below.
                ChangedLines changed = LineDiff.changedLines(e.getValue().source().text(), current.source().text());
                System.out.println("diff " + e.getKey() + ": changed lines " + changed);
                for (RegionMatcher.Match m : new RegionMatcher(2, 0.5, 0.2).match(e.getValue(), current, changed)) {
                    fact("match " + m.newRegion().memberSignature() + " " + m.quality() + " " + m.basis(), m.newRegion().range());
                    // Only deltas whose count went up are printed, each showing the old and new
                    // counts.
                    RegionMatcher.deltas(m).stream().filter(RegionMatcher.Delta::increased).forEach(d -> System.out.println(
                            "  uses of " + d.newDisplay() + ": " + d.oldCount() + " -> " + d.newCount()));
                }
            }
        }
    }

    /**
     * Builds a context with SOURCES as the source root and analyses it with no cancellation.
     */
    static Map<String, JavaFileFacts> analyze(Path project, List<SourceText> java) {
        JavaProjectContext ctx = JavaProjectContext.builder(project).sourceRoot(SOURCES).build();
        return new JdtAnalyzer().analyze(ctx, java, CancelToken.none()).files();
    }

    /**
     * Only the start line of the range is printed.
     */
    static void fact(String what, SourceRange range) {
        System.out.println("  line " + range.startLine + ": " + what);
    }
}
