package io.lorlato.analysis.xhtml;

import java.util.ArrayList;
import java.util.List;

/**
 * A type expression as a bean model records it: a declared type with its arguments, an array, a
 * primitive, or a type variable of the declaring type. Null stands for an unknown type.
 */
public sealed interface JavaType {

    /** A class or interface by id; a null argument is an unknown or wildcard argument. */
    record Declared(String id, List<JavaType> args) implements JavaType {
        public Declared(String id) {
            this(id, List.of());
        }
    }

    record ArrayOf(JavaType component) implements JavaType {
    }

    record Primitive(String name) implements JavaType {
        /** The id of the boxed type, such as {@code java.lang.Integer} for {@code int}. */
        public String boxed() {
            return switch (name) {
                case "int" -> "java.lang.Integer";
                case "char" -> "java.lang.Character";
                default -> "java.lang." + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            };
        }
    }

    /** The type parameter at {@code index} in the declaring type's parameter list. */
    record Variable(int index) implements JavaType {
    }

    /**
     * {@code t} with each type variable replaced by its argument, or by its bound where the
     * argument is missing or null (a raw supertype). A bound's own type variables are the declaring
     * type's, so they read as unknown. Null when nothing is known.
     */
    static JavaType substitute(JavaType t, List<JavaType> args, List<JavaType> bounds) {
        if (t instanceof Variable v) {
            JavaType arg = args != null && v.index() >= 0 && v.index() < args.size() ? args.get(v.index()) : null;
            if (arg != null) {
                return arg;
            }
            return v.index() >= 0 && v.index() < bounds.size()
                    ? substitute(bounds.get(v.index()), List.of(), List.of()) : null;
        }
        if (t instanceof Declared d) {
            List<JavaType> out = new ArrayList<>(d.args().size());
            for (JavaType a : d.args()) {
                out.add(a == null ? null : substitute(a, args, bounds));
            }
            return new Declared(d.id(), out);
        }
        if (t instanceof ArrayOf a) {
            JavaType component = substitute(a.component(), args, bounds);
            return component == null ? null : new ArrayOf(component);
        }
        return t;
    }
}
