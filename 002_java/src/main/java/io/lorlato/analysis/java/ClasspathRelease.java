/*
 * Wraps a parser's compilation-unit resolver, found by reflection, in a dynamic proxy that
 * forwards every call unchanged. After any forwarded call whose arguments include a
 * FileASTRequestor, each classpath entry in a List argument gets its reset method invoked. The
 * static initializer looks up the field, entry class and method once. If any lookup fails or the
 * field's type is not an interface, install leaves the parser untouched and returns false. install
 * only wraps a resolver the parser already holds; a null field also returns false.
 */
package io.lorlato.analysis.java;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.FileASTRequestor;

/** Resets JDT classpath entries after each resolver call that takes a FileASTRequestor. */
final class ClasspathRelease {
    private static final Field UNIT_RESOLVER;
    private static final Class<?> ENTRY;
    private static final Method RESET;

    static {
        Field unitResolver = null;
        Class<?> entry = null;
        Method reset = null;
        try {
            Field field = ASTParser.class.getDeclaredField("unitResolver");
            Class<?> type = Class.forName(
                    "org.eclipse.jdt.internal.compiler.batch.FileSystem$Classpath",
                    false, ASTParser.class.getClassLoader());
            Method method = type.getMethod("reset");
            // Proxy.newProxyInstance can only implement interfaces, so the field is used only when
            // its declared type is one.
            if (field.getType().isInterface()) {
                field.setAccessible(true);
                unitResolver = field;
                entry = type;
                reset = method;
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            // Cleanup stays disabled when the JDT internals differ.
        }
        // The three values are set together or left null together, which is why install checks
        // only UNIT_RESOLVER before using ENTRY and RESET.
        UNIT_RESOLVER = unitResolver;
        ENTRY = entry;
        RESET = reset;
    }

    private ClasspathRelease() {}

    static boolean install(ASTParser parser) {
        if (UNIT_RESOLVER == null) {
            return false;
        }
        try {
            Object resolver = UNIT_RESOLVER.get(parser);
            if (resolver == null) {
                return false;
            }
            Class<?> type = UNIT_RESOLVER.getType();
            UNIT_RESOLVER.set(parser, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                    (proxy, method, args) -> {
                        try {
                            return method.invoke(resolver, args);
                        } catch (InvocationTargetException e) {
                            // Rethrowing the cause lets callers see the resolver's own exception
                            // rather than the reflection wrapper.
                            throw e.getCause();
                        } finally {
                            // Running in finally means the entries are reset whether the delegated
                            // call returned or threw.
                            if (args != null && Arrays.stream(args).anyMatch(FileASTRequestor.class::isInstance)) {
                                release(args);
                            }
                        }
                    }));
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Cleanup is skipped when the resolver cannot be wrapped.
            return false;
        }
    }

    private static void release(Object[] args) {
        for (Object arg : args) {
            if (arg instanceof List<?> entries) {
                for (Object entry : entries) {
                    if (ENTRY.isInstance(entry)) {
                        try {
                            // A failure is swallowed per entry, so the remaining entries are still
                            // reset.
                            RESET.invoke(entry);
                        } catch (ReflectiveOperationException | RuntimeException ignored) {
                            // Never make a completed parser task fail because cleanup could not finish.
                        }
                    }
                }
            }
        }
    }
}
