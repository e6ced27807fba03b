/*
 * Collects project files as SourceText, storing each path relative to the project root with '/'
 * separators. Java and XHTML discovery share one recursive walk that prunes tool and build
 * directory names, drops files over the size cap and stops once the output list reaches MAX_FILES
 * entries. The faces-config lookups either read fixed WEB-INF and META-INF locations or filter a
 * whole-project walk, and both decode as UTF-8. resourceFacts turns markup problem notes into an
 * analysis quality for a resource file.
 */
package io.lorlato.analysis.xhtml;

import io.lorlato.analysis.java.SourceText;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.AnalysisQuality;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/** Discovers Java and XHTML/faces-config sources under a project, with file size and count caps. */
public final class XhtmlSupport {
  private static final Set<String> SKIP_DIRS =
      Set.of(".svn", ".git", "target", "bin", "build", "node_modules", ".lorlato");

  /**
   * 4 × 1,048,576 = 4,194,304 bytes; larger files are skipped without a note.
   */
  private static final long MAX_FILE_BYTES = 4 * 1_048_576L;
  /**
   * Checked against the size of the output list, so for javaSources the cap covers all source
   * roots together.
   */
  private static final int MAX_FILES = 50_000;

  private XhtmlSupport() {
  }

  /** Java sources under the given source roots (absolute paths are taken as is). */
  public static List<SourceText> javaSources(Path projectRoot, List<Path> sourceRoots, Charset encoding)
      throws IOException {
    List<SourceText> out = new ArrayList<>();
    for (Path root : sourceRoots) {
      // Path.resolve returns an absolute root unchanged; NOFOLLOW_LINKS means a root that is a
      // symbolic link is not walked.
      Path abs = projectRoot.resolve(root).normalize();
      if (Files.isDirectory(abs, LinkOption.NOFOLLOW_LINKS)) {
        walk(projectRoot, abs, ".java", encoding, out);
      }
    }
    return out;
  }

  /** XHTML views anywhere under the project. */
  public static List<SourceText> xhtmlSources(Path projectRoot, Charset encoding) throws IOException {
    List<SourceText> out = new ArrayList<>();
    walk(projectRoot, projectRoot, ".xhtml", encoding, out);
    return out;
  }

  /** faces-config XML files: {@code WEB-INF/*faces-config*.xml} and {@code META-INF/faces-config.xml}. */
  public static List<SourceText> facesConfigs(Path projectRoot, List<Path> webRoots, List<Path> sourceRoots)
      throws IOException {
    List<Path> files = new ArrayList<>();
    for (Path web : webRoots) {
      // Relative roots lie under the project root, as in javaSources.
      Path webInf = projectRoot.resolve(web).resolve("WEB-INF");
      if (Files.isDirectory(webInf, LinkOption.NOFOLLOW_LINKS)) {
        // Files.list reads only the direct children of WEB-INF, so nested config files are not
        // found here; sorting gives a stable order per web root.
        try (Stream<Path> paths = Files.list(webInf)) {
          // The match is case-insensitive, so names like my-faces-config.xml or Faces-Config.XML
          // qualify.
          paths.filter(file -> file.getFileName().toString().matches("(?i).*faces-config.*\\.xml")
                  && Files.isRegularFile(file))
              .sorted()
              .forEach(files::add);
        }
      }
    }
    for (Path root : sourceRoots) {
      Path f = projectRoot.resolve(root).resolve("META-INF/faces-config.xml");
      if (Files.isRegularFile(f, LinkOption.NOFOLLOW_LINKS)) {
        files.add(f);
      }
    }
    List<SourceText> out = new ArrayList<>();
    for (Path f : files) {
      // The size cap applies here too, but MAX_FILES and SKIP_DIRS do not.
      if (Files.size(f) <= MAX_FILE_BYTES) {
        String rel = projectRoot.relativize(f).toString().replace('\\', '/');
        out.add(SourceText.decode(rel, Files.readAllBytes(f), StandardCharsets.UTF_8,
            SourceText.Origin.DISK, null));
      }
    }
    return out;
  }

  /** faces-config.xml files under WEB-INF or META-INF at any depth of the project. */
  public static List<SourceText> facesConfigs(Path projectRoot) throws IOException {
    List<SourceText> all = new ArrayList<>();
    // The walk suffix also matches names such as extra-faces-config.xml. The filter keeps paths
    // ending in WEB-INF/faces-config.xml or META-INF/faces-config.xml, which works on any OS
    // because walk stores '/' separators.
    walk(projectRoot, projectRoot, "faces-config.xml", StandardCharsets.UTF_8, all);
    return all.stream()
        .filter(source -> source.path().endsWith("WEB-INF/faces-config.xml")
            || source.path().endsWith("META-INF/faces-config.xml"))
        .toList();
  }

  private static void walk(Path projectRoot, Path start, String suffix, Charset encoding,
      List<SourceText> out) throws IOException {
    Files.walkFileTree(start, new SimpleFileVisitor<>() {
      @Override
      public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
        // The start directory is always entered, even if its own name is in SKIP_DIRS; any deeper
        // directory with such a name is pruned along with its whole subtree.
        return dir.equals(start) || !SKIP_DIRS.contains(dir.getFileName().toString())
            ? FileVisitResult.CONTINUE : FileVisitResult.SKIP_SUBTREE;
      }

      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        // TERMINATE ends the whole walk, and a later walk into the same list stops at its first
        // file.
        if (out.size() >= MAX_FILES) {
          return FileVisitResult.TERMINATE;
        }
        // walkFileTree does not follow links here, so attrs describe the link itself and symbolic
        // links fail isRegularFile.
        if (attrs.isRegularFile() && file.getFileName().toString().endsWith(suffix)
            && attrs.size() <= MAX_FILE_BYTES) {
          String rel = projectRoot.relativize(file).toString().replace('\\', '/');
          out.add(SourceText.decode(rel, Files.readAllBytes(file), encoding,
              SourceText.Origin.DISK, null));
        }
        return FileVisitResult.CONTINUE;
      }
    });
  }

  /** File facts for a resource file; malformed markup lowers the quality to RECOVERED. */
  public static JavaFileFacts resourceFacts(XhtmlFacts x) {
    // Only codes starting with XHTML_MALFORMED or UNTERMINATED count; codes such as
    // XHTML_DTD_IGNORED or XHTML_DECLARATION_IGNORED leave the quality at RESOLVED.
    boolean malformed = x.notes().stream()
        .anyMatch(n -> n.code().startsWith("XHTML_MALFORMED") || n.code().startsWith("UNTERMINATED"));
    return JavaFileFacts.forResource(x.source(), x.lines(),
        malformed ? AnalysisQuality.RECOVERED : AnalysisQuality.RESOLVED,
        malformed ? List.of("markup is not well-formed; positions after the first problem may be approximate")
            : List.of());
  }
}
