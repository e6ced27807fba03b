package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.EmptyCatchFact;
import io.lorlato.analysis.java.facts.EqualsOverloadFact;
import io.lorlato.analysis.java.facts.FinallyJumpFact;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BreakStatement;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.ContinueStatement;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.LabeledStatement;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.ThrowStatement;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclarationStatement;
import org.eclipse.jdt.core.dom.UnionType;
import org.eclipse.jdt.core.dom.WhileStatement;

/** Collects the error-handling fact families: empty catch blocks, equals overloads that do not
 *  override Object.equals, and jumps that leave a finally block. Each fact is keyed to its
 *  enclosing member and carries its file range.
 *
 *  <p>The extractor only collects; it does not filter or rank the findings. */
final class ExceptionPatternExtractor {

    private final FactExtractor fx;
    private final boolean bindings;
    private final java.util.function.BiPredicate<Integer, Integer> comments;

    final List<EmptyCatchFact> emptyCatches = new ArrayList<>();
    final List<EqualsOverloadFact> equalsOverloads = new ArrayList<>();
    final List<FinallyJumpFact> finallyJumps = new ArrayList<>();

    /** @param bindings whether resolved type bindings are available
     *  @param comments whether a [start,end) range holds a comment */
    ExceptionPatternExtractor(FactExtractor fx, boolean bindings, java.util.function.BiPredicate<Integer, Integer> comments) {
        this.fx = fx;
        this.bindings = bindings;
        this.comments = comments;
    }

    /** A catch with an empty body and no comment inside: the error vanishes. */
    void emptyCatch(CatchClause cc) {
        Block body = cc.getBody();
        // The range covers the whole block, braces included, so any comment between them marks the
        // empty catch as deliberate and no fact is recorded.
        if (!body.statements().isEmpty() || comments.test(body.getStartPosition(),
                body.getStartPosition() + body.getLength())) {
            return;
        }
        String member = fx.memberSignatureOf(cc);
        if (member == null) {
            return; // no member to anchor the finding
        }
        List<String> types = new ArrayList<>();
        Type t = cc.getException().getType();
        // A multi-catch records each alternative separately, so catch (A | B e) yields ["A", "B"].
        if (t instanceof UnionType union) {
            for (Object u : union.types()) {
                types.add(PatternExtractor.typeText((Type) u));
            }
        } else {
            types.add(PatternExtractor.typeText(t));
        }
        // A try whose body does nothing BUT close a resource is cleanup: a failure we can neither
        // use nor recover from.
        boolean closeOnly = false;
        // Only a try with no resources and exactly one call statement in its body counts as
        // cleanup.
        if (cc.getParent() instanceof TryStatement ts
                && ts.resources().isEmpty() && ts.getBody().statements().size() == 1
                && ts.getBody().statements().get(0) instanceof ExpressionStatement es
                && es.getExpression() instanceof MethodInvocation mi) {
            String name = mi.getName().getIdentifier();
            // && binds tighter than ||, so close must take no arguments, while any closeQuietly...
            // name matches whatever its arguments.
            closeOnly = name.equals("close") && mi.arguments().isEmpty()
                    || name.startsWith("closeQuietly"); // closeQuietly helpers: designed to swallow
        }
        emptyCatches.add(new EmptyCatchFact(member, fx.range(cc), types,
                cc.getException().getName().getIdentifier(), closeOnly, fx.range(body)));
    }

    /** {@code boolean equals(T x)} that is not an override: Object.equals stays in place, so callers
     *  going through Object still get the inherited comparison. With usable bindings the parameter
     *  must be related to the enclosing type and no supertype may declare the overridden method;
     *  otherwise the parameter type must be named after the enclosing type. */
    void equalsOverload(MethodDeclaration md, String member) {
        // The return type is compared as text, so only primitive boolean qualifies, not Boolean.
        // Methods without a body are skipped.
        if (md.isConstructor() || Modifier.isStatic(md.getModifiers()) || md.getBody() == null
                || md.parameters().size() != 1 || md.getReturnType2() == null
                || !"boolean".equals(md.getReturnType2().toString())) {
            return;
        }
        final AbstractTypeDeclaration td = PatternExtractor.enclosingType(md) instanceof AbstractTypeDeclaration a ? a : null;
        if (td == null || (td instanceof TypeDeclaration t && t.isInterface())) {
            return; // interfaces are skipped
        }
        SingleVariableDeclaration parameter = (SingleVariableDeclaration) md.parameters().get(0);
        String type = null;
        if (bindings) {
            IVariableBinding pb = parameter.resolveBinding();
            IMethodBinding mb = md.resolveBinding();
            ITypeBinding self = td.resolveBinding();
            // Broken bindings: the text fallback below still catches the common shape.
            if (pb != null && !pb.getType().isRecovered() && mb != null && self != null) {
                ITypeBinding p = pb.getType();
                String q = PatternExtractor.qualified(p);
                String selfName = PatternExtractor.qualified(self);
                // Type variables and primitives never fire.
                if (p.isTypeVariable() || p.isPrimitive() || q == null || selfName == null
                        // Either side has to be a subtype of the other.
                        || (!PatternExtractor.subtypeOf(self, q) && !PatternExtractor.subtypeOf(p, selfName))) {
                    return;
                }
                // A matching method declared in any supertype makes this an override.
                if (overridesInherited(mb)) {
                    return;
                }
                type = q;
            }
        }
        if (type == null) {
            // No usable bindings: the parameter type must be named after the enclosing type.
            type = PatternExtractor.typeText(parameter.getType());
            // Everything from the first '<' is cut before comparing simple names, so "Box<T>" is
            // compared as "Box".
            if (!PatternExtractor.simple(type.replaceAll("<.*", "")).equals(td.getName().getIdentifier())) {
                return; // not named after the enclosing type: assume it is a real override
            }
        }
        // An Object parameter is the real equals. A varargs parameter or a C-style array
        // declarator such as Box b[] is not reported.
        if (type.equals("java.lang.Object") || type.equals("Object") || parameter.isVarargs()
                || parameter.getExtraDimensions() > 0) {
            return;
        }
        boolean equalsObject = false;
        // Only methods declared directly in this type are checked for equals(Object), and the
        // parameter is matched by text, as Object or java.lang.Object.
        for (Object d : td.bodyDeclarations()) {
            if (d instanceof MethodDeclaration other && other != md
                    && other.getName().getIdentifier().equals("equals")
                    && other.parameters().size() == 1
                    && PatternExtractor.typeText(((SingleVariableDeclaration) other.parameters().get(0))
                            .getType()).matches("(java\\.lang\\.)?Object")) {
                equalsObject = true;
            }
        }
        // The declaring type is the member signature's part before '#', else the simple type name.
        String declaring = member.indexOf('#') > 0 ? member.substring(0, member.indexOf('#'))
                : td.getName().getIdentifier();
        equalsOverloads.add(new EqualsOverloadFact(member, declaring, type,
                fx.range(md.getName()), equalsObject));
    }

    /** Does the method override one declared in any superclass or interface? The hierarchy is walked
     *  breadth-first and the walk stops after 50 distinct supertypes, so invalid code cannot keep it
     *  going. */
    private static boolean overridesInherited(IMethodBinding mb) {
        ITypeBinding declaring = mb.getDeclaringClass();
        Deque<ITypeBinding> todo = new ArrayDeque<>();
        // The walk starts at the direct supertypes, so the method is never compared with its own
        // declaration.
        if (declaring.getSuperclass() != null) todo.add(declaring.getSuperclass());
        todo.addAll(List.of(declaring.getInterfaces()));
        Set<String> visited = new HashSet<>();
        // At most 50 distinct qualified names are examined. Repeated supertypes, as in diamond
        // interface graphs, are skipped by the visited set. A type without a qualified name is
        // skipped, and its supertypes are never queued.
        while (!todo.isEmpty() && visited.size() < 50) {
            ITypeBinding t = todo.poll();
            String q = PatternExtractor.qualified(t);
            if (q == null || !visited.add(q)) {
                continue;
            }
            for (IMethodBinding m : t.getDeclaredMethods()) {
                if (mb.overrides(m)) {
                    return true;
                }
            }
            if (t.getSuperclass() != null) todo.add(t.getSuperclass());
            todo.addAll(List.of(t.getInterfaces()));
        }
        return false;
    }

    /** return, throw, break or continue leaving a finally block discards whatever was propagating. */
    void finallyJumps(TryStatement ts) {
        // The finally block must be present; this is only meaningful for a try that has one.
        Block fin = ts.getFinally();
        List<Statement> jumps = new ArrayList<>();
        fin.accept(new ASTVisitor() {
            // Jumps inside lambdas and local or anonymous class bodies leave only that body, not
            // the finally.
            @Override public boolean visit(LambdaExpression node) { return false; }
            @Override public boolean visit(AnonymousClassDeclaration node) { return false; }
            @Override public boolean visit(TypeDeclarationStatement node) { return false; }
            @Override public boolean visit(TryStatement node) {
                // a nested try: visit its resources, body and catches, but not its own finally
                for (Object r : node.resources()) ((ASTNode) r).accept(this);
                node.getBody().accept(this);
                for (Object c : node.catchClauses()) ((ASTNode) c).accept(this);
                return false;
            }
            @Override
            public boolean visit(ReturnStatement node) {
                // A return always leaves the finally, even from inside a nested catch.
                jumps.add(node);
                return false;
            }

            @Override
            public boolean visit(ThrowStatement node) {
                if (!caughtWithin(node, fin)) {
                    jumps.add(node);
                }
                return false;
            }

            @Override
            public boolean visit(BreakStatement node) {
                if (targetOutside(node, node.getLabel(), fin, true)) jumps.add(node);
                return false;
            }

            @Override
            public boolean visit(ContinueStatement node) {
                if (targetOutside(node, node.getLabel(), fin, false)) jumps.add(node);
                return false;
            }
        });
        if (jumps.isEmpty()) {
            return;
        }
        String member = fx.memberSignatureOf(ts);
        if (member == null) {
            return;
        }
        // The flag is an array so the anonymous visitor can write to it. One addSuppressed call
        // anywhere in the block marks every jump found.
        boolean[] suppressed = {false};
        fin.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodInvocation node) {
                suppressed[0] |= node.getName().getIdentifier().equals("addSuppressed");
                // Once the flag is set, the visitor stops descending into further invocations.
                return !suppressed[0];
            }
        });
        for (Statement j : jumps) {
            String kind = j instanceof ReturnStatement ? "RETURN"
                    : j instanceof ThrowStatement ? "THROW"
                    : j instanceof BreakStatement ? "BREAK" : "CONTINUE";
            // Whether the jump sits inside a catch, and whether a branch or loop outside any catch
            // guards it.
            boolean inCatch = false;
            boolean conditional = false;
            // The walk stops at the finally block, so branches or loops around the whole try never
            // count.
            for (ASTNode p = j.getParent(); p != null && p != fin; p = p.getParent()) {
                inCatch |= p instanceof CatchClause;
                // Walking outward, once a catch is passed, outer branches and loops are ignored.
                // Only those between the jump and its innermost catch set conditional.
                conditional |= !inCatch && (p instanceof IfStatement || p instanceof SwitchStatement
                        || p instanceof ForStatement || p instanceof EnhancedForStatement
                        || p instanceof WhileStatement || p instanceof DoStatement);
            }
            finallyJumps.add(new FinallyJumpFact(member, kind, fx.range(j), fx.range(fin),
                    inCatch, conditional, suppressed[0]));
        }
    }

    /** Is there a catch between the throw and the finally, on a try whose body holds the throw, that
     *  can receive this type? The check is NOT by mere existence of a catch: {@code try { throw new
     *  IOException(); } catch (IllegalStateException e) {}} does not receive it, and the throw still
     *  leaves the finally. Without a usable binding for the thrown type any catch counts. */
    private boolean caughtWithin(ThrowStatement t, Block fin) {
        ITypeBinding thrown = bindings ? t.getExpression().resolveTypeBinding() : null;
        ASTNode o = t;
        for (ASTNode p = t.getParent(); p != null && p != fin; p = p.getParent()) {
            // The try must hold the throw in its body, with o as the child just left. A throw in a
            // catch or in a nested finally is not received by that try's catches.
            if (p instanceof TryStatement ts && ts.getBody() == o && !ts.catchClauses().isEmpty()) {
                if (thrown == null || thrown.isRecovered()) {
                    return true; // without information we must not invent a finding here
                }
                for (Object c : ts.catchClauses()) {
                    Type type = ((CatchClause) c).getException().getType();
                    List<?> types = type instanceof UnionType u ? u.types() : List.of(type);
                    for (Object ct : types) {
                        ITypeBinding cb = ((Type) ct).resolveBinding();
                        // An unresolvable catch type counts as receiving the throw. For example, a
                        // thrown IOException is received by catch (Exception e).
                        if (cb == null || cb.isRecovered() || thrown.isSubTypeCompatible(cb)) {
                            return true;
                        }
                    }
                }
            }
            o = p;
        }
        return false;
    }

    /** Whether a break/continue targets a statement outside the finally block. A matching label, or
     *  for an unlabeled jump an enclosing loop (or switch, for break), inside the block keeps it in. */
    private static boolean targetOutside(Statement s, SimpleName label, Block fin, boolean isBreak) {
        for (ASTNode p = s.getParent(); p != null && p != fin; p = p.getParent()) {
            if (label != null) {
                // With a label, only a labeled statement of that name stops the walk. break outer
                // inside a loop in the finally still leaves it when outer is outside.
                if (p instanceof LabeledStatement ls && ls.getLabel().getIdentifier().equals(label.getIdentifier())) {
                    return false;
                }
            } else if (p instanceof ForStatement || p instanceof WhileStatement || p instanceof DoStatement
                    || p instanceof EnhancedForStatement
                    || (isBreak && p instanceof org.eclipse.jdt.core.dom.SwitchStatement)) {
                return false;
            }
        }
        // Reaching the finally without finding the target means the jump leaves it.
        return true;
    }

}
