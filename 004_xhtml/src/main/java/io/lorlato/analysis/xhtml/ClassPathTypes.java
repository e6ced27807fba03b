package io.lorlato.analysis.xhtml;

import io.lorlato.analysis.java.JdtAnalyzer;
import io.lorlato.api.CancelToken;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.jdt.internal.compiler.classfmt.ClassFileConstants;
import org.eclipse.jdt.internal.compiler.classfmt.ClassFileReader;
import org.eclipse.jdt.internal.compiler.classfmt.ClassFormatException;
import org.eclipse.jdt.internal.compiler.env.IBinaryMethod;
import org.eclipse.jdt.internal.compiler.env.IRecordComponent;

/**
 * The classes visible to a build, read from folders of class files, jar or
 * zip archives, or the module image of a JDK.
 */
public final class ClassPathTypes implements AutoCloseable {

	/**
	 * One or more segments joined by single slashes, with no '.', ';', '[', '\', ':' or NUL.
	 * "java/lang/String" matches, while "java.lang.String", "/a" and "a//b" do not. Checked before
	 * the name is used as a path or entry name.
	 */
	private static final Pattern INTERNAL_NAME =
			Pattern.compile("[^./;\\[\\\\:\\x00]+(/[^./;\\[\\\\:\\x00]+)*");

	/**
	 * One class as its class file declares it.
	 *
	 * @param superclass the superclass, or null for {@code Object} or an
	 *        interface
	 * @param interfaces the declared interfaces
	 * @param properties the property names its public methods and record
	 *        components declare
	 * @param methods the names of its public instance methods
	 * @param origin where the class was read from, for the diagnostic
	 * @param error {@code null} when the class was read, otherwise why it
	 *        could not be
	 */
	public record Type(String name, String superclass, List<String> interfaces, Set<String> properties,
			Set<String> methods, String origin, String error, int access, String signature,
			Map<String, String> propertyTypes, Set<String> staticMethods) {
		public Type {
			interfaces = List.copyOf(interfaces);
			properties = Collections.unmodifiableSet(new LinkedHashSet<>(properties));
			methods = Collections.unmodifiableSet(new LinkedHashSet<>(methods));
			propertyTypes = Map.copyOf(propertyTypes);
			staticMethods = Collections.unmodifiableSet(new LinkedHashSet<>(staticMethods));
		}

		public boolean isInterface() { return (access & ClassFileConstants.AccInterface) != 0; }

		/** The binary name as a source reference writes it ({@code a.b.Outer$Inner}). */
		public String qualifiedName() { return name.replace('/', '.'); }
	}

	/**
	 * Archive indexes shared between instances. An index is reused while the
	 * archive's size and modification time are unchanged.
	 */
	public static final class Cache {
		/**
		 * Concurrent because one Cache may serve several instances at once.
		 */
		private final Map<String, Archive> archives = new ConcurrentHashMap<>();
		private final AtomicInteger indexed = new AtomicInteger();
		private final AtomicInteger read = new AtomicInteger();

		public int archivesIndexed() { return indexed.get(); }
		public int classFilesRead() { return read.get(); }
	}

	/**
	 * The classes map is filled lazily by lookups and shared through the Cache, so it must be
	 * concurrent.
	 */
	private record Archive(long size, long modified, Set<String> packages, Map<String, Type> classes) {}

	/** Marks a class known to be absent, so the lookup is not repeated. */
	private static final Type ABSENT = new Type("", null, List.of(), Set.of(), Set.of(), "", null, 0, null,
			Map.of(), Set.of());

	private final List<Root> roots = new ArrayList<>();
	private final Cache cache;
	private final CancelToken cancel;
	/**
	 * Holds hits, unreadable types and ABSENT, so each name is looked up at most once per
	 * instance.
	 */
	private final Map<String, Type> found = new HashMap<>();
	/** The roots that may hold each package, computed once per package. */
	private final Map<String, List<Root>> rootsByPackage = new HashMap<>();
	private final Set<String> unreadable = new LinkedHashSet<>();

	private ClassPathTypes(Cache cache, CancelToken cancel) {
		this.cache = cache;
		this.cancel = cancel;
	}

	/**
	 * @param jdkHome the JDK named by the build, or null for the one running
	 */
	public static ClassPathTypes of(List<Path> classpath, Path jdkHome, Cache cache, CancelToken cancel) {
		ClassPathTypes types = new ClassPathTypes(cache, cancel);
		// A single jrt-fs.jar means a modular JDK, read from its lib/modules image. Otherwise the
		// listed jars are read as zips. With no JDK given, the running one is used.
		List<String> system = jdkHome == null ? List.of() : JdtAnalyzer.systemLibrary(jdkHome);
		if (system.size() == 1 && system.get(0).endsWith("jrt-fs.jar"))
			types.roots.add(types.new ArchiveRoot(jdkHome.resolve("lib/modules"), Kind.JDK_IMAGE, jdkHome));
		else if (!system.isEmpty()) system.forEach(s -> types.roots.add(types.new ArchiveRoot(Path.of(s), Kind.ZIP, null)));
		else {
			Path home = Path.of(System.getProperty("java.home"));
			types.roots.add(types.new ArchiveRoot(home.resolve("lib/modules"), Kind.RUNNING_JDK, home));
		}
		// Paths that are neither a directory nor a regular file are skipped.
		for (Path p : classpath) {
			if (Files.isDirectory(p)) types.roots.add(types.new FolderRoot(p));
			else if (Files.isRegularFile(p)) types.roots.add(types.new ArchiveRoot(p, Kind.ZIP, null));
		}
		return types;
	}

	/** The JDK that is running, for callers that have no classpath. */
	public static ClassPathTypes jdkOnly() {
		return of(List.of(), null, new Cache(), CancelToken.none());
	}

	public static boolean isInternalName(String name) { return INTERNAL_NAME.matcher(name).matches(); }

	/**
	 * @param internalName with {@code /} separators and {@code $} for a nested
	 *        class, as the class files themselves write it
	 */
	public Type find(String internalName) {
		Type known = found.get(internalName);
		if (known != null) return known == ABSENT ? null : known;
		if (!isInternalName(internalName)) return null;
		int slash = internalName.lastIndexOf('/');
		String pkg = slash < 0 ? "" : internalName.substring(0, slash);
		// A cancelled lookup returns null without caching ABSENT, so a later call can still find
		// the class.
		if (cancel.shouldStop()) return null;
		List<Root> candidates = rootsByPackage.get(pkg);
		if (candidates == null) {
			candidates = new ArrayList<>();
			for (Root root : roots) if (root.mayHave(pkg)) candidates.add(root);
			// Not stored when cancelled: archive() skips indexing under cancellation, so mayHave
			// could have wrongly excluded roots for good.
			if (cancel.shouldStop()) return null;
			rootsByPackage.put(pkg, candidates);
		}
		// Roots are tried in order, JDK first, then the classpath, and the first hit wins.
		for (Root root : candidates) {
			Type t = root.find(internalName, pkg);
			if (t != null) {
				found.put(internalName, t);
				return t;
			}
		}
		// A root may have stopped its search for the cancel, so the class is not cached as absent.
		if (cancel.shouldStop()) return null;
		found.put(internalName, ABSENT);
		return null;
	}

	/** Labels of the archives that could not be indexed. */
	public Set<String> unreadable() { return Collections.unmodifiableSet(unreadable); }

	@Override
	public void close() { roots.forEach(Root::close); }

	/** A place classes are read from. */
	private interface Root {
		Type find(String internalName, String pkg);
		/** A root that cannot list its packages is asked for every name. */
		default boolean mayHave(String pkg) { return true; }
		default void close() {}
	}

	private final class ArchiveRoot implements Root {
		private final Path file;
		private final Kind kind;
		private final Path home;
		private Archive archive;
		private boolean failed;
		private ZipFile zip;
		private FileSystem jrt;

		ArchiveRoot(Path file, Kind kind, Path home) {
			this.file = file.toAbsolutePath().normalize();
			this.kind = kind;
			this.home = home;
		}

		@Override
		public boolean mayHave(String pkg) {
			Archive a = archive();
			return a != null && a.packages().contains(pkg);
		}

		@Override
		public Type find(String internalName, String pkg) {
			Archive a = archive();
			if (a == null || !a.packages().contains(pkg)) return null;
			Type t = a.classes().get(internalName);
			if (t == null) {
				if (cancel.shouldStop()) return null;
				// Only read results, including ABSENT, go into the shared archive cache. An
				// unreadable type is not stored there, so another instance tries it again.
				try { t = read(internalName, pkg); a.classes().put(internalName, t); }
				catch (IOException | RuntimeException e) {
					t = unreadableType(internalName, label(), e);
				}
			}
			// ABSENT means "not in this root", letting the caller try the next root.
			return t == ABSENT ? null : t;
		}

		private Archive archive() {
			// After a cancelled indexing, archive stays null and failed stays false, so the next
			// call tries again.
			if (archive != null || failed) return archive;
			String key = file.toString();
			try {
				long size = -1, modified = -1;
				// The running JDK is not stat'ed. Its -1 size and time always match a cached
				// entry, so it is indexed once per Cache.
				if (kind != Kind.RUNNING_JDK) {
					BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
					size = attrs.size();
					modified = attrs.lastModifiedTime().toMillis();
				}
				Archive cached = cache.archives.get(key);
				// A changed size or modification time re-indexes the archive and replaces the
				// cached entry.
				if (cached != null && cached.size() == size && cached.modified() == modified) {
					archive = cached;
				} else if (!cancel.shouldStop()) {
					archive = new Archive(size, modified, packages(), new ConcurrentHashMap<>());
					cache.archives.put(key, archive);
					cache.indexed.incrementAndGet();
				}
			} catch (IOException | RuntimeException e) {
				/* An archive that cannot be indexed is recorded and not retried. */
				failed = true;
				unreadable.add(label());
			}
			return archive;
		}

		private Set<String> packages() throws IOException {
			Set<String> out = new HashSet<>();
			if (kind != Kind.ZIP) {
				// jrt's /packages lists dotted package names. They are converted to the slash form
				// internal names use.
				try (var ds = Files.newDirectoryStream(jrt().getPath("/packages"))) {
					for (Path p : ds) out.add(p.getFileName().toString().replace('.', '/'));
				}
				return out;
			}
			Enumeration<? extends ZipEntry> entries = zip().entries();
			while (entries.hasMoreElements()) {
				String name = entries.nextElement().getName();
				// Entries under META-INF/ are not packages. A class at the archive root gets the
				// package "".
				if (!name.endsWith(".class") || name.startsWith("META-INF/")) continue;
				int slash = name.lastIndexOf('/');
				out.add(slash < 0 ? "" : name.substring(0, slash));
			}
			return out;
		}

		private Type read(String internalName, String pkg) throws IOException {
			byte[] bytes = null;
			if (kind != Kind.ZIP) {
				FileSystem fs = jrt();
				// Each entry under /packages/<pkg> is named after a module, and the class is read
				// from the first module that holds it.
				try (var modules = Files.newDirectoryStream(fs.getPath("/packages", pkg.replace('/', '.')))) {
					for (Path m : modules) {
						Path f = fs.getPath("/modules", m.getFileName().toString(), internalName + ".class");
						if (Files.isRegularFile(f)) { bytes = Files.readAllBytes(f); break; }
					}
				}
			} else {
				ZipEntry e = zip().getEntry(internalName + ".class");
				if (e != null) try (InputStream in = zip().getInputStream(e)) { bytes = in.readAllBytes(); }
			}
			return bytes == null ? ABSENT : parse(internalName, bytes, label());
		}

		private ZipFile zip() throws IOException {
			// Opened on first use and kept open until close().
			return zip == null ? zip = new ZipFile(file.toFile()) : zip;
		}

		private FileSystem jrt() throws IOException {
			if (jrt == null) jrt = kind == Kind.RUNNING_JDK
					/* The running image is already mounted; asking for it again throws. */
					? FileSystems.getFileSystem(URI.create("jrt:/"))
					: FileSystems.newFileSystem(URI.create("jrt:/"),
							Map.of("java.home", home.toString()));
			return jrt;
		}

		private String label() { return kind == Kind.ZIP ? file.getFileName().toString() : "JDK " + home; }

		@Override
		public void close() {
			try {
				if (zip != null) zip.close();
				// Only an image this instance mounted is closed. The running JDK's file system is
				// the shared one obtained by getFileSystem.
				if (jrt != null && kind == Kind.JDK_IMAGE) jrt.close();
			} catch (IOException ignored) {}
			// Cleared so any later use opens the archive again.
			zip = null;
			jrt = null;
		}
	}

	private final class FolderRoot implements Root {
		private final Path dir;

		FolderRoot(Path dir) { this.dir = dir.toAbsolutePath().normalize(); }

		@Override
		public Type find(String internalName, String pkg) {
			// A folder cannot list its packages, so every lookup checks the disk.
			Path f = dir.resolve(internalName + ".class");
			if (!Files.isRegularFile(f)) return null;
			try { return parse(internalName, Files.readAllBytes(f), f.toString()); }
			catch (IOException | RuntimeException e) { return unreadableType(internalName, f.toString(), e); }
		}
	}

	private enum Kind { ZIP, JDK_IMAGE, RUNNING_JDK }

	private Type parse(String internalName, byte[] bytes, String origin) {
		// Counted before parsing, so malformed files are included in the count.
		cache.read.incrementAndGet();
		try {
			ClassFileReader r = new ClassFileReader(bytes, (internalName + ".class").toCharArray());
			// An interface's class file names Object as its superclass. It is reported as null
			// here.
			boolean isInterface = (r.getModifiers() & ClassFileConstants.AccInterface) != 0;
			String superclass = r.getSuperclassName() == null || isInterface
					? null : new String(r.getSuperclassName());
			List<String> interfaces = new ArrayList<>();
			if (r.getInterfaceNames() != null)
				for (char[] i : r.getInterfaceNames()) interfaces.add(new String(i));

			Set<String> properties = new LinkedHashSet<>(), methods = new LinkedHashSet<>();
			Map<String, String> propertyTypes = new HashMap<>();
			Set<String> conflicting = new HashSet<>();
			Set<String> staticMethods = new LinkedHashSet<>();
			IBinaryMethod[] declared = r.getMethods();
			for (IBinaryMethod m : declared == null ? new IBinaryMethod[0] : declared) {
				int mod = m.getModifiers();
				/* Only public methods that are neither bridges nor synthetic are offered. */
				if (m.isConstructor() || m.isClinit() || (mod & ClassFileConstants.AccPublic) == 0
						|| (mod & (ClassFileConstants.AccBridge | ClassFileConstants.AccSynthetic)) != 0) continue;
				/* Static methods are kept apart from the instance members. */
				if ((mod & ClassFileConstants.AccStatic) != 0) { staticMethods.add(new String(m.getSelector())); continue; }
				String name = new String(m.getSelector());
				methods.add(name);
				String descriptor = new String(m.getMethodDescriptor());
				int params = parameterCount(descriptor);
				// The character after ')' starts the return descriptor: 'V' for void, 'Z' for
				// boolean. "(I)Ljava/lang/String;" gives 'L'.
				char ret = descriptor.charAt(descriptor.lastIndexOf(')') + 1);
				String property = null;
				// "is" counts only for a primitive boolean return, not Boolean. A bare "get", "is"
				// or "set" is no property. A setter adds a property but records no type for it.
				if (params == 0 && ret != 'V' && name.startsWith("get") && name.length() > 3)
					property = BeanIndexer.decapitalize(name.substring(3));
				else if (params == 0 && ret == 'Z' && name.startsWith("is") && name.length() > 2)
					property = BeanIndexer.decapitalize(name.substring(2));
				else if (params == 1 && ret == 'V' && name.startsWith("set") && name.length() > 3)
					properties.add(BeanIndexer.decapitalize(name.substring(3)));
				if (property != null) {
					properties.add(property);
					putType(propertyTypes, conflicting, property, returnType(m, descriptor));
				}
			}
			/* Record components are properties too. */
			if (r.isRecord() && r.getRecordComponents() != null) {
				for (IRecordComponent c : r.getRecordComponents()) {
					String component = new String(c.getName());
					properties.add(component);
					char[] generic = c.getGenericSignature();
					// The generic signature is preferred so type arguments survive, for example a
					// List<String> component.
					putType(propertyTypes, conflicting, component,
							new String(generic != null ? generic : c.getTypeName()));
				}
			}
			char[] signature = r.getGenericSignature();
			return new Type(internalName, superclass, interfaces, properties, methods, origin, null,
					r.getModifiers(), signature == null ? null : new String(signature),
					propertyTypes, staticMethods);
		} catch (ClassFormatException | RuntimeException e) {
			return unreadableType(internalName, origin, e);
		}
	}

	private static Type unreadableType(String internalName, String origin, Exception e) {
		return new Type(internalName, null, List.of(), Set.of(), Set.of(), origin,
					e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage()), 0, null,
					Map.of(), Set.of());
	}

	/** The return type from the generic signature when recorded, else from the descriptor; empty for a generic method. */
	private static String returnType(IBinaryMethod m, String descriptor) {
		char[] generic = m.getGenericSignature();
		String signature = generic == null ? descriptor : new String(generic);
		// For "()Ljava/util/List<Ljava/lang/String;>;", this gives
		// "Ljava/util/List<Ljava/lang/String;>;". A signature opening with '<' declares type
		// parameters, so it gives "".
		return signature.startsWith("<") ? "" : signature.substring(signature.lastIndexOf(')') + 1);
	}

	/** Records a property's type; a property seen with differing types gets the empty type. */
	private static void putType(Map<String, String> types, Set<String> conflicting, String property, String type) {
		// Once conflicting, a property keeps "" even if a later type matches the first.
		String known = types.putIfAbsent(property, type);
		if (known != null && !known.equals(type)) conflicting.add(property);
		if (conflicting.contains(property)) types.put(property, "");
	}

	/** Parameter count of a method descriptor, or -1 for one that is not valid. */
	static int parameterCount(String descriptor) {
		// "(I[JLjava/lang/String;)V" gives 3, because '[' adds no count of its own. With no '(', i
		// is 0 and the loop is skipped.
		int count = 0, i = descriptor.indexOf('(') + 1;
		while (i > 0 && i < descriptor.length() && descriptor.charAt(i) != ')') {
			char c = descriptor.charAt(i);
			if (c == '[') { i++; continue; }
			if (c == 'L') {
				int end = descriptor.indexOf(';', i);
				if (end < 0) return -1;
				i = end;
			}
			i++;
			count++;
		}
		// Reaching the end without ')', or finding no '(', gives -1.
		return i > 0 && i < descriptor.length() ? count : -1;
	}
}
