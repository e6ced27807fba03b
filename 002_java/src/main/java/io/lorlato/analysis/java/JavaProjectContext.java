/*
 * Holds the settings needed to parse Java sources and resolve their references. The compact
 * constructor copies the path lists and fills defaults, while the builder makes the root absolute
 * and resolves each added path against it before building.
 */
package io.lorlato.analysis.java;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Describes the project surface needed to parse and resolve Java references.
 * The builder resolves relative paths against {@link #projectRoot()}.
 */
public record JavaProjectContext(
        Path projectRoot,
        List<Path> sourceRoots,
        List<Path> classpath,
        String sourceLevel,
        Charset defaultEncoding,
        Path jdkHome,
        boolean resolveBindings) {

    /**
     * A null projectRoot fails at once; List.copyOf gives unmodifiable copies and throws on a null
     * list or element. A null sourceLevel falls back to "17" before normalizing, a null encoding
     * to UTF-8, and jdkHome may stay null.
     */
    public JavaProjectContext {
        Objects.requireNonNull(projectRoot, "projectRoot");
        sourceRoots = List.copyOf(sourceRoots);
        classpath = List.copyOf(classpath);
        sourceLevel = normalizeLevel(sourceLevel == null ? "17" : sourceLevel);
        defaultEncoding = defaultEncoding == null ? StandardCharsets.UTF_8 : defaultEncoding;
    }

    public static Builder builder(Path projectRoot) {
        return new Builder(projectRoot);
    }

    /** Levels 5 to 8 get the legacy form, so "8" becomes "1.8". */
    public static String normalizeLevel(String level) {
        // Trimming first means " 8 " still becomes "1.8"; only a lone digit 5 to 8 matches, so
        // "9", "17" or "1.8" come back unchanged apart from trimming.
        String l = level.trim();
        if (l.matches("[5-8]")) {
            return "1." + l;
        }
        return l;
    }

    public static final class Builder {
        private final Path projectRoot;
        private final List<Path> sourceRoots = new ArrayList<>();
        private final List<Path> classpath = new ArrayList<>();
        private String sourceLevel = "17";
        private Charset encoding = StandardCharsets.UTF_8;
        private Path jdkHome;
        private boolean resolveBindings = true;

        private Builder(Path projectRoot) {
            // Normalizing the root once here makes every resolved entry absolute, e.g. root "proj"
            // with sourceRoot "src/../main" gives <cwd>/proj/main.
            this.projectRoot = projectRoot.toAbsolutePath().normalize();
        }

        public Builder sourceRoot(Path root) {
            sourceRoots.add(projectRoot.resolve(root).normalize());
            return this;
        }

        public Builder classpathEntry(Path entry) {
            classpath.add(projectRoot.resolve(entry).normalize());
            return this;
        }

        /**
         * Passing null here still works: the record constructor replaces it with "17".
         */
        public Builder sourceLevel(String level) {
            this.sourceLevel = level;
            return this;
        }

        public Builder encoding(Charset charset) {
            this.encoding = charset;
            return this;
        }

        public Builder jdkHome(Path home) {
            // Null clears the JDK home instead of being resolved against the root.
            this.jdkHome = home == null ? null : projectRoot.resolve(home).normalize();
            return this;
        }

        public Builder resolveBindings(boolean resolve) {
            this.resolveBindings = resolve;
            return this;
        }

        public JavaProjectContext build() {
            // The record copies these mutable lists, so later builder calls do not alter an
            // already built context.
            return new JavaProjectContext(projectRoot, sourceRoots, classpath, sourceLevel,
                    encoding, jdkHome, resolveBindings);
        }
    }
}
