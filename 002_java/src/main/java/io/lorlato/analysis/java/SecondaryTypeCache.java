package io.lorlato.analysis.java;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.jdt.core.dom.ASTParser;

/**
 * On-disk memo of the JDT parser's package-wide secondary-type tables,
 * kept across parses and runs.
 *
 * <p>Each package's table is stamped from the names, sizes and modification times
 * of its {@code .java} sources; when the stamp moves, the table is recomputed.</p>
 *
 * <p>The JDT classes involved are internal, so every access is reflective and the
 * hooks are resolved once up front: a change in their shape degrades to a plain
 * parser ({@link #unavailableReason}) instead of failing extractions.</p>
 */
final class SecondaryTypeCache {

    /** On-disk format version; a mismatch invalidates the file. */
    static final int FORMAT = 1;

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * A package's declared-type index; {@code stamp} is the first 16 bytes of
     * {@code sha256(name NUL size mtime)} over the package's {@code .java} files.
     */
    private record Table(String stamp, Map<String, String> types) {
    }

    /**
     * One classpath-directory entry. {@code options} is the parsing context the
     * tables were derived under: a stamp makes one table stale, a change to any
     * option selects a different root.
     */
    private record Root(String path, String encoding, String options,
            Map<String, Table> packages) {

        String key() {
            // Newline-separated, so two roots share a key only when path, encoding and options all
            // match.
            return path + "\n" + encoding + "\n" + options;
        }
    }

    /**
     * Outcome of {@link #table} lookups: a stamp-validated reuse ({@code reused}),
     * a fresh scan ({@code computed}), or no disk cache at all because the directory
     * has no usable path or cannot be stamped ({@code unstamped}). The three
     * partition the lookups.
     */
    record Stats(long reused, long computed, long unstamped) {
    }

    private final Path file;
    private final Map<String, Root> roots = new ConcurrentHashMap<>();
    private final AtomicLong reused = new AtomicLong();
    private final AtomicLong computed = new AtomicLong();
    private final AtomicLong unstamped = new AtomicLong();
    /**
     * Guarded by this monitor; both table() and save() touch it only while holding that lock.
     */
    private boolean changed;

    private SecondaryTypeCache(final Path file) {
        this.file = file;
    }

    /**
     * Loads the cache file, or starts empty when {@code file} is null, absent,
     * of another format or JDT build, or corrupt — the cache is a pure optimisation,
     * so a damaged or incompatible file costs one re-derivation, never a failure.
     */
    static SecondaryTypeCache load(final Path file) {
        var cache = new SecondaryTypeCache(file);
        if (file == null || !Files.isRegularFile(file)) {
            return cache;
        }
        try {
            JsonNode root = JSON.readTree(file.toFile());
            // A file with no "jdt" value reads as null and never matches, so the cache starts
            // empty.
            if (root.path("format").asInt() != FORMAT || !Hooks.JDT.equals(root.path("jdt").asText(null))) {
                return cache;
            }
            for (JsonNode r : root.path("roots")) {
                var dir = new Root(r.path("path").asText(), r.path("encoding").asText(),
                        r.path("options").asText(), new ConcurrentHashMap<>());
                for (Map.Entry<String, JsonNode> p : r.path("packages").properties()) {
                    Map<String, String> types = new LinkedHashMap<>();
                    for (Map.Entry<String, JsonNode> t : p.getValue().path("types").properties()) {
                        types.put(t.getKey(), t.getValue().asText());
                    }
                    dir.packages().put(p.getKey(),
                            new Table(p.getValue().path("stamp").asText(), Map.copyOf(types)));
                }
                cache.roots.put(dir.key(), dir);
            }
        } catch (IOException | RuntimeException e) {
            // A partly read file is discarded whole, so no root is kept from a corrupt file.
            cache.roots.clear();
        }
        return cache;
    }

    /**
     * The reason this JDT build cannot host the cache, or null when it can. The
     * parser then constructs normally — the cache is a pure performance
     * optimisation and never fails an extraction.
     */
    static String unavailableReason() {
        return Hooks.PROBLEM;
    }

    Path file() {
        return file;
    }

    Stats stats() {
        return new Stats(reused.get(), computed.get(), unstamped.get());
    }

    /**
     * Makes {@code parser} consult this cache by wrapping its unit resolver in a
     * proxy that attaches caching tables to the requested directories before each
     * call. Returns whether the parser was wired; on any failure the parser is left
     * untouched.
     *
     * @param directories absolute, normalized classpath directories that may be
     *     cached
     * @return true when the parser consults the cache
     */
    boolean install(final ASTParser parser, final Set<Path> directories) {
        if (Hooks.PROBLEM != null || directories.isEmpty()) {
            return false;
        }
        try {
            Object resolver = Hooks.UNIT_RESOLVER.get(parser);
            // A resolver that is already a proxy has been wired before; wrapping it again would
            // attach twice per call.
            if (resolver == null || Proxy.isProxyClass(resolver.getClass())) {
                return false;
            }
            InvocationHandler handler = (proxy, method, args) -> {
                if (args != null) {
                    for (Object arg : args) {
                        // Every List argument is scanned for classpath entries; non-directory
                        // elements are skipped in attach().
                        if (arg instanceof List<?> entries) {
                            attach(entries, directories);
                        }
                    }
                }
                try {
                    return method.invoke(resolver, args);
                } catch (InvocationTargetException e) {
                    // Rethrows the resolver's own exception rather than the reflective wrapper, so
                    // callers see what the unwrapped resolver would throw.
                    throw e.getCause();
                }
            };
            Hooks.UNIT_RESOLVER.set(parser, Proxy.newProxyInstance(
                    Hooks.RESOLVER.getClassLoader(), new Class<?>[] {Hooks.RESOLVER}, handler));
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /** Swaps the (still empty) secondary-type tables of the requested directories for caching views. */
    private void attach(final List<?> entries, final Set<Path> directories) {
        for (Object entry : entries) {
            if (!Hooks.DIRECTORY.isInstance(entry)) {
                continue; // archives keep the stock table
            }
            try {
                String path = (String) Hooks.PATH.invoke(entry);
                Object tables = Hooks.TABLES.get(entry);
                // Only a stock, still-empty map is replaced. A Packages view is never wrapped
                // twice, and tables JDT has already filled are not lost.
                if (path != null && directories.contains(Path.of(path).toAbsolutePath().normalize())
                        && !(tables instanceof Packages) && tables instanceof ConcurrentHashMap<?, ?> m
                        && m.isEmpty() && Hooks.OPTIONS.get(entry) instanceof Map<?, ?> options) {
                    String encoding = String.valueOf(Hooks.ENCODING.get(entry));
                    var fresh = new Root(path, encoding, digest(options), new ConcurrentHashMap<>());
                    // Entries with the same path, encoding and options share one Root, so tables
                    // loaded from disk are reused across parsers.
                    Hooks.TABLES.set(entry, new Packages(this, roots.computeIfAbsent(fresh.key(),
                            k -> fresh), (Map<?, ?>) Hooks.LISTINGS.get(entry), Hooks.MISSING.get(entry)));
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                // this directory keeps the stock table
            }
        }
    }

    /**
     * The {@code packageSecondaryTypes} view handed to JDT for one directory entry:
     * computes each package's table once and serves it to every later request,
     * going through the stamp-checked on-disk layer for packages with a listing.
     */
    private static final class Packages extends ConcurrentHashMap<String, Map<String, String>> {

        private static final long serialVersionUID = 1L;

        private final transient SecondaryTypeCache cache;
        private final transient Root root;
        private final transient Map<?, ?> listings;
        private final transient Object missing;

        Packages(final SecondaryTypeCache cache, final Root root,
                final Map<?, ?> listings, final Object missing) {
            this.cache = cache;
            this.root = root;
            this.listings = listings;
            this.missing = missing;
        }

        /**
         * Serves a known table; otherwise computes one — through the cache when the
         * package has a listing — and keeps whichever table was stored first.
         */
        @Override
        public Map<String, String> computeIfAbsent(final String pkg,
                final Function<? super String, ? extends Map<String, String>> jdt) {
            Map<String, String> known = get(pkg);
            if (known != null) {
                return known;
            }
            Object listing = listings.get(pkg);
            // A package without a listing, or one marked with the missing-package holder (compared
            // by identity), bypasses the disk layer and goes straight to JDT.
            Map<String, String> table = listing == null || listing == missing
                    ? jdt.apply(pkg) : cache.table(root, pkg, () -> jdt.apply(pkg));
            // Two threads may compute the same package. The first stored table wins, and both
            // callers return that same map.
            Map<String, String> raced = putIfAbsent(pkg, table);
            return raced != null ? raced : table;
        }
    }

    /**
     * Declared-type index for one package directory: stamp the directory, reuse the
     * stored table when the stamp still matches, recompute otherwise, and store the
     * result only when the stamp did not move during the computation.
     */
    private Map<String, String> table(final Root root, final String pkg,
            final Supplier<Map<String, String>> jdt) {
        Path dir;
        try {
            // an invalid path string throws here
            dir = Path.of(root.path() + pkg);
        } catch (RuntimeException e) {
            unstamped.incrementAndGet(); // no usable path: plain JDT, no disk cache
            return jdt.get();
        }
        // Taken before computing. If the sources change during the JDT scan, the second stamp
        // differs and the table is returned but not stored.
        String before = stamp(dir);
        if (before == null) {
            unstamped.incrementAndGet(); // unstampable directory: no disk cache
            return jdt.get();
        }
        var known = root.packages().get(pkg);
        if (known != null && known.stamp().equals(before)) {
            reused.incrementAndGet();
            return known.types();
        }
        Map<String, String> types = jdt.get();
        computed.incrementAndGet();
        if (before.equals(stamp(dir))) {
            // The stored table is an immutable copy under the earlier stamp. The caller still gets
            // the map JDT built.
            root.packages().put(pkg, new Table(before, Map.copyOf(types)));
            synchronized (this) {
                changed = true;
            }
        }
        return types;
    }

    /**
     * Directory-level version stamp: the first 16 bytes of
     * {@code sha256(name NUL size mtime)} over the directory's top-level
     * {@code .java} entries. {@code null} when the directory cannot be stamped
     * reliably: missing or unreadable, a symlinked or special {@code .java} entry,
     * or any {@code IOException} / {@code RuntimeException} along the way.
     */
    static String stamp(final Path dir) {
        MessageDigest md = sha256();
        // Holds two longs, the size and the mtime in nanoseconds.
        ByteBuffer numbers = ByteBuffer.allocate(16);
        boolean[] usable = {true};
        boolean[] started = {false};
        try {
            // Depth 1 covers only the directory's top-level entries. Subdirectories at that depth
            // reach visitFile and are skipped there.
            Files.walkFileTree(dir, EnumSet.of(FileVisitOption.FOLLOW_LINKS), 1, new SimpleFileVisitor<>() {
                @Override public FileVisitResult preVisitDirectory(final Path d, final BasicFileAttributes attrs) {
                    started[0] = true; // only the directory's own pre-visit witnesses it existed
                    return FileVisitResult.CONTINUE;
                }

                @Override public FileVisitResult visitFile(final Path f, final BasicFileAttributes attrs) {
                    // When dir is a regular file, the walk calls visitFile on it without a
                    // pre-visit, so it counts as unstampable.
                    if (!started[0]) {
                        usable[0] = false;
                        return FileVisitResult.TERMINATE;
                    }
                    String name = f.getFileName().toString();
                    if (attrs.isDirectory() || (!name.endsWith(".java") && !name.endsWith(".JAVA"))) {
                        return FileVisitResult.CONTINUE;
                    }
                    if (attrs.isSymbolicLink() || attrs.isOther()) {
                        usable[0] = false; // symlinked or special entries cannot be stamped reliably
                        return FileVisitResult.TERMINATE;
                    }
                    md.update(name.getBytes(StandardCharsets.UTF_8));
                    numbers.clear();
                    // Nanosecond mtimes let sub-second edits move the stamp where the filesystem
                    // records them.
                    numbers.putLong(attrs.size()).putLong(attrs.lastModifiedTime().to(TimeUnit.NANOSECONDS));
                    // The NUL separates the variable-length name from the fixed 16 bytes of
                    // numbers.
                    md.update((byte) 0);
                    md.update(numbers.array());
                    return FileVisitResult.CONTINUE;
                }

                @Override public FileVisitResult visitFileFailed(final Path f, final IOException e) {
                    usable[0] = false; // an entry the pass could not read must not be stamped
                    return FileVisitResult.TERMINATE;
                }
            });
        } catch (IOException | RuntimeException e) {
            return null;
        }
        // 16 bytes give 32 hex characters. An empty but existing directory still gets a stamp, the
        // digest of no input.
        return usable[0] && started[0] ? HexFormat.of().formatHex(md.digest(), 0, 16) : null;
    }

    /** Writes the cache when a table was stored since the last write (best effort). */
    synchronized void save() {
        if (!changed || file == null) {
            return;
        }
        // Cleared before writing and set again on failure. No table can be stored meanwhile,
        // because table() needs this monitor to set the flag.
        changed = false;
        try {
            write();
        } catch (IOException | RuntimeException e) {
            changed = true; // a later save retries
        }
    }

    private void write() throws IOException {
        // A bare file name has no parent, so the parent is taken from the absolute path.
        Path folder = file.toAbsolutePath().getParent();
        Files.createDirectories(folder);
        ObjectNode root = JSON.createObjectNode();
        root.put("format", FORMAT);
        root.put("jdt", Hooks.JDT);
        ArrayNode list = root.putArray("roots");
        // Sorted copies make the file content independent of map iteration order.
        new TreeMap<>(roots).forEach((key, dir) -> {
            ObjectNode r = list.addObject();
            r.put("path", dir.path());
            r.put("encoding", dir.encoding());
            r.put("options", dir.options());
            ObjectNode packages = r.putObject("packages");
            new TreeMap<>(dir.packages()).forEach((pkg, table) -> {
                ObjectNode p = packages.putObject(pkg);
                p.put("stamp", table.stamp());
                if (!table.types().isEmpty()) { // an absent "types" object means an empty table
                    ObjectNode types = p.putObject("types");
                    new TreeMap<>(table.types()).forEach(types::put);
                }
            });
        });
        // written to a sibling temp file first and moved over, so concurrent runs
        // each publish a complete file and the last one wins, never a torn one
        Path tmp = Files.createTempFile(folder, file.getFileName().toString(), ".tmp");
        try {
            JSON.writeValue(tmp.toFile(), root);
            // Where the filesystem cannot move atomically, this throws an IOException, and save()
            // keeps the cache marked as changed.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move nothing is left here; after a failure this removes the temp
            // file.
            Files.deleteIfExists(tmp);
        }
    }

    /** Fingerprint of the parsing options: a change selects a different root. */
    private static String digest(final Map<?, ?> options) {
        Map<String, String> sorted = new TreeMap<>();
        // Keys and values are compared as strings and sorted, so JDT's map order does not affect
        // the digest.
        options.forEach((k, v) -> sorted.put(String.valueOf(k), String.valueOf(v)));
        MessageDigest md = sha256();
        sorted.forEach((k, v) -> md.update((k + "=" + v + "\n").getBytes(StandardCharsets.UTF_8)));
        // 8 bytes give 16 hex characters.
        return HexFormat.of().formatHex(md.digest(), 0, 8);
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Everything needed to patch JDT is acquired once here. A miss disables the
     * cache for the whole run.
     */
    private static final class Hooks {

        static final Field UNIT_RESOLVER;
        static final Class<?> RESOLVER;
        static final Class<?> DIRECTORY;
        static final Method PATH;
        static final Field TABLES;
        static final Field LISTINGS;
        static final Field MISSING;
        static final Field ENCODING;
        static final Field OPTIONS;

        /** Last path segment of the JDT code source (or "unknown"), checked against the cache file. */
        static final String JDT;

        /** Non-null when the build's shape breaks the caching assumptions. */
        static final String PROBLEM;

        static {
            // Values are gathered in locals, so a failure partway leaves the later hooks null with
            // PROBLEM set, and install() never touches them.
            Field unitResolver = null;
            Class<?> resolver = null;
            Class<?> directory = null;
            Method path = null;
            Field tables = null;
            Field listings = null;
            Field missing = null;
            Field encoding = null;
            Field options = null;
            String jdt = "unknown";
            String problem = null;
            try {
                unitResolver = ASTParser.class.getDeclaredField("unitResolver");
                // Passing false loads the class without running its static initialisers.
                resolver = Class.forName(
                        "org.eclipse.jdt.internal.core.dom.ICompilationUnitResolver",
                        false, ASTParser.class.getClassLoader());
                directory = Class.forName(
                        "org.eclipse.jdt.internal.compiler.batch.ClasspathDirectory",
                        false, ASTParser.class.getClassLoader());
                path = directory.getMethod("getPath");
                tables = directory.getDeclaredField("packageSecondaryTypes");
                listings = directory.getDeclaredField("directoryCache");
                missing = directory.getDeclaredField("missingPackageHolder");
                encoding = directory.getDeclaredField("encoding");
                options = directory.getDeclaredField("options");

                // Any shape mismatch leaves the fields inaccessible and sets PROBLEM, which
                // disables install() for the run.
                if (unitResolver.getType() != resolver
                        || !resolver.isInterface()
                        || tables.getType() != Map.class
                        || listings.getType() != Map.class
                        || missing.getType() != String[].class
                        || encoding.getType() != String.class
                        || options.getType() != Map.class
                        || path.getReturnType() != String.class) {
                    problem = "unexpected JDT internals";
                } else {
                    unitResolver.setAccessible(true);
                    tables.setAccessible(true);
                    listings.setAccessible(true);
                    missing.setAccessible(true);
                    encoding.setAccessible(true);
                    options.setAccessible(true);
                }
                CodeSource source = directory.getProtectionDomain().getCodeSource();
                if (source != null && source.getLocation() != null) {
                    String location = source.getLocation().getPath();
                    // the last path segment, i.e. the jar name carrying the JDT version
                    jdt = location.substring(location.lastIndexOf('/', location.length() - 2) + 1);
                }
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                // This also catches setAccessible failures under module encapsulation, which
                // surface as runtime exceptions.
                problem = e.toString();
            }
            UNIT_RESOLVER = unitResolver;
            RESOLVER = resolver;
            DIRECTORY = directory;
            PATH = path;
            TABLES = tables;
            LISTINGS = listings;
            MISSING = missing;
            ENCODING = encoding;
            OPTIONS = options;
            JDT = jdt;
            PROBLEM = problem;
        }
    }
}
