package io.lorlato.analysis.java;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

/**
 * Holds the raw source text of an analysis session.  Text is kept in memory up to a character
 * budget; beyond it, each source is written to a file in a temporary directory that is removed
 * on close.
 *
 * The default budget is 4 Mi characters of raw text.
 */
public final class SourceSnapshots implements AutoCloseable {

    /**
     * 4L << 20 is 4,194,304 characters.
     */
    static final long DEFAULT_MEMORY_CHARS = 4L << 20;

    private final long memoryChars;
    private long retainedChars;
    private Path directory;
    private boolean closed;
    private final AtomicLong sequence = new AtomicLong();

    public SourceSnapshots() {
        // Long.getLong returns the default when the system property is missing or not a valid
        // long.
        this(Long.getLong("lorlato.snapshotMemoryChars", DEFAULT_MEMORY_CHARS));
    }

    SourceSnapshots(long memoryChars) {
        this.memoryChars = memoryChars;
    }

    private synchronized Path directory() throws IOException {
        if (directory == null) {
            directory = Files.createTempDirectory("lorlato-snapshot-");
        }
        return directory;
    }

    /**
     * Freeze a source: keep it in memory while the budget allows, otherwise write its text to a
     * snapshot file and return a file-backed {@link SourceText}.
     */
    public synchronized SourceText freeze(SourceText source) {
        if (closed) {
            throw new IllegalStateException("Snapshot storage is closed");
        }
        // A source that is already file-backed passes through unchanged and is not counted against
        // the memory budget.
        if (source.snapshotFile() != null) {
            return source;
        }
        int length = source.text().length();
        // The budget counts every source kept in memory and never shrinks. With 4,000,000
        // retained, a 200,000-character source (4,200,000 in total) goes to a file, while a later
        // 100,000-character source still fits.
        if (retainedChars + length <= memoryChars) {
            retainedChars += length;
            return source;
        }
        try {
            // The counter keeps file names unique, and CREATE_NEW makes a clash fail rather than
            // overwrite an earlier snapshot.
            Path file = directory().resolve(sequence.incrementAndGet() + ".txt");
            Files.writeString(file, source.text(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE_NEW);
            return new SourceText(source.path(), null, source.contentHash(),
                    source.encoding(), source.origin(), source.bomStripped(), source.lossy(),
                    source.revision(), file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (directory == null) {
            return;
        }
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(directory)) {
            // Reverse order puts each file ahead of its parent directory, so the directory is
            // already empty when its turn comes.
            paths = walk.sorted(Comparator.reverseOrder()).toList();
        } catch (IOException | UncheckedIOException e) {
            // If the directory cannot be listed, its removal is left to JVM exit.
            directory.toFile().deleteOnExit();
            return;
        }
        for (Path file : paths) {
            try {
                Files.deleteIfExists(file);
            } catch (IOException e) {
                file.toFile().deleteOnExit();
            }
        }
    }
}
