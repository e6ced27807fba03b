/*
 * Reports calls inside an instance method to another instance method of the same declaring class,
 * made with no receiver or through an unqualified `this`, when the callee's `@Transactional`
 * settings differ from what the caller already runs under. `extract` walks one method body and
 * records each hit as a TRANSACTION_SELF fact via `LifecycleExtractor.add`. `boundaryChanges`
 * decides whether a call is reported, using the caller's own annotation or else its class's.
 * `usesAspectJ` is a separate whole-unit check for `@EnableTransactionManagement` in ASPECTJ mode.
 */
package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.LifecycleFact;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IMemberValuePairBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.TypeDeclarationStatement;

/**
 * Finds self-invocations that bypass Spring's transactional proxy.
 */
final class TransactionPatternExtractor {

    /**
     * Matches by qualified type name and returns the first hit, or null when the array has none.
     */
    private static IAnnotationBinding transactional(IAnnotationBinding[] annotations) {
        return Arrays.stream(annotations)
                .filter(a -> "org.springframework.transaction.annotation.Transactional"
                        .equals(JdtTypes.qualified(a.getAnnotationType())))
                .findFirst().orElse(null);
    }

    static boolean usesAspectJ(CompilationUnit unit) {
        // A one-element array, so the anonymous visitor can write the result it returns.
        final boolean[] aspectj = {false};
        unit.accept(new ASTVisitor() {
            @Override
            public boolean visit(NormalAnnotation annotation) {
                if ("org.springframework.transaction.annotation.EnableTransactionManagement"
                        .equals(JdtTypes.qualified(annotation.resolveTypeBinding()))) {
                    for (Object v : annotation.values()) {
                        MemberValuePair pair = (MemberValuePair) v;
                        // The value is compared as source text, so both `AdviceMode.ASPECTJ` and a
                        // statically imported `ASPECTJ` match.
                        if (pair.getName().getIdentifier().equals("mode")
                                && pair.getValue().toString().endsWith("ASPECTJ")) {
                            aspectj[0] = true;
                        }
                    }
                }
                // After a match, returning false only skips that annotation's children; the rest
                // of the unit is still visited.
                return !aspectj[0];
            }
        });
        return aspectj[0];
    }

    static void extract(FactExtractor fx, List<LifecycleFact> facts, MethodDeclaration method) {
        // Only instance methods with a resolved binding are examined, because the declaring-class
        // comparison below needs the caller's binding.
        if (method.isConstructor() || Modifier.isStatic(method.getModifiers())) return;
        IMethodBinding caller = method.resolveBinding();
        if (caller == null) return;
        method.getBody().accept(new ASTVisitor() {
            // Returning false here and in the next two visits keeps calls inside lambdas,
            // anonymous classes and local types from being reported against this method.
            @Override public boolean visit(LambdaExpression e) {
                return false;
            }

            @Override public boolean visit(AnonymousClassDeclaration e) {
                return false;
            }

            @Override public boolean visit(TypeDeclarationStatement e) {
                return false;
            }

            @Override public boolean visit(MethodInvocation call) {
                IMethodBinding target = call.resolveMethodBinding();
                Expression receiver = call.getExpression();
                // A qualified `Outer.this` is not a self-call; an implicit receiver that reaches
                // an enclosing class is filtered out by the declaring-class check.
                boolean self = receiver == null || receiver instanceof ThisExpression t
                        && t.getQualifier() == null;
                // Both methods must have the same declaring class, so a call to an inherited
                // method declared in a superclass is not reported.
                if (self && target != null && !target.isRecovered() && !Modifier.isStatic(target.getModifiers())
                        && caller.getDeclaringClass().isEqualTo(target.getDeclaringClass())
                        && boundaryChanges(caller, target)) {
                    LifecycleExtractor.add(fx,facts,
                            method, call, "TRANSACTION_SELF", target.getName(),
                            "Self-invocation bypasses the Spring transactional proxy");
                }
                // Returning true descends into arguments, so a nested self-call such as `a(b())`
                // is checked as well.
                return true;
            }
        });
    }

    private static boolean boundaryChanges(IMethodBinding caller, IMethodBinding target) {
        IAnnotationBinding inner = transactional(target.getAnnotations());
        if (inner == null)
            return false;
        IAnnotationBinding outer = transactional(caller.getAnnotations());
        if (outer == null)
            outer = transactional(caller.getDeclaringClass().getAnnotations());
        if (outer == null) {
            // The caller is not transactional, so the callee's @Transactional is a boundary the
            // self-call skips.
            return true;
        }
        Map<String, String> innerValues = values(inner), outerValues = values(outer);
        // These propagation values start a new transaction or suspend or forbid the current one,
        // so the call is reported whatever the caller's settings are. A missing propagation is
        // treated as REQUIRED.
        if (Set.of("REQUIRES_NEW", "NESTED", "NOT_SUPPORTED", "NEVER")
                .contains(innerValues.getOrDefault("propagation", "REQUIRED")))
            return true;
        // Any difference is reported; for example `readOnly` of "true" on the callee against
        // "false" on the caller returns true.
        for (String attribute : List.of("readOnly", "isolation", "timeout", "timeoutString", "rollbackFor",
                "noRollbackFor")) {
            if (!Objects.equals(innerValues.get(attribute), outerValues.get(attribute)))
                return true;
        }
        return false;
    }

    private static Map<String, String> values(IAnnotationBinding annotation) {
        // JDT includes defaulted members in this list, so both sides are compared with their
        // implied defaults filled in.
        Map<String, String> values = new HashMap<>();
        for (IMemberValuePairBinding pair : annotation.getAllMemberValuePairs())
            values.put(pair.getName(), value(pair.getValue()));
        return values;
    }

    /**
     * Enum constants become their names, class literals their qualified names, and arrays a list
     * string such as "[java.lang.Exception]", so equal settings give equal strings.
     */
    private static String value(Object value) {
        if (value instanceof IVariableBinding variable)
            return variable.getName();
        if (value instanceof ITypeBinding type)
            return type.getQualifiedName();
        if (value instanceof Object[] array)
            return Arrays.stream(array).map(TransactionPatternExtractor::value).toList().toString();
        return String.valueOf(value);
    }

}
