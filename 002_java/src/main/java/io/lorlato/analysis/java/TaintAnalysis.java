package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.OriginKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ArrayAccess;
import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.AssertStatement;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.InstanceofExpression;
import org.eclipse.jdt.core.dom.LabeledStatement;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.SuperFieldAccess;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.SwitchCase;
import org.eclipse.jdt.core.dom.SwitchExpression;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.SynchronizedStatement;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.ThrowStatement;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.TypeDeclarationStatement;
import org.eclipse.jdt.core.dom.VariableDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.dom.WhileStatement;
import org.eclipse.jdt.core.dom.YieldStatement;

/**
 * Flow-sensitive taint walk over a single member body.
 * <p>
 * {@link SecurityModels} decides which calls are sources, escapes or passthroughs; this class
 * carries taint through names, operators, assignments, branches and loops, and hands calls,
 * creations and returns to the extractor for the sink decisions. State is a map from local
 * variable to taint, joined with {@link Taint#union} at every merge point. Results are narrowed
 * by their resolved type: an inert type keeps only an inert form of the taint.
 */
final class TaintAnalysis {

    /** Recursion cap guarding against pathological input; any deeper subtree is treated as clean. */
    private static final int MAX_DEPTH = 250;

    /**
     * Loops nested up to this depth get a second pass over their body so that taint written late
     * in the body reaches earlier uses; deeper loops get a single pass.
     */
    private static final int MAX_LOOP_REPEAT_DEPTH = 3;

    /** Iterating API member names that run a function over elements of their receiver. */
    private static final Set<String> ITERATING = Set.of("forEach", "forEachOrdered", "forEachRemaining",
            "map", "mapToObj", "flatMap", "filter", "peek", "anyMatch", "allMatch", "noneMatch",
            "removeIf", "takeWhile", "dropWhile", "compute", "computeIfAbsent",
            "computeIfPresent", "merge");

    /** String builders appended in place. */
    private static final Set<String> BUILDERS = Set.of(
            "java.lang.AbstractStringBuilder", "java.lang.StringBuilder", "java.lang.StringBuffer",
            "java.io.StringWriter", "java.io.CharArrayWriter");
    private static final Set<String> BUILDER_APPENDS = Set.of(
            "append", "insert", "replace", "appendCodePoint", "write", "print", "println");

    /** Containers whose add/put calls join the added values into the container's taint. */
    private static final Set<String> CONTAINERS = Set.of(
            "java.util.Collection", "java.util.Map", "java.util.Dictionary");
    private static final Set<String> CONTAINER_ADDS = Set.of(
            "add", "addAll", "put", "putAll", "set", "offer", "push", "addElement",
            "insertElementAt", "setProperty", "putIfAbsent", "addFirst", "addLast",
            "offerFirst", "offerLast");

    /** Calls in a condition that validate their operands. */
    private static final Set<String> VALIDATING = Set.of(
            "matches", "find", "lookingAt", "startsWith", "contains", "containsKey", "containsValue",
            "equals", "equalsIgnoreCase",
            "isNumeric", "isNumericSpace", "isAlpha", "isAlphaSpace", "isAlphanumeric",
            "isAlphanumericSpace", "isAsciiPrintable", "isDigits", "isNumber",
            "isCreatable", "isParsable");
    /** Custom validator families, recognized by name shape. */
    private static final List<String> VALIDATING_PREFIXES = List.of(
            "isValid", "validate", "isSafe", "isAllowed", "isPermitted", "check",
            "verify", "isWhite", "isAllow", "isLegal", "isAcceptable");

    private final SecurityExtractor sx;
    final String member;
    final ASTNode declaration;
    /**
     * The state map is replaced, not just changed, at every branch and loop join, so no other
     * object should keep a reference to it.
     */
    private Map<IVariableBinding, Taint> state = new HashMap<>();
    private int depth;
    private int loopDepth;
    /** The taint yielded so far inside the block arms of the switch expression being walked. */
    private Taint yielded = Taint.NONE;

    TaintAnalysis(SecurityExtractor sx, String member, ASTNode declaration) {
        this.sx = sx;
        this.member = member;
        this.declaration = declaration;
    }

    void parameter(IVariableBinding p, Taint t) {
        if (p != null) {
            // Clean parameters are stored too, so that a lambda's in-place update of one flows
            // back. Keys are always declaration bindings, so one variable seen through different
            // binding instances maps to one entry.
            state.put(p.getVariableDeclaration(), t);
        }
    }

    Taint get(IVariableBinding v) {
        return v == null ? Taint.NONE : state.getOrDefault(v.getVariableDeclaration(), Taint.NONE);
    }

    void statement(Statement s) {
        if (s == null) {
            return;
        }
        if (s instanceof Block b) {
            for (Object o : b.statements()) {
                statement((Statement) o);
            }
        } else if (s instanceof ExpressionStatement es) {
            eval(es.getExpression());
        } else if (s instanceof VariableDeclarationStatement vds) {
            declare(vds.fragments());
        } else if (s instanceof IfStatement is) {
            eval(is.getExpression());
            validations(is.getExpression());
            // The then branch changes the current map and the else branch gets the copy. With no
            // else, statement(null) returns at once, so the join is the then-state with the entry
            // state.
            Map<IVariableBinding, Taint> before = new HashMap<>(state);
            statement(is.getThenStatement());
            Map<IVariableBinding, Taint> afterThen = state;
            state = before;
            statement(is.getElseStatement());
            state = merge(afterThen, state);
        } else if (s instanceof WhileStatement ws) {
            loop(() -> {
                eval(ws.getExpression());
                validations(ws.getExpression());
                statement(ws.getBody());
            });
        } else if (s instanceof DoStatement ds) {
            loop(() -> {
                statement(ds.getBody());
                eval(ds.getExpression());
            });
        } else if (s instanceof ForStatement fs) {
            // Initializers run once, outside the repeated passes.
            for (Object i : fs.initializers()) {
                eval((Expression) i);
            }
            loop(() -> {
                eval(fs.getExpression());
                // validations visits the condition without a null check, so a for with no
                // condition skips it; eval already returns NONE for null.
                if (fs.getExpression() != null) {
                    validations(fs.getExpression());
                }
                statement(fs.getBody());
                for (Object u : fs.updaters()) {
                    eval((Expression) u);
                }
            });
        } else if (s instanceof EnhancedForStatement efs) {
            // The iterated expression is evaluated once, before the loop, as Java does.
            Taint iterated = eval(efs.getExpression());
            IVariableBinding v = efs.getParameter().resolveBinding();
            loop(() -> {
                if (v != null) {
                    // The variable is rebound on each pass, so it always takes the iterated
                    // value's taint narrowed by its type, never a value left over from the body.
                    state.put(v.getVariableDeclaration(), typed(iterated, v.getType()));
                }
                statement(efs.getBody());
            });
        } else if (s instanceof TryStatement ts) {
            for (Object r : ts.resources()) {
                if (r instanceof VariableDeclarationExpression vde) {
                    declare(vde.fragments());
                } else {
                    eval((Expression) r);
                }
            }
            Map<IVariableBinding, Taint> before = new HashMap<>(state);
            statement(ts.getBody());
            Map<IVariableBinding, Taint> after = state;
            Map<IVariableBinding, Taint> anywhere = merge(before, after);
            for (Object c : ts.catchClauses()) {
                // Each handler starts from the join of the try body's entry and exit states, since
                // an exception can leave the body at any point. Handlers are joined into the
                // normal exit state, and finally is walked once on that result.
                state = new HashMap<>(anywhere);
                statement(((CatchClause) c).getBody());
                after = merge(after, state);
            }
            state = after;
            statement(ts.getFinally());
        } else if (s instanceof SwitchStatement sw) {
            eval(sw.getExpression());
            Map<IVariableBinding, Taint> before = new HashMap<>(state);
            for (Object o : sw.statements()) {
                if (o instanceof SwitchCase sc) {
                    // a label can be reached by a jump from the selector or by falling through,
                    // so it joins the preceding bodies with the incoming state
                    state = merge(state, before);
                    for (Object e : sc.expressions()) {
                        eval((Expression) e);
                    }
                } else {
                    statement((Statement) o);
                }
            }
            // the selector may match no case, so the incoming state also reaches the end
            state = merge(state, before);
        } else if (s instanceof SynchronizedStatement sy) {
            eval(sy.getExpression());
            statement(sy.getBody());
        } else if (s instanceof LabeledStatement ls) {
            statement(ls.getBody());
        } else if (s instanceof ReturnStatement rs) {
            Taint t = eval(rs.getExpression());
            // A bare return has nothing to report.
            if (rs.getExpression() != null) {
                sx.returned(this, rs, t);
            }
        } else if (s instanceof ThrowStatement ts) {
            eval(ts.getExpression());
        } else if (s instanceof YieldStatement y) {
            yielded = yielded.union(eval(y.getExpression()));
        } else if (s instanceof AssertStatement as) {
            eval(as.getExpression());
            validations(as.getExpression());
        } else if (s instanceof ConstructorInvocation ci) {
            for (Object a : ci.arguments()) {
                eval((Expression) a);
            }
        } else if (s instanceof SuperConstructorInvocation si) {
            for (Object a : si.arguments()) {
                eval((Expression) a);
            }
        } else if (s instanceof TypeDeclarationStatement) {
            // local type declarations are not walked here
        }
    }

    private void declare(List<?> fragments) {
        for (Object o : fragments) {
            VariableDeclarationFragment f = (VariableDeclarationFragment) o;
            Taint t = eval(f.getInitializer());
            IVariableBinding v = f.resolveBinding();
            if (v != null) {
                // the declared type bounds the value: an inert type cannot carry textual taint
                state.put(v.getVariableDeclaration(), typed(t, v.getType()));
            }
        }
    }

    /**
     * Walk a loop body once and join with the entry state; while the nesting depth is at most
     * {@link #MAX_LOOP_REPEAT_DEPTH}, walk it a second time and join again.
     */
    private void loop(Runnable body) {
        Map<IVariableBinding, Taint> before = new HashMap<>(state);
        loopDepth++;
        try {
            body.run();
            // Joining with the entry state models a loop that runs zero times.
            state = merge(before, state);
            // The first pass has already been joined with the entry state, so the second pass
            // starts from that join and sees values assigned late in the previous iteration.
            // loopDepth includes this loop, so three nested loops all repeat and the innermost
            // body runs 2×2×2 = 8 times; a fourth level runs once per outer pass.
            if (loopDepth <= MAX_LOOP_REPEAT_DEPTH) {
                body.run();
                state = merge(before, state);
            }
        } finally {
            // The counter is restored in finally so that a failure inside the body does not leave
            // later loops counted one level too deep.
            loopDepth--;
        }
    }

    private static Map<IVariableBinding, Taint> merge(Map<IVariableBinding, Taint> a,
                                                      Map<IVariableBinding, Taint> b) {
        // The identity check only short-cuts a join with itself. Any other call returns a new map
        // and leaves both inputs untouched.
        if (a == b) {
            return a;
        }
        Map<IVariableBinding, Taint> out = new HashMap<>(a);
        for (Map.Entry<IVariableBinding, Taint> e : b.entrySet()) {
            out.merge(e.getKey(), e.getValue(), Taint::union);
        }
        return out;
    }

    /**
     * Validation calls in a condition ({@code matches}, {@code startsWith}, {@code equals}, a
     * regex matcher, {@code isValid…}) flag the tracked locals among their receiver and arguments
     * as validated. {@code equals}/{@code equalsIgnoreCase} only count when one side is a
     * compile-time constant or a static final field.
     */
    private void validations(Expression condition) {
        // false skips Javadoc tags. Each visit returns true, so validating calls nested inside
        // arguments are visited too.
        condition.accept(new ASTVisitor(false) {
            @Override
            public boolean visit(MethodInvocation m) {
                String n = m.getName().getIdentifier();
                boolean validating = VALIDATING.contains(n)
                        || VALIDATING_PREFIXES.stream().anyMatch(n::startsWith);
                if (!validating) {
                    return true;
                }
                if ((n.equals("equals") || n.equals("equalsIgnoreCase"))
                        && m.arguments().size() == 1) {
                    // confinement needs an actual bound on one side of the equality
                    Expression other = (Expression) m.arguments().get(0);
                    // With no explicit receiver the call is on this, so only the argument can
                    // supply the constant.
                    if (!constant(other)
                            && (m.getExpression() == null || !constant(m.getExpression()))) {
                        return true;
                    }
                }
                List<Expression> candidates = new ArrayList<>();
                if (m.getExpression() != null) {
                    candidates.add(m.getExpression());
                }
                for (Object a : m.arguments()) {
                    candidates.add((Expression) a);
                }
                for (Expression c : candidates) {
                    Expression x = SymbolResolver.stripParentheses(c);
                    // For p.matcher(x).matches() the receiver candidate is the matcher call, so
                    // the value checked is its single argument x.
                    if (x instanceof MethodInvocation inner
                            && inner.getName().getIdentifier().equals("matcher")
                            && inner.arguments().size() == 1) {
                        x = SymbolResolver.stripParentheses(
                                (Expression) inner.arguments().get(0));
                    }
                    IVariableBinding v = local(x);
                    // Only locals already in the state are flagged, so a clean untracked local
                    // gets no entry. The flag is written before either branch of the condition is
                    // walked, so it holds in both branches.
                    if (v != null && state.containsKey(v)) {
                        state.put(v, state.get(v).flag(Taint.VALIDATED));
                    }
                }
                return true;
            }
        });
    }

    /** Whether an equality operand constrains the other side — a literal or a named constant. */
    private static boolean constant(Expression e) {
        Expression x = SymbolResolver.stripParentheses(e);
        // A static final field counts even when its initializer is not a compile-time constant,
        // because it cannot be reassigned.
        return x.resolveConstantExpressionValue() != null
                || x instanceof StringLiteral
                || (x instanceof Name n
                        && n.resolveBinding() instanceof IVariableBinding v
                        && v.isField() && Modifier.isFinal(v.getModifiers())
                        && Modifier.isStatic(v.getModifiers()));
    }

    /** The binding behind {@code x} when it is a bare local name, else {@code null}. */
    static IVariableBinding local(Expression e) {
        Expression x = SymbolResolver.stripParentheses(e);
        if (x instanceof SimpleName n
                && n.resolveBinding() instanceof IVariableBinding v && !v.isField()) {
            return v.getVariableDeclaration();
        }
        return null;
    }

    // ---------------------------------------------------------------- expressions

    Taint eval(Expression e) {
        if (e == null) {
            return Taint.NONE;
        }
        // The counter is incremented before the check and undone on both paths, so it always
        // equals the current nesting of eval calls.
        if (++depth > MAX_DEPTH) {
            depth--;
            return Taint.NONE;
        }
        try {
            return evaluate(e);
        } finally {
            depth--;
        }
    }

    private Taint evaluate(Expression e) {
        if (e instanceof ParenthesizedExpression p) {
            return eval(p.getExpression());
        }
        if (e instanceof Name n) {
            return name(n);
        }
        if (e instanceof MethodInvocation mi) {
            return call(mi);
        }
        if (e instanceof InfixExpression ie) {
            return infix(ie);
        }
        if (e instanceof Assignment a) {
            return assignment(a);
        }
        if (e instanceof ClassInstanceCreation cic) {
            return creation(cic);
        }
        if (e instanceof CastExpression c) {
            return typed(eval(c.getExpression()), c.getType().resolveBinding());
        }
        if (e instanceof ConditionalExpression c) {
            eval(c.getExpression());
            validations(c.getExpression());
            // The condition is walked only for its effects and validations. The result joins both
            // branches because either one may be chosen.
            return eval(c.getThenExpression()).union(eval(c.getElseExpression()));
        }
        if (e instanceof ArrayAccess aa) {
            // The index is walked for its effects only. The element takes the array's whole taint,
            // narrowed by the element type.
            eval(aa.getIndex());
            return typed(eval(aa.getArray()), aa.resolveTypeBinding());
        }
        if (e instanceof ArrayCreation ac) {
            for (Object d : ac.dimensions()) {
                eval((Expression) d);
            }
            // Dimension expressions cannot supply element values, so only an initializer
            // contributes taint.
            return ac.getInitializer() == null ? Taint.NONE : eval(ac.getInitializer());
        }
        if (e instanceof ArrayInitializer ai) {
            Taint t = Taint.NONE;
            for (Object x : ai.expressions()) {
                t = t.union(eval((Expression) x));
            }
            return t;
        }
        if (e instanceof FieldAccess fa) {
            // a field read through a tainted receiver other than 'this' takes the receiver's
            // taint under the field's name
            Taint receiver = eval(fa.getExpression());
            IVariableBinding f = fa.resolveFieldBinding();
            if (!(fa.getExpression() instanceof ThisExpression) && !receiver.none()) {
                // Field reads through this fall through to the field model below instead.
                return typed(receiver.named(fa.getName().getIdentifier(), true),
                        fa.resolveTypeBinding());
            }
            return f == null ? Taint.NONE : sx.fieldTaint(f, fa);
        }
        if (e instanceof SuperFieldAccess sfa) {
            IVariableBinding f = sfa.resolveFieldBinding();
            return f == null ? Taint.NONE : sx.fieldTaint(f, sfa);
        }
        if (e instanceof SuperMethodInvocation smi) {
            List<Taint> args = arguments(smi.arguments(), Taint.NONE, false);
            IMethodBinding mb = smi.resolveMethodBinding();
            Taint in = union(args);
            ITypeBinding type = smi.resolveTypeBinding();
            if (mb != null && SecurityModels.propagates(mb)) {
                return typed(in, type);
            }
            return SecurityModels.textual(type) && !isVoid(type)
                    ? Taint.of(sx.origin(OriginKind.CALL, smi,
                            smi.getName().getIdentifier()))
                    : Taint.NONE;
        }
        if (e instanceof PrefixExpression p) {
            Taint t = eval(p.getOperand());
            if (p.getOperator() == PrefixExpression.Operator.INCREMENT
                    || p.getOperator() == PrefixExpression.Operator.DECREMENT) {
                // Only ++ and -- write back, and they write an inert form. Other prefix operators
                // such as -, ! and ~ only produce an inert value.
                assign(p.getOperand(), t.inert());
            }
            return t.inert();
        }
        if (e instanceof PostfixExpression p) {
            Taint t = eval(p.getOperand());
            // Every postfix operator is ++ or --, so the operand is always written back.
            assign(p.getOperand(), t.inert());
            return t.inert();
        }
        if (e instanceof InstanceofExpression io) {
            // the test result is a boolean: it cannot carry taint
            eval(io.getLeftOperand());
            return Taint.NONE;
        }
        if (e instanceof LambdaExpression l) {
            // a lambda outside a call argument gets clean parameters
            return lambda(l, Taint.NONE);
        }
        if (e instanceof SwitchExpression sw) {
            // union over the value-yielding positions — arrow expressions and yields, also those
            // inside block arms; labels contribute nothing
            eval(sw.getExpression());
            Taint outer = yielded;
            yielded = Taint.NONE;
            Taint t = Taint.NONE;
            for (Object o : sw.statements()) {
                if (o instanceof YieldStatement y) {
                    t = t.union(eval(y.getExpression()));
                } else if (o instanceof ExpressionStatement es) {
                    t = t.union(eval(es.getExpression()));
                } else if (o instanceof Statement s && !(o instanceof SwitchCase)) {
                    statement(s);
                }
            }
            t = t.union(yielded);
            yielded = outer;
            return t;
        }
        if (e instanceof VariableDeclarationExpression vde) {
            declare(vde.fragments());
            return Taint.NONE;
        }
        return Taint.NONE;
    }

    private Taint name(Name n) {
        IBinding b = n.resolveBinding();
        if (!(b instanceof IVariableBinding v)) {
            return Taint.NONE;
        }
        v = v.getVariableDeclaration();
        if (!v.isField()) {
            return state.getOrDefault(v, Taint.NONE);
        }
        // a field read through a tainted variable qualifier takes the qualifier's taint under
        // the field's name, like the FieldAccess rule
        if (n instanceof QualifiedName qn
                && qn.getQualifier().resolveBinding() instanceof IVariableBinding) {
            Taint q = eval(qn.getQualifier());
            if (!q.none()) {
                return typed(q.named(qn.getName().getIdentifier(), true), v.getType());
            }
        }
        return sx.fieldTaint(v, n);
    }

    private Taint infix(InfixExpression ie) {
        List<Expression> operands = new ArrayList<>(2 + ie.extendedOperands().size());
        operands.add(ie.getLeftOperand());
        operands.add(ie.getRightOperand());
        for (Object o : ie.extendedOperands()) {
            operands.add((Expression) o);
        }
        // Only a + whose result type is String is concatenation; numeric + falls through to the
        // arithmetic rule below.
        if (ie.getOperator() == InfixExpression.Operator.PLUS
                && "java.lang.String".equals(JdtTypes.qualified(ie.resolveTypeBinding()))) {
            return concatenation(operands);
        }
        // arithmetic keeps an inert form of the operands' taint; comparisons and logical
        // operators yield a value that carries none
        Taint t = Taint.NONE;
        for (Expression o : operands) {
            t = t.union(eval(o));
        }
        InfixExpression.Operator op = ie.getOperator();
        boolean arithmetic = op == InfixExpression.Operator.PLUS
                || op == InfixExpression.Operator.MINUS
                || op == InfixExpression.Operator.TIMES
                || op == InfixExpression.Operator.DIVIDE
                || op == InfixExpression.Operator.REMAINDER;
        // Bitwise, shift, comparison and logical operators all yield NONE here.
        return arithmetic ? t.inert() : Taint.NONE;
    }

    /**
     * String concatenation: the result joins the operands' taint, each narrowed by its type.
     * The leading constant operands are collected as fixed text; at the first prefixed operand
     * the result is marked prefixed when that fixed text does not fix the target
     * ({@link #fixesTarget}). The authority flag ({@link Taint#FIXED_HTTP_AUTHORITY}) is set
     * again only when the first operand fully carries it or the fixed text is an http(s) URL
     * with a fixed host.
     */
    private Taint concatenation(List<Expression> operands) {
        Taint t = Taint.NONE;
        StringBuilder fixed = new StringBuilder();
        boolean decided = false;
        boolean prefix = false;
        boolean fixedAuthority = false;
        for (Expression o : operands) {
            Taint part = typed(eval(o), o.resolveTypeBinding());
            if (!decided) {
                // fixed is still empty, so no constant text precedes this operand. An operand that
                // fully carries the authority flag at the front pins the authority for the whole
                // concatenation.
                if (fixed.isEmpty() && part.allFlagged(Taint.FIXED_HTTP_AUTHORITY)) {
                    fixedAuthority = true;
                }
                Object c = SymbolResolver.stripParentheses(o).resolveConstantExpressionValue();
                // The prefix test runs before the constant test, so the first prefixed operand
                // ends the scan even when it is constant itself. Later operands only add to the
                // union.
                if (part.prefix) {
                    prefix = !fixesTarget(fixed.toString());
                    decided = true;
                } else if (c != null) {
                    fixed.append(c);
                } else {
                    // A non-constant operand that is not prefixed ends the scan with prefix left
                    // false.
                    decided = true;
                }
            }
            t = t.union(part);
        }
        // The operands' own authority flags are dropped here, so the result carries the authority
        // flag only under the two conditions below.
        t = t.withoutFlag(Taint.FIXED_HTTP_AUTHORITY);
        // scheme, host and a following '/', '?' or '#' fixed by constants pin the authority
        if (fixedAuthority
                || fixed.toString().matches("(?is)^https?://[^/?#@\\\\]+[/?#].*")) {
            t = t.flag(Taint.FIXED_HTTP_AUTHORITY);
        }
        return t.withPrefix(prefix);
    }

    /**
     * Whether a leading constant fragment fixes the target of a URL or view name. A
     * {@code redirect:} or {@code forward:} prefix is skipped. A same-origin path fixes it unless
     * it starts a protocol-relative {@code //}; text without a scheme fixes it; a scheme fixes it
     * only when followed by {@code //}, a non-empty host and a {@code /}.
     */
    static boolean fixesTarget(String start) {
        String s = start;
        if (s.startsWith("redirect:")) {
            // The view prefix is stripped before the checks: "redirect:" is 9 characters and
            // "forward:" is 8, so "redirect:/a" is checked as "/a".
            s = s.substring(9);
        } else if (s.startsWith("forward:")) {
            s = s.substring(8);
        }
        // An empty fragment, including a bare "redirect:" or "forward:", leaves the whole target
        // to the dynamic part.
        if (s.isEmpty()) {
            return false;
        }
        if (s.charAt(0) == '/' || s.charAt(0) == '\\') {
            // A leading slash or backslash is a same-origin path only when a second character
            // exists and is neither of them. "/a" fixes the target; "/" alone, "//h" and "/\h" do
            // not, because the text that follows could still supply a host.
            return s.length() >= 2 && s.charAt(1) != '/' && s.charAt(1) != '\\';
        }
        int colon = s.indexOf(':');
        int slash = s.indexOf('/');
        int question = s.indexOf('?');
        // stop is the first '/' or '?', or the string length when neither occurs; a colon after it
        // belongs to the path or query. In "a/b:c" the colon at 3 lies past stop 1, so there is no
        // scheme.
        int stop = slash < 0 ? (question < 0 ? s.length() : question)
                : (question < 0 ? slash : Math.min(slash, question));
        if (colon < 0 || colon > stop) {
            return true; // no scheme: a relative path or bare token cannot become an authority
        }
        // a scheme is fixed; require it to be followed by '//', a host and a path
        String rest = s.substring(colon + 1);
        if (!rest.startsWith("//")) {
            return false;
        }
        int pathStart = rest.indexOf('/', 2);
        return pathStart > 2; // empty constant host or missing path leaves the authority dynamic
    }

    private Taint assignment(Assignment a) {
        Taint value = eval(a.getRightHandSide());
        Expression lhs = SymbolResolver.stripParentheses(a.getLeftHandSide());
        Taint result;
        if (a.getOperator() == Assignment.Operator.ASSIGN) {
            result = value;
        } else {
            Taint old = eval(lhs);
            // a compound assignment joins with the old value and keeps its prefix state; any
            // operator other than += yields an inert result
            result = old.union(value).withPrefix(old.prefix);
            // For x += s the old prefix state is kept, so appending to a prefixed string stays
            // prefixed. x -= n and the other compound operators give an inert result.
            if (a.getOperator() != Assignment.Operator.PLUS_ASSIGN) {
                result = result.inert();
            }
        }
        // The result is narrowed by the target's type, so assigning text to an int local stores
        // only an inert form.
        result = typed(result, lhs.resolveTypeBinding());
        assign(lhs, result);
        return result;
    }

    private void assign(Expression target, Taint t) {
        Expression lhs = SymbolResolver.stripParentheses(target);
        IVariableBinding v = local(lhs);
        if (v != null) {
            state.put(v, t);
            return;
        }
        if (lhs instanceof ArrayAccess aa) {
            // array writes are tracked flow-insensitively: taint joins into the array body
            IVariableBinding array = local(aa.getArray());
            if (array != null) {
                // An element write never clears earlier taint of the array. Writes to fields or
                // other targets leave the state unchanged.
                state.put(array, state.getOrDefault(array, Taint.NONE).union(t));
            }
        }
    }

    private Taint call(MethodInvocation mi) {
        String name = mi.getName().getIdentifier();
        Expression re = mi.getExpression();
        Taint receiver = re == null ? Taint.NONE : eval(re);
        List<Taint> args = arguments(mi.arguments(), receiver, ITERATING.contains(name));
        IMethodBinding mb = mi.resolveMethodBinding();

        // Order matters: sinks and the result use the receiver taint read before mutate updates
        // the builder or container.
        sx.callSinks(this, mi, mb, name, receiver, args);
        mutate(mi, mb, name, args);
        Taint result = result(mi, mb, name, receiver, args);
        // Every call drops the authority flag except the few that keep the same URL text.
        return preservesHttpAuthority(mb, name, args.size()) ? result
                : result.withoutFlag(Taint.FIXED_HTTP_AUTHORITY);
    }

    /** Text/URI materializers whose result remains the same externally visible authority. */
    private static boolean preservesHttpAuthority(IMethodBinding method, String name, int arguments) {
        if (method == null) {
            return false;
        }
        String type = JdtTypes.qualified(method.getDeclaringClass());
        // URI.create with one argument keeps the flag; the zero-argument conversions keep it only
        // on String, URI and URL.
        if ("java.net.URI".equals(type) && name.equals("create") && arguments == 1) {
            return true;
        }
        return arguments == 0
                && (("java.lang.String".equals(type) && name.equals("toString"))
                || (("java.net.URI".equals(type) || "java.net.URL".equals(type))
                && Set.of("toString", "toASCIIString", "toExternalForm", "toURI", "toURL")
                .contains(name)));
    }

    /** Evaluate call arguments; lambdas bind the receiver's element taint when iterating. */
    private List<Taint> arguments(List<?> arguments, Taint elements, boolean iterating) {
        List<Taint> args = new ArrayList<>(arguments.size());
        for (Object o : arguments) {
            Expression a = (Expression) o;
            args.add(a instanceof LambdaExpression l
                    ? lambda(l, iterating ? elements : Taint.NONE) : eval(a));
        }
        return args;
    }

    /**
     * The taint of a call's result: a request or stream source, an escape flag, a passthrough of
     * receiver and arguments, or — for non-propagating calls with a textual return type — a
     * getter read, a helper passthrough or a call-result origin.
     */
    private Taint result(MethodInvocation mi, IMethodBinding mb, String name, Taint receiver, List<Taint> args) {
        ITypeBinding type = mi.resolveTypeBinding();
        ITypeBinding receiverType = mi.getExpression() == null
                ? null : mi.getExpression().resolveTypeBinding();
        OriginKind request = SecurityModels.requestSource(mb, name, receiverType);
        // Sources are checked first, so a request source is a fresh origin regardless of receiver
        // or argument taint. The first argument, when it is a string constant, is passed along as
        // its key.
        if (request != null) {
            return typed(Taint.of(sx.origin(request, mi,
                    constantString(mi.arguments(), 0))), type);
        }
        OriginKind stream = SecurityModels.streamSource(mb, name);
        if (stream != null) {
            return Taint.of(sx.origin(stream, mi, null));
        }

        Taint in = union(args);
        Taint all = receiver.union(in);
        int escapes = SecurityModels.escapes(mb, name);
        if (escapes != 0) {
            return typed(all.flag(escapes), type);
        }
        if (mb == null || SecurityModels.propagates(mb)) {
            // getters with a constant key keep per-element provenance
            String key = name.startsWith("get") && args.size() == 1
                    ? constantString(mi.arguments(), 0) : null;
            Taint t = key == null ? all : receiver.named(key, true).union(in);
            return typed(t, type);
        }
        // a getter on a tainted receiver reads the property it names
        boolean getter = name.length() > 3 && (name.startsWith("get") || name.startsWith("has"))
                || name.length() > 2 && name.startsWith("is");
        if (getter && !receiver.none()) {
            String key = mi.arguments().isEmpty()
                    ? PatternExtractor.property(name, name.startsWith("is") ? 2 : 3)
                    : constantString(mi.arguments(), 0);
            return typed(receiver.named(key, true).union(in), type);
        }
        // static helpers and calls on this pass their arguments' taint to a textual result
        boolean helper = JdtTypes.isStatic(mb) || mi.getExpression() == null
                || mi.getExpression() instanceof ThisExpression;
        if (helper && !in.none() && SecurityModels.textual(type)) {
            return typed(in, type);
        }
        // Any other textual, non-void call starts a new CALL origin, even when its inputs are
        // clean.
        return SecurityModels.textual(type) && !isVoid(type)
                ? Taint.of(sx.origin(OriginKind.CALL, mi, name)) : Taint.NONE;
    }

    /**
     * The in-place mutator rules: appends to string builders and adds to containers join the
     * arguments (or, for keyed and positional writes, the last argument) into the local's taint.
     */
    private void mutate(MethodInvocation mi, IMethodBinding mb, String name, List<Taint> args) {
        if (args.isEmpty() || mi.getExpression() == null || mb == null) {
            return;
        }
        boolean builder = BUILDER_APPENDS.contains(name)
                && JdtTypes.isA(mb.getDeclaringClass(), BUILDERS);
        boolean container = CONTAINER_ADDS.contains(name)
                && JdtTypes.isA(mb.getDeclaringClass(), CONTAINERS);
        if (!builder && !container) {
            return;
        }
        IVariableBinding root = builderRoot(mi.getExpression());
        if (root == null) {
            return;
        }
        Taint current = state.getOrDefault(root, Taint.NONE);
        // Keyed and positional writes take only the value, the last argument. put(k, v) adds v,
        // and insert(i, s) and replace(start, end, s) add s, so a tainted key or index does not
        // taint the target.
        boolean last = name.equals("put") || name.equals("set")
                || name.equals("setProperty") || name.equals("putIfAbsent")
                || name.equals("insert") || name.equals("replace")
                || name.equals("insertElementAt");
        Taint added = last ? args.get(args.size() - 1) : union(args);
        // An empty builder takes the prefix state of its first appended value; a builder that
        // already has content keeps its own.
        boolean prefix = builder && current.emptyBuilder ? added.prefix : current.prefix;
        Taint updated = current.union(added).withPrefix(prefix);
        // Appending to a builder drops the authority flag; containers keep it.
        state.put(root, builder ? updated.withoutFlag(Taint.FIXED_HTTP_AUTHORITY) : updated);
    }

    /** The local builder a (possibly chained) mutator call writes into. */
    private static IVariableBinding builderRoot(Expression e) {
        Expression x = SymbolResolver.stripParentheses(e);
        // In sb.append(a).append(b) the outer receiver is sb.append(a), and the loop walks down to
        // sb.
        while (x instanceof MethodInvocation m
                && BUILDER_APPENDS.contains(m.getName().getIdentifier())
                && m.getExpression() != null) {
            // a chained append returns its receiver, so the chain bottoms out at the builder
            x = SymbolResolver.stripParentheses(m.getExpression());
        }
        return local(x);
    }

    private Taint creation(ClassInstanceCreation cic) {
        Taint outer = cic.getExpression() == null ? Taint.NONE : eval(cic.getExpression());
        List<Taint> args = arguments(cic.arguments(), Taint.NONE, false);
        ITypeBinding type = cic.resolveTypeBinding();
        sx.creationSinks(this, cic, type, args);
        String q = JdtTypes.qualified(type);
        if (q != null && (q.equals("java.lang.StringBuilder")
                || q.equals("java.lang.StringBuffer") || q.equals("java.io.StringWriter"))) {
            // initial content joins the arguments; a lone inert argument is a capacity, so the
            // builder starts empty
            if (!args.isEmpty() && (cic.arguments().size() != 1
                    || !JdtTypes.inert(((Expression) cic.arguments().get(0))
                            .resolveTypeBinding()))) {
                return union(args).withoutFlag(Taint.FIXED_HTTP_AUTHORITY);
            }
            return Taint.emptyBuilder();
        }
        if (q != null && (q.equals("java.io.FileInputStream") || q.equals("java.io.FileReader")
                || q.equals("java.io.RandomAccessFile"))) {
            // The file origin is joined with an inert form of the arguments, so a tainted path
            // does not make the content textually tainted.
            return Taint.of(sx.origin(OriginKind.FILE, cic, null)).union(union(args).inert());
        }
        IMethodBinding cb = cic.resolveConstructorBinding();
        // creationSinks has already run, so an anonymous class or non-propagating constructor
        // still reaches the sink checks, but its value is clean.
        if (cic.getAnonymousClassDeclaration() != null
                || (cb != null && !SecurityModels.propagates(cb))) {
            return Taint.NONE;
        }
        Taint result = typed(outer.union(union(args)), type);
        // only single-argument URL/URI/String and HTTP client request constructors keep the
        // authority flag of their argument
        boolean completeUrl = args.size() == 1 && q != null && (Set.of(
                "java.net.URL", "java.net.URI", "java.lang.String").contains(q)
                || q.startsWith("org.apache.http.client.methods.Http")
                || q.startsWith("org.apache.hc.client5.http.classic.methods.Http"));
        return completeUrl ? result : result.withoutFlag(Taint.FIXED_HTTP_AUTHORITY);
    }

    private Taint lambda(LambdaExpression l, Taint elements) {
        Map<IVariableBinding, Taint> saved = new HashMap<>(state);
        for (Object p : l.parameters()) {
            IVariableBinding v = ((VariableDeclaration) p).resolveBinding();
            if (v != null) {
                state.put(v.getVariableDeclaration(), typed(elements, v.getType()));
            }
        }
        if (l.getBody() instanceof Expression body) {
            eval(body);
        } else {
            statement((Statement) l.getBody());
        }
        Map<IVariableBinding, Taint> inside = state;
        state = saved;
        // Only variables visible before the lambda flow back; its parameters and locals are
        // dropped. Java lambdas cannot reassign captured locals, so what comes back here are
        // in-place changes such as builder appends, container adds and array element writes
        // recorded by mutate and assign.
        for (Map.Entry<IVariableBinding, Taint> e : inside.entrySet()) {
            if (saved.containsKey(e.getKey())) {
                state.merge(e.getKey(), e.getValue(), Taint::union);
            }
        }
        // The lambda value itself carries no taint. Its body is walked only so that its calls
        // reach the sink checks and its in-place updates are recorded.
        return Taint.NONE;
    }

    // ---------------------------------------------------------------- helpers

    private static Taint union(List<Taint> ts) {
        Taint t = Taint.NONE;
        for (Taint x : ts) {
            t = t.union(x);
        }
        return t;
    }

    /** A value of an inert type carries no textual taint; its content is inert. */
    static Taint typed(Taint t, ITypeBinding type) {
        // A null type leaves the taint unchanged.
        return type != null && JdtTypes.inert(type) ? t.inert() : t;
    }

    private static boolean isVoid(ITypeBinding t) {
        return t != null && t.isPrimitive() && t.getName().equals("void");
    }

    /** The argument at {@code index} as a compile-time string constant, else {@code null}. */
    static String constantString(List<?> args, int index) {
        if (args.size() <= index) {
            return null;
        }
        Object v = SymbolResolver.stripParentheses((Expression) args.get(index))
                .resolveConstantExpressionValue();
        // Non-string constants such as numbers give null.
        return v instanceof String s ? s : null;
    }
}
