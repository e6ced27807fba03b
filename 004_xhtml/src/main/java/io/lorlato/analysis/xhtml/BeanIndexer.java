package io.lorlato.analysis.xhtml;

import io.lorlato.analysis.java.JdtAnalyzer;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.CancelToken;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.AnnotationTypeDeclaration;
import org.eclipse.jdt.core.dom.ArrayType;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumConstantDeclaration;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.NameQualifiedType;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.QualifiedType;
import org.eclipse.jdt.core.dom.RecordDeclaration;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SingleMemberAnnotation;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeParameter;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.WildcardType;
import org.eclipse.jdt.internal.compiler.classfmt.ClassFileConstants;

/**
 * Indexes the beans EL expressions can name: scans the java sources for beans (&#064;Named,
 * &#064;Model and &#064;ManagedBean types, &#064;Named producer methods and fields, Lombok accessors)
 * and faces-config.xml sources for &lt;managed-bean&gt; declarations, then models, for every bean and
 * every type reachable through its properties, which property and method names EL can resolve,
 * returning a {@link BeanIndex}. Java type names are resolved to qualified names up the superclass and
 * implemented-interface chain; names that cannot be resolved are reported with the reason.
 */
public final class BeanIndexer {
    private BeanIndexer() {
    }

    private static final Set<String> NAMED = Set.of("javax.inject.Named", "jakarta.inject.Named");
    private static final Set<String> MODEL = Set.of("javax.enterprise.inject.Model",
            "jakarta.enterprise.inject.Model");
    private static final Set<String> MANAGED_BEAN = Set.of("javax.faces.bean.ManagedBean");
    /** Annotations that generate accessors for annotated fields. */
    private static final Set<String> LOMBOK_ALL = Set.of("lombok.Data", "lombok.Value",
            "lombok.Getter", "lombok.Setter");
    /** Lombok annotations that generate members the analyser doesn't model. */
    private static final Set<String> LOMBOK_MEMBERS = Set.of("Delegate", "With", "Wither",
            "Builder", "SuperBuilder", "Accessors", "UtilityClass", "Singular");
    /** Methods every object exposes that EL may resolve. */
    private static final Set<String> OBJECT_METHODS = Set.of("getClass", "hashCode", "equals",
            "toString", "notify", "notifyAll", "wait");

    /**
     * JDK types, by internal name, whose EL properties are keys or indexes rather than bean
     * properties.
     */
    private static final Map<String, String> RESOLVED_BY_EL = Map.of(
            "java/util/Map", "EL resolves the properties of a java.util.Map as keys",
            "java/util/List", "EL resolves the properties of a java.util.List as indexes",
            "java/util/ResourceBundle", "EL resolves the properties of a java.util.ResourceBundle as keys");

    /**
     * Non-final JDK classes whose models are taken as exact unless the project declares subclasses
     * of them.
     */
    private static final Set<String> JDK_VALUE_CLASSES = Set.of(
            "java.math.BigDecimal", "java.math.BigInteger");

    /**
     * void is not listed, so a void type never resolves as a primitive.
     */
    private static final Set<String> PRIMITIVES = Set.of(
            "boolean", "byte", "char", "short", "int", "long", "float", "double");

    /** How many property steps from a bean the type walk follows references. */
    public static final int TYPE_DEPTH = Integer.getInteger("lorlato.elTypeDepth", 8);
    /** The most type models one index holds. */
    public static final int MAX_MODELS = Integer.getInteger("lorlato.elTypeLimit", 50000);
    public static final int SUMMARY_VERSION = 2;

    /** A type declared in a java source. */
    private static final class TypeInfo {
        String qualifiedName;
        String simpleName;
        /** The qualified name of the declaring class, or null for a top-level type. */
        String outer;
        Imports imports;
        /** The written superclass with its type arguments, or null when it is Object or none applies. */
        String superclass;
        /** The written interfaces, with their type arguments. */
        final List<String> interfaces = new ArrayList<>();
        /** The path of the file declaring this type. */
        String declaredIn;
        final Set<String> properties = new LinkedHashSet<>();
        final Set<String> methods = new LinkedHashSet<>();
        final Set<String> staticMethods = new LinkedHashSet<>();
        /**
         * The written type of each property the declaration gives one: field type, accessor return
         * type, or record component type; "" where the type cannot be written or the declarations
         * disagree.
         */
        final Map<String, String> propertyTypes = new LinkedHashMap<>();
        /** The bean name from the type's own annotation, or null. */
        String beanName;
        /** The origin of the name: "@Named", "@Model" or "@ManagedBean". */
        String beanOrigin;
        /** The accessor generator, if any: "Lombok". */
        String generated;
        /** "class", "interface", "enum", "record" or "annotation". */
        String kind = "class";
        /** Facts that decide whether the model is exact: "final", "abstract", "constant-bodies". */
        final Set<String> flags = new LinkedHashSet<>();
        /** Written type parameter names, in declaration order. */
        final List<String> typeParameters = new ArrayList<>();
        /** The written first bound of each type parameter, or "" for an unbounded one. */
        final List<String> typeBounds = new ArrayList<>();
    }

    /**
     * The cacheable facts of one source file, copied out of the AST; they are expanded into
     * {@link TypeInfo} on every build.
     */
    public record FileSummary(String pkg, Map<String, String> singleImports, List<String> onDemandImports,
                              List<TypeSummary> types, List<Producer> producers,
                              Map<String, String> staticImports, List<String> staticOnDemandImports) {
    }

    public record TypeSummary(String qualifiedName, String simpleName, String outer, String superclass,
                              List<String> interfaces, List<String> properties, List<String> methods,
                              String beanName, String beanOrigin, String generated, String kind,
                              List<String> flags, List<String> typeParameters, List<String> typeBounds,
                              Map<String, String> propertyTypes, List<String> staticMethods) {
    }

    public record Producer(String name, String member) {
    }

    /** A store for {@link #summarize} results per source. */
    public interface SummaryCache {
        SummaryCache NONE = new SummaryCache() {
            @Override
            public FileSummary get(SourceText source) {
                return null;
            }

            @Override
            public void put(SourceText source, FileSummary summary) {
            }
        };

        FileSummary get(SourceText source);

        void put(SourceText source, FileSummary summary);
    }

    /** Finds the source file declaring a qualified type name, or null. */
    public interface SourceResolver {
        SourceText resolve(String qualifiedName);
    }

    private static final Pattern BEAN_ANNOTATION =
            Pattern.compile("@(?:[\\w.]+\\.)?(?:Named|ManagedBean|Model)\\b");
    private static final int PARALLEL_FROM = 32;

    /** A cheap filter before parsing: whether the text may carry a bean annotation. */
    public static boolean mayDeclareBeans(String text) {
        // The pattern also matches qualified forms such as "@jakarta.inject.Named", and text
        // inside comments or strings. The "\b" keeps "@NamedQuery" out. A match only means the
        // file gets parsed.
        return BEAN_ANNOTATION.matcher(text).find();
    }

    /** Builds an index from java sources and faces-config.xml sources (each given as path and text). */
    public static BeanIndex build(List<SourceText> javaSources, List<SourceText> facesConfigs,
                                  String sourceLevel) {
        try (var jdk = ClassPathTypes.jdkOnly()) {
            return build(javaSources, facesConfigs, sourceLevel, jdk);
        }
    }

    /**
     * Builds an index whose bean types are resolved against the given class path, so beans whose type
     * is declared in a library jar are modelled.
     */
    public static BeanIndex build(List<SourceText> javaSources, List<SourceText> facesConfigs,
                                  String sourceLevel, ClassPathTypes classPath) {
        return build(javaSources, facesConfigs, sourceLevel, classPath, SummaryCache.NONE);
    }

    /** {@link #build} with a summary cache: a cached summary is used instead of parsing. */
    static BeanIndex build(List<SourceText> javaSources, List<SourceText> facesConfigs,
                           String sourceLevel, ClassPathTypes classPath, SummaryCache cache) {
        var byQualifiedName = new HashMap<String, SourceText>();
        var candidates = new ArrayList<SourceText>();
        var extended = new HashSet<String>();
        for (var src : javaSources) {
            // Example: "src/com/x/Cart.java" in package com.x is keyed as "com.x.Cart". Only the
            // type named after the file gets a key; nested types are found through it by the
            // resolver's prefix walk.
            var file = src.path().substring(src.path().lastIndexOf('/') + 1).replaceFirst("\\.java$", "");
            var pkg = JdtAnalyzer.packageOf(src.text());
            // A later source with the same qualified name replaces the earlier one.
            byQualifiedName.put(pkg.isEmpty() ? file : pkg + "." + file, src);
            // Files without a bean annotation are not parsed here. They are parsed only when
            // resolution asks for them.
            if (mayDeclareBeans(src.text())) {
                candidates.add(src);
            }
            // Every source contributes, not only candidates, because a subclass may live in a file
            // that declares no bean.
            extended.addAll(ExtendedTypes.of(src.text()));
        }
        return build(candidates, byQualifiedName::get, facesConfigs, sourceLevel, classPath, cache,
                extended, CancelToken.none());
    }

    /**
     * Builds the index: the candidate files are declaration-walked, and an unresolved type is fetched
     * by qualified name from the resolver, so one run parses each file once no matter how many types
     * it declares.
     */
    public static BeanIndex build(List<SourceText> candidates, SourceResolver resolver,
                                  List<SourceText> facesConfigs, String sourceLevel,
                                  ClassPathTypes classPath, CancelToken cancel) {
        return build(candidates, resolver, facesConfigs, sourceLevel, classPath, SummaryCache.NONE,
                null, cancel);
    }

    /** {@link #build} with a summary cache: a cached summary is used instead of parsing. */
    public static BeanIndex build(List<SourceText> candidates, SourceResolver resolver,
                                  List<SourceText> facesConfigs, String sourceLevel,
                                  ClassPathTypes classPath, SummaryCache cache, CancelToken cancel) {
        return build(candidates, resolver, facesConfigs, sourceLevel, classPath, cache, null, cancel);
    }

    /** {@link #build} with the simple names of the types the project extends, or null if unknown. */
    public static BeanIndex build(List<SourceText> candidates, SourceResolver resolver,
                                  List<SourceText> facesConfigs, String sourceLevel,
                                  ClassPathTypes classPath, SummaryCache cache, Set<String> extended,
                                  CancelToken cancel) {
        return build(candidates, resolver, facesConfigs, sourceLevel, classPath, cache, extended, null, cancel);
    }

    /**
     * The full build: {@code extended} names the types the project extends, or is null if unknown,
     * and {@code memberNames}, if not null, limits which property types are resolved. Returns null
     * when cancelled.
     */
    public static BeanIndex build(List<SourceText> candidates, SourceResolver resolver,
                                  List<SourceText> facesConfigs, String sourceLevel,
                                  ClassPathTypes classPath, SummaryCache cache, Set<String> extended,
                                  Set<String> memberNames, CancelToken cancel) {
        BeanIndex index = new BeanIndex(memberNames);
        var types = new LinkedHashMap<String, TypeInfo>();
        var producers = new ArrayList<String[]>();
        var parsedPaths = new HashSet<String>();
        // From 32 candidates on, parsing runs in a parallel stream. parsed() and the summary cache
        // it calls must therefore tolerate concurrent use.
        Stream<SourceText> stream = candidates.size() >= PARALLEL_FROM ? candidates.parallelStream()
                : candidates.stream();
        // A file reached after cancellation maps to null. The shouldStop check below must stay
        // ahead of the merge loop, which dereferences every entry. toList keeps candidate order
        // even for a parallel stream, so which file wins a duplicate name does not depend on
        // thread timing.
        var parsed = stream.map(src -> cancel.shouldStop() ? null : parsed(src, sourceLevel, cache)).toList();
        if (cancel.shouldStop()) {
            return null;
        }
        for (var one : parsed) {
            // A path given twice is merged once. A later file overwrites an earlier one that
            // declares the same qualified name.
            if (parsedPaths.add(one.path())) {
                types.putAll(one.types());
                producers.addAll(one.producers());
            }
        }

        // The hierarchy shares the types map and parsedPaths and adds the files it parses on
        // demand to both.
        var hierarchy = new Hierarchy(types, resolver, classPath, sourceLevel, cache, parsedPaths,
                memberNames);

        var roots = new ArrayList<Object>();
        // The values are copied because bean() can parse further files into the same map during
        // the loop. Types added while resolving are not checked for bean annotations.
        for (var t : List.copyOf(types.values())) {
            if (t.beanName != null) {
                if (cancel.shouldStop()) {
                    return null;
                }
                index.add(hierarchy.bean(t.beanName, t, t.beanOrigin));
                roots.add(t);
            }
        }
        // Each producer is {name, member, path}. Its type is never resolved, so it adds no roots.
        for (var p : producers) {
            index.add(new BeanIndex.Bean(p[0], null, "producer", Set.of(), Set.of(), false,
                    "produced by " + p[1] + "; the produced type is not modelled", p[2]));
        }
        // Managed beans are collected while reading and resolved only afterwards, each with the
        // path of the faces-config that declared it.
        var managed = new ArrayList<String[]>();
        for (var fc : facesConfigs) {
            FacesConfigReader.read(fc, index, (name, type) -> {
                managed.add(new String[] {name, type, fc.path()});
                return null;
            });
        }
        for (var m : managed) {
            if (cancel.shouldStop()) {
                return null;
            }
            // managedBean adds each class it can resolve to roots, so that class is modelled below
            // along with the annotated beans.
            index.add(hierarchy.managedBean(m[0], m[1], m[2], roots));
        }
        if (!hierarchy.models(index, roots, extended, cancel)) {
            return null;
        }
        // parsedPaths now also holds the files parsed on demand during resolution.
        index.addSources(parsedPaths);
        return index;
    }

    /** One file's types and producers, expanded for this run. */
    private record Parsed(String path, Map<String, TypeInfo> types, List<String[]> producers) {
    }

    /** The parsed view of a file: the cached summary, expanded against this run. */
    private static Parsed parsed(SourceText src, String sourceLevel, SummaryCache cache) {
        // The cache holds path-free summaries. expand stamps this run's path onto the types and
        // producers.
        var summary = cache.get(src);
        if (summary == null) {
            summary = summarize(src, sourceLevel);
            cache.put(src, summary);
        }
        return expand(summary, src.path());
    }

    /** The parsed facts of one file: the declarations and who declares what, with no cross-file links. */
    static FileSummary summarize(SourceText src, String sourceLevel) {
        var types = new LinkedHashMap<String, TypeInfo>();
        var producers = new ArrayList<String[]>();
        var cu = parse(src.text(), sourceLevel);
        var imports = Imports.of(cu);
        for (var o : cu.types()) {
            collect((AbstractTypeDeclaration) o, imports, src.path(), null, types, producers);
        }
        var typeSummaries = new ArrayList<TypeSummary>();
        for (var t : types.values()) {
            // Everything is copied into unmodifiable collections, so a cached summary shares no
            // mutable state with the TypeInfo objects of any run. propertyTypes goes through a
            // LinkedHashMap, unlike Map.copyOf, to keep declaration order.
            typeSummaries.add(new TypeSummary(t.qualifiedName, t.simpleName, t.outer, t.superclass,
                    List.copyOf(t.interfaces), List.copyOf(t.properties), List.copyOf(t.methods),
                    t.beanName, t.beanOrigin, t.generated, t.kind, List.copyOf(t.flags),
                    List.copyOf(t.typeParameters), List.copyOf(t.typeBounds),
                    Collections.unmodifiableMap(new LinkedHashMap<>(t.propertyTypes)),
                    List.copyOf(t.staticMethods)));
        }
        // Map.copyOf rejects nulls and keeps no order. The import maps are only looked up by name.
        return new FileSummary(imports.pkg(), Map.copyOf(imports.single()), List.copyOf(imports.onDemand()),
                List.copyOf(typeSummaries),
                producers.stream().map(p -> new Producer(p[0], p[1])).toList(),
                Map.copyOf(imports.staticSingle()), List.copyOf(imports.staticOnDemand()));
    }

    /** Rebuilds the per-run types from a summary, stamping them with this run's {@code path}. */
    private static Parsed expand(FileSummary summary, String path) {
        // One Imports instance is shared by every type of the file. The hierarchy memoizes import
        // resolution per instance by identity, so this sharing is what lets a file's types share
        // that memo.
        var imports = new Imports(summary.pkg(), summary.singleImports(), summary.onDemandImports(),
                summary.staticImports(), summary.staticOnDemandImports());
        var types = new LinkedHashMap<String, TypeInfo>();
        for (var s : summary.types()) {
            var t = new TypeInfo();
            t.qualifiedName = s.qualifiedName();
            t.simpleName = s.simpleName();
            t.outer = s.outer();
            t.imports = imports;
            t.superclass = s.superclass();
            t.interfaces.addAll(s.interfaces());
            t.declaredIn = path;
            t.properties.addAll(s.properties());
            t.methods.addAll(s.methods());
            t.beanName = s.beanName();
            t.beanOrigin = s.beanOrigin();
            t.generated = s.generated();
            t.kind = s.kind();
            t.flags.addAll(s.flags());
            t.typeParameters.addAll(s.typeParameters());
            t.typeBounds.addAll(s.typeBounds());
            t.propertyTypes.putAll(s.propertyTypes());
            t.staticMethods.addAll(s.staticMethods());
            // Nested types are keyed by their dotted source name, such as "com.x.Outer.Inner".
            types.put(t.qualifiedName, t);
        }
        // Producer arrays keep the order {name, member, path}, which build reads as p[0], p[1] and
        // p[2].
        var producers = summary.producers().stream()
                .map(p -> new String[] {p.name(), p.member(), path}).toList();
        return new Parsed(path, types, producers);
    }

    /** Adds the type declarations of a file that was not parsed yet. */
    private static void parseInto(SourceText src, String sourceLevel, SummaryCache cache,
                                  Map<String, TypeInfo> types, Set<String> parsedPaths) {
        // The path is claimed before parsing, so a file reached twice while resolving is parsed
        // once.
        if (parsedPaths.add(src.path())) {
            types.putAll(parsed(src, sourceLevel, cache).types());
        }
    }

    /** Everything a model of a type holds, folded from that type and every type it extends or implements. */
    private record Members(Set<String> properties, Set<String> methods, String unknown, String gap,
                           String byKey, List<JavaType> bounds, Map<String, JavaType> propertyTypes,
                           Set<String> untyped, Map<String, List<JavaType>> ancestors,
                           boolean hierarchyComplete, Set<String> staticMethods) {
        /** Members that could not be determined, with the reason stated once. */
        static Members failed(String reason) {
            // The reason serves as both unknown and gap, and the hierarchy counts as incomplete.
            return new Members(Set.of(), Set.of(), reason, reason, null, List.of(), Map.of(), Set.of(),
                    Map.of(), false, Set.of());
        }
    }

    /** A type that could not be resolved, with the reason. */
    private record Missing(String reason) {
    }

    /** Marks a name that is shadowed or cannot be resolved with certainty. */
    private static final Object HIDDEN = new Object();

    /** Resolves types against the analyzer's model and its class path, memoizing every lookup: beans
     * share supertypes and every reference of a graph is resolved to the types it names as it is
     * walked. */
    private static final class Hierarchy {
        /**
         * NONE marks a memoized absence inside the maps and is never handed to callers, unlike
         * HIDDEN.
         */
        private static final Object NONE = new Object();
        /** Marks a type that is currently being folded: a member lookup that reaches the same type
         * through itself has no supertype to contribute. */
        private static final Members CYCLE = Members.failed("the type hierarchy is cyclic");
        /** The deepest supertype chain modelled. */
        private static final int MAX_DEPTH = 64;

        private final Map<String, TypeInfo> types;
        /** The property names whose types are resolved; null means all. */
        private final Set<String> followed;
        private final SourceResolver resolver;
        private final ClassPathTypes classPath;
        private final String sourceLevel;
        private final SummaryCache cache;
        private final Set<String> parsedPaths;
        /** By name: both an absence and a parse that did not yield the name are final. */
        private final Map<String, Object> lookups = new HashMap<>();
        private final Map<String, Members> members = new HashMap<>();
        /** Every node seen, by id. */
        private final Map<String, Object> nodesById = new HashMap<>();
        /** Scoped name resolutions per owner type; an absence is final too. */
        private final Map<String, Object> scoped = new HashMap<>();
        private final Map<Imports, Map<String, Object>> imported = new IdentityHashMap<>();

        Hierarchy(Map<String, TypeInfo> types, SourceResolver resolver, ClassPathTypes classPath,
                  String sourceLevel, SummaryCache cache, Set<String> parsedPaths, Set<String> followed) {
            this.types = types;
            this.followed = followed;
            this.resolver = resolver;
            this.classPath = classPath;
            this.sourceLevel = sourceLevel;
            this.cache = cache;
            this.parsedPaths = parsedPaths;
        }

        BeanIndex.Bean bean(String name, TypeInfo t, String origin) {
            return BeanIndexer.bean(name, t.qualifiedName, origin, of(t, 0), t.declaredIn);
        }

        /** A bean declared in faces-config.xml under the name; an unresolvable class yields a bean
         * without members. */
        BeanIndex.Bean managedBean(String name, String className, String facesConfig, List<Object> roots) {
            // Example: the faces-config class "com.x.Outer$Inner" is looked up in sources as
            // "com.x.Outer.Inner" and on the class path as "com/x/Outer$Inner".
            Object node = source(className.replace('$', '.'));
            if (node == null) {
                node = classPath.find(className.replace('.', '/'));
            }
            if (node == null) {
                return new BeanIndex.Bean(name, className, "faces-config", Set.of(), Set.of(), false,
                        missing("class", className).reason(), facesConfig);
            }
            roots.add(node);
            // A source bean records its java file. A class-path bean records the faces-config path
            // instead.
            return node instanceof TypeInfo t ? BeanIndexer.bean(name, t.qualifiedName, "faces-config", of(t, 0), t.declaredIn)
                    : BeanIndexer.bean(name, ((ClassPathTypes.Type) node).qualifiedName(),
                    "faces-config", of(node, 0), facesConfig);
        }

        /**
         * Models the roots and the types their property types and type arguments reference,
         * breadth-first, up to {@link #TYPE_DEPTH} levels and {@link #MAX_MODELS} models. False: the
         * run was stopped.
         */
        boolean models(BeanIndex index, List<Object> roots, Set<String> extended, CancelToken cancel) {
            // Each id is enqueued once, at the depth where it is first reached. The walk is
            // breadth-first, so that depth is its shortest distance from a root.
            var depthOf = new HashMap<String, Integer>();
            var queue = new ArrayDeque<Object>();
            for (var r : roots) {
                if (depthOf.putIfAbsent(idOf(r), 0) == null) {
                    queue.add(r);
                }
            }
            // The limit is checked before each model is added, so the walk may end with types
            // still queued.
            while (!queue.isEmpty() && index.modelCount() < MAX_MODELS) {
                if (cancel.shouldStop()) {
                    return false;
                }
                var node = queue.poll();
                var id = idOf(node);
                var depth = depthOf.get(id);
                // of() is memoized, so a type already folded for a bean is not folded again.
                var m = of(node, 0);
                var model = model(node, m, extended);
                index.addModel(model);
                // For a source class, an exact model that is not final arises only when the
                // subclass set is known and lacks its simple name. This records the simple names
                // the exactness of such models depends on.
                if (node instanceof TypeInfo t && model.notExact() == null && t.kind.equals("class")
                        && !t.flags.contains("final")) {
                    index.addUnextended(t.simpleName);
                }
                // With TYPE_DEPTH 8, a type 8 property steps from a root is modelled but its
                // references are not followed. Models therefore reach at most 9 levels, counting
                // the roots.
                if (depth >= TYPE_DEPTH || id.equals("java.lang.Object")) {
                    continue; // modelled, but its references are not followed
                }
                var next = new LinkedHashSet<String>();
                // Only followed property names carry types here, so memberNames also limits which
                // types the walk reaches.
                m.propertyTypes().forEach((p, type) -> referenced(type, next));
                // Example: a bean extending ArrayList<Item> has java.util.List among its ancestors
                // with argument Item, so Item is modelled too.
                m.ancestors().values().forEach(args -> args.forEach(a -> referenced(a, next)));
                // a Map's entry type is followed as well
                if (m.ancestors().containsKey("java.util.Map")) {
                    // Written with '$', which is the id a class-path nested type carries.
                    next.add("java.util.Map$Entry");
                }
                for (var n : next) {
                    // An id not seen before is resolved by name. lookup turns the dots of a nested
                    // name into '$' when falling back to the class path.
                    var target = nodesById.containsKey(n) ? nodesById.get(n) : lookup(n);
                    // Ids that cannot be resolved are dropped without a model.
                    if (target != null && depthOf.putIfAbsent(n, depth + 1) == null) {
                        queue.add(target);
                    }
                }
            }
            return true;
        }

        /** Adds the id of every type a type expression mentions. */
        private static void referenced(JavaType t, Set<String> out) {
            // Null arguments (unbounded or super wildcards) and type variables add nothing.
            if (t instanceof JavaType.Declared d) {
                out.add(d.id());
                d.args().forEach(arg -> referenced(arg, out));
            } else if (t instanceof JavaType.ArrayOf a) {
                referenced(a.component(), out);
            } else if (t instanceof JavaType.Primitive p) {
                // A primitive contributes the id of its boxed form.
                out.add(p.boxed());
            }
        }

        private BeanIndex.TypeModel model(Object node, Members m, Set<String> extended) {
            // notExact null means the model lists every member EL can find on a value of this
            // type. Otherwise it holds the reason.
            String id = idOf(node), kind, notExact;
            if (node instanceof TypeInfo t) {
                kind = t.kind;
                notExact = switch (kind) {
                    // Records are implicitly final.
                    case "record" -> null;
                    // an enum is final unless an enum constant is given a body
                    case "enum" -> t.flags.contains("constant-bodies")
                            ? "an enum whose constants have class bodies" : null;
                    case "interface" -> "an interface";
                    case "annotation" -> "an annotation type";
                    default -> t.flags.contains("final") ? null
                            : t.flags.contains("abstract") ? "an abstract class"
                            : extended == null ? "a class whose subclasses in the project are not known"
                            : extended.contains(t.simpleName) ? "a class with subclasses in the project"
                            : null;
                };
            } else {
                var c = (ClassPathTypes.Type) node;
                int access = c.access();
                // An annotation type is also an interface in a class file, so the annotation bit
                // is tested first.
                kind = (access & ClassFileConstants.AccAnnotation) != 0 ? "annotation"
                        : c.isInterface() ? "interface"
                        : (access & ClassFileConstants.AccEnum) != 0 ? "enum"
                        : "java/lang/Record".equals(c.superclass()) ? "record" : "class";
                String simple = id.substring(id.lastIndexOf('.') + 1);
                // Final is tested before the value classes and before abstract, so a final library
                // class is exact unless it is Optional. BigDecimal and BigInteger are exact only
                // when the project's subclass set is known and lacks their simple name.
                notExact = c.isInterface()
                        ? kind.equals("annotation") ? "an annotation type" : "an interface"
                        : (access & ClassFileConstants.AccFinal) != 0
                        // EL 6 resolves members of an Optional on the value it holds
                        ? id.equals("java.util.Optional")
                            ? "a type whose members EL 6 can resolve on the value it holds" : null
                        : JDK_VALUE_CLASSES.contains(id)
                        ? (extended == null || extended.contains(simple))
                            ? "a class with subclasses in the project"
                            : null
                        : (access & ClassFileConstants.AccAbstract) != 0 ? "an abstract class"
                        : "a library class that is not final";
            }
            var props = new LinkedHashSet<>(m.properties());
            props.add("class"); // getClass() makes "class" a property of every object
            var methods = new LinkedHashSet<>(m.methods());
            methods.addAll(OBJECT_METHODS);
            methods.addAll(m.staticMethods()); // instance access to a static member is resolved too
            // the type of "class" is not modelled
            var propertyTypes = new LinkedHashMap<>(m.propertyTypes());
            propertyTypes.remove("class");
            return new BeanIndex.TypeModel(id, kind, notExact, m.gap(), m.byKey(), m.bounds(),
                    props, propertyTypes, methods, m.ancestors());
        }

        private Members of(Object node, int depth) {
            // Source types and class-path types are memoized under separate prefixes, the
            // class-path one by internal name. A source type and a jar type of the same name never
            // share an entry.
            String key = node instanceof TypeInfo t ? "s:" + t.qualifiedName
                    : "c:" + ((ClassPathTypes.Type) node).name();
            var known = members.get(key);
            if (known != null) {
                return known;
            }
            // The depth check comes after the memo lookup, so a type already folded is returned at
            // any depth. The failure for too deep a chain is not memoized.
            if (depth > MAX_DEPTH) {
                return Members.failed("the type hierarchy is deeper than " + MAX_DEPTH + " levels");
            }
            // CYCLE is stored before the supertypes are folded. A request that reaches this key
            // again through its own supertypes gets a failed, incomplete result instead of
            // recursing. The real result replaces it at the end.
            members.put(key, CYCLE);
            String id = idOf(node);
            var props = new LinkedHashSet<String>();
            var methods = new LinkedHashSet<String>();
            var statics = new LinkedHashSet<String>();
            String unknown, gap;
            String byKey = null;
            var propertyTypes = new LinkedHashMap<String, JavaType>();
            var untyped = new HashSet<String>();
            var ancestors = new LinkedHashMap<String, List<JavaType>>();
            var bounds = new ArrayList<JavaType>();
            var supertypes = new ArrayList<Object>();
            var supertypeArgs = new ArrayList<List<JavaType>>();
            ClassSignature signature = null;
            boolean hasSuperclass;
            boolean complete = true;
            if (node instanceof TypeInfo typeInfo) {
                props.addAll(typeInfo.properties);
                methods.addAll(typeInfo.methods);
                statics.addAll(typeInfo.staticMethods);
                // superclass is null for Object and for interfaces, so index 0 below is the
                // superclass only when this is set.
                hasSuperclass = typeInfo.superclass != null;
                // Lombok's generated members are only partly known
                unknown = typeInfo.generated != null
                    ? "accessors generated by " + typeInfo.generated + " are only partly modelled" : null;
                gap = unknown;
                // this type's own parameters: substituted away wherever it is used as a supertype
                ancestors.put(id, variables(typeInfo.typeParameters.size()));
                if (typeInfo.superclass != null) {
                    // Only the raw name locates the supertype. Its arguments are read separately,
                    // one list per supertype, in the same order as supertypes.
                    supertypes.add(resolve(typeInfo, raw(typeInfo.superclass), "superclass"));
                    supertypeArgs.add(arguments(typeInfo, typeInfo.superclass));
                }
                for (var i : typeInfo.interfaces) {
                    supertypes.add(resolve(typeInfo, raw(i), "interface"));
                    supertypeArgs.add(arguments(typeInfo, i));
                }
                for (var b : typeInfo.typeBounds) {
                    // An unbounded parameter is bounded by Object. Bounds are resolved in header
                    // scope (body false), where the owner's member types are not consulted.
                    bounds.add(b.isEmpty() ? new JavaType.Declared("java.lang.Object")
                            : resolveWritten(typeInfo, b, false, Set.of()));
                }
            } else {
                var c = (ClassPathTypes.Type) node;
                props.addAll(c.properties());
                methods.addAll(c.methods());
                statics.addAll(c.staticMethods());
                // A superclass of Object counts as none, as it does for source types.
                hasSuperclass = c.superclass() != null && !c.superclass().equals("java/lang/Object");
                // A type EL resolves by key reports that reason as unknown, which marks the bean
                // incomplete, but it is not a gap.
                unknown = c.error() != null
                    ? "class file of " + c.qualifiedName() + " cannot be read (" + c.error() + ")" : RESOLVED_BY_EL.get(c.name());
                // only an unreadable class file is a gap; a map-like type is resolved by key
                gap = c.error() != null ? unknown : null;
                byKey = RESOLVED_BY_EL.get(c.name());
                signature = classSignature(c);
                // A class without a generic signature gets no variables, even when it has
                // supertypes.
                ancestors.put(id, variables(signature.parameters().size()));
                bounds.addAll(signature.bounds());
                if (c.superclass() != null && !c.superclass().equals("java/lang/Object")) {
                    // binary() yields the node, or a Missing whose reason names the role.
                    supertypes.add(binary(c.superclass(), "superclass"));
                    supertypeArgs.add(signature.superArguments(c.superclass()));
                }
                for (var i : c.interfaces()) {
                    supertypes.add(binary(i, "interface"));
                    supertypeArgs.add(signature.superArguments(i));
                }
            }
            var resolved = new ArrayList<Members>();
            for (int i = 0; i < supertypes.size(); i++) {
                var s = supertypes.get(i);
                // an unresolved supertype contributes its reason as unknown
                var m = s instanceof Missing missing
                    ? Members.failed(missing.reason()) : of(s, depth + 1);
                // static methods come from the superclass, which is listed first, not from interfaces
                if (hasSuperclass && i == 0) {
                    statics.addAll(m.staticMethods());
                }
                resolved.add(m);
                // A Missing supertype, a cyclic one and one too deep all make the hierarchy
                // incomplete. That restricts property typing below to primitives.
                complete &= m.hierarchyComplete();
                props.addAll(m.properties());
                methods.addAll(m.methods());
                // The first reason found wins, in this order: the type's own reason, then the
                // superclass's, then each interface's.
                unknown = unknown != null ? unknown : m.unknown();
                gap = gap != null ? gap : m.gap();
                byKey = byKey != null ? byKey : m.byKey();
            }
            if (node instanceof ClassPathTypes.Type c && c.error() != null) {
                complete = false;
            }
            if (node instanceof TypeInfo info) {
                // the ids of all ancestors, for member types inherited into the body
                var ancestorIds = new LinkedHashSet<String>();
                for (var m : resolved) {
                    ancestorIds.addAll(m.ancestors().keySet());
                }
                // Property types are resolved only after the supertypes are folded. typeInBody
                // needs to know whether the hierarchy is complete and which ancestors may declare
                // member types.
                for (var e : info.propertyTypes.entrySet()) {
                    // only the followed properties are typed
                    if (followed != null && !followed.contains(e.getKey())) {
                        continue;
                    }
                    // "" is a type that cannot be written, or declarations that disagree
                    var type = e.getValue().isEmpty() ? null
                            : typeInBody(info, e.getValue(), complete, ancestorIds);
                    if (type == null) {
                        untyped.add(e.getKey());
                    } else {
                        propertyTypes.put(e.getKey(), type);
                    }
                }
            } else {
                var classType = (ClassPathTypes.Type) node;
                for (var e : classType.propertyTypes().entrySet()) {
                    if (followed != null && !followed.contains(e.getKey())) {
                        continue;
                    }
                    var type = e.getValue().isEmpty() ? null
                            : signatureType(e.getValue(), signature.parameters());
                    if (type == null) {
                        untyped.add(e.getKey());
                    } else {
                        propertyTypes.put(e.getKey(), type);
                    }
                }
            }
            // Example: for class Page extends Base<Item>, where Base declares property "value" of
            // type variable 0, args is [Item] and Page gets "value": Item. Supertypes are visited
            // superclass first, so when two supertypes give a property, the first one's type (or
            // its being untyped) wins. A property this type declares, or leaves untyped, keeps
            // that.
            for (int i = 0; i < resolved.size(); i++) {
                var m = resolved.get(i);
                var args = supertypeArgs.get(i);
                // inherited property types, substituted with the arguments this type passes;
                // a property this type declares itself keeps its own type
                for (var e : m.propertyTypes().entrySet()) {
                    if (!propertyTypes.containsKey(e.getKey()) && !untyped.contains(e.getKey())) {
                        // A failed substitution marks the property untyped instead of dropping it,
                        // so a later supertype cannot type it either.
                        var t = JavaType.substitute(e.getValue(), args, m.bounds());
                        if (t == null) {
                            untyped.add(e.getKey());
                        } else {
                            propertyTypes.put(e.getKey(), t);
                        }
                    }
                }
                for (var p : m.untyped()) {
                    if (!propertyTypes.containsKey(p)) {
                        untyped.add(p);
                    }
                }
                // every ancestor's arguments, expressed in this type's variables
                for (var e : m.ancestors().entrySet()) {
                    // An ancestor reached along two paths keeps the arguments of the first path.
                    if (!ancestors.containsKey(e.getKey())) {
                        var substituted = new ArrayList<JavaType>();
                        for (var a : e.getValue()) {
                            // A null argument stands for an unbounded or super wildcard and stays
                            // null.
                            substituted.add(a == null ? null
                                    : JavaType.substitute(a, args, m.bounds()));
                        }
                        ancestors.put(e.getKey(), substituted);
                    }
                }
            }
            var result = new Members(props, methods, unknown, gap, byKey, bounds, propertyTypes,
                    untyped, ancestors, complete, statics);
            members.put(key, result);
            return result;
        }

        /** Type variables 0..n-1: what a type that is not substituted leaves as its arguments. */
        private static List<JavaType> variables(int n) {
            var out = new ArrayList<JavaType>(n);
            for (int i = 0; i < n; i++) {
                out.add(new JavaType.Variable(i));
            }
            return out;
        }

        /** The arguments a supertype is given, as they are written in {@code owner}. */
        private List<JavaType> arguments(TypeInfo owner, String written) {
            W w;
            try {
                w = parseWritten(written);
            } catch (RuntimeException e) {
                // An unparsable argument list becomes empty instead of being skipped, keeping
                // supertypeArgs index-aligned with supertypes.
                return List.of();
            }
            var out = new ArrayList<JavaType>();
            for (var a : w.args()) {
                // Supertype arguments are resolved in header scope, where the owner's member types
                // do not apply.
                out.add(argument(owner, a, false, true, Set.of()));
            }
            return out;
        }

        /**
         * A property type written in {@code owner}'s body. With an incomplete hierarchy an inherited
         * member type could shadow any name, so only primitive types and their arrays are resolved.
         */
        private JavaType typeInBody(TypeInfo owner, String written, boolean complete, Set<String> ancestorIds) {
            if (complete) {
                return resolveWritten(owner, written, true, ancestorIds);
            }
            // Example: "int[][]" has component "int" and (7 - 3) / 2 = 2 dimensions. "String[]"
            // yields null because its component is not primitive.
            var component = written.replace("[]", "");
            return PRIMITIVES.contains(component)
                    ? array(new JavaType.Primitive(component), (written.length() - component.length()) / 2) : null;
        }

        /** A written type, resolved in {@code owner}'s scopes; null if it cannot be resolved. */
        private JavaType resolveWritten(TypeInfo owner, String written, boolean body, Set<String> ancestorIds) {
            W w;
            try {
                w = parseWritten(written);
            } catch (RuntimeException e) {
                return null; // not in the written grammar
            }
            return argument(owner, w, body, true, ancestorIds);
        }

        /** A type argument: the bound of an extends wildcard stands for it; an unbounded or super one
         * is unknown. */
        private JavaType argument(TypeInfo owner, W w, boolean body, boolean complete, Set<String> ancestorIds) {
            // Example: "?+Number" resolves as Number.
            if (w.wildcard() == '+') {
                return argument(owner, w.bound(), body, complete, ancestorIds);
            }
            // '?' and '-' leave the argument unknown (null).
            if (w.wildcard() != 0) {
                return null;
            }
            return resolveType(owner, w, body, ancestorIds);
        }

        private JavaType resolveType(TypeInfo owner, W w, boolean body, Set<String> ancestorIds) {
            // An empty name marks a wildcard, which has no type of its own.
            if (w == null || w.wildcard() != 0 || w.name().isEmpty()) {
                return null;
            }
            JavaType base;
            if (PRIMITIVES.contains(w.name())) {
                base = new JavaType.Primitive(w.name());
            } else if (w.name().indexOf('.') < 0 && w.args().isEmpty()
                    && owner.typeParameters.indexOf(w.name()) >= 0) {
                // Only a bare, unparameterized name matching one of the owner's type parameters
                // becomes a variable: for class Box<K, V>, "V" becomes variable 1. The parameters
                // of enclosing types are not mapped; scopedType hides those names.
                base = new JavaType.Variable(owner.typeParameters.indexOf(w.name()));
            } else {
                // With body true, the member types of the owner and its ancestors are searched
                // before enclosing types and imports.
                var node = typeNode(owner, w.name(), body, ancestorIds);
                if (node == null) {
                    return null;
                }
                var args = new ArrayList<JavaType>();
                for (var a : w.args()) {
                    args.add(argument(owner, a, body, true, ancestorIds));
                }
                base = new JavaType.Declared(idOf(node), args);
            }
            // Dimensions wrap the resolved type, so "Item[][]" is an array of arrays of Item.
            return array(base, w.dims());
        }

        private static JavaType array(JavaType t, int dims) {
            for (int i = 0; i < dims; i++) {
                t = new JavaType.ArrayOf(t);
            }
            return t;
        }

        /** The node a written name denotes, resolving its first segment like a type name and any
         * remaining segments as types nested in it. */
        private Object typeNode(TypeInfo owner, String name, boolean body, Set<String> ancestorIds) {
            int dot = name.indexOf('.');
            var first = dot < 0 ? name : name.substring(0, dot);
            // Only the first segment is scoped. The rest are taken as the names of nested types.
            Object scope = scopedType(owner, first, body, ancestorIds);
            if (scope == HIDDEN) {
                return null; // a type parameter, or a name that cannot be resolved with certainty
            }
            if (scope != null) {
                // Example: "Outer.Inner" with Outer in scope as com.x.Outer is looked up as
                // "com.x.Outer.Inner".
                return dot < 0 ? scope : lookup(memberName(scope) + name.substring(dot));
            }
            // A dotted name whose first segment is not in scope is taken as fully qualified, such
            // as "java.util.List". A simple name out of scope stays unresolved.
            return dot > 0 ? lookup(name) : null;
        }

        /** The source-style qualified name of a node, with nested types joined by '.'. */
        private static String memberName(Object node) {
            // Class-path names use '$' for nesting. Dots are used here so that written segments
            // can be appended.
            return node instanceof TypeInfo t ? t.qualifiedName
                    : ((ClassPathTypes.Type) node).qualifiedName().replace('$', '.');
        }

        /**
         * A simple name resolved in {@code owner}'s scope: its type parameters, its member types (in a
         * body), the enclosing types, then the imports. HIDDEN when the name cannot be resolved with
         * certainty. Memoized per owner, name and {@code body}.
         */
        private Object scopedType(TypeInfo owner, String simple, boolean body, Set<String> ancestorIds) {
            // The NUL separator cannot occur in a Java name, so the owner and the simple name
            // never run together. Header ("h") and body ("b") lookups are kept apart because only
            // a body sees member types. The ancestor ids are not part of the key: the first call
            // for an owner, name and scope decides the answer later calls get.
            String key = owner.qualifiedName + "\0" + simple + (body ? "\0b" : "\0h");
            var known = scoped.get(key);
            if (known == null) {
                known = scopedTypeOnce(owner, simple, body, ancestorIds);
                // A null result is memoized as NONE, so misses are not recomputed either.
                scoped.put(key, known == null ? NONE : known);
            }
            return known == NONE ? null : known;
        }

        private Object scopedTypeOnce(TypeInfo owner, String simple, boolean body, Set<String> ancestorIds) {
            // Lookup order: own type parameters, own member types in a body, then each enclosing
            // type's parameters and members, then the imports.
            if (owner.typeParameters.contains(simple)) {
                return HIDDEN; // a type variable shadows the name
            }
            if (body) {
                var member = memberType(owner, simple, ancestorIds, true);
                if (member != null) {
                    return member;
                }
            }
            for (var o = outerOf(owner); o != null; o = outerOf(o)) {
                if (o.typeParameters.contains(simple)) {
                    return HIDDEN;
                }
                // The enclosing type's ancestors and completeness decide whether an inherited
                // member type may be missing.
                var om = of(o, 0);
                var member = memberType(o, simple, om.ancestors().keySet(), om.hierarchyComplete());
                if (member != null) {
                    return member;
                }
            }
            // import resolution is shared by all types of a file
            var byName = imported.computeIfAbsent(owner.imports, k -> new HashMap<>());
            // The memo is keyed on the Imports object by identity, so it is shared only by the
            // types of one file expansion.
            var known = byName.get(simple);
            if (known == null) {
                known = importedType(owner.imports, simple);
                byName.put(simple, known == null ? NONE : known);
            }
            return known == NONE ? null : known;
        }

        private Object importedType(Imports imports, String simple) {
            // A single-type import that cannot be resolved hides the name instead of falling
            // through to the package and on-demand imports it would shadow.
            String single = imports.single().get(simple);
            if (single != null) {
                var node = lookup(single);
                return node != null ? node : HIDDEN;
            }
            String staticSingle = imports.staticSingle().get(simple);
            // A static single import names a nested type only if lookup finds one. A static method
            // or field import finds nothing and is passed over.
            var statically = staticSingle == null ? null : lookup(staticSingle);
            if (statically != null) {
                return statically;
            }
            // Types of the file's own package come before on-demand imports.
            var inPackage = lookup(imports.inPackage(simple));
            if (inPackage != null) {
                return inPackage;
            }
            Object hit = null;
            for (var p : imports.onDemandTypesAndJavaLang()) {
                var node = lookup(p + "." + simple);
                if (node != null) {
                    // Two on-demand imports giving different types make the name ambiguous. One
                    // type reached through two prefixes is accepted.
                    if (hit != null && hit != node) {
                        return HIDDEN;
                    }
                    hit = node;
                }
            }
            return hit;
        }

        private TypeInfo outerOf(TypeInfo t) {
            return t.outer == null ? null : types.get(t.outer);
        }

        /**
         * A member type named {@code simple} declared in {@code owner} or one of its ancestors; HIDDEN
         * when none is found and the hierarchy is incomplete, since a missing supertype may declare it.
         */
        private Object memberType(TypeInfo owner, String simple, Set<String> ancestorIds,
                                  boolean complete) {
            // Own member types are keyed in the source map as the owner's name, a dot and the
            // simple name.
            var own = types.get(owner.qualifiedName + "." + simple);
            if (own != null) {
                return own;
            }
            for (var a : ancestorIds) {
                var node = nodesById.get(a);
                // A class-path ancestor's member type is looked up by binary name, such as
                // "com/x/Base$Item". No role is given, so an absence is null.
                var member = node instanceof TypeInfo t ? types.get(t.qualifiedName + "." + simple)
                        : node instanceof ClassPathTypes.Type c ? binary(c.name() + "$" + simple, null) : null;
                if (member != null && !(member instanceof Missing)) {
                    return member;
                }
            }
            return complete ? null : HIDDEN;
        }

        /** A supertype written in {@code owner}, resolved to its node, or a Missing with the reason. */
        private Object resolve(TypeInfo owner, String written, String role) {
            int dot = written.indexOf('.');
            // Supertypes are resolved with typeInScope, which skips the owner's own type
            // parameters and member types.
            var scope = typeInScope(owner, dot < 0 ? written : written.substring(0, dot));
            if (scope instanceof Missing ambiguous) {
                return new Missing(role + " " + ambiguous.reason());
            }
            // Example: written "Outer.Inner" with Outer in scope as "com.x.Outer" becomes
            // "com.x.Outer.Inner".
            var qualified = scope != null ? scope + written.substring(dot < 0 ? written.length() : dot) : written;
            // A simple name that no scope found is not looked up as written.
            var node = scope != null || dot > 0 ? lookup(qualified) : null;
            if (node != null) {
                return node;
            }
            // The reason names the qualified name when there is one. It names the written name
            // when an on-demand import could have supplied the type, and otherwise the
            // same-package name, such as "com.x.Base".
            return missing(role, scope != null || dot > 0 || !owner.imports.onDemand().isEmpty()
                    ? qualified : owner.imports.inPackage(written));
        }

        /** The qualified name a simple name is in scope as, by enclosing type, then imports,
         * then the package, then on-demand imports. A scope that finds nothing is null; one that
         * finds competing names is a Missing stating why it refuses to choose. */
        private Object typeInScope(TypeInfo owner, String simple) {
            // Only the enclosing types are searched here, not the owner itself.
            for (var o = owner.outer == null ? null : types.get(owner.outer); o != null;
                 o = o.outer == null ? null : types.get(o.outer)) {
                if (types.containsKey(o.qualifiedName + "." + simple)) {
                    return o.qualifiedName + "." + simple;
                }
                var om = of(o, 0);
                var inherited = memberType(o, simple, om.ancestors().keySet(), om.hierarchyComplete());
                if (inherited == HIDDEN) {
                    // If an enclosing type has a missing supertype that might declare the name,
                    // the result is a Missing and not a guess.
                    return new Missing(simple + " may be a member type of a supertype of " + o.qualifiedName
                            + " that is not found");
                }
                if (inherited != null) {
                    return memberName(inherited);
                }
            }
            // A single-type import is returned without checking that it resolves. The lookup that
            // follows reports it missing under its imported name.
            var single = owner.imports.single().get(simple);
            if (single != null) {
                return single;
            }
            String staticSingle = owner.imports.staticSingle().get(simple);
            if (staticSingle != null && lookup(staticSingle) != null) {
                return staticSingle; // imported static of a nested type
            }
            String inPackage = owner.imports.inPackage(simple);
            if (lookup(inPackage) != null) {
                return inPackage;
            }
            var hits = new LinkedHashSet<String>();
            // Unlike qualifyAnnotation, this also searches java.lang and the static on-demand
            // prefixes.
            for (var p : owner.imports.onDemandTypesAndJavaLang()) {
                if (lookup(p + "." + simple) != null) {
                    hits.add(p + "." + simple);
                }
            }
            // Two or more hits are refused with a Missing listing them.
            if (hits.size() > 1) {
                return new Missing(simple + " is ambiguous (" + String.join(", ", hits) + ")");
            }
            return hits.isEmpty() ? null : hits.iterator().next();
        }

        /**
         * A type by internal name: from source if found there, else from the class path. Not found,
         * it is a Missing for the given role, or null without one.
         */
        private Object binary(String internalName, String role) {
            // Example: "com/x/Outer$Inner" is looked for in sources as "com.x.Outer.Inner" before
            // the class path is tried.
            Object node = ClassPathTypes.isInternalName(internalName)
                    ? source(internalName.replace('/', '.').replace('$', '.')) : null;
            if (node == null) {
                node = classPath.find(internalName);
            }
            if (node != null) {
                // Registering the node lets later member-type lookups find it by id.
                nodesById.putIfAbsent(idOf(node), node);
                return node;
            }
            return role == null ? null : missing(role, internalName.replace('/', '.'));
        }

        private Missing missing(String role, String name) {
            // The unreadable class-path entries are appended to every such reason.
            Set<String> unreadable = classPath.unreadable();
            return new Missing(role + " " + name + " not found in sources or class path"
                    + (unreadable.isEmpty() ? "" : " (unreadable: " + String.join(", ", unreadable) + ")"));
        }

        /**
         * The declaration a qualified name denotes, by its qualified name: the keys this answers for
         * are looked up for every type reference checked, and answers repeat, absences included.
         */
        private Object lookup(String qualifiedName) {
            var known = lookups.get(qualifiedName);
            if (known != null) {
                return known == NONE ? null : known;
            }
            Object node = source(qualifiedName);
            if (node == null) {
                // a nested type's class file uses its binary name: the written dots become '$' one
                // at a time from the right until a class can be found
                var internal = qualifiedName.replace('.', '/');
                // Example: "a.b.Outer.Inner" is tried as a/b/Outer/Inner, then a/b/Outer$Inner,
                // then a/b$Outer$Inner, then a$b$Outer$Inner. Each try keeps the '$' signs of the
                // tries before it, and the first class found ends the walk. A name already holding
                // '$', such as "java.util.Map$Entry", is found on the first try.
                for (int slash = internal.length(); node == null && slash > 0;
                     node = classPath.find(internal), slash = internal.lastIndexOf('/', slash - 1)) {
                    if (slash < internal.length()) {
                        internal = internal.substring(0, slash) + '$' + internal.substring(slash + 1);
                    }
                }
            }
            // A miss is stored as NONE. A type that a later parse adds to the source map is still
            // answered as absent under this name.
            lookups.put(qualifiedName, node == null ? NONE : node);
            if (node != null) {
                nodesById.putIfAbsent(idOf(node), node);
            }
            return node;
        }

        /**
         * A source type by its qualified name: declared in an already-parsed file, or else in the
         * file the resolver finds for the name or one of its prefixes.
         */
        private TypeInfo source(String qualifiedName) {
            var known = types.get(qualifiedName);
            if (known != null) {
                return known;
            }
            // the longest prefix the resolver finds a file for is taken as the declaring file
            for (var owner = qualifiedName; !owner.isEmpty();
                 owner = owner.substring(0, Math.max(0, owner.lastIndexOf('.')))) {
                // Example: for "a.b.Outer.Inner" the resolver is asked for "a.b.Outer.Inner",
                // "a.b.Outer", "a.b" and "a" in turn. The loop ends when the prefix is empty:
                // lastIndexOf gives -1 and Math.max clamps it to 0.
                var src = resolver.resolve(owner);
                if (src != null) {
                    parseInto(src, sourceLevel, cache, types, parsedPaths);
                    // Only the first file the resolver returns is parsed. If that file does not
                    // declare the full name, the answer is null and shorter prefixes are not
                    // tried. A file already in parsedPaths is not parsed again, so the answer is
                    // whatever the map already holds.
                    return types.get(qualifiedName);
                }
            }
            return null;
        }

        /** The identity of a resolved node, for finding it again when walking its supertypes. */
        private String idOf(Object node) {
            // The first node registered under an id is kept. Later nodes with the same id do not
            // replace it.
            String id = node instanceof TypeInfo t ? t.qualifiedName : ((ClassPathTypes.Type) node).qualifiedName();
            nodesById.putIfAbsent(id, node);
            return id;
        }

        /** What a generic signature says about a class, as written: its own parameters and bounds,
         * and the type arguments passed to each written supertype. */
        private record ClassSignature(List<String> parameters, List<JavaType> bounds,
                                      Map<String, List<JavaType>> superArgs) {
            /** The arguments of a supertype by internal name ("java/util/List" for {@code java.util.List}). */
            List<JavaType> superArguments(String internalName) {
                // A supertype with no recorded arguments gets an empty list.
                return superArgs.getOrDefault(internalName, List.of());
            }
        }

        private ClassSignature classSignature(ClassPathTypes.Type c) {
            // A null signature means no type parameters and no supertype arguments.
            String s = c.signature();
            if (s == null) {
                return new ClassSignature(List.of(), List.of(), Map.of());
            }
            try {
                int[] p = {0};
                var names = new ArrayList<String>();
                var boundStarts = new ArrayList<Integer>();
                // Example: "<T:Ljava/lang/Object;>Ljava/lang/Object;Ljava/util/List<TT;>;" yields
                // parameters [T], bound Object, and arguments [variable 0] for java/util/List.
                if (s.charAt(0) == '<') {
                    p[0] = 1;
                    while (s.charAt(p[0]) != '>') {
                        int colon = s.indexOf(':', p[0]);
                        names.add(s.substring(p[0], colon));
                        p[0] = colon;
                        // A double colon means the class bound is empty, so the first interface
                        // bound is taken: for "T::Ljava/lang/Comparable;" the bound starts after
                        // both colons. Only the first bound of each parameter is recorded.
                        boundStarts.add(s.charAt(p[0] + 1) == ':' ? p[0] + 2 : p[0] + 1);
                        // Every further bound is skipped, so p lands on the next parameter name or
                        // on the closing '>'.
                        while (s.charAt(p[0]) == ':') {
                            p[0]++;
                            if (s.charAt(p[0]) != ':') {
                                p[0] = skipSignature(s, p[0]);
                            }
                        }
                    }
                    p[0]++;
                }
                var bounds = new ArrayList<JavaType>();
                for (int start : boundStarts) {
                    bounds.add(signatureType(s, new int[] {start}, names));
                }
                var superArgs = new HashMap<String, List<JavaType>>();
                // After the parameters come the superclass and then each interface, one class type
                // signature apiece.
                while (p[0] < s.length()) {
                    int start = p[0];
                    p[0] = skipSignature(s, p[0]);
                    var t = signatureType(s, new int[] {start}, names);
                    // The key drops the type arguments, so it matches the plain internal names
                    // passed to superArguments.
                    superArgs.put(internalNameOf(s, start), t instanceof JavaType.Declared d ? d.args() : List.of());
                }
                return new ClassSignature(names, bounds, superArgs);
            } catch (RuntimeException e) {
                // Any malformed signature, including one cut short, is read as having no type
                // parameters and no supertype arguments.
                return new ClassSignature(List.of(), List.of(), Map.of()); // not a signature: treat as none
            }
        }

        /** The class name a class type signature denotes: the descriptor's name with any type
         * arguments cut, so the lookup and the arguments agree. */
        private static String internalNameOf(String s, int start) {
            StringBuilder out = new StringBuilder();
            int depth = 0;
            // Example: "Lcom/x/Outer<TT;>.Inner;" gives "com/x/Outer$Inner". Text inside angle
            // brackets is dropped and a segment dot becomes '$'.
            for (int i = start + 1; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '<') {
                    depth++;
                } else if (c == '>') {
                    depth--;
                } else if (depth == 0) {
                    if (c == ';') {
                        break;
                    }
                    out.append(c == '.' ? '$' : c);
                }
            }
            return out.toString();
        }

        /** Skips one type signature, for reaching the superclass and interfaces. */
        private static int skipSignature(String s, int p) {
            char c = s.charAt(p);
            if (c == '[') {
                return skipSignature(s, p + 1);
            }
            if (c == 'T') {
                // A type variable runs to the next ';'.
                return s.indexOf(';', p) + 1;
            }
            if (c == 'L') {
                int depth = 0;
                for (p++; p < s.length(); p++) {
                    char d = s.charAt(p);
                    if (d == '<') {
                        depth++;
                    } else if (d == '>') {
                        depth--;
                    } else if (d == ';' && depth == 0) {
                        return p + 1;
                    }
                }
                // An unterminated class type returns the end of the string.
                return p;
            }
            return p + 1; // a primitive letter
        }

        /** A type signature, with a type variable standing for the type it is declared with. */
        private JavaType signatureType(String s, List<String> parameters) {
            try {
                // A malformed signature makes the property untyped instead of failing the build.
                return signatureType(s, new int[] {0}, parameters);
            } catch (RuntimeException e) {
                return null;
            }
        }

        /**
         * Reads one type signature at {@code p} (JVMS 4.7.9.1). Of a nested class type only the
         * innermost segment's type arguments are kept.
         */
        private JavaType signatureType(String s, int[] p, List<String> parameters) {
            // p is a one-element array so the position advances through the recursive calls.
            char c = s.charAt(p[0]);
            switch (c) {
                case 'B', 'C', 'D', 'F', 'I', 'J', 'S', 'Z' -> {
                    p[0]++;
                    return new JavaType.Primitive(switch (c) {
                        case 'B' -> "byte";
                        case 'C' -> "char";
                        case 'D' -> "double";
                        case 'F' -> "float";
                        case 'I' -> "int";
                        case 'J' -> "long";
                        case 'S' -> "short";
                        default -> "boolean";
                    });
                }
                case 'T' -> {
                    int end = s.indexOf(';', p[0]);
                    // A variable not among the given parameters, such as one declared by an
                    // enclosing class or by a method, yields null. At the top level that leaves
                    // the property untyped; as an argument it is an unknown argument.
                    int index = parameters.indexOf(s.substring(p[0] + 1, end));
                    p[0] = end + 1;
                    return index < 0 ? null : new JavaType.Variable(index);
                }
                case '[' -> {
                    p[0]++;
                    var t = signatureType(s, p, parameters);
                    return t == null ? null : new JavaType.ArrayOf(t);
                }
                case 'L' -> {
                }
                // The callers that read whole signatures catch this exception.
                default -> throw new IllegalArgumentException("not a type signature: " + s);
            }
            p[0]++;
            var internal = new StringBuilder();
            List<JavaType> args = List.of();
            while (true) {
                int start = p[0];
                // A segment ends at its argument list, at its terminating ';' or at the '.' before
                // an inner class.
                while ("<;.".indexOf(s.charAt(p[0])) < 0) {
                    p[0]++;
                }
                internal.append(s, start, p[0]);
                // The arguments are reset for each segment, so only the innermost segment's
                // arguments survive.
                args = List.of();
                if (s.charAt(p[0]) == '<') {
                    p[0]++;
                    args = new ArrayList<>();
                    while (s.charAt(p[0]) != '>') {
                        char k = s.charAt(p[0]);
                        if (k == '*') {
                            p[0]++;
                            args.add(null); // unbounded
                        } else if (k == '+') {
                            p[0]++;
                            args.add(signatureType(s, p, parameters));
                        } else if (k == '-') {
                            p[0]++;
                            signatureType(s, p, parameters); // a super bound is not a known type
                            args.add(null);
                        } else {
                            args.add(signatureType(s, p, parameters));
                        }
                    }
                    p[0]++;
                }
                if (s.charAt(p[0]) != '.') {
                    break;
                }
                p[0]++;
                internal.append('$');
            }
            p[0]++; // ;
            // A class that cannot be found makes the whole type null, arguments included.
            var node = binary(internal.toString(), null);
            return node == null ? null : new JavaType.Declared(idOf(node), args);
        }
    }

    /** A bean with the members of its type, and why they may be incomplete. */
    private static BeanIndex.Bean bean(String name, String type, String origin, Members m, String declaredIn) {
        var props = new LinkedHashSet<>(m.properties());
        var methods = new LinkedHashSet<>(m.methods());
        props.add("class"); // EL resolves "class" to the bean's class
        methods.addAll(OBJECT_METHODS);
        methods.addAll(m.staticMethods()); // a static method called through the bean name resolves too
        // The bean counts as complete only when no reason is known. Lombok accessors, map-like
        // types, unreadable classes and missing supertypes all make it incomplete.
        return new BeanIndex.Bean(name, type, origin, props, methods, m.unknown() == null,
                m.unknown(), declaredIn);
    }

    /** Compiler options per source level, computed once. */
    private static final Map<String, Map<String, String>> OPTIONS = new ConcurrentHashMap<>();

    private static CompilationUnit parse(String text, String sourceLevel) {
        // Bindings are off and method bodies are ignored. Only declarations are read, and names
        // are resolved here through the imports.
        var parser = ASTParser.newParser(AST.getJLSLatest());
        parser.setKind(ASTParser.K_COMPILATION_UNIT);
        parser.setResolveBindings(false);
        // With no source level given, level 17 is used.
        var level = sourceLevel == null ? "17" : sourceLevel;
        // a fresh copy for each parser
        parser.setCompilerOptions(new HashMap<>(
                OPTIONS.computeIfAbsent(level, l -> {
                    var options = JavaCore.getOptions();
                    JavaCore.setComplianceOptions(l, options);
                    // The stored map is immutable and shared across parsing threads. Each parser
                    // gets its own mutable copy.
                    return Map.copyOf(options);
                })));
        parser.setIgnoreMethodBodies(true);
        parser.setSource(text.toCharArray());
        return (CompilationUnit) parser.createAST(null);
    }

    /**
     * Records a type, then its nested types, resolving annotation names through the file's imports.
     */
    private static void collect(AbstractTypeDeclaration type, Imports imports, String path,
                                String outer, Map<String, TypeInfo> types,
                                List<String[]> producers) {
        var t = new TypeInfo();
        t.simpleName = type.getName().getIdentifier();
        // Top-level names are qualified with the package and nested ones with the outer type's
        // qualified name, as in "com.x.Outer.Inner".
        t.qualifiedName = outer != null ? outer + "." + t.simpleName
                : imports.inPackage(t.simpleName);
        t.outer = outer;
        t.imports = imports;
        t.declaredIn = path;
        List<?> interfaces = List.of();
        List<?> typeParameters = List.of();
        if (type instanceof TypeDeclaration td) {
            t.kind = td.isInterface() ? "interface" : "class";
            if (!td.isInterface() && td.getSuperclassType() != null) {
                // kept as written, with its type arguments, like the interfaces
                var sup = rawName(td.getSuperclassType());
                // An Object superclass, written either way, is dropped, so the type counts as
                // having no superclass.
                t.superclass = sup.equals("Object") || sup.equals("java.lang.Object")
                    ? null : written(td.getSuperclassType());
            }
            interfaces = td.superInterfaceTypes();
            typeParameters = td.typeParameters();
        } else if (type instanceof EnumDeclaration ed) {
            t.kind = "enum";
            // Enums and records get their implicit superclass written out, so the members of Enum
            // and Record are inherited through the class path.
            t.superclass = "java.lang.Enum<" + t.qualifiedName + ">";
            t.staticMethods.addAll(List.of("values", "valueOf")); // generated for every enum
            interfaces = ed.superInterfaceTypes();
            if (ed.enumConstants().stream()
                    .anyMatch(c -> ((EnumConstantDeclaration) c).getAnonymousClassDeclaration() != null)) {
                t.flags.add("constant-bodies");
            }
        } else if (type instanceof RecordDeclaration rd) {
            t.kind = "record";
            t.superclass = "java.lang.Record";
            interfaces = rd.superInterfaceTypes();
            typeParameters = rd.typeParameters();
            for (var o : rd.recordComponents()) {
                var c = (SingleVariableDeclaration) o;
                String name = c.getName().getIdentifier();
                t.properties.add(name);
                t.methods.add(name); // the component accessor
                // extra dimensions and varargs make the component an array
                put(t, name, written(c.getType()) + "[]".repeat(c.getExtraDimensions() + (c.isVarargs() ? 1 : 0)));
            }
        } else if (type instanceof AnnotationTypeDeclaration) {
            t.kind = "annotation";
        }
        // Enums and records are not flagged final here. model() decides their exactness by kind.
        if (Modifier.isFinal(type.getModifiers())) {
            t.flags.add("final");
        }
        if (Modifier.isAbstract(type.getModifiers())) {
            t.flags.add("abstract");
        }
        interfaces.forEach(i -> t.interfaces.add(written((Type) i)));
        for (var o : typeParameters) {
            var tp = (TypeParameter) o;
            t.typeParameters.add(tp.getName().getIdentifier());
            // Only the first bound is kept. typeBounds stays index-aligned with typeParameters.
            t.typeBounds.add(tp.typeBounds().isEmpty() ? "" : written((Type) tp.typeBounds().get(0)));
        }
        var isInterface = type instanceof TypeDeclaration d && d.isInterface();
        for (var m : type.modifiers()) {
            if (m instanceof Annotation a) {
                var q = imports.qualifyAnnotation(a.getTypeName().getFullyQualifiedName());
                // A later bean annotation on the same type overwrites an earlier one.
                if (NAMED.contains(q) || MODEL.contains(q)) {
                    t.beanOrigin = NAMED.contains(q) ? "@Named" : "@Model";
                    // Example: with no name given, "OrderBean" becomes "orderBean".
                    t.beanName = explicitName(a, "value").orElse(defaultName(t.simpleName));
                } else if (MANAGED_BEAN.contains(q)) {
                    t.beanOrigin = "@ManagedBean";
                    t.beanName = explicitName(a, "name").orElse(defaultName(t.simpleName));
                } else if (LOMBOK_ALL.contains(q)) {
                    t.generated = "Lombok";
                    // A class-level @Setter alone marks the type as generated but adds no
                    // properties.
                    if (!q.equals("lombok.Setter")) {
                        // Every instance field gets an accessor, whatever its access.
                        allFields(type).forEach((n, written) -> {
                            t.properties.add(n);
                            put(t, n, written);
                        });
                    }
                } else if (generatesMembers(a, imports)) {
                    // the generated members aren't written in the source
                    t.generated = "Lombok";
                }
            }
        }
        for (var o : type.bodyDeclarations()) {
            if (o instanceof BodyDeclaration b && !(o instanceof AbstractTypeDeclaration)
                    && b.modifiers().stream().anyMatch(
                    m -> m instanceof Annotation a && generatesMembers(a, imports))) {
                t.generated = "Lombok"; // a member that makes Lombok generate further members
            }
        }
        for (var o : type.bodyDeclarations()) {
            var b = (BodyDeclaration) o;
            if (b instanceof AbstractTypeDeclaration inner) {
                collect(inner, imports, path, t.qualifiedName, types, producers);
            } else if (b instanceof MethodDeclaration md && !md.isConstructor()) {
                boolean isPublic = Modifier.isPublic(md.getModifiers())
                        || isInterface && !Modifier.isPrivate(md.getModifiers()); // interface members are implicitly public
                String name = md.getName().getIdentifier();
                if (named(md.modifiers(), imports)) {
                    // Example: a @Named method "getCart" produces the bean "cart"; any other name
                    // is used as it is. Producers are recorded whatever the method's visibility.
                    String produced = name.startsWith("get") && name.length() > 3
                            ? decapitalize(name.substring(3)) : name;
                    producers.add(new String[] {explicitNameOf(md.modifiers(), imports).orElse(produced),
                            t.qualifiedName + "#" + name + "()", path});
                }
                // public static methods
                if (isPublic && Modifier.isStatic(md.getModifiers())) {
                    t.staticMethods.add(name);
                }
                // public instance methods, and the bean properties they define
                if (isPublic && !Modifier.isStatic(md.getModifiers())) {
                    t.methods.add(name);
                    int params = md.parameters().size();
                    var ret = md.getReturnType2();
                    boolean isVoid = ret instanceof PrimitiveType p
                        && p.getPrimitiveTypeCode() == PrimitiveType.VOID;
                    // a generic method's return type may name its own type parameters: left untyped
                    var returned = md.typeParameters().isEmpty()
                            ? written(ret) + "[]".repeat(md.getExtraDimensions()) : "";
                    // A getter needs no parameters, a non-void return and at least one character
                    // after "get", so "get()" defines no property. For a generic method, returned
                    // is "", which leaves the property untyped.
                    if (params == 0 && !isVoid && name.startsWith("get") && name.length() > 3) {
                        t.properties.add(decapitalize(name.substring(3)));
                        put(t, decapitalize(name.substring(3)), returned);
                    } else if (params == 0 && name.startsWith("is") && name.length() > 2
                            && ret instanceof PrimitiveType p
                            && p.getPrimitiveTypeCode() == PrimitiveType.BOOLEAN) {
                        // An "is" accessor counts only with a primitive boolean return, so
                        // "Boolean isActive()" defines no property.
                        t.properties.add(decapitalize(name.substring(2)));
                        put(t, decapitalize(name.substring(2)), "boolean");
                    } else if (params == 1 && isVoid && name.startsWith("set") && name.length() > 3) {
                        // A setter adds the property name but no type.
                        t.properties.add(decapitalize(name.substring(3)));
                    }
                }
            } else if (b instanceof FieldDeclaration fd) {
                // the field's Lombok accessor annotation; @Getter wins so the property keeps its type
                String lombok = null;
                for (var m : fd.modifiers()) {
                    if (m instanceof Annotation a && LOMBOK_ALL.contains(imports.qualifyAnnotation(a.getTypeName().getFullyQualifiedName()))) {
                        var q = imports.qualifyAnnotation(a.getTypeName().getFullyQualifiedName());
                        // @Getter wins over the others. Otherwise the first accessor annotation
                        // found is kept.
                        lombok = lombok == null || q.equals("lombok.Getter") ? q : lombok;
                    }
                }
                if (lombok != null) {
                    t.generated = "Lombok";
                }
                for (var f : fd.fragments()) {
                    var fragment = (VariableDeclarationFragment) f;
                    String fname = fragment.getName().getIdentifier();
                    // Field-level Lombok makes each fragment a property. For "int a, b[];" the
                    // types are "int" and "int[]".
                    if (lombok != null) {
                        t.properties.add(fname);
                        // @Setter alone gives no readable type
                        if (!lombok.equals("lombok.Setter")) {
                            put(t, fname, written(fd.getType()) + "[]".repeat(fragment.getExtraDimensions()));
                        }
                    }
                    // Each fragment of a @Named field is a producer, named by the annotation or by
                    // the field.
                    if (named(fd.modifiers(), imports)) {
                        producers.add(new String[] {explicitNameOf(fd.modifiers(), imports).orElse(fname),
                                t.qualifiedName + "." + fname, path});
                    }
                }
            }
        }
        // The type is stored after its nested types, so they come before it in the map's order.
        types.put(t.qualifiedName, t);
    }

    /** Whether the annotation makes Lombok generate further members of the annotated type. */
    private static boolean generatesMembers(Annotation a, Imports imports) {
        // qualifyAnnotation qualifies only the known bean and accessor annotations. Names such as
        // Builder reach here unqualified unless they are written qualified or imported singly.
        var q = imports.qualifyAnnotation(a.getTypeName().getFullyQualifiedName());
        var simple = q.substring(q.lastIndexOf('.') + 1);
        if (q.startsWith("lombok.")) {
            return LOMBOK_ALL.contains(q) || LOMBOK_MEMBERS.contains(simple);
        }
        // an unqualified name may come from an on-demand import of Lombok
        return !q.contains(".") && LOMBOK_MEMBERS.contains(simple)
                && imports.onDemand().stream().anyMatch(p -> p.equals("lombok") || p.startsWith("lombok."));
    }

    /** Records a property's type unless the declarations disagree: a field and an accessor of one
     * name declare two types, and modelling either would report spurious typing problems. */
    private static void put(TypeInfo t, String property, String written) {
        // Example: a @Getter field "List<Item> items" plus a method "Collection<Item> getItems()"
        // leaves items as "". Once an entry is "", it stays "".
        var known = t.propertyTypes.putIfAbsent(property, written);
        if (known != null && !known.equals(written)) {
            t.propertyTypes.put(property, "");
        }
    }

    /** Every instance field of the type, for Lombok's whole-class accessor generators. */
    private static Map<String, String> allFields(AbstractTypeDeclaration type) {
        var out = new LinkedHashMap<String, String>();
        for (var o : type.bodyDeclarations()) {
            // Static fields get no accessors from the whole-class generators.
            if (o instanceof FieldDeclaration fd && !Modifier.isStatic(fd.getModifiers())) {
                for (var f : fd.fragments()) {
                    var fragment = (VariableDeclarationFragment) f;
                    out.put(fragment.getName().getIdentifier(),
                            written(fd.getType()) + "[]".repeat(fragment.getExtraDimensions()));
                }
            }
        }
        return out;
    }

    /** Whether any of the modifiers is a &#064;Named annotation, qualifying by import. */
    private static boolean named(List<?> modifiers, Imports imports) {
        return modifiers.stream().anyMatch(m -> m instanceof Annotation a
                && NAMED.contains(imports.qualifyAnnotation(a.getTypeName().getFullyQualifiedName())));
    }

    private static Optional<String> explicitNameOf(List<?> modifiers, Imports imports) {
        // The first @Named among the modifiers decides the name.
        for (var m : modifiers) {
            if (m instanceof Annotation a
                    && NAMED.contains(imports.qualifyAnnotation(a.getTypeName().getFullyQualifiedName()))) {
                return explicitName(a, "value");
            }
        }
        return Optional.empty();
    }

    /** The bean name the annotation states for the member, or empty when the default is used. */
    private static Optional<String> explicitName(Annotation a, String member) {
        // Only a string literal counts; an empty literal or a constant reference gives the default
        // name. A single-member form is taken whatever member is asked for.
        if (a instanceof SingleMemberAnnotation s && s.getValue() instanceof StringLiteral literal
                && !literal.getLiteralValue().isEmpty()) {
            return Optional.of(literal.getLiteralValue());
        }
        if (a instanceof NormalAnnotation n) {
            for (var o : n.values()) {
                var p = (MemberValuePair) o;
                if (p.getName().getIdentifier().equals(member)
                        && p.getValue() instanceof StringLiteral memberLiteral
                        && !memberLiteral.getLiteralValue().isEmpty()) {
                    return Optional.of(memberLiteral.getLiteralValue());
                }
            }
        }
        return Optional.empty();
    }

    /** The default CDI bean name: the class name with its first letter lower-cased. */
    static String defaultName(String simpleName) {
        // Example: "Cart" gives "cart", and "URLBean" gives "uRLBean", unlike decapitalize, which
        // keeps "URLBean". The name must not be empty.
        return simpleName.substring(0, 1).toLowerCase(Locale.ROOT) + simpleName.substring(1);
    }

    /** The property a getter or accessor method names, per the JavaBeans decapitalize rules. */
    static String decapitalize(String name) {
        // Example: "URL" stays "URL", "Name" gives "name", and "X" gives "x". An empty name
        // throws, so callers pass at least one character.
        if (name.length() > 1 && Character.isUpperCase(name.charAt(1))
                && Character.isUpperCase(name.charAt(0))) {
            return name; // e.g. getURL names "URL"
        }
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    private static String rawName(Type t) {
        if (t instanceof ParameterizedType p) {
            return rawName(p.getType());
        }
        if (t instanceof SimpleType s) {
            return s.getName().getFullyQualifiedName();
        }
        if (t instanceof QualifiedType q) {
            return rawName(q.getQualifier()) + "." + q.getName().getIdentifier();
        }
        if (t instanceof NameQualifiedType n) {
            return n.getQualifier().getFullyQualifiedName() + "." + n.getName().getIdentifier();
        }
        // Any other kind of type falls back to its source text.
        return t.toString();
    }

    /**
     * The type as written in the source, with its type arguments and wildcards ("?", "?+bound",
     * "?-bound"), or "" where it cannot be written: "var", or a type containing such a part.
     */
    static String written(Type t) {
        if (t instanceof PrimitiveType p) {
            // The primitive code prints as its keyword, such as "int" or "void".
            return p.getPrimitiveTypeCode().toString();
        }
        if (t instanceof ArrayType a) {
            String component = written(a.getElementType());
            return component.isEmpty() ? "" : component + "[]".repeat(a.getDimensions());
        }
        if (t instanceof ParameterizedType p) {
            String raw = rawName(p.getType());
            var args = new ArrayList<String>();
            for (var o : p.typeArguments()) {
                String argText = written((Type) o);
                if (argText.isEmpty()) {
                    return "";
                }
                args.add(argText);
            }
            // Example: Map<String, List<? extends Item>> is written "Map<String,List<?+Item>>",
            // with no spaces and with names kept as written. One unwritable argument blanks the
            // whole type.
            return args.isEmpty() ? raw : raw + "<" + String.join(",", args) + ">";
        }
        if (t instanceof SimpleType || t instanceof QualifiedType
                || t instanceof NameQualifiedType) {
            var raw = rawName(t);
            return raw.equals("var") ? "" : raw; // var infers the initializer's type
        }
        if (t instanceof WildcardType w) {
            if (w.getBound() == null) {
                return "?";
            }
            var bound = written(w.getBound());
            // "?-" marks a super bound.
            return bound.isEmpty() ? "" : (w.isUpperBound() ? "?+" : "?-") + bound;
        }
        return "";
    }

    /** The raw name of a written type: the span before the first generic argument. */
    private static String raw(String t) {
        // Example: "Base<Item>" gives "Base".
        int lt = t.indexOf('<');
        return lt < 0 ? t : t.substring(0, lt);
    }

    /** A parsed written type: its name, type arguments and array dimensions, or for a wildcard its
     * kind ('?', '+' or '-') and bound. */
    private record W(String name, List<W> args, int dims, char wildcard, W bound) {
    }

    private static W parseWritten(String s) {
        int[] p = {0};
        W w = parseWritten(s, p);
        // Text left over after one complete type is rejected.
        if (p[0] != s.length()) {
            throw new IllegalArgumentException("not a written type: " + s);
        }
        return w;
    }

    /**
     * The grammar {@link #written} emits: a name, its arguments in angle brackets, a comma between
     * them, array brackets, and a wildcard with its bound or its absence.
     */
    private static W parseWritten(String s, int[] p) {
        if (s.startsWith("?", p[0])) {
            p[0]++;
            // "?" followed by '+' or '-' takes a bound; a bare "?" has none.
            if (p[0] < s.length() && (s.charAt(p[0]) == '+' || s.charAt(p[0]) == '-')) {
                char kind = s.charAt(p[0]++);
                return new W("", List.of(), 0, kind, parseWritten(s, p));
            }
            return new W("", List.of(), 0, '?', null);
        }
        int start = p[0];
        // A name runs until an argument list, a separator or array brackets.
        for (; p[0] < s.length() && "<>,[".indexOf(s.charAt(p[0])) < 0; p[0]++) {
        }
        String name = s.substring(start, p[0]);
        var args = new ArrayList<W>();
        if (p[0] < s.length() && s.charAt(p[0]) == '<') {
            for (p[0]++;; ) {
                args.add(parseWritten(s, p));
                // After each argument only ',' or '>' may follow. A string cut short throws
                // StringIndexOutOfBoundsException, which the callers catch as a RuntimeException.
                char c = s.charAt(p[0]++);
                if (c == '>') {
                    break;
                }
                if (c != ',') {
                    throw new IllegalArgumentException("not a written type: " + s);
                }
            }
        }
        int dims = 0;
        // Each "[]" adds one dimension, so "int[][]" has 2.
        for (; s.startsWith("[]", p[0]); dims++, p[0] += 2) {
        }
        return new W(name, args, dims, (char) 0, null);
    }

    /** The package and the imports of a file. */
    private record Imports(String pkg, Map<String, String> single, List<String> onDemand,
                           Map<String, String> staticSingle, List<String> staticOnDemand) {
        static Imports of(CompilationUnit cu) {
            // The default package is "".
            String pkg = cu.getPackage() == null ? "" : cu.getPackage().getName().getFullyQualifiedName();
            var single = new HashMap<String, String>();
            var onDemand = new ArrayList<String>();
            var staticSingle = new HashMap<String, String>();
            var staticOnDemand = new ArrayList<String>();
            for (var o : cu.imports()) {
                var i = (ImportDeclaration) o;
                String n = i.getName().getFullyQualifiedName();
                // Entries are keyed by the last segment, so a later import with the same simple
                // name replaces an earlier one. "import static a.b.Outer.Inner" is keyed "Inner".
                if (i.isOnDemand()) {
                    (i.isStatic() ? staticOnDemand : onDemand).add(n);
                } else {
                    (i.isStatic() ? staticSingle : single).put(n.substring(n.lastIndexOf('.') + 1), n);
                }
            }
            return new Imports(pkg, single, onDemand, staticSingle, staticOnDemand);
        }

        /** The prefixes a scoped type name may resolve against: the on-demand packages, java.lang,
         * then the types of static on-demand imports. */
        List<String> onDemandTypesAndJavaLang() {
            // Static on-demand prefixes are type names: "import static a.b.Outer.*" lets
            // "a.b.Outer.Inner" be tried.
            var all = new ArrayList<>(onDemandAndJavaLang());
            all.addAll(staticOnDemand);
            return all;
        }

        /** The qualified name of a simple name in the file's own package. */
        String inPackage(String name) {
            // In the default package a simple name is its own qualified name.
            return pkg.isEmpty() ? name : pkg + "." + name;
        }

        /** The on-demand packages plus java.lang. */
        List<String> onDemandAndJavaLang() {
            // java.lang is added only once, even when it is imported explicitly.
            if (onDemand.contains("java.lang")) {
                return onDemand;
            }
            var all = new ArrayList<>(onDemand);
            all.add("java.lang");
            return all;
        }

        /**
         * The qualified name of an annotation name: as written if qualified, through a single-type
         * import, or through an on-demand import that yields one of the known bean and Lombok
         * annotations; otherwise unchanged.
         */
        String qualifyAnnotation(String name) {
            // A qualified name is taken as written.
            if (name.contains(".")) {
                return name; // already qualified
            }
            String s = single.get(name);
            if (s != null) {
                return s;
            }
            // Only an on-demand import that yields a known bean or accessor annotation qualifies a
            // name. java.lang is not searched.
            for (String p : onDemand) {
                for (var known : List.of(NAMED, MODEL, MANAGED_BEAN, LOMBOK_ALL)) {
                    if (known.contains(p + "." + name)) {
                        return p + "." + name;
                    }
                }
            }
            // A simple name left unqualified matches none of the qualified sets.
            return name;
        }
    }
}
