package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.CancelToken;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FileASTRequestor;

/**
 * Parse + resolve Java with Eclipse JDT to recovered structural facts.
 *
 * <p>Files are parsed in batches of at most {@code batchSize}. When binding resolution is
 * enabled the parser is handed the project's source roots, its class path, and a
 * <em>system library</em> resolved from the declared JDK.
 *
 * <p>A file that cannot be absorbed lands in {@link Result#failures} with a reason.
 *
 * <p>Sources are copied into a temporary overlay tree: a file under a declared source
 * root keeps that root's layout, while a file outside every declared root is placed by
 * its {@code package} statement. JDT reports the parsed unit back under the overlay path,
 * so results are keyed by the project-relative path through that map.
 */
public final class JdtAnalyzer {

    // Matched after comments are stripped (see packageOf).
    private static final Pattern PACKAGE = Pattern.compile(
            "^\\s*package\\s+([\\p{L}_$][\\p{L}\\p{N}_$]*(?:\\s*\\.\\s*"
            + "[\\p{L}_$][\\p{L}\\p{N}_$]*)*)\\s*;", Pattern.MULTILINE);

    private static final Pattern COMMENTS =
            Pattern.compile("(?s)/\\*.*?\\*/|//[^\\n\\r]*");

    /**
     * Enabled unless the property is exactly "false" in any case; an unset property leaves the
     * cache on.
     */
    private static final boolean SECONDARY_CACHE =
            !"false".equalsIgnoreCase(System.getProperty(
                    "lorlato.jdtSecondaryCache"));

    private final int batchSize;
    // One cache per project root.
    private final Map<Path, SecondaryTypeCache> secondaryTypes =
            new ConcurrentHashMap<>();
    /**
     * Volatile so a test toggle is seen by analyses running on other threads.
     */
    private volatile boolean secondaryCache = SECONDARY_CACHE;
    private volatile Path cacheDirectory;

    public JdtAnalyzer() {
        // Integer.getInteger returns 4000 when the property is absent or not a number.
        this(Integer.getInteger("lorlato.jdtBatch", 4000));
    }

    public JdtAnalyzer(int batchSize) {
        // Clamped to at least 1, so the batch loop always advances; 0 would loop forever and a
        // negative size would step backwards.
        this.batchSize = Math.max(1, batchSize);
    }

    /** Where per-project secondary-type indexes persist between runs. */
    public void useCacheDirectory(Path dir) { this.cacheDirectory = dir; }

    /** Version tag of the recovered-fact representation. */
    public static String factModelVersion() {
        return "java-facts-1";
    }

    /** What the resolver ran against, with any degradations stated up front. */
    public record Environment(String sourceLevel, String systemLibrary,
                              boolean bindings, List<String> missingClasspathEntries,
                              List<String> notes) {
    }

    public record Result(Map<String, JavaFileFacts> files, Map<String, String> failures,
                         Environment environment, boolean cancelled) {
    }

    /**
     * Parse + resolve the given Java files to recovered fact sets.
     *
     * @param ctx context whose class-path/source-root fields are populated; the overlay
     *            is built from these roots and packages
     * @param sources the text of each in-scope Java file
     * @param cancel polled before each file is materialised, before each batch, and by
     *            JDT's progress monitor during a parse
     */
    public Result analyze(JavaProjectContext ctx, List<SourceText> sources, CancelToken cancel) {
        Environment env = environment(ctx);
        Map<String, JavaFileFacts> files = new LinkedHashMap<>();
        Map<String, String> failures = new LinkedHashMap<>();
        // Empty input returns before any temp directory is created and is never marked cancelled.
        if (sources.isEmpty()) {
            return new Result(files, failures, env, false);
        }

        Path overlay;
        try {
            // Each call gets its own overlay, so concurrent analyses never share copies.
            overlay = Files.createTempDirectory("lorlato-jdt-");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        boolean cancelled = false;
        SecondaryTypeCache secondary = secondaryTypes(ctx);
        try {
            Overlay mapped = materialize(ctx, sources, overlay, cancel);
            // Keeps the original order but drops sources that materialize skipped after a cancel;
            // those are neither parsed nor recorded.
            List<SourceText> mappedSources = sources.stream()
                    .filter(s -> mapped.overlayPathBySource().containsKey(s.path())).toList();
            for (int from = 0; from < mappedSources.size(); from += batchSize) {
                if (cancel.shouldStop()) {
                    cancelled = true;
                    break;
                }
                List<SourceText> batch = mappedSources.subList(
                        from, Math.min(mappedSources.size(), from + batchSize));
                runBatch(ctx, env, mapped, batch, files, failures, cancel, secondary);
            }
            // A cancel counts only if some source is still unaccounted for. If every source landed
            // in files or failures, a late cancel leaves the result complete.
            if (cancel.shouldStop() && files.size() + failures.size() < sources.size()) {
                cancelled = true;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            // Runs on success, exception or cancel, so the overlay is removed and the cache is
            // saved either way.
            deleteRecursively(overlay);
            if (secondary != null) {
                secondary.save();
                // Boolean.getBoolean is true only when the property equals "true", ignoring case.
                if (Boolean.getBoolean("lorlato.jdtSecondaryStats")) {
                    System.err.println("[lorlato] secondary types "
                            + secondary.stats());
                }
            }
        }
        return new Result(files, failures, env, cancelled);
    }

    /** The project's secondary-type cache, or null when it is disabled or unavailable. */
    private SecondaryTypeCache secondaryTypes(JavaProjectContext ctx) {
        // Null means no cache: it is switched off, bindings are not resolved, or the cache reports
        // itself unavailable.
        if (!secondaryCache || !ctx.resolveBindings()
                || SecondaryTypeCache.unavailableReason() != null) {
            return null;
        }
        Path dir = cacheDirectory;
        // The first 16 hex characters give 64 bits of the SHA-256 of the root path, e.g.
        // "jdt-secondary-<16 hex>.json". With no cache directory, file is null.
        Path file = dir == null ? null : dir.resolve("jdt-secondary-"
                + sha256Hex(ctx.projectRoot().toString()).substring(0, 16) + ".json");
        // compute is atomic per root. A cached instance is reused only while it points at the same
        // file; after useCacheDirectory changes, the cache is loaded again.
        return secondaryTypes.compute(ctx.projectRoot(), (k, known) -> known != null
                && Objects.equals(known.file(), file)
                        ? known : SecondaryTypeCache.load(file));
    }

    /** Tests: turn the secondary-type cache off or on. */
    void secondaryTypeCacheForTests(boolean on) { this.secondaryCache = on; }

    /** Tests: the cache's stats for a project root, if it has been used. */
    SecondaryTypeCache.Stats secondaryTypeStatsForTests(Path projectRoot) {
        SecondaryTypeCache cache = secondaryTypes.get(projectRoot);
        return cache == null ? null : cache.stats();
    }

    private static String sha256Hex(String text) {
        try {
            return HexFormat.of()
                    .formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The overlay layout of one materialised batch. */
    private record Overlay(
            List<Path> roots,
            Map<String, SourceText> byOverlayPath,
            Map<String, String> overlayPathBySource,
            Map<String, String> encodingByPath) {
    }

    /** Materialise a batch of sources into the overlay tree and record the root layout. */
    private Overlay materialize(JavaProjectContext ctx, List<SourceText> sources,
                                Path overlay, CancelToken cancel) throws IOException {
        List<Path> roots = new ArrayList<>();
        Map<String, SourceText> byOverlayPath = new HashMap<>();
        Map<String, String> overlayPathBySource = new HashMap<>();
        // The charset each overlay copy is parsed with.
        Map<String, String> encodingByPath = new HashMap<>();
        // Each declared root maps to one overlay directory "r<index>", created on its first file,
        // so roots lists only roots that received files.
        Map<Integer, Path> rootOverlay = new HashMap<>(); // declared-root index -> overlay root
        int extra = 0;
        for (SourceText s : sources) {
            if (cancel.shouldStop()) {
                break;
            }
            Path abs = ctx.projectRoot().resolve(s.path()).normalize();
            // A file under a declared source root gets THAT root's layout; everything
            // else falls back to the package statement.
            Path relInRoot = null;
            int rootIndex = -1;
            // The first matching root wins, so the order of sourceRoots decides where a file under
            // nested roots goes.
            for (int i = 0; i < ctx.sourceRoots().size(); i++) {
                Path root = ctx.sourceRoots().get(i);
                if (abs.startsWith(root)) {
                    relInRoot = root.relativize(abs);
                    rootIndex = i;
                    break;
                }
            }
            Path target;
            if (relInRoot != null) {
                int idx = rootIndex;
                Path r = rootOverlay.computeIfAbsent(idx, k -> {
                    Path p = overlay.resolve("r" + k);
                    roots.add(p);
                    return p;
                });
                target = r.resolve(relInRoot.toString());
            } else {
                // Outside every declared root: each file gets its own overlay root,
                // laid out by its package statement.
                Path r = overlay.resolve("x" + extra++);
                roots.add(r);
                String pkg = packageOf(s.text());
                // A default-package file sits directly in its root.
                Path dir = pkg.isEmpty() ? r : r.resolve(pkg.replace('.', '/'));
                target = dir.resolve(Path.of(s.path()).getFileName().toString());
            }
            Files.createDirectories(target.getParent());
            // Confined to the temp overlay; never the project.
            Files.writeString(target, s.text(), StandardCharsets.UTF_8);
            // acceptAST normalises JDT's reported path the same way; both sides must produce the
            // same key for the lookup to hit.
            String key = target.toAbsolutePath().normalize().toString();
            byOverlayPath.put(key, s);
            overlayPathBySource.put(s.path(), key);
            // Written as UTF-8, so JDT parses the overlay copy as UTF-8.
            encodingByPath.put(key, StandardCharsets.UTF_8.name());
        }
        return new Overlay(roots, byOverlayPath, overlayPathBySource, encodingByPath);
    }

    /**
     * The declared package of a source, or "" for the default package. Comments are
     * stripped first, so a commented-out or commented-in {@code package} line cannot
     * hide or fake the declaration.
     */
    public static String packageOf(String text) {
        String stripped = COMMENTS.matcher(text).replaceAll(" ");
        Matcher m = PACKAGE.matcher(stripped);
        // Only the first declaration counts. Whitespace around dots is dropped: "com . example"
        // gives "com.example".
        return m.find() ? m.group(1).replaceAll("\\s+", "") : "";
    }

    private void runBatch(JavaProjectContext ctx, Environment env, Overlay overlay,
                          List<SourceText> batch,
                          Map<String, JavaFileFacts> files, Map<String, String> failures,
                          CancelToken cancel, SecondaryTypeCache secondary) {
        String[] paths = batch.stream()
                .map(source -> overlay.overlayPathBySource().get(source.path()))
                .toArray(String[]::new);
        try {
            parse(ctx, env, overlay, paths, files, failures, cancel, secondary);
        } catch (RuntimeException | LinkageError e) {
            // A parser throwing on one file must not void the whole batch: retry each
            // not-yet-handled file alone so it is absorbed or failed on its own.
            // After a cancel the file stays unrecorded, as in the retry loop below.
            if (batch.size() == 1) {
                if (!cancel.shouldStop()) {
                    failures.put(batch.get(0).path(), "parser failure: "
                            + e);
                }
                return;
            }
            for (SourceText s : batch) {
                // Files absorbed or failed before the throw are not parsed again. After a cancel
                // the rest stay unrecorded, which the check after the batch loop reports as
                // cancelled.
                if (cancel.shouldStop() || files.containsKey(s.path())
                        || failures.containsKey(s.path())) {
                    continue;
                }
                try {
                    parse(ctx, env, overlay,
                            new String[]{overlay.overlayPathBySource().get(s.path())}, files,
                            failures, cancel, secondary);
                } catch (RuntimeException | LinkageError single) {
                    if (!cancel.shouldStop()) {
                        failures.put(s.path(), "parser failure: "
                                + single);
                    }
                }
            }
        }
    }

    /**
     * Parse ONE file's overlay copy and hand its {@link CompilationUnit} to {@code use}.
     * Returns the callback's value, or {@code null} when the file is not materialised or
     * no AST is delivered. The {@code use} function runs inside the requestor callback.
     */
    public <T> T withAst(JavaProjectContext ctx, SourceText source,
                         Function<CompilationUnit, T> use, CancelToken cancel) {
        Environment env = environment(ctx);
        Path overlay;
        try {
            overlay = Files.createTempDirectory("lorlato-jdt-");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Reuse the project's secondary-type cache, as the batch path does.
        SecondaryTypeCache secondary = secondaryTypes(ctx);
        try {
            Overlay mapped = materialize(ctx, List.of(source), overlay, cancel);
            String key = mapped.overlayPathBySource().get(source.path());
            if (key == null) {
                return null;
            }
            // A list, because the anonymous requestor cannot assign a local variable.
            List<T> out = new ArrayList<>(1);
            ASTParser parser = newParser(ctx, env, mapped, secondary);
            parser.createASTs(new String[]{key},
                    new String[]{mapped.encodingByPath().getOrDefault(key,
                            StandardCharsets.UTF_8.name())},
                    new String[0], new FileASTRequestor() {
                        @Override
                        public void acceptAST(String sourceFilePath, CompilationUnit ast) {
                            out.add(use.apply(ast));
                        }
                    }, new NullProgressMonitor() {
                        @Override
                        public boolean isCanceled() {
                            return cancel.shouldStop();
                        }
                    });
            // Null when JDT delivered no AST, for example after a cancel.
            return out.isEmpty() ? null : out.get(0);
        } catch (OperationCanceledException e) {
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            deleteRecursively(overlay);
            if (secondary != null) {
                secondary.save();
            }
        }
    }

    private void parse(JavaProjectContext ctx, Environment env, Overlay overlay,
                       String[] paths,
                       Map<String, JavaFileFacts> files, Map<String, String> failures,
                       CancelToken cancel, SecondaryTypeCache secondary) {
        ASTParser parser = newParser(ctx, env, overlay, secondary);

        // Parallel to paths; every entry is UTF-8 because the overlay copies are written that way.
        String[] encodings = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            encodings[i] = overlay.encodingByPath().getOrDefault(paths[i],
                    StandardCharsets.UTF_8.name());
        }
        NullProgressMonitor monitor = new NullProgressMonitor() {
            @Override
            public boolean isCanceled() {
                return cancel.shouldStop();
            }
        };

        // No binding keys are requested; only the listed source files are parsed.
        parser.createASTs(paths, encodings, new String[0], new FileASTRequestor() {
            @Override
            public void acceptAST(String sourceFilePath, CompilationUnit ast) {
                // JDT reports the unit under the overlay path; key results by project path.
                SourceText s = overlay.byOverlayPath().get(
                        Path.of(sourceFilePath).toAbsolutePath().normalize().toString());
                // A path that is not one of this overlay's copies is ignored.
                if (s == null) {
                    return;
                }
                // The tree must cover exactly the snapshot text, or every recovered
                // span is meaningless.
                if (ast.getLength() != s.text().length()) {
                    failures.put(s.path(),
                            "parsed source length differs from the captured snapshot");
                    return;
                }
                try {
                    files.put(s.path(), new FactExtractor(s, ast, env.bindings()).extract());
                } catch (RuntimeException e) {
                    // One extraction failure must not void the batch: the file is
                    // recorded as a failure and every other file continues.
                    failures.put(s.path(), "fact extraction failed: " + e);
                }
            }
        }, monitor);
    }

    /** A configured parser: one place for the environment wiring {@link #parse} relies on. */
    private ASTParser newParser(JavaProjectContext ctx, Environment env, Overlay overlay,
                                SecondaryTypeCache secondary) {
        // Always the latest AST level; the language level actually accepted comes from the
        // compliance options.
        ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
        parser.setKind(ASTParser.K_COMPILATION_UNIT);
        parser.setCompilerOptions(compilerOptions(ctx.sourceLevel()));
        parser.setResolveBindings(env.bindings());
        parser.setBindingsRecovery(env.bindings());
        // Statement recovery is always on, so a file with syntax errors still yields a partial
        // tree.
        parser.setStatementsRecovery(true);

        // Class path: the target JDK's system library (when usable) plus the project's
        // existing class path entries.
        List<String> classpath = new ArrayList<>();
        // The running VM's library is added only when no usable target JDK library was found.
        boolean includeRunningVm = true;
        if (ctx.jdkHome() != null) {
            List<String> system = systemLibrary(ctx.jdkHome());
            if (!system.isEmpty()) {
                classpath.addAll(system);
                // A usable target JDK: resolve ITS library, not the engine's.
                includeRunningVm = false;
            }
        }
        // Paths the secondary-type cache treats as belonging to the project.
        Set<Path> project = new HashSet<>();
        for (Path p : ctx.classpath()) {
            // Entries that do not exist are left out here; environment() reports them as missing.
            if (Files.exists(p)) {
                classpath.add(p.toString());
                project.add(p.toAbsolutePath().normalize());
            }
        }

        List<String> sourcepath = new ArrayList<>();
        List<String> sourceEncodings = new ArrayList<>();
        // Overlay roots come before the declared roots. Sourcepath and its encodings are parallel
        // lists and must stay the same length.
        for (Path root : overlay.roots()) {
            sourcepath.add(root.toString());
            sourceEncodings.add("UTF-8"); // overlay copies are written as UTF-8
        }
        for (Path root : ctx.sourceRoots()) {
            if (Files.isDirectory(root)) {
                sourcepath.add(root.toString());
                // Declared roots are the files on disk, so they are read with the project's
                // encoding, not UTF-8.
                sourceEncodings.add(ctx.defaultEncoding().name());
                project.add(root.toAbsolutePath().normalize());
            }
        }
        parser.setEnvironment(classpath.toArray(String[]::new),
                sourcepath.toArray(String[]::new),
                sourceEncodings.toArray(String[]::new), includeRunningVm);
        if (secondary != null) {
            secondary.install(parser, project);
        }
        ClasspathRelease.install(parser);
        return parser;
    }

    /** The compiler options for one batch at the given source level. */
    static Map<String, String> compilerOptions(String sourceLevel) {
        Map<String, String> options = new HashMap<>();
        String level = JavaProjectContext.normalizeLevel(sourceLevel);
        // Sets the compliance, source and target levels together for the normalised level.
        JavaCore.setComplianceOptions(level, options);
        // Javadoc is not parsed into tag nodes.
        options.put(JavaCore.COMPILER_DOC_COMMENT_SUPPORT, JavaCore.DISABLED);
        options.put(JavaCore.COMPILER_PB_ENABLE_PREVIEW_FEATURES, JavaCore.DISABLED);
        options.put(JavaCore.COMPILER_PB_UNCLOSED_CLOSEABLE, JavaCore.WARNING);
        options.put(JavaCore.COMPILER_PB_POTENTIALLY_UNCLOSED_CLOSEABLE, JavaCore.WARNING);
        options.put(JavaCore.COMPILER_PB_NULL_REFERENCE, JavaCore.WARNING);
        options.put(JavaCore.COMPILER_PB_UNLIKELY_COLLECTION_METHOD_ARGUMENT_TYPE,
                JavaCore.WARNING);
        // 0 = no limit on reported problems per unit.
        options.put(JavaCore.COMPILER_PB_MAX_PER_UNIT, "0");
        return options;
    }

    /**
     * Class-library entries of a JDK home: {@code lib/jrt-fs.jar} when present, or
     * otherwise {@code rt.jar} (plus {@code jce.jar}, {@code jsse.jar},
     * {@code charsets.jar} where they exist) from {@code jre/lib} or {@code lib}.
     * Empty when the home has neither.
     */
    public static List<String> systemLibrary(Path jdkHome) {
        // JDK 9+.
        List<String> out = new ArrayList<>();
        Path jrt = jdkHome.resolve("lib/jrt-fs.jar");
        // A JDK 9+ home needs only jrt-fs.jar; rt.jar is not looked for then.
        if (Files.isRegularFile(jrt)) {
            out.add(jrt.toString());
            return out;
        }
        // Classic JDKs: rt.jar under jre/lib or lib.
        for (Path libDir : List.of(jdkHome.resolve("jre/lib"), jdkHome.resolve("lib"))) {
            Path rt = libDir.resolve("rt.jar");
            if (Files.isRegularFile(rt)) {
                out.add(rt.toString());
                for (String extra : List.of("jce.jar", "jsse.jar", "charsets.jar")) {
                    Path p = libDir.resolve(extra);
                    if (Files.isRegularFile(p)) {
                        out.add(p.toString());
                    }
                }
                return out;
            }
        }
        return out;
    }

    private Environment environment(JavaProjectContext ctx) {
        List<String> missing = new ArrayList<>();
        for (Path p : ctx.classpath()) {
            if (!Files.exists(p)) {
                missing.add(p.toString());
            }
        }
        List<String> notes = new ArrayList<>();
        String system;
        if (ctx.jdkHome() == null) {
            system = "running JVM " + Runtime.version().feature();
            // A note appears only when the level differs from the engine's feature version, e.g.
            // level "17" on a 21 VM.
            if (!JavaProjectContext.normalizeLevel(ctx.sourceLevel())
                    .equals(Integer.toString(Runtime.version().feature()))) {
                notes.add("no target JDK configured: system types resolved against the engine's JDK "
                        + Runtime.version().feature() + " for source level " + ctx.sourceLevel());
            }
        } else if (systemLibrary(ctx.jdkHome()).isEmpty()) {
            system = "running JVM " + Runtime.version().feature();
            notes.add("configured JDK has no usable system library: " + ctx.jdkHome()
                    + "; falling back to the engine's JDK");
        } else {
            system = ctx.jdkHome().toString();
        }
        if (!missing.isEmpty()) {
            notes.add(missing.size()
                    + " class path entries do not exist; dependent types will be unresolved");
        }
        return new Environment(ctx.sourceLevel(), system, ctx.resolveBindings(),
                missing, notes);
    }

    private static void deleteRecursively(Path dir) {
        if (dir == null || !Files.exists(dir)) {
            return;
        }
        try {
            Files.walkFileTree(dir, new SimpleFileVisitor<>() {
                @Override public FileVisitResult visitFile(Path file,
                        BasicFileAttributes attrs) throws IOException {
                    Files.deleteIfExists(file);
                    return FileVisitResult.CONTINUE;
                }
                // Runs after a directory's contents are deleted, so the directory is empty by
                // then; exc is ignored.
                @Override public FileVisitResult postVisitDirectory(Path d, IOException exc)
                        throws IOException {
                    Files.deleteIfExists(d);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ignored) {
            // Best effort: the overlay lives in the temp directory.
        }
    }
}
