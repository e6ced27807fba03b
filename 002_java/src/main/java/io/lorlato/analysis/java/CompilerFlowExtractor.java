/*
 * Turns the JDT compiler's resource-leak, null-variable, null-unboxing and
 * unlikely-collection-argument problems for one compilation unit into CompilerProblemFact records.
 * extract maps each problem id through KINDS, finds the AST node at the problem's clamped range,
 * and drops problems that fall outside any member. For each kept problem it works out a subject
 * expression and an origin expression. The origin is either the initializer of the subject's
 * declaration or the receiver of the enclosing call. For resource problems it also scans the
 * enclosing member for an excuse. Declarations are found by walking the syntax tree in
 * localDeclaration, not through bindings.
 */
package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.CompilerProblemFact;
import io.lorlato.analysis.java.facts.CompilerProblemKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import javax.lang.model.SourceVersion;

import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.NodeFinder;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.VariableDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * Compiler-owned patterns: the resource, null and collection-argument problems that
 * {@link JdtAnalyzer#compilerOptions} switches on, read from the unit's JDT problems. Runs only
 * when bindings are available, since the compiler's flow analysis needs them.
 */
final class CompilerFlowExtractor {

    /**
     * extract drops any problem whose id is not a key here. Map.of rejects duplicate keys, so each
     * id maps to exactly one kind. Resource kinds are recognised later by their RESOURCE_ name
     * prefix, so a new resource kind must keep that prefix.
     */
    private static final Map<Integer, CompilerProblemKind> KINDS = Map.of(
            IProblem.UnclosedCloseable, CompilerProblemKind.RESOURCE_NEVER_CLOSED,
            IProblem.UnclosedCloseableAtExit, CompilerProblemKind.RESOURCE_NOT_CLOSED_AT_EXIT,
            IProblem.PotentiallyUnclosedCloseable, CompilerProblemKind.RESOURCE_MAY_NOT_BE_CLOSED,
            IProblem.PotentiallyUnclosedCloseableAtExit, CompilerProblemKind.RESOURCE_MAY_NOT_BE_CLOSED_AT_EXIT,
            IProblem.NullLocalVariableReference, CompilerProblemKind.NULL_VARIABLE,
            IProblem.NullUnboxing, CompilerProblemKind.NULL_UNBOXING,
            IProblem.UnlikelyCollectionMethodArgumentType, CompilerProblemKind.UNLIKELY_ARGUMENT);

    private final FactExtractor fx;
    private final CompilationUnit cu;
    /**
     * When false, extract returns an empty list without looking at any problem.
     */
    private final boolean bindings;
    /**
     * Applied to the subject and origin expressions to fill the fact's type-name fields; what it
     * returns is up to the caller.
     */
    private final Function<Expression, String> typeName;

    CompilerFlowExtractor(FactExtractor fx, CompilationUnit cu, boolean bindings,
                          Function<Expression, String> typeName) {
        this.fx = fx;
        this.cu = cu;
        this.bindings = bindings;
        this.typeName = typeName;
    }

    /** One fact per kept problem, in the order of {@link FactExtractor#jdtProblems()}. */
    List<CompilerProblemFact> extract() {
        List<CompilerProblemFact> out = new ArrayList<>();
        if (!bindings) {
            return out;
        }
        // Used to clamp problem ranges, so a stale or out-of-range problem cannot index past the
        // text.
        int length = fx.sourceText().length();
        for (IProblem p : fx.jdtProblems()) {
            CompilerProblemKind kind = KINDS.get(p.getID());
            if (kind == null) {
                continue;
            }
            // JDT ends are inclusive, hence the +1; the range is clamped as FactExtractor.problems
            // clamps it.
            int start = Math.min(Math.max(0, p.getSourceStart()), length);
            // Example: with text length 50, start 10 and end 14 become the range 10 to 15, a
            // length of 5. A negative start becomes 0, and end is never below start, so the length
            // passed on is never negative.
            int end = Math.min(Math.max(start, p.getSourceEnd() + 1), length);
            // NodeFinder.perform gives the node the range covers or, failing that, the node
            // covering it.
            ASTNode node = NodeFinder.perform(cu, start, end - start);
            String member = node == null ? null : fx.memberSignatureOf(node);
            // A problem whose node has no enclosing member signature produces no fact.
            if (member == null) {
                continue;
            }
            boolean resource = kind.name().startsWith("RESOURCE_");
            // Only resource and null-variable problems treat the subject as a named variable. Null
            // unboxing and unlikely-argument problems take the expression at the range.
            Expression subjectNode = subject(node, p, resource || kind == CompilerProblemKind.NULL_VARIABLE);
            // The subject text falls back from the bare identifier to the subject's source, and
            // then to the whole node's source when no subject was found.
            String subject = subjectNode instanceof SimpleName n ? n.getIdentifier()
                    : subjectNode != null ? fx.text(subjectNode) : fx.text(node);
            Expression origin = null;
            if (kind == CompilerProblemKind.UNLIKELY_ARGUMENT) {
                // The collection the call is made on.
                for (ASTNode a = node; a != null; a = a.getParent()) {
                    // The nearest enclosing invocation wins. Its receiver is null for an
                    // unqualified call, which leaves origin null.
                    if (a instanceof MethodInvocation mi) {
                        origin = mi.getExpression();
                        break;
                    }
                }
            } else if (subjectNode instanceof SimpleName n) {
                // A declaring name is its own declaration; any other name is looked up in scope.
                VariableDeclaration d = n.getParent() instanceof VariableDeclaration v && v.getName() == n
                        ? v : localDeclaration(node, n.getIdentifier(), start);
                // Parameters, catch variables and declarations without an initializer give no
                // origin.
                origin = d == null ? null : d.getInitializer();
            }
            out.add(new CompilerProblemFact(member, kind, p.getID(), p.getMessage(),
                    fx.range(start, end), subject,
                    subjectNode == null ? null : typeName.apply(subjectNode),
                    origin == null ? null : shorten(fx.text(origin), 120),
                    origin == null ? null : typeName.apply(origin),
                    resource && subjectNode instanceof SimpleName n ? excuse(node, n.getIdentifier()) : null));
        }
        return out;
    }

    /**
     * The expression a problem is about: for a variable-naming problem the variable's name, taken
     * from the node or, at an exit, from the declaration of the variable the problem names;
     * otherwise the expression at the problem's range.
     */
    private static Expression subject(ASTNode node, IProblem p, boolean variable) {
        // A declaration node, such as a resource fragment, yields its declared name.
        if (node instanceof VariableDeclaration d) {
            return d.getName();
        }
        boolean named = variable && named(p);
        if (node instanceof SimpleName || node instanceof Expression && !named) {
            return (Expression) node;
        }
        // Reached when the node is not a name and is either a non-expression or a named variable
        // problem; the problem's first argument is then looked up as a variable in scope at the
        // node's start. A non-expression without a usable name gives null.
        VariableDeclaration d = named ? localDeclaration(node, p.getArguments()[0], node.getStartPosition()) : null;
        return d == null ? null : d.getName();
    }

    private static boolean named(IProblem p) {
        String[] args = p.getArguments();
        // Requires the first argument to be a syntactically valid simple name before it is used
        // for a scope lookup.
        return args != null && args.length > 0 && SourceVersion.isIdentifier(args[0]);
    }

    /**
     * A reason the report may not hold: the resource is returned, or passed on to a method or
     * constructor that may close it. Null when the member shows neither.
     */
    private static String excuse(ASTNode at, String name) {
        ASTNode member = at;
        // Climbs to the nearest method, field, initializer or type declaration; the scan below
        // covers all of that declaration.
        while (member != null && !(member instanceof BodyDeclaration)) {
            member = member.getParent();
        }
        if (member == null) {
            return null;
        }
        // A one-element array so the anonymous visitor can record its result.
        String[] out = {null};
        member.accept(new ASTVisitor() {
            @Override
            public boolean visit(SimpleName n) {
                // Matches by identifier alone; the first qualifying occurrence in traversal order
                // decides the excuse.
                if (out[0] == null && n.getIdentifier().equals(name)) {
                    ASTNode p = n.getParent();
                    if (p instanceof ReturnStatement) {
                        out[0] = "returned";
                    } else if (p instanceof MethodInvocation mi && mi.arguments().contains(n)) {
                        out[0] = "passed to " + mi.getName().getIdentifier();
                    } else if (p instanceof ClassInstanceCreation c && c.arguments().contains(n)) {
                        out[0] = "passed to new " + c.getType();
                    }
                }
                return false;
            }
        });
        return out[0];
    }

    /** {@code text}, or its first {@code max - 1} characters plus "…" when it is longer. */
    static String shorten(String text, int max) {
        // Example: with max 120, a 130-character text becomes its first 119 characters plus the
        // ellipsis, 120 characters in all. When the text is longer, max must be at least 1 or
        // substring throws.
        return text.length() <= max ? text : text.substring(0, max - 1) + "\u2026";
    }

    /**
     * The local variable, for-initializer fragment or parameter named {@code name} that is in
     * scope at {@code offset}, walking outward from {@code at} by syntax alone; null when there is
     * none.
     */
    static VariableDeclaration localDeclaration(ASTNode at, String name, int offset) {
        ASTNode child = at;
        // child is always the node the walk just came from; the enhanced-for case needs it.
        for (ASTNode p = at.getParent(); p != null; child = p, p = p.getParent()) {
            // The walk stops at a type boundary, so fields and the locals of an enclosing method
            // are never returned.
            if (p instanceof AbstractTypeDeclaration || p instanceof AnonymousClassDeclaration) return null;
            if (p instanceof Block block) {
                for (Object o : block.statements()) {
                    Statement s = (Statement) o;
                    // Statements are in source order, and any statement not ended before the
                    // offset is not yet in scope. That includes the use's own statement, so
                    // `int x = x;` does not find itself.
                    if (s.getStartPosition() + s.getLength() > offset) break;
                    VariableDeclaration d = declaredIn(s, name);
                    if (d != null) return d;
                }
                continue;
            }
            // Statements in a switch share one scope, so the same ended-before-offset rule
            // applies.
            if (p instanceof SwitchStatement sw) {
                for (Object o : sw.statements()) {
                    Statement s = (Statement) o;
                    if (s.getStartPosition() + s.getLength() > offset) break;
                    VariableDeclaration d = declaredIn(s, name);
                    if (d != null) return d;
                }
                continue;
            }
            if (p instanceof ForStatement fs) {
                // Initializer variables are in scope in the condition, the updaters and the body,
                // so no offset check is made.
                for (Object o : fs.initializers()) {
                    if (o instanceof VariableDeclarationExpression vde) {
                        VariableDeclaration d = fragmentNamed(vde.fragments(), name);
                        if (d != null) return d;
                    }
                }
                continue;
            }
            if (p instanceof EnhancedForStatement efs) {
                // The loop variable is not in scope inside the iterated expression, so a walk up
                // from that expression skips it.
                if (efs.getParameter().getName().getIdentifier().equals(name)
                        && child != efs.getExpression())
                    return efs.getParameter();
                continue;
            }
            if (p instanceof CatchClause cc) {
                if (cc.getException().getName().getIdentifier().equals(name)) return cc.getException();
                continue;
            }
            if (p instanceof TryStatement ts) {
                // Resources that are plain expressions rather than declarations are skipped by the
                // instanceof check.
                for (Object o : ts.resources()) {
                    if (o instanceof VariableDeclarationExpression vde) {
                        VariableDeclaration d = fragmentNamed(vde.fragments(), name);
                        if (d != null) return d;
                    }
                }
                continue;
            }
            if (p instanceof LambdaExpression le) {
                for (Object o : le.parameters()) {
                    VariableDeclaration vd = (VariableDeclaration) o;
                    if (vd.getName().getIdentifier().equals(name)) return vd;
                }
                continue;
            }
            // Method and constructor parameters are the last scope looked at; the search ends here
            // whether or not a parameter matches.
            if (p instanceof MethodDeclaration md) {
                for (Object o : md.parameters()) {
                    SingleVariableDeclaration svd = (SingleVariableDeclaration) o;
                    if (svd.getName().getIdentifier().equals(name)) return svd;
                }
                return null;
            }
            // Field declarations and initializers end the search with no result.
            if (p instanceof BodyDeclaration) return null;
        }
        return null;
    }

    private static VariableDeclaration declaredIn(Statement s, String name) {
        // Only local variable declaration statements declare names; other statements, such as
        // local class declarations, yield null.
        if (s instanceof VariableDeclarationStatement vds)
            return fragmentNamed(vds.fragments(), name);
        return null;
    }

    private static VariableDeclaration fragmentNamed(List<?> fragments, String name) {
        for (Object f : fragments) {
            VariableDeclarationFragment frag = (VariableDeclarationFragment) f;
            if (frag.getName().getIdentifier().equals(name)) return frag;
        }
        return null;
    }

}
