/*
 * Walks one method body in execution order, tracking which local variables hold an Arrays.asList
 * result or a stream, and appends a LifecycleFact when a Collection mutator is called on such a
 * list or a second terminal operation reaches the same stream on one path. extract seeds the state
 * with stream-typed parameters, then statement follows control flow by copying State for each
 * branch and joining the copies afterwards. eval returns the Resource an expression yields, or
 * null when it is untracked. Ids come from the counter next, so every creation site gets a fresh
 * id each time it is evaluated.
 */
package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.LifecycleFact;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BreakStatement;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.ContinueStatement;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.LabeledStatement;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.SwitchCase;
import org.eclipse.jdt.core.dom.SwitchExpression;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.SynchronizedStatement;
import org.eclipse.jdt.core.dom.ThrowStatement;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.dom.WhileStatement;
import org.eclipse.jdt.core.dom.YieldStatement;

/** Local collection and single-use stream transitions. */
final class CollectionLifecycleExtractor {
    /**
     * Record equality compares both id and kind, and join and the conditional case rely on that
     * equality to decide whether two paths hold the same resource.
     */
    private record Resource(int id, boolean fixedList) {}

    /**
     * A name here is reported only when the call also resolves to the java.util.Collection API.
     */
    private static final Set<String> CHANGES = Set.of("add", "addAll", "remove", "removeAll", "retainAll", "clear", "removeIf");
    /**
     * iterator and spliterator count as consuming too, so calling either after count on the same
     * stream is reported.
     */
    private static final Set<String> TERMINAL = Set.of(
            "forEach", "forEachOrdered", "toArray", "reduce", "collect", "min", "max",
            "count", "anyMatch", "allMatch", "noneMatch", "findFirst", "findAny",
            "sum", "average", "summaryStatistics", "toList", "iterator", "spliterator");

    private final FactExtractor fx;
    private final List<LifecycleFact> facts;
    private final MethodDeclaration method;
    private int next;

    /**
     * aliases maps a variable's declaration binding to the resource it holds, and consumed holds
     * ids already used by a terminal operation on this path. alive turns false after return,
     * throw, break or continue, and statement then skips everything.
     */
    private static final class State {
        final Map<IVariableBinding, Resource> aliases = new HashMap<>();
        final Set<Integer> consumed = new HashSet<>();
        boolean alive = true;

        State copy() {
            State result = new State();
            result.aliases.putAll(aliases);
            result.consumed.addAll(consumed);
            result.alive = alive;
            return result;
        }

        /**
         * left and right must be objects other than this, because aliases and consumed are cleared
         * before being read; callers pass copies. A dead side is dropped whole. Otherwise an alias
         * survives only if both sides map it to an equal Resource, and consumed becomes the
         * intersection. So if only the then branch ran s.count(), a later s.count() is not
         * reported.
         */
        void join(State left, State right) {
            if (!left.alive && right.alive) {
                replace(right);
                return;
            }
            if (!right.alive && left.alive) {
                replace(left);
                return;
            }
            aliases.clear();
            left.aliases.forEach((k, v) -> {
                if (Objects.equals(v, right.aliases.get(k))) aliases.put(k, v);
            });
            consumed.clear();
            consumed.addAll(left.consumed);
            consumed.retainAll(right.consumed);
            alive = left.alive || right.alive;
        }

        void replace(State other) {
            aliases.clear();
            aliases.putAll(other.aliases);
            consumed.clear();
            consumed.addAll(other.consumed);
            alive = other.alive;
        }
    }

    CollectionLifecycleExtractor(FactExtractor fx, List<LifecycleFact> facts, MethodDeclaration method) {
        this.fx = fx;
        this.facts = facts;
        this.method = method;
    }

    void extract() {
        State state = new State();
        for (Object p : method.parameters()) {
            IVariableBinding v = ((SingleVariableDeclaration) p).resolveBinding();
            // Stream parameters get fresh non-list resources, so two terminal calls on a parameter
            // are reported like those on a local stream.
            if (v != null && LifecycleExtractor.type(v.getType(), "java.util.stream.BaseStream")) {
                state.aliases.put(v.getVariableDeclaration(), new Resource(next++, false));
            }
        }
        statement(method.getBody(), state);
    }

    private void statement(Statement node, State s) {
        // A null statement leaves the state as it is, so an if without else joins the then path
        // with the unchanged copy.
        if (node == null || !s.alive) return;
        if (node instanceof Block block) {
            for (Object item : block.statements()) statement((Statement) item, s);
        } else if (node instanceof VariableDeclarationStatement decl) {
            for (Object item : decl.fragments()) {
                VariableDeclarationFragment v = (VariableDeclarationFragment) item;
                assign(v.resolveBinding(), eval(v.getInitializer(), s), s);
            }
        } else if (node instanceof ExpressionStatement e) {
            eval(e.getExpression(), s);
        } else if (node instanceof IfStatement branch) {
            // The condition is evaluated once on s before copying, so its effects reach both
            // branches.
            eval(branch.getExpression(), s);
            State yes = s.copy();
            State no = s.copy();
            statement(branch.getThenStatement(), yes);
            statement(branch.getElseStatement(), no);
            s.join(yes, no);
        } else if (node instanceof ReturnStatement ret) {
            eval(ret.getExpression(), s);
            s.alive = false;
        } else if (node instanceof ThrowStatement thrown) {
            eval(thrown.getExpression(), s);
            s.alive = false;
        } else if (node instanceof TryStatement tried) {
            // Each catch body starts from the snapshot taken before the resources and try body,
            // since the exception may come before any of their effects. Each caught state is
            // joined in turn into s.
            State before = s.copy();
            for (Object resource : tried.resources()) eval((Expression) resource, s);
            statement(tried.getBody(), s);
            for (Object c : tried.catchClauses()) {
                State caught = before.copy();
                statement(((CatchClause) c).getBody(), caught);
                State body = s.copy();
                s.join(body, caught);
            }
            if (tried.getFinally() != null) {
                // The finally body runs on both normal and ended paths, so it is walked as live.
                // The path stays dead if it was dead before or if the finally itself ends.
                boolean alive = s.alive;
                s.alive = true;
                statement(tried.getFinally(), s);
                s.alive &= alive;
            }
        } else if (node instanceof SynchronizedStatement sync) {
            eval(sync.getExpression(), s);
            statement(sync.getBody(), s);
        } else if (node instanceof WhileStatement loop) {
            // The condition is evaluated once before the body, so its effects count on both the
            // skipped and the entered path.
            eval(loop.getExpression(), s);
            loop(loop.getBody(), s, List.of());
        } else if (node instanceof ForStatement loop) {
            for (Object e : loop.initializers()) eval((Expression) e, s);
            eval(loop.getExpression(), s);
            loop(loop.getBody(), s, loop.updaters());
        } else if (node instanceof EnhancedForStatement loop) {
            eval(loop.getExpression(), s);
            loop(loop.getBody(), s, List.of());
        } else if (node instanceof DoStatement loop) {
            // The body runs at least once and then the condition. A body that always ends keeps
            // the state from before it, as the other loops do.
            State once = s.copy();
            statement(loop.getBody(), once);
            if (once.alive) s.replace(once);
            eval(loop.getExpression(), s);
        } else if (node instanceof LabeledStatement label) {
            statement(label.getBody(), s);
        } else if (node instanceof BreakStatement || node instanceof ContinueStatement) {
            // Ending the path here means a loop's join keeps only the state from before the loop
            // and from bodies that run to the end.
            s.alive = false;
        } else if (node instanceof YieldStatement yield) {
            eval(yield.getExpression(), s);
        } else if (node instanceof SwitchStatement) {
            // The switch body is not walked. Every alias and consumed id is dropped, so no later
            // fact can depend on state from before the switch.
            s.aliases.clear();
            s.consumed.clear();
        }
    }

    /**
     * The body is analysed once and joined with the unchanged state, which covers zero and one
     * iteration. A reuse that only happens on a second iteration is not seen. A for loop's updaters
     * run after a body that completes.
     */
    private void loop(Statement body, State s, List<?> updaters) {
        State before = s.copy();
        State once = s.copy();
        statement(body, once);
        if (once.alive) for (Object e : updaters) eval((Expression) e, once);
        s.join(before, once);
    }

    private void assign(IVariableBinding v, Resource value, State s) {
        // Fields are never stored, so aliases only ever holds locals and parameters. Assigning an
        // untracked value removes the alias, so tracking stops after a reassignment.
        if (v == null || v.isField()) return;
        if (value == null) s.aliases.remove(v.getVariableDeclaration());
        else s.aliases.put(v.getVariableDeclaration(), value);
    }

    private Resource eval(Expression expression, State s) {
        if (expression == null) return null;
        Expression e = SymbolResolver.stripParentheses(expression);
        if (e instanceof CastExpression cast) return eval(cast.getExpression(), s);
        // Only locals and parameters can match, because assign and extract store no fields.
        if (e instanceof Name || e instanceof FieldAccess) return s.aliases.get(LifecycleExtractor.variable(e));
        if (e instanceof Assignment assignment) {
            // The value is returned as well as stored, so in a = b = s both a and b share s's
            // resource.
            Resource value = eval(assignment.getRightHandSide(), s);
            assign(LifecycleExtractor.variable(assignment.getLeftHandSide()), value, s);
            return value;
        }
        if (e instanceof ConditionalExpression conditional) {
            eval(conditional.getExpression(), s);
            State yes = s.copy();
            State no = s.copy();
            Resource a = eval(conditional.getThenExpression(), yes);
            Resource b = eval(conditional.getElseExpression(), no);
            s.join(yes, no);
            // A tracked result survives only when both arms yield an equal resource.
            return Objects.equals(a, b) ? a : null;
        }
        if (e instanceof VariableDeclarationExpression decl) {
            for (Object item : decl.fragments()) {
                VariableDeclarationFragment v = (VariableDeclarationFragment) item;
                assign(v.resolveBinding(), eval(v.getInitializer(), s), s);
            }
            return null;
        }
        if (e instanceof MethodInvocation call) {
            // The receiver is evaluated before the arguments, matching Java's evaluation order.
            Resource receiver = eval(call.getExpression(), s);
            for (Object arg : call.arguments()) eval((Expression) arg, s);
            String name = call.getName().getIdentifier();
            if (receiver != null && receiver.fixedList && CHANGES.contains(name)
                    && LifecycleExtractor.api(call, "java.util.Collection")) {
                LifecycleExtractor.add(fx, facts, method, call, "FIXED_LIST",
                        call.getExpression().toString(), "Arrays.asList has fixed size; "
                                + name + " may throw UnsupportedOperationException");
            }
            // consumed.add returns false when the id is already present. Trace: s = list.stream()
            // gets id 0, the first s.count() adds 0, and a second s.count() fails to add and is
            // reported. Because of the && order, add runs only for terminal BaseStream calls on
            // tracked streams.
            if (receiver != null && !receiver.fixedList && TERMINAL.contains(name)
                    && LifecycleExtractor.api(call, "java.util.stream.BaseStream") && !s.consumed.add(receiver.id)) {
                LifecycleExtractor.add(fx, facts, method, call, "STREAM_REUSE",
                        call.getExpression().toString(),
                        "A terminal operation already consumed this local stream on this path");
            }
            if (name.equals("asList") && LifecycleExtractor.api(call, "java.util.Arrays")) {
                // Each evaluation yields a new id, so two asList calls give two separate lists.
                return new Resource(next++, true);
            }
            if (LifecycleExtractor.type(call.resolveTypeBinding(), "java.util.stream.BaseStream")) {
                // A stream-returning call on a tracked stream keeps the receiver's resource, so t
                // = s.map(f) shares s's id and t.count() after s.count() is reported. Any other
                // stream-typed result, including stream() on a fixed list, gets a fresh id.
                return receiver != null && !receiver.fixedList ? receiver : new Resource(next++, false);
            }
            return null;
        }
        if (e instanceof ClassInstanceCreation creation) {
            // Arguments are evaluated for their effects, but the new object is never tracked.
            for (Object arg : creation.arguments()) eval((Expression) arg, s);
            return null;
        }
        if (e instanceof SwitchExpression choice) {
            eval(choice.getExpression(), s);
            // Each case starts from the state after the selector, and the cases are joined like
            // branches. The start is dead so that the first live case is taken whole.
            State before = s.copy();
            State arm = null;
            s.alive = false;
            for (Object item : choice.statements()) {
                if (item instanceof SwitchCase) {
                    if (arm != null) s.join(s.copy(), arm);
                    arm = before.copy();
                } else {
                    // Statements are walked on the current case's state; arm is set at the first
                    // SwitchCase, which precedes any statement.
                    statement((Statement) item, arm);
                }
            }
            if (arm != null) s.join(s.copy(), arm);
            return null;
        }
        // Lambda bodies are not walked, so uses inside them neither consume streams nor report
        // facts.
        if (e instanceof LambdaExpression) return null;
        // The right operand may not run, so its effects are joined with the state where it was
        // skipped.
        if (e instanceof InfixExpression infix && (infix.getOperator() == InfixExpression.Operator.CONDITIONAL_AND
                || infix.getOperator() == InfixExpression.Operator.CONDITIONAL_OR)) {
            eval(infix.getLeftOperand(), s);
            State skipped = s.copy();
            State taken = s.copy();
            eval(infix.getRightOperand(), taken);
            for (Object op : infix.extendedOperands()) eval((Expression) op, taken);
            s.join(skipped, taken);
            return null;
        }
        // Other expressions evaluate each direct child expression in source order through eval,
        // which handles any deeper nesting. Returning false stops the visitor from walking those
        // children a second time. Anonymous class bodies are skipped entirely.
        e.accept(new ASTVisitor() {
            @Override
            public boolean preVisit2(ASTNode node) {
                if (node == e) return true;
                if (node instanceof Expression child) {
                    CollectionLifecycleExtractor.this.eval(child, s);
                    return false;
                }
                return !(node instanceof AnonymousClassDeclaration);
            }
        });
        return null;
    }
}
