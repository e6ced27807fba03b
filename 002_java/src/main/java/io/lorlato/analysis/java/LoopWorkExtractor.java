package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.ExpressionFact;
import io.lorlato.analysis.java.facts.ExpressionKind;
import io.lorlato.analysis.java.facts.InvocationFact;
import io.lorlato.analysis.java.facts.InvocationKind;
import io.lorlato.analysis.java.facts.LoopContext;
import io.lorlato.analysis.java.facts.OperandFact;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.BreakStatement;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.CharacterLiteral;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.ContinueStatement;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.TextBlock;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.ThrowStatement;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.WhileStatement;

/**
 * Gathers per-iteration work inside loops: queries, regex compilation, formatter construction,
 * {@code LinkedList.get}, keySet lookups, unbuffered single-byte I/O, growing list searches and string
 * concatenation, plus debug log calls that concatenate their message without a level guard.
 */
final class LoopWorkExtractor {

    /**
     * These calls run their lambda once per element. Only these make a lambda's call count as a
     * loop.
     */
    private static final Set<String> ITERATING = Set.of("forEach",
            "forEachOrdered", "forEachRemaining", "map", "mapToObj", "mapToInt", "mapToLong",
            "mapToDouble", "flatMap", "filter", "peek", "anyMatch", "allMatch", "noneMatch",
            "removeIf", "takeWhile", "dropWhile");
    /**
     * An iterating call must be declared by one of these types.
     */
    private static final Set<String> ITERABLES = Set.of("java.util.stream.BaseStream",
            "java.lang.Iterable", "java.util.Map", "java.util.Iterator", "java.util.Spliterator");

    private static final Set<String> JDBC_STATEMENTS = Set.of("java.sql.Statement");
    private static final Set<String> JDBC_EXECUTE = Set.of("execute", "executeQuery",
            "executeUpdate", "executeLargeUpdate");
    private static final Set<String> JDBC_PREPARE = Set.of("prepareStatement",
            "prepareCall");
    private static final Set<String> ENTITY_MANAGERS = Set.of(
            "javax.persistence.EntityManager", "jakarta.persistence.EntityManager");
    private static final Set<String> JPA_QUERIES = Set.of(
            "javax.persistence.Query", "jakarta.persistence.Query");
    private static final Set<String> QUERY_RUNS = Set.of("getResultList",
            "getSingleResult", "getResultStream", "executeUpdate", "list", "uniqueResult", "scroll",
            "iterate");
    private static final Set<String> HIBERNATE_SESSIONS = Set.of("org.hibernate.Session",
            "org.hibernate.SharedSessionContract");
    private static final Set<String> HIBERNATE_QUERIES = Set.of("org.hibernate.Query",
            "org.hibernate.query.Query", "org.hibernate.Criteria", "org.hibernate.SQLQuery",
            "org.hibernate.query.NativeQuery");
    private static final Set<String> SPRING_JDBC = Set.of(
            "org.springframework.jdbc.core.JdbcOperations",
            "org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations");
    private static final Set<String> SPRING_JDBC_METHODS = Set.of("query",
            "queryForObject", "queryForList", "queryForMap", "queryForRowSet", "queryForLong",
            "queryForInt", "queryForStream", "update", "execute");
    private static final Set<String> MYBATIS = Set.of(
            "org.apache.ibatis.session.SqlSession");
    private static final Set<String> MYBATIS_METHODS = Set.of("selectOne", "selectList",
            "selectMap", "selectCursor", "select", "insert", "update", "delete");
    private static final Set<String> IBATIS = Set.of(
            "com.ibatis.sqlmap.client.SqlMapExecutor",
            "org.springframework.orm.ibatis.SqlMapClientOperations");
    private static final Set<String> IBATIS_METHODS = Set.of("queryForObject",
            "queryForList", "queryForMap", "queryForPaginatedList", "queryWithRowHandler", "insert",
            "update", "delete");
    /**
     * Matched with startsWith, so findAll and getById both match. Used alone only for receivers
     * that resolve to a data-access type.
     */
    private static final java.util.List<String> DAO_PREFIXES = java.util.List.of("find", "get", "select",
            "load", "search", "query", "count", "exists", "read", "fetch", "insert", "update", "delete",
            "save", "remove", "regist");
    private static final Set<String> STRING_REGEX = Set.of("matches", "replaceAll",
            "replaceFirst", "split");
    private static final Set<String> FORMATTERS = Set.of("java.text.SimpleDateFormat",
            "java.text.DecimalFormat", "java.text.MessageFormat", "java.text.ChoiceFormat");
    private static final Set<String> UNBUFFERED = Set.of("java.io.FileInputStream",
            "java.io.FileOutputStream", "java.io.RandomAccessFile");
    private static final Set<String> LIST_SEARCHES = Set.of("contains", "indexOf",
            "lastIndexOf", "remove");
    private static final Set<String> LIST_ADDS = Set.of("add", "addAll", "addElement",
            "addFirst", "addLast", "push", "offer");
    private static final Set<String> LOGGERS = Set.of(
            "org.slf4j.Logger", "org.apache.log4j.Category", "org.apache.logging.log4j.Logger",
            "org.apache.commons.logging.Log", "org.jboss.logging.BasicLogger",
            "java.util.logging.Logger");
    /**
     * debug and trace apply to non-JUL loggers; fine, finer and finest apply to JUL.
     */
    private static final Set<String> DEBUG_LEVELS = Set.of("debug", "trace", "fine",
            "finer", "finest");
    /**
     * Level constant names accepted as debug-level in JUL's log(Level, …).
     */
    private static final Set<String> JUL_DEBUG = Set.of("FINE", "FINER", "FINEST", "ALL");

    /** The longest loop header text carried on a fact; longer headers are truncated for display. */
    private static final int MAX_HEADER = 120;

    private final FactExtractor fx;
    private final CompilationUnit cu;
    private final BiFunction<Expression, ASTNode, OperandFact> operand;
    /**
     * Facts are appended to these caller-owned lists.
     */
    private final List<InvocationFact> invocations;
    private final List<ExpressionFact> expressions;
    private final Map<ASTNode, LoopContext> contexts = new IdentityHashMap<>();

    LoopWorkExtractor(FactExtractor fx, CompilationUnit cu,
                      BiFunction<Expression, ASTNode, OperandFact> operand,
                      List<InvocationFact> invocations, List<ExpressionFact> expressions) {
        this.fx = fx;
        this.cu = cu;
        this.operand = operand;
        this.invocations = invocations;
        this.expressions = expressions;
    }

    /** Visits the unit's invocations, instance creations and assignments and records per-iteration work. */
    void extract() {
        // The false argument skips Javadoc nodes. Returning true lets calls nested in arguments
        // and lambdas be visited too.
        cu.accept(new ASTVisitor(false) {
            @Override public boolean visit(MethodInvocation node) {
                invocation(node);
                return true;
            }

            @Override public boolean visit(ClassInstanceCreation node) {
                creation(node);
                return true;
            }

            @Override public boolean visit(Assignment node) {
                concatenation(node);
                return true;
            }
        });
    }

    /**
     * The closest enclosing loop of {@code node} within its own callable, or null. A lambda passed to an
     * iterating Stream/Iterable call makes that call the loop; any other lambda, anonymous class or body
     * declaration ends the search.
     */
    static ASTNode loopOf(ASTNode node) {
        ASTNode child = node;
        for (ASTNode p = node.getParent(); p != null; p = p.getParent()) {
            // The search stops at the enclosing member, anonymous class or unit, so a loop outside
            // a local class never counts.
            if (p instanceof BodyDeclaration || p instanceof AnonymousClassDeclaration
                    || p instanceof CompilationUnit) {
                return null;
            }
            if (p instanceof LambdaExpression lambda) {
                // An iterating lambda's loop is the call itself, for example list.forEach(x -> …).
                // Any other lambda returns null at once, so a statement loop outside that lambda
                // is not reported.
                return iterating(lambda) ? lambda.getParent() : null;
            }
            if (p instanceof ForStatement fs) {
                // For-initializers run once. The condition, updaters and body repeat, so a node in
                // any of those is per-iteration.
                if (!fs.initializers().contains(child)) {
                    return fs;
                }
            } else if (p instanceof EnhancedForStatement efs) {
                // Only the body repeats. The iterated expression is evaluated once.
                if (child == efs.getBody()) {
                    return efs;
                }
            } else if (p instanceof WhileStatement || p instanceof DoStatement) {
                // Both the condition and the body of while and do loops repeat.
                return p;
            }
            child = p;
        }
        return null;
    }

    /** True when {@code lambda} is an argument to a resolved iteration-driving Stream/Iterable operation. */
    private static boolean iterating(LambdaExpression lambda) {
        // The lambda must be an argument, not the receiver, of a call named in ITERATING. An
        // unresolved binding gives false.
        if (!(lambda.getParent() instanceof MethodInvocation mi) || !mi.arguments().contains(lambda)
                || !ITERATING.contains(mi.getName().getIdentifier())) {
            return false;
        }
        IMethodBinding mb = mi.resolveMethodBinding();
        return mb != null && JdtTypes.declaredBy(mb, ITERABLES);
    }

    /** The loop a fact sits in, deduplicated by the loop's AST node. */
    private LoopContext context(ASTNode loop) {
        // Contexts are keyed by node identity, so every fact in one loop shares a single
        // LoopContext.
        return contexts.computeIfAbsent(loop, l -> {
            if (l instanceof ForStatement fs) {
                // A for loop with no condition gets an empty header. A count of -1 marks an
                // unknown iteration count.
                return new LoopContext(LoopContext.Kind.FOR, fx.range(fs),
                        fs.getExpression() == null ? "" : header(fs.getExpression()), fixedCount(fs));
            }
            if (l instanceof EnhancedForStatement efs) {
                return new LoopContext(LoopContext.Kind.FOREACH, fx.range(efs),
                        header(efs.getExpression()), -1);
            }
            if (l instanceof WhileStatement ws) {
                return new LoopContext(LoopContext.Kind.WHILE, fx.range(ws),
                        header(ws.getExpression()), -1);
            }
            if (l instanceof DoStatement ds) {
                return new LoopContext(LoopContext.Kind.DO, fx.range(ds), header(ds.getExpression()), -1);
            }
            // loopOf returns only the four statement kinds or an iterating MethodInvocation, so
            // anything left is that call.
            MethodInvocation mi = (MethodInvocation) l;
            // A stream header reads as receiver text plus method name, for example
            // "items.stream().forEach". An unqualified call has no receiver prefix.
            String receiver = mi.getExpression() == null ? "" : header(mi.getExpression()) + ".";
            return new LoopContext(LoopContext.Kind.STREAM, fx.range(mi),
                    receiver + mi.getName().getIdentifier(), -1);
        });
    }

    private String header(ASTNode n) {
        String t = fx.text(n);
        // A 200-character header keeps its first 119 characters plus "…", which is 120 in all.
        return t.length() <= MAX_HEADER ? t : t.substring(0, MAX_HEADER - 1) + "…";
    }

    /**
     * The exact iteration count of a basic for loop, or -1 when it is not a simple counter with constant
     * bounds: one declaration (or assignment) at init, a condition comparing that variable against an
     * integer constant, and one plus/minus-one update of that variable.
     */
    private static int fixedCount(ForStatement fs) {
        // A missing condition, two initializers or updaters, or an extended operand chain all give
        // -1.
        if (fs.initializers().size() != 1 || fs.updaters().size() != 1
                || !(fs.getExpression() instanceof InfixExpression cond)
                || !cond.extendedOperands().isEmpty()) {
            return -1;
        }
        String var;
        Integer start;
        Object init = fs.initializers().get(0);
        // int i = 0, j = 0 has two fragments and is rejected. for (i = 0; …) on an existing
        // variable qualifies through the assignment branch.
        if (init instanceof VariableDeclarationExpression vde && vde.fragments().size() == 1) {
            VariableDeclarationFragment f = (VariableDeclarationFragment) vde.fragments().get(0);
            var = f.getName().getIdentifier();
            start = intConstant(f.getInitializer());
        } else if (init instanceof Assignment a && a.getOperator() == Assignment.Operator.ASSIGN
                && a.getLeftHandSide() instanceof SimpleName n) {
            var = n.getIdentifier();
            start = intConstant(a.getRightHandSide());
        } else {
            return -1;
        }
        Integer step = step((Expression) fs.updaters().get(0), var);
        if (start == null || step == null) {
            return -1;
        }
        InfixExpression.Operator op = cond.getOperator();
        Integer bound;
        // The counter may sit on either side of the comparison. Parentheses around it are ignored.
        if (SymbolResolver.stripParentheses(cond.getLeftOperand()) instanceof SimpleName l
                && l.getIdentifier().equals(var)) {
            bound = intConstant(cond.getRightOperand());
        } else if (SymbolResolver.stripParentheses(cond.getRightOperand()) instanceof SimpleName r
                && r.getIdentifier().equals(var)) {
            // Flip "8 < i" to "i > 8" so both shapes share the arithmetic below.
            bound = intConstant(cond.getLeftOperand());
            // Operators other than the four comparisons, such as !=, pass through unchanged and
            // end at -1 below.
            op = op == InfixExpression.Operator.LESS ? InfixExpression.Operator.GREATER
                    : op == InfixExpression.Operator.GREATER ? InfixExpression.Operator.LESS
                    : op == InfixExpression.Operator.LESS_EQUALS ? InfixExpression.Operator.GREATER_EQUALS
                    : op == InfixExpression.Operator.GREATER_EQUALS ? InfixExpression.Operator.LESS_EQUALS : op;
        } else {
            return -1;
        }
        if (bound == null) {
            return -1;
        }
        // Exact integer trip counts. A zero or negative count collapses to 0 iterations.
        long n;
        // Worked counts: start 0 with i < 10 gives 10; start 0 with i <= 10 gives 11; start 10
        // with i > 0 and i-- gives 10; start 5 with i < 3 gives 0.
        if (step > 0 && op == InfixExpression.Operator.LESS) {
            n = (long) bound - start;
        } else if (step > 0 && op == InfixExpression.Operator.LESS_EQUALS) {
            n = (long) bound - start + 1;
        } else if (step < 0 && op == InfixExpression.Operator.GREATER) {
            n = (long) start - bound;
        } else if (step < 0 && op == InfixExpression.Operator.GREATER_EQUALS) {
            n = (long) start - bound + 1;
        } else {
            // A step running away from the bound, or an == or != comparison, has no count here and
            // gives -1.
            return -1;
        }
        // Bound minus start is computed in long so extreme bounds cannot overflow, then clamped to
        // 0..Integer.MAX_VALUE. A step that runs the wrong way gives a zero or negative count,
        // which becomes 0.
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, n));
    }

    /** The constant ±1 update of {@code var}: i++, ++i, i--, --i, i += 1, i -= 1. */
    private static Integer step(Expression update, String var) {
        if (update instanceof PostfixExpression p && p.getOperand() instanceof SimpleName n
                && n.getIdentifier().equals(var)) {
            // Postfix operators are only ++ and --, so no operator check is needed. Prefix also
            // has unary -, +, ! and ~, which are excluded.
            return p.getOperator() == PostfixExpression.Operator.INCREMENT ? 1 : -1;
        }
        if (update instanceof PrefixExpression p && p.getOperand() instanceof SimpleName n
                && n.getIdentifier().equals(var)
                && (p.getOperator() == PrefixExpression.Operator.INCREMENT
                || p.getOperator() == PrefixExpression.Operator.DECREMENT)) {
            return p.getOperator() == PrefixExpression.Operator.INCREMENT ? 1 : -1;
        }
        if (update instanceof Assignment a && a.getLeftHandSide() instanceof SimpleName n
                && n.getIdentifier().equals(var) && Integer.valueOf(1).equals(intConstant(a.getRightHandSide()))) {
            return a.getOperator() == Assignment.Operator.PLUS_ASSIGN ? Integer.valueOf(1)
                    : a.getOperator() == Assignment.Operator.MINUS_ASSIGN ? Integer.valueOf(-1) : null;
        }
        return null;
    }

    /** The compile-time int value of {@code e} (constants, negative literals, char), or null. */
    private static Integer intConstant(Expression e) {
        if (e == null) {
            return null;
        }
        Expression x = SymbolResolver.stripParentheses(e);
        // This covers static final constants and folded expressions such as -1 or 2 * 4 when
        // bindings are available.
        Object v = x.resolveConstantExpressionValue();
        // A Long value falls through, so a long bound yields no count.
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).intValue();
        }
        if (v instanceof Character c) {
            return (int) c;
        }
        if (x instanceof NumberLiteral n) {
            // A literal beyond int range has no int value.
            try {
                // This is used when no constant value resolved. Underscores are dropped, so
                // "1_000" decodes to 1000. Integer.decode also takes hex, where "0x1F" is 31, and
                // leading-zero octal, where "010" is 8. A suffixed or floating literal such as
                // "10L" or "1.5" throws and yields null.
                return Integer.decode(n.getToken().replace("_", ""));
            } catch (NumberFormatException ex) {
                return null;
            }
        }
        return null;
    }

    /** True when {@code inner} lies within {@code outer}'s source span. */
    private static boolean within(ASTNode inner, ASTNode outer) {
        // Containment is inclusive at both ends, so a node counts as within itself.
        return inner.getStartPosition() >= outer.getStartPosition()
                && inner.getStartPosition() + inner.getLength() <= outer.getStartPosition() + outer.getLength();
    }

    /** The declared variable a name or {@code this.field} access resolves to, or null for anything else. */
    private static IVariableBinding variable(Expression e) {
        Expression x = SymbolResolver.stripParentheses(e);
        // A QualifiedName such as a.items resolves to the field alone. sameTarget compares the
        // qualifiers separately.
        if (x instanceof Name n && n.resolveBinding() instanceof IVariableBinding v) {
            // Bindings are normalized to the declaration, so uses through a parameterized type
            // compare equal to the declared variable.
            return v.getVariableDeclaration();
        }
        if (x instanceof FieldAccess fa && fa.getExpression() instanceof ThisExpression) {
            IVariableBinding fieldBinding = fa.resolveFieldBinding();
            return fieldBinding == null ? null : fieldBinding.getVariableDeclaration();
        }
        return null;
    }

    /** True when {@code e} (a variable access) resolves to {@code a}. */
    private static boolean same(IVariableBinding a, Expression e) {
        IVariableBinding b = variable(e);
        return a != null && b != null && a.isEqualTo(b);
    }

    /** True when the two simple accesses name the same variable through the same qualifying instance chain. */
    private static boolean sameTarget(Expression a, Expression b) {
        a = SymbolResolver.stripParentheses(a);
        b = SymbolResolver.stripParentheses(b);
        IVariableBinding va = variable(a);
        IVariableBinding vb = variable(b);
        if (va == null || vb == null || !va.isEqualTo(vb)) {
            return false;
        }
        Expression qa = qualifier(a);
        Expression qb = qualifier(b);
        // a.items and a.items match, while a.items and b.items do not. items and this.items both
        // have no qualifier here and match.
        return qa != null && qb != null ? sameTarget(qa, qb) : qa == qb;
    }

    private static Expression qualifier(Expression e) {
        // Only a variable qualifier is returned. A type qualifier such as Holder.items counts as
        // no qualifier.
        return e instanceof QualifiedName q && q.getQualifier().resolveBinding() instanceof IVariableBinding
                ? q.getQualifier() : null;
    }

    /** True when {@code node} writes the resolved variable {@code v}. */
    private static boolean assignedWithin(IVariableBinding v, ASTNode node) {
        boolean[] found = {false};
        node.accept(new ASTVisitor(false) {
            @Override public boolean visit(Assignment a) {
                // Compound assignments such as x += 1 count as writes. Returning false once found
                // stops the descent.
                found[0] |= same(v, a.getLeftHandSide());
                return !found[0];
            }

            @Override public boolean visit(PostfixExpression p) {
                found[0] |= same(v, p.getOperand());
                return !found[0];
            }

            @Override public boolean visit(PrefixExpression p) {
                // Unary -, +, ! and ~ only read their operand, so only ++ and -- count as writes.
                found[0] |= (p.getOperator() == PrefixExpression.Operator.INCREMENT
                        || p.getOperator() == PrefixExpression.Operator.DECREMENT)
                        && same(v, p.getOperand());
                return !found[0];
            }
        });
        return found[0];
    }

    /** True when {@code node} reads the resolved variable {@code v} — a write is a SimpleName too. */
    private static boolean reads(ASTNode node, IVariableBinding v) {
        boolean[] found = {false};
        node.accept(new ASTVisitor(false) {
            @Override public boolean visit(SimpleName n) {
                found[0] |= n.resolveBinding() instanceof IVariableBinding b
                        && b.getVariableDeclaration().isEqualTo(v);
                // A SimpleName has no children to visit.
                return false;
            }
        });
        return found[0];
    }

    /**
     * True when {@code v} is accumulator-like – a field, declared outside the loop, or in its loop
     * initializer – so it keeps its value across iterations.
     */
    private boolean declaredOutside(IVariableBinding v, ASTNode loop) {
        if (v.isField()) {
            return true;
        }
        // findDeclaringNode gives null for a variable not declared in this unit. Such a variable
        // is treated as not accumulator-like.
        ASTNode decl = cu.findDeclaringNode(v);
        if (decl == null) {
            return false;
        }
        if (!within(decl, loop)) {
            return true;
        }
        // A for-initializer variable lies inside the loop span yet persists across passes. An
        // enhanced-for parameter is fresh each pass and gives false.
        return loop instanceof ForStatement fs
                && fs.initializers().stream().anyMatch(i -> within(decl, (ASTNode) i));
    }

    /**
     * True when {@code e} denotes the same value on every iteration of {@code loop}: a constant, a read
     * of a variable the loop never writes (a declaration inside the loop is fresh per iteration), a final
     * field, or an infix, conditional or cast expression of invariant operands. A field read through a
     * variable also needs that variable to be invariant.
     */
    private boolean invariant(Expression e, ASTNode loop) {
        Expression x = SymbolResolver.stripParentheses(e);
        if (x instanceof StringLiteral || x instanceof NumberLiteral || x instanceof CharacterLiteral
                || x instanceof BooleanLiteral || x instanceof TextBlock
                || x.resolveConstantExpressionValue() != null) {
            return true;
        }
        IVariableBinding v = variable(x);
        if (v != null) {
            // A field read through a variable, as in item.pattern, is invariant only when that
            // variable is.
            Expression q = qualifier(x);
            if (q != null && !invariant(q, loop)) {
                return false;
            }
            // A final field is taken as invariant without scanning the loop.
            if (v.isField() && Modifier.isFinal(v.getModifiers())) {
                return true;
            }
            // A local declared inside the loop body gives false, since each pass declares a fresh
            // one.
            return declaredOutside(v, loop) && !assignedWithin(v, loop);
        }
        if (x instanceof InfixExpression ie) {
            if (!invariant(ie.getLeftOperand(), loop) || !invariant(ie.getRightOperand(), loop)) {
                return false;
            }
            // In a chain such as a + b + c, the third and later operands are held here.
            for (Object o : ie.extendedOperands()) {
                if (!invariant((Expression) o, loop)) {
                    return false;
                }
            }
            return true;
        }
        if (x instanceof ConditionalExpression c) {
            return invariant(c.getExpression(), loop) && invariant(c.getThenExpression(), loop)
                    && invariant(c.getElseExpression(), loop);
        }
        if (x instanceof CastExpression cast) {
            return invariant(cast.getExpression(), loop);
        }
        // A method call, allocation, or other effectful expression cannot be judged loop-constant.
        return false;
    }

    private List<OperandFact> operands(List<?> args, ASTNode container) {
        List<OperandFact> out = new ArrayList<>(args.size());
        for (Object a : args) {
            out.add(operand.apply((Expression) a, container));
        }
        return out;
    }

    /**
     * Flags repository queries, regex compilation, formatter construction, {@code LinkedList.get},
     * keySet lookups, single-byte I/O and list searches in a loop, and unguarded debug log concatenation.
     */
    private void invocation(MethodInvocation mi) {
        String name = mi.getName().getIdentifier();
        int args = mi.arguments().size();
        // This is a broad name match only. databaseApi decides by binding and may still return
        // null.
        boolean database = JDBC_EXECUTE.contains(name) || JDBC_PREPARE.contains(name)
                || QUERY_RUNS.contains(name)
                || name.equals("find") || name.equals("getReference")
                || SPRING_JDBC_METHODS.contains(name) || MYBATIS_METHODS.contains(name)
                || IBATIS_METHODS.contains(name) || DAO_PREFIXES.stream().anyMatch(name::startsWith);
        // Cheap name and arity checks come before any binding is resolved.
        boolean regex = (args >= 1) && (STRING_REGEX.contains(name) || name.equals("compile"));
        boolean pattern = args >= 1 && name.equals("ofPattern");
        boolean get = args == 1 && name.equals("get");
        // Single-byte read() / write(int).
        boolean byteIo = (args == 0 && name.equals("read")) || (args == 1 && name.equals("write"));
        boolean search = args == 1 && LIST_SEARCHES.contains(name);
        // Debug-level logging calls; log(level, message…) needs at least two arguments.
        boolean log = args >= 1 && (DEBUG_LEVELS.contains(name) || name.equals("log") && args >= 2);
        if (!database && !regex && !pattern && !get && !byteIo && !search && !log) {
            return;
        }
        // Log concatenation is checked before the loop test because it is reported outside loops
        // too, with no loop context.
        if (log) {
            IMethodBinding lb = mi.resolveMethodBinding();
            if (lb != null) {
                logCall(mi, lb, name);
            }
        }
        // A call that matched only as a log call stops here.
        if (!database && !regex && !pattern && !get && !byteIo && !search) {
            return;
        }
        ASTNode loop = loopOf(mi);
        if (loop == null) {
            return;
        }
        IMethodBinding mb = mi.resolveMethodBinding();
        if (mb == null) {
            return;
        }
        if (database) {
            String api = databaseApi(mi, mb, name, args);
            if (api != null) {
                record(InvocationKind.QUERY_IN_LOOP, mi, api, mb, mi.arguments(), loop);
                // A confirmed query is not checked further. When databaseApi returns null the call
                // falls through, so list.get(i), which matches the "get" prefix, still reaches the
                // LinkedList and keySet checks.
                return;
            }
        }
        if (regex) {
            regexCall(mi, mb, name, loop);
        }
        if (pattern && JdtTypes.isStatic(mb)
                && "java.time.format.DateTimeFormatter".equals(JdtTypes.qualified(mb.getDeclaringClass()))
                && mi.arguments().stream().allMatch(a -> invariant((Expression) a, loop))) {
            record(InvocationKind.FORMATTER_IN_LOOP, mi, "java.time.format.DateTimeFormatter", mb,
                    mi.arguments(), loop);
        }
        if (get) {
            linkedListGet(mi, mb, loop);
            // keySetLookup finds its own loop by walking outward from the call.
            keySetLookup(mi, mb);
        }
        if (byteIo) {
            singleByte(mi, mb, name, loop);
        }
        if (search) {
            listSearch(mi, mb, name, loop);
        }
    }

    private void record(InvocationKind kind, MethodInvocation mi, String declaringType,
                        IMethodBinding mb, List<?> args, ASTNode loop) {
        // A call followed by a break, return or throw runs at most once per loop entry, so it is
        // not per-iteration work.
        if (loop != null && leavesLoopAfter(mi, loop)) {
            return;
        }
        String member = fx.memberSignatureOf(mi);
        // No fact is recorded without an enclosing member signature.
        if (member == null) {
            return;
        }
        invocations.add(InvocationFact.inLoop(kind, member, fx.range(mi), declaringType,
                mi.getName().getIdentifier(), JdtTypes.qualified(mb.getReturnType()),
                mi.getExpression() == null ? null : operand.apply(mi.getExpression(), mi),
                operands(args, mi), loop == null ? null : context(loop)));
    }

    /**
     * The JDBC/JPA/Hibernate/Spring JDBC/MyBatis/iBATIS API a call runs a query through, or null. A
     * DAO-shaped name on any other receiver counts only when the receiver resolves to a data-access type.
     */
    private static String databaseApi(MethodInvocation mi, IMethodBinding mb, String name, int args) {
        ITypeBinding declaring = mb.getDeclaringClass();
        // The specific APIs are tried before the name-based fallback. The first match names the
        // reported type.
        if (JDBC_EXECUTE.contains(name) && JdtTypes.isA(declaring, JDBC_STATEMENTS)) {
            return JdtTypes.qualified(declaring);
        }
        if (JDBC_PREPARE.contains(name) && JdtTypes.isA(declaring, "java.sql.Connection")) {
            return "java.sql.Connection";
        }
        if ((name.equals("find") || name.equals("getReference")) && JdtTypes.isA(declaring, ENTITY_MANAGERS)) {
            return JdtTypes.loose(declaring);
        }
        if (QUERY_RUNS.contains(name)
                && (JdtTypes.isA(declaring, JPA_QUERIES) || JdtTypes.isA(declaring, HIBERNATE_QUERIES))) {
            return JdtTypes.loose(declaring);
        }
        // Hibernate get, load and find need at least two arguments here, an entity type and an id.
        if ((name.equals("get") || name.equals("load") || name.equals("find")) && args >= 2
                && JdtTypes.isA(declaring, HIBERNATE_SESSIONS)) {
            return "org.hibernate.Session";
        }
        if (SPRING_JDBC_METHODS.contains(name) && JdtTypes.isA(declaring, SPRING_JDBC)) {
            return JdtTypes.loose(declaring);
        }
        if (MYBATIS_METHODS.contains(name) && JdtTypes.isA(declaring, MYBATIS)) {
            return "org.apache.ibatis.session.SqlSession";
        }
        if (IBATIS_METHODS.contains(name) && JdtTypes.isA(declaring, IBATIS)) {
            return JdtTypes.loose(declaring);
        }
        // An unqualified call never counts here. A zero-argument get… call is skipped, so
        // dao.getAll() is not reported while dao.getById(id) is.
        if (mi.getExpression() == null || DAO_PREFIXES.stream().noneMatch(name::startsWith)
                || name.startsWith("get") && args == 0) {
            return null;
        }
        ITypeBinding receiver = mi.getExpression().resolveTypeBinding();
        return JdtTypes.dataAccessType(receiver) ? JdtTypes.loose(receiver) : null;
    }

    /** {@code Pattern.compile/matches} or the string-regex family, with a loop-invariant pattern. */
    private void regexCall(MethodInvocation mi, IMethodBinding mb, String name, ASTNode loop) {
        String declaring = JdtTypes.qualified(mb.getDeclaringClass());
        boolean pattern = "java.util.regex.Pattern".equals(declaring) && JdtTypes.isStatic(mb)
                && (name.equals("compile") || name.equals("matches"));
        boolean string = "java.lang.String".equals(declaring) && !JdtTypes.isStatic(mb)
                && STRING_REGEX.contains(name);
        if (!pattern && !string) {
            return;
        }
        // For Pattern and for String alike, the regex is the first argument.
        Expression regex = (Expression) mi.arguments().get(0);
        if (!invariant(regex, loop)) {
            return;
        }
        // split counts only with a constant pattern that String.split cannot handle without compiling.
        if (string && name.equals("split")) {
            // A split pattern held in a variable has no constant value here and is not reported,
            // even when invariant.
            Object v = SymbolResolver.stripParentheses(regex).resolveConstantExpressionValue();
            if (!(v instanceof String s) || splitFastPath(s)) {
                return;
            }
        }
        record(InvocationKind.REGEX_IN_LOOP, mi, declaring, mb, mi.arguments(), loop);
    }

    /**
     * True when {@code String.split} handles {@code regex} without compiling a Pattern: a single
     * character that is not a metacharacter, or a backslash followed by a non-alphanumeric character,
     * neither being a surrogate.
     */
    static boolean splitFastPath(String regex) {
        // A comma, or a backslash then a dot, takes the fast path and is not reported. A bar, a
        // backslash then d, or any longer pattern is reported.
        if (regex.length() == 1) {
            char ch = regex.charAt(0);
            return ".$|()[{^?*+\\".indexOf(ch) < 0 && !Character.isSurrogate(ch);
        }
        if (regex.length() == 2 && regex.charAt(0) == '\\') {
            char ch = regex.charAt(1);
            return (ch < '0' || ch > '9') && (ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z')
                    && !Character.isSurrogate(ch);
        }
        return false;
    }

    /** {@code LinkedList.get(i)} where {@code i} is the enclosing loop's counter – O(n) per pass. */
    private void linkedListGet(MethodInvocation mi, IMethodBinding mb, ASTNode loop) {
        if (mi.getExpression() == null
                || !JdtTypes.isA(mi.getExpression().resolveTypeBinding(), "java.util.LinkedList")) {
            return;
        }
        IVariableBinding index = variable((Expression) mi.arguments().get(0));
        // The index must be a local or parameter of primitive int; a boxed Integer or a field is
        // skipped. Only the receiver's static type is checked for LinkedList.
        if (index == null || index.isField() || !"int".equals(index.getType().getName())) {
            return;
        }
        // The index must be advanced by the loop: in a for loop's updaters, or anywhere inside a
        // statement loop. A stream-call loop only counts through its updaters, which it has none of.
        boolean counter = false;
        if (loop instanceof ForStatement fs) {
            for (Object u : fs.updaters()) {
                counter |= assignedWithin(index, (ASTNode) u);
            }
        }
        // In a for loop, an index advanced in the body rather than the updater is found by this
        // second scan.
        if (!counter && !(loop instanceof MethodInvocation)) {
            counter = assignedWithin(index, loop);
        }
        if (counter) {
            record(InvocationKind.LINKED_LIST_GET, mi, "java.util.LinkedList", mb, mi.arguments(), loop);
        }
    }

    /** A {@code Map.get(key)} where {@code key} iterates that map's keySet — a redundant hash lookup. */
    private void keySetLookup(MethodInvocation mi, IMethodBinding mb) {
        Expression receiver = mi.getExpression();
        IVariableBinding map = receiver == null ? null : variable(receiver);
        IVariableBinding key = variable((Expression) mi.arguments().get(0));
        if (map == null || key == null || key.isField()
                || !JdtTypes.isA(receiver.resolveTypeBinding(), "java.util.Map")) {
            return;
        }
        // Form 1: for (String k : map.keySet()) ... map.get(k)
        for (ASTNode loop = loopOf(mi); loop != null; loop = loopOf(loop)) {
            if (loop instanceof EnhancedForStatement efs) {
                IVariableBinding parameter = efs.getParameter().resolveBinding();
                if (parameter == null || !parameter.getVariableDeclaration().isEqualTo(key)) {
                    continue;
                }
                if (keySetOf(efs.getExpression(), receiver)) {
                    record(InvocationKind.KEY_SET_LOOKUP, mi, "java.util.Map", mb, mi.arguments(), loop);
                }
                // The first enhanced-for that declares the key decides. If it iterates anything
                // other than this map's keySet, the search ends.
                return;
            }
        }
        // Form 2: Iterator it = map.keySet().iterator(); while (it.hasNext()) { K k = it.next(); map.get(k); }
        if (!(cu.findDeclaringNode(key) instanceof VariableDeclarationFragment kf)
                || kf.getInitializer() == null) {
            return;
        }
        Expression init = SymbolResolver.stripParentheses(kf.getInitializer());
        // A cast initializer such as `(K) it.next()` is looked through.
        if (init instanceof CastExpression cast) {
            init = SymbolResolver.stripParentheses(cast.getExpression());
        }
        if (!(init instanceof MethodInvocation next) || !next.getName().getIdentifier().equals("next")
                || next.getExpression() == null) {
            return;
        }
        IVariableBinding iterator = variable(next.getExpression());
        if (iterator == null || iterator.isField()
                || !(cu.findDeclaringNode(iterator) instanceof VariableDeclarationFragment itf)
                || itf.getInitializer() == null) {
            return;
        }
        Expression itInit = SymbolResolver.stripParentheses(itf.getInitializer());
        if (!(itInit instanceof MethodInvocation iter) || !iter.getName().getIdentifier().equals("iterator")
                || iter.getExpression() == null
                || !keySetOf(iter.getExpression(), receiver)) {
            return;
        }
        ASTNode loop = loopOf(kf);
        // The loop enclosing the key's declaration must also contain the lookup.
        if (loop != null && within(mi, loop)) {
            record(InvocationKind.KEY_SET_LOOKUP, mi, "java.util.Map", mb, mi.arguments(), loop);
        }
    }

    /** True when {@code e} is exactly {@code map.keySet()} for the same target as {@code map}. */
    private static boolean keySetOf(Expression e, Expression map) {
        Expression x = SymbolResolver.stripParentheses(e);
        return x instanceof MethodInvocation ks && ks.getName().getIdentifier().equals("keySet")
                && ks.arguments().isEmpty() && ks.getExpression() != null
                && sameTarget(map, ks.getExpression());
    }

    /** read() / write(int) on an unbuffered file stream in a loop — one system call per byte. */
    private void singleByte(MethodInvocation mi, IMethodBinding mb, String name, ASTNode loop) {
        if (mi.getExpression() == null) {
            return;
        }
        // This excludes write(byte[]) and the other overloads. read() already has no arguments.
        if (name.equals("write")
                && (mb.getParameterTypes().length != 1 || !mb.getParameterTypes()[0].getName().equals("int"))) {
            return;
        }
        // The receiver's static type, or else the allocation a local was initialized with, must be one of
        // the unbuffered file streams.
        ITypeBinding receiver = mi.getExpression().resolveTypeBinding();
        String type = null;
        // If several types match, the last one in set iteration order is kept.
        for (String u : UNBUFFERED) {
            if (JdtTypes.isA(receiver, u)) {
                type = u;
            }
        }
        if (type == null) {
            // This is the fallback for a receiver typed as a supertype such as InputStream. Fields
            // are skipped.
            IVariableBinding v = variable(mi.getExpression());
            if (v == null || v.isField()
                    || !(cu.findDeclaringNode(v) instanceof VariableDeclarationFragment f)
                    || f.getInitializer() == null) {
                return;
            }
            // Only a direct allocation shows the runtime type.
            if (!(SymbolResolver.stripParentheses(f.getInitializer()) instanceof ClassInstanceCreation created)) {
                return;
            }
            for (String u : UNBUFFERED) {
                // The allocation must be of exactly one of the listed classes; a subclass is not
                // reported.
                if (u.equals(JdtTypes.qualified(created.resolveTypeBinding()))) {
                    type = u;
                }
            }
            ASTNode body = enclosingBody(mi);
            // A local reassigned anywhere in its enclosing method or lambda may hold another
            // stream, so it is skipped. No enclosing body also skips.
            if (type == null || body == null || assignedWithin(v, body)) {
                return;
            }
        }
        record(InvocationKind.UNBUFFERED_BYTE_IO, mi, type, mb, mi.arguments(), loop);
    }

    private static ASTNode enclosingBody(ASTNode node) {
        for (ASTNode p = node.getParent(); p != null; p = p.getParent()) {
            if (p instanceof BodyDeclaration || p instanceof LambdaExpression) {
                return p;
            }
        }
        return null;
    }

    /**
     * {@code contains/indexOf/lastIndexOf/remove} on a {@code List} declared outside a loop, reported only
     * when the same list also grows inside that loop through an add-like call.
     */
    private void listSearch(MethodInvocation mi, IMethodBinding mb, String name, ASTNode loop) {
        Expression receiver = mi.getExpression();
        IVariableBinding list = receiver == null ? null : variable(receiver);
        // The list must keep its contents across passes; a list declared inside the loop starts
        // fresh each pass.
        if (list == null || !declaredOutside(list, loop)
                || !JdtTypes.isA(receiver.resolveTypeBinding(), "java.util.List")) {
            return;
        }
        // remove(Object) vs remove(int): flag the object-search remove, skip the index remove.
        if (name.equals("remove")
                && (mb.getParameterTypes().length != 1 || mb.getParameterTypes()[0].isPrimitive())) {
            return;
        }
        // The growth must be an add-like call on the same target that does not leave the loop.
        boolean[] grows = {false};
        // The scan also descends into nested loops and lambdas inside the loop.
        loop.accept(new ASTVisitor(false) {
            @Override public boolean visit(MethodInvocation m) {
                if (!grows[0] && LIST_ADDS.contains(m.getName().getIdentifier())
                        && m.getExpression() != null && sameTarget(receiver, m.getExpression())
                        && !leavesLoopAfter(m, loop)) {
                    grows[0] = true;
                }
                return !grows[0];
            }
        });
        if (!grows[0]) {
            return;
        }
        record(InvocationKind.LIST_SEARCH_IN_LOOP, mi, JdtTypes.loose(receiver.resolveTypeBinding()), mb,
                mi.arguments(), loop);
    }

    /** A {@code java.text} formatter constructed with loop-invariant arguments in a loop. */
    private void creation(ClassInstanceCreation cic) {
        // The written type name is checked before resolving the binding.
        String written = cic.getType().toString();
        // Anonymous subclasses are skipped. The written name must end in Format, as in new
        // SimpleDateFormat(p) or new java.text.DecimalFormat().
        if (cic.getAnonymousClassDeclaration() != null || !written.endsWith("Format")) {
            return;
        }
        String type = JdtTypes.qualified(cic.resolveTypeBinding());
        // Only the exact listed classes count; subclasses are ignored.
        if (type == null || !FORMATTERS.contains(type)) {
            return;
        }
        ASTNode loop = loopOf(cic);
        // An empty argument list counts as invariant, so new DecimalFormat() in a loop is
        // reported.
        if (loop == null || !cic.arguments().stream().allMatch(a -> invariant((Expression) a, loop))
                || leavesLoopAfter(cic, loop)) {
            return;
        }
        String member = fx.memberSignatureOf(cic);
        if (member == null) {
            return;
        }
        invocations.add(InvocationFact.inLoop(InvocationKind.FORMATTER_IN_LOOP, member, fx.range(cic),
                type, "<init>", null, null, operands(cic.arguments(), cic), context(loop)));
    }

    /** Matches {@code name += operand} or {@code name = name + operand} when {@code name} is a String. */
    private void concatenation(Assignment a) {
        Assignment.Operator op = a.getOperator();
        if (op != Assignment.Operator.PLUS_ASSIGN && op != Assignment.Operator.ASSIGN) {
            return;
        }
        Expression lhs = SymbolResolver.stripParentheses(a.getLeftHandSide());
        Expression rhs = SymbolResolver.stripParentheses(a.getRightHandSide());
        // A plain = counts only with a + on the right.
        if (op == Assignment.Operator.ASSIGN
                && (!(rhs instanceof InfixExpression ie) || ie.getOperator() != InfixExpression.Operator.PLUS)) {
            return;
        }
        // Qualified names such as obj.field are not tracked.
        IVariableBinding v = lhs instanceof QualifiedName ? null : variable(lhs);
        if (v == null || !"java.lang.String".equals(JdtTypes.qualified(v.getType()))) {
            return;
        }
        // Split into the appended part(s): whole RHS for +=, minus the repeated accumulator for x = x + ….
        List<Expression> appended = new ArrayList<>();
        if (op == Assignment.Operator.PLUS_ASSIGN) {
            appended.add(rhs);
        } else {
            InfixExpression infixExpr = (InfixExpression) rhs;
            List<Expression> all = new ArrayList<>();
            all.add(infixExpr.getLeftOperand());
            all.add(infixExpr.getRightOperand());
            for (Object o : infixExpr.extendedOperands()) {
                all.add((Expression) o);
            }
            boolean self = false;
            for (Expression o : all) {
                // Only the first occurrence of the accumulator is dropped. s = s + x appends x, s
                // = x + s also counts, and s = s + s appends s.
                if (!self && same(v, o)) {
                    self = true;
                } else {
                    appended.add(o);
                }
            }
            // s = a + b without s is a fresh value, not an append.
            if (!self) {
                return;
            }
        }
        // Appending only constants is not reported.
        if (appended.stream().allMatch(
                x -> SymbolResolver.stripParentheses(x).resolveConstantExpressionValue() != null)) {
            // s += "a" and s = s + "a" + "b" are not reported; s += i is.
            return;
        }
        ASTNode loop = loopOf(a);
        // The accumulator must persist across passes, the append must not be followed by leaving
        // the loop, and no reset may precede it in the body.
        if (loop == null || !declaredOutside(v, loop) || leavesLoopAfter(a, loop)
                || resetBefore(v, loop, a)) {
            return;
        }
        // A loop whose condition reads the accumulator is sized by it and is not reported.
        Expression condition = loop instanceof WhileStatement ws ? ws.getExpression()
                : loop instanceof DoStatement ds ? ds.getExpression()
                : loop instanceof ForStatement fs ? fs.getExpression() : null;
        // For example, while (s.length() < n) s += c; is not reported. Enhanced-for and stream
        // loops have no condition here.
        if (condition != null && reads(condition, v)) {
            return;
        }
        String member = fx.memberSignatureOf(a);
        if (member == null) {
            return;
        }
        // s = s + a + b appends two pieces and shows the whole right-hand side. A single piece is
        // shown alone.
        Expression shown = appended.size() == 1 ? appended.get(0) : rhs;
        expressions.add(new ExpressionFact(ExpressionKind.STRING_CONCAT_IN_LOOP, member, fx.range(a),
                op.toString(), operand.apply(lhs, a), operand.apply(shown, a), "java.lang.String", null,
                context(loop)));
    }

    /**
     * True when, inside {@code loop}'s body, a statement preceding the concatenation in one of its
     * enclosing blocks assigns {@code v} a value that does not read {@code v}.
     */
    private static boolean resetBefore(IVariableBinding v, ASTNode loop, Assignment concatenation) {
        ASTNode body = loop instanceof ForStatement fs ? fs.getBody()
                : loop instanceof EnhancedForStatement efs ? efs.getBody()
                : loop instanceof WhileStatement ws ? ws.getBody()
                : loop instanceof DoStatement ds ? ds.getBody() : null;
        // For a stream loop, the body is the lambda argument that holds the concatenation.
        if (loop instanceof MethodInvocation mi) {
            for (Object a : mi.arguments()) {
                if (a instanceof LambdaExpression l && within(concatenation, l)) {
                    body = l.getBody();
                }
            }
        }
        // A concatenation in a for condition or updater, outside the body, never counts as reset.
        if (body == null || !within(concatenation, body)) {
            return false;
        }
        // Walk up to the body; only preceding sibling statements are scanned, so a conditional reset
        // does not exempt and a later reset cannot exempt an earlier append.
        ASTNode child = concatenation;
        for (ASTNode p = concatenation.getParent(); p != null && child != body; child = p, p = p.getParent()) {
            // Non-block parents such as if or try are passed through without scanning.
            if (!(p instanceof Block b)) {
                continue;
            }
            for (Object o : b.statements()) {
                if (o == child) {
                    break;
                }
                // s = ""; before s += x resets s each pass. s = s.trim(); reads s and does not
                // reset it.
                if (o instanceof ExpressionStatement es && es.getExpression() instanceof Assignment a
                        && a.getOperator() == Assignment.Operator.ASSIGN && same(v, a.getLeftHandSide())
                        && !reads(a.getRightHandSide(), v)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when control leaves {@code loop} after {@code node} runs: the node sits in a throw or return,
     * or is followed in its statement list by a throw, a return, or a break of this loop. A return does
     * not count for a stream-call loop; a continue or a nested loop or callable ends the search.
     */
    static boolean leavesLoopAfter(ASTNode node, ASTNode loop) {
        // In a stream-call loop a return ends only the current element's lambda, so it does not
        // leave the loop. A throw still does.
        boolean lambdaLoop = loop instanceof MethodInvocation;
        ASTNode child = node;
        for (ASTNode p = node.getParent(); p != null && p != loop; p = p.getParent()) {
            if (p instanceof LambdaExpression || p instanceof AnonymousClassDeclaration
                    || p instanceof BodyDeclaration || p instanceof ForStatement
                    || p instanceof EnhancedForStatement || p instanceof WhileStatement
                    || p instanceof DoStatement) {
                // A nested loop, lambda, anonymous class or member between the node and the loop
                // ends the search with false.
                return false;
            }
            // The node is part of a throw or return.
            if (child instanceof ThrowStatement || child instanceof ReturnStatement && !lambdaLoop) {
                return true;
            }
            // A continue in the enclosing statement means the loop goes on.
            if (child instanceof Statement && continues(child)) {
                return false;
            }
            // Only a shared statement list shares one execution; an if/else or ?: alternative never runs
            // together with the node, so its terminator does not count.
            List<?> siblings = p instanceof Block b ? b.statements()
                    : p instanceof SwitchStatement sw ? sw.statements() : null;
            if (siblings != null) {
                for (int i = siblings.indexOf(child) + 1; i < siblings.size(); i++) {
                    Object s = siblings.get(i);
                    if (s instanceof ThrowStatement || s instanceof ReturnStatement && !lambdaLoop) {
                        return true;
                    }
                    if (s instanceof BreakStatement br) {
                        // An unlabeled break inside a switch inside the loop breaks the switch.
                        if (br.getLabel() == null && breakTarget(br) != loop) {
                            // Scanning stops for this statement list only. The walk goes on at the
                            // parent.
                            break;
                        }
                        // A labeled break, or an unlabeled one bound to this loop, leaves it.
                        return true;
                    }
                    if (continues((ASTNode) s)) {
                        return false;
                    }
                }
            }
            child = p;
        }
        return false;
    }

    /** The loop or switch an unlabeled break binds to, crossing nested loops but never callables. */
    private static ASTNode breakTarget(BreakStatement br) {
        for (ASTNode p = br.getParent(); p != null; p = p.getParent()) {
            if (p instanceof ForStatement || p instanceof EnhancedForStatement
                    || p instanceof WhileStatement || p instanceof DoStatement
                    || p instanceof SwitchStatement) {
                return p;
            }
            if (p instanceof LambdaExpression || p instanceof BodyDeclaration) {
                return null;
            }
        }
        return null;
    }

    /** True when {@code statement} contains a labeled continue or one that targets a loop outside it. */
    private static boolean continues(ASTNode statement) {
        boolean[] found = {false};
        statement.accept(new ASTVisitor(false) {
            @Override public boolean visit(ContinueStatement c) {
                ASTNode target = innermostLoop(c);
                // A continue bound to a loop nested inside the statement does not move the outer
                // loop. A labeled continue, or one bound to a loop outside the statement, does.
                if (c.getLabel() != null || target == null || !within(target, statement)) {
                    found[0] = true;
                }
                return false;
            }

            // A continue inside a lambda or anonymous class belongs to another callable, so the
            // search does not descend into them.
            @Override public boolean visit(LambdaExpression l) {
                return false;
            }

            @Override public boolean visit(AnonymousClassDeclaration a) {
                return false;
            }
        });
        return found[0];
    }

    /** The nearest loop crossed without leaving its callable (block and label depth irrelevant). */
    private static ASTNode innermostLoop(ASTNode node) {
        for (ASTNode p = node.getParent(); p != null; p = p.getParent()) {
            if (p instanceof ForStatement || p instanceof EnhancedForStatement
                    || p instanceof WhileStatement || p instanceof DoStatement) {
                return p;
            }
            if (p instanceof LambdaExpression || p instanceof BodyDeclaration) {
                return null;
            }
        }
        return null;
    }

    /** A debug-level log call whose message is a non-constant string concatenation and has no level guard. */
    private void logCall(MethodInvocation mi, IMethodBinding mb, String name) {
        if (mi.getExpression() == null || !JdtTypes.declaredBy(mb, LOGGERS)) {
            return;
        }
        boolean jul = JdtTypes.isA(mb.getDeclaringClass(), "java.util.logging.Logger");
        // JUL's log(Level.FINE, message…) carries the message second; fine/finer/finest count only on a
        // JUL logger, debug/trace only on the others.
        int message = 0;
        if (name.equals("log")) {
            // Only JUL has log(Level, message). The level must be written qualified, as in
            // Level.FINE; a statically imported FINE is not matched.
            if (!jul || !(SymbolResolver.stripParentheses((Expression) mi.arguments().get(0))
                    instanceof QualifiedName level) || !JUL_DEBUG.contains(level.getName().getIdentifier())) {
                return;
            }
            message = 1;
        } else if (jul != (name.startsWith("fine") || name.equals("finest"))) {
            return;
        }
        Expression msg = SymbolResolver.stripParentheses((Expression) mi.arguments().get(message));
        if (!(msg instanceof InfixExpression ie) || ie.getOperator() != InfixExpression.Operator.PLUS
                || !"java.lang.String".equals(JdtTypes.qualified(ie.resolveTypeBinding()))
                || ie.resolveConstantExpressionValue() != null) {
            return;
        }
        if (guarded(mi)) {
            return;
        }
        String member = fx.memberSignatureOf(mi);
        if (member == null) {
            return;
        }
        // The call is reported inside or outside loops; outside, the context is null.
        ASTNode loop = loopOf(mi);
        invocations.add(InvocationFact.inLoop(InvocationKind.LOG_CONCATENATION, member, fx.range(mi),
                JdtTypes.loose(mb.getDeclaringClass()), name, null, operand.apply(mi.getExpression(), mi),
                List.of(operand.apply(msg, mi)), loop == null ? null : context(loop)));
    }

    /**
     * True when the call sits inside an {@code if} or {@code ?:} whose condition is a level check
     * (isDebugEnabled/isLoggable/… or a logging-named variable), or after an {@code if} in the same block
     * that has such a condition, no else, and a branch that always jumps. The search stops at a lambda.
     */
    private static boolean guarded(ASTNode node) {
        ASTNode child = node;
        for (ASTNode p = node.getParent(); p != null && !(p instanceof BodyDeclaration); p = p.getParent()) {
            // A level check in the condition of an enclosing if or ?: guards the call.
            if (p instanceof IfStatement is && child != is.getExpression()
                    && levelCheck(is.getExpression())) {
                return true;
            }
            if (p instanceof ConditionalExpression ce && child != ce.getExpression()
                    && levelCheck(ce.getExpression())) {
                return true;
            }
            if (p instanceof Block b) {
                for (Object o : b.statements()) {
                    if (o == child) {
                        break;
                    }
                    // An earlier level-check if without else whose branch always jumps.
                    if (o instanceof IfStatement guard && guard.getElseStatement() == null
                            && levelCheck(guard.getExpression())
                            && jumps(guard.getThenStatement())) {
                        return true;
                    }
                }
            }
            // Guards outside a lambda are not considered.
            if (p instanceof LambdaExpression) {
                return false;
            }
            child = p;
        }
        return false;
    }

    /** True when reaching the end of this statement is impossible (it ends in a jump). */
    private static boolean jumps(Statement s) {
        if (s instanceof Block b) {
            // An empty block does not jump. Only the last statement of a block decides, checked
            // recursively.
            return !b.statements().isEmpty()
                    && jumps((Statement) b.statements().get(b.statements().size() - 1));
        }
        return s instanceof ReturnStatement || s instanceof ThrowStatement
                || s instanceof BreakStatement || s instanceof ContinueStatement;
    }

    /** True when {@code condition} tests a logger's enabled level, not program data. */
    private static boolean levelCheck(Expression condition) {
        boolean[] found = {false};
        condition.accept(new ASTVisitor(false) {
            @Override public boolean visit(MethodInvocation m) {
                var n = m.getName().getIdentifier();
                found[0] |= n.equals("isDebugEnabled") || n.equals("isTraceEnabled")
                        || n.equals("isLoggable") || n.equals("isEnabled") || n.equals("isEnabledFor")
                        || n.equals("isDebug") || n.equals("isTrace");
                return !found[0];
            }

            @Override public boolean visit(SimpleName n) {
                var s = n.getIdentifier().toLowerCase(Locale.ROOT);
                // Names match by lowercase substring, for example debugOn, TRACE_ENABLED or
                // logEnabled. A method name resolves to a method binding and never matches here.
                found[0] |= n.resolveBinding() instanceof IVariableBinding
                        && (s.contains("debug") || s.contains("trace") || s.contains("log"));
                return false;
            }
        });
        return found[0];
    }
}
