package io.lorlato.analysis.java;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.Modifier;

/**
 * Type predicates that tolerate recovered bindings. When resolution fails JDT returns
 * <em>recovered</em> bindings whose name may carry type arguments; these helpers strip
 * them and, for recovered bindings, fall back to matching by simple name.
 */
final class JdtTypes {

    private JdtTypes() {
    }

    /** The erased qualified name, or null for null, recovered or unnamed types. */
    static String qualified(ITypeBinding t) {
        if (t == null || t.isRecovered()) {
            return null;
        }
        // Arrays and primitives are named as they are; other types are erased, e.g. List<String>
        // gives java.util.List.
        ITypeBinding erasure = t.isPrimitive() || t.isArray() ? t : t.getErasure();
        String name = erasure.getQualifiedName();
        // Types with no qualified name, such as anonymous and local classes, give null.
        return name == null || name.isEmpty() ? null : name;
    }

    /**
     * The binding's raw type, tolerant of recovery: a resolved binding gives its
     * qualified name, a recovered one its name up to any type arguments.
     */
    static String loose(ITypeBinding t) {
        if (t == null) {
            return null;
        }
        if (!t.isRecovered()) {
            return qualified(t);
        }
        String n = t.getName();
        int lt = n.indexOf('<');
        // Strips type arguments, e.g. "Map<String, Foo>" gives "Map".
        return lt < 0 ? n : n.substring(0, lt);
    }

    /** Simple name of a dotted type. */
    static String simple(String name) {
        // With no dot, lastIndexOf gives -1 and the whole name is returned.
        return name == null ? null : name.substring(name.lastIndexOf('.') + 1);
    }

    /** Resolved type of an expression, null when it cannot be determined. */
    static ITypeBinding type(Expression e) {
        return e == null ? null : e.resolveTypeBinding();
    }

    /** Is the method's declaring class one of, or a subtype of one of, {@code qualifiedNames}? */
    static boolean declaredBy(IMethodBinding m, Set<String> qualifiedNames) {
        return m != null && isA(m.getDeclaringClass(), qualifiedNames);
    }

    /**
     * Does the type extend or implement one of {@code qualifiedNames} (walked
     * transitively through superclasses and interfaces)?
     */
    static boolean isA(ITypeBinding t, Set<String> qualifiedNames) {
        if (t == null) {
            return false;
        }
        // A recovered binding matches by simple name alone, so a recovered "Repository" matches
        // org.springframework.data.repository.Repository.
        if (t.isRecovered()) {
            // No hierarchy to walk: fall back to the name as written.
            String simple = simple(loose(t));
            for (String q : qualifiedNames) {
                if (simple(q).equals(simple)) {
                    return true;
                }
            }
            return false;
        }
        Deque<ITypeBinding> todo = new ArrayDeque<>();
        Set<String> seen = new HashSet<>();
        todo.add(t);
        while (!todo.isEmpty()) {
            ITypeBinding c = todo.poll();
            // Seen is keyed by erasure, which stops cycles and avoids revisiting an interface
            // reached by several paths. Recovered supertypes are skipped, never matched.
            if (c.isRecovered() || !seen.add(c.getErasure().getKey())) {
                continue;
            }
            String q = qualified(c);
            if (q != null && qualifiedNames.contains(q)) {
                return true;
            }
            ITypeBinding erasure = c.getErasure();
            // Interfaces and java.lang.Object have a null superclass.
            if (erasure.getSuperclass() != null) {
                todo.add(erasure.getSuperclass());
            }
            for (ITypeBinding i : erasure.getInterfaces()) {
                todo.add(i);
            }
        }
        return false;
    }

    static boolean isA(ITypeBinding t, String qualifiedName) {
        return isA(t, Set.of(qualifiedName));
    }

    /** Library packages whose resolved types are never treated as data access by name. */
    private static final List<String> LIBRARY_PACKAGES = List.of(
            "java.", "javax.", "jakarta.", "jdk.", "sun.",
            "com.sun.", "org.springframework.", "org.hibernate.", "org.apache.",
            "org.eclipse.", "org.jboss.", "com.fasterxml.", "com.google.",
            "org.modelmapper.", "org.mapstruct.", "org.dozer.",
            "com.github.dozermapper.",
            "ma.glasnost.");

    /**
     * Is the static type data access: it is a Spring Data
     * {@code org.springframework.data.repository.Repository}, or its simple name ends
     * with a persistence suffix ({@code Dao}, {@code DAO}, {@code Repository},
     * {@code Repo}, {@code Mapper}) and it is not a resolved type from a known library
     * package.
     */
    static boolean dataAccessType(ITypeBinding t) {
        String type = loose(t);
        if (type == null) {
            return false;
        }
        // The Spring check runs before the library filter, since Repository itself lives in an
        // excluded package.
        if (isA(t, "org.springframework.data.repository.Repository")) {
            return true;
        }
        // Recovered names are unqualified, so the package filter cannot apply and only the suffix
        // decides.
        if (!t.isRecovered()) {
            for (String p : LIBRARY_PACKAGES) {
                if (type.startsWith(p)) {
                    return false;
                }
            }
        }
        String simple = simple(type);
        // "UserRepo" and "OrderMapper" match. A resolved com.fasterxml ObjectMapper was already
        // excluded by package.
        return DAO_SUFFIXES.stream().anyMatch(simple::endsWith);
    }

    /** Simple-name suffixes that mark a type as a persistence/DAO carrier. */
    private static final List<String> DAO_SUFFIXES =
            List.of("Dao", "DAO", "Repository", "Repo", "Mapper");

    /** Is the method static? */
    static boolean isStatic(IMethodBinding m) {
        return m != null && Modifier.isStatic(m.getModifiers());
    }

    /**
     * Inert by identity: non-void primitives, enums, boxed primitives, big numbers,
     * UUID, the date/time types and atomics. Recovered or null bindings are not inert.
     */
    static boolean inert(ITypeBinding t) {
        if (t == null || t.isRecovered()) {
            return false;
        }
        if (t.isPrimitive()) {
            // void is primitive but not a value, so it is not inert.
            return !t.getName().equals("void");
        }
        if (t.isEnum()) {
            return true;
        }
        String q = qualified(t);
        if (q == null) {
            return false;
        }
        return switch (q) {
            case "java.lang.Integer",
                 "java.lang.Long", "java.lang.Short", "java.lang.Byte",
                 "java.lang.Double", "java.lang.Float", "java.lang.Boolean",
                 "java.lang.Character", "java.math.BigDecimal", "java.math.BigInteger",
                 "java.util.UUID", "java.util.Date", "java.sql.Date",
                 "java.sql.Timestamp", "java.sql.Time", "java.util.Calendar" -> true;
            // The prefix admits every class in the atomic package whose name starts with Atomic,
            // including AtomicReference.
            default -> q.startsWith("java.time.") || q.startsWith("java.util.concurrent.atomic.Atomic");
        };
    }
}
