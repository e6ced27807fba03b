package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.LifecycleFact;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;

/**
 * Object-lifecycle facts for one compilation unit's methods, delegating to the
 * three lifecycle-domain sub-extractors (collection / concurrency / transaction).
 * Runs only when bindings are available.
 */
final class LifecycleExtractor {

    private LifecycleExtractor() {
    }

    /** All lifecycle facts in {@code cu}, or an empty list when bindings are unavailable. */
    static List<LifecycleFact> extract(final FactExtractor fx, final CompilationUnit cu,
            final boolean bindings) {
        if (!bindings) {
            return List.of();
        }
        final List<LifecycleFact> facts = new ArrayList<>();
        // Computed once per unit, so when the unit uses AspectJ, transaction facts are skipped for
        // every method in it.
        final boolean aspectj = TransactionPatternExtractor.usesAspectJ(cu);
        cu.accept(new ASTVisitor() {
            @Override public boolean visit(final MethodDeclaration method) {
                // Abstract, interface and native methods have no body, so there is nothing to
                // scan.
                if (method.getBody() != null) {
                    new CollectionLifecycleExtractor(fx, facts, method).extract();
                    new ConcurrencyPatternExtractor(fx, facts, method).extract();
                    if (!aspectj) {
                        TransactionPatternExtractor.extract(fx, facts, method);
                    }
                }
                // Returning true also descends into local and anonymous classes, so their methods
                // are visited as methods of their own.
                return true;
            }
        });
        // The caller gets an unmodifiable copy; an unbound unit gets an empty list.
        return List.copyOf(facts);
    }

    /**
     * The variable a lifecycle call acts on, bound to its declaration so every use
     * in the method shares one identity, or {@code null} when unbound / not a
     * name or field access.
     */
    static IVariableBinding variable(final Expression expression) {
        if (expression == null) {
            return null;
        }
        var e = SymbolResolver.stripParentheses(expression);
        IBinding b = e instanceof Name n ? n.resolveBinding()
                : e instanceof FieldAccess f ? f.resolveFieldBinding() : null;
        return b instanceof IVariableBinding v ? v.getVariableDeclaration() : null;
    }

    /** {@code true} iff {@code binding} is resolved and is (or extends/implements) the named type. */
    static boolean type(final ITypeBinding binding, final String name) {
        // Recovered bindings are placeholders for unresolved types and never count as a match.
        return binding != null && !binding.isRecovered() && JdtTypes.isA(binding, name);
    }

    /** {@code true} iff {@code call} resolves to a method declared on the named type. */
    static boolean api(final MethodInvocation call, final String type) {
        IMethodBinding b = call.resolveMethodBinding();
        return b != null && !b.isRecovered() && type(b.getDeclaringClass(), type);
    }

    /**
     * Records one fact at node at within method. The fact is dropped when the method has no member
     * signature, so every stored fact names its member.
     */
    static void add(final FactExtractor fx, final List<LifecycleFact> facts,
            final MethodDeclaration method, final ASTNode at, final String kind,
            final String subject, final String detail) {
        String member = fx.memberSignatureOf(method);
        if (member != null) {
            facts.add(new LifecycleFact(kind, member, fx.range(at), fx.range(method),
                    subject, detail));
        }
    }

}
