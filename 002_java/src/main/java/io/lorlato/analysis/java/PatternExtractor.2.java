package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.ConditionChainFact;
import io.lorlato.analysis.java.facts.ExpressionFact;
import io.lorlato.analysis.java.facts.ExpressionKind;
import io.lorlato.analysis.java.facts.MultiplicationFact;
import io.lorlato.analysis.java.facts.OperandFact;
import io.lorlato.analysis.java.facts.Purity;
import io.lorlato.analysis.java.facts.SelfAssignmentFact;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.ArrayAccess;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.CharacterLiteral;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.InstanceofExpression;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.NullLiteral;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * Collects expression, self-assignment, condition-chain and multiplication facts into four lists.
 * When bindings are off, the checks that need resolved types are skipped.
 */
final class PatternExtractor {

    /** Integral primitive and wrapper type names. */
    private static final Set<String> INTEGRAL = Set.of(
        "byte", "short", "char", "int", "long", "java.lang.Byte", "java.lang.Short",
        "java.lang.Character", "java.lang.Integer", "java.lang.Long");
    private static final Set<String> FLOATING = Set.of("float", "double", "java.lang.Float", "java.lang.Double");

    /** Types whose instances are meant to be compared by value, not by reference. */
    private static final Set<String> COMPARED_TYPES = Set.of(new String[] {"java.lang.String", "java.lang.Integer",
        "java.lang.Long", "java.lang.Short", "java.lang.Byte", "java.lang.Character", "java.lang.Double",
        "java.lang.Float", "java.lang.Boolean", "java.math.BigDecimal", "java.math.BigInteger"});

    private final FactExtractor fx;
    private final SymbolResolver resolver;
    /**
     * When false, local-variable tests fall back to the resolver's declaration lookup.
     */
    private final boolean bindings;

    private final List<ExpressionFact> expressions = new ArrayList<>();
    private final List<SelfAssignmentFact> selfAssignments = new ArrayList<>();
    private final List<ConditionChainFact> chains = new ArrayList<>();
    private final List<MultiplicationFact> multiplications = new ArrayList<>();

    // -------------------------------------------------------------- expressions

    private void identical(String member, Expression whole, String operator, Expression a, Expression b) {
        // Two literal operands, such as 1 == 1, are never reported.
        if (literal(a) && literal(b)) {
            return;
        }
        expressions.add(new ExpressionFact(
            ExpressionKind.IDENTICAL_OPERANDS, member, fx.range(whole), operator,
            operand(a, whole), operand(b, whole), null, null));
    }

    private static boolean literal(Expression e) {
        var x = SymbolResolver.stripParentheses(e);
        return x instanceof NumberLiteral || x instanceof StringLiteral || x instanceof CharacterLiteral
            || x instanceof BooleanLiteral || x instanceof NullLiteral;
    }

    private void infix(InfixExpression ie, String member) {
        var op = ie.getOperator();
        if (op == InfixExpression.Operator.CONDITIONAL_AND || op == InfixExpression.Operator.CONDITIONAL_OR) {
            // Only inspect the root of the logical chain.
            if (!logicalChainRoot(ie)) {
                return;
            }
            // The whole chain is flattened once at its root so that duplicates across nesting
            // levels are compared.
            var operands = new ArrayList<Expression>();
            flatten(ie, op, operands);
            for (int i = 0; i < operands.size(); i++) {
                for (int j = i + 1; j < operands.size(); j++) {
                    if (sameOperand(operands.get(i), operands.get(j))) {
                        // Only the first duplicate pair per chain is reported; a && b && a pairs
                        // indices 0 and 2.
                        identical(member, ie, op.toString(), operands.get(i), operands.get(j));
                        return;
                    }
                }
            }
            return;
        }
        // Flat expressions with three or more operands, such as a - a - a, are not examined.
        if (!ie.extendedOperands().isEmpty()) {
            return;
        }
        var a = ie.getLeftOperand();
        var b = ie.getRightOperand();
        if (IDENTICAL_OPERATORS.contains(op) && sameOperand(a, b)) {
            identical(member, ie, op.toString(), a, b);
        }
        // Without bindings, operand types are unknown, so the checks below are skipped.
        if (!bindings) {
            return;
        }
        // comparing to null or a primitive literal never involves two reference operands
        if ((op == InfixExpression.Operator.EQUALS || op == InfixExpression.Operator.NOT_EQUALS)
            && !primitiveLiteral(a) && !primitiveLiteral(b)) {
            var ta = typeName(a);
            var tb = typeName(b);
            // Both operand types must be resolved and listed in COMPARED_TYPES.
            if (ta != null && tb != null && COMPARED_TYPES.contains(ta) && COMPARED_TYPES.contains(tb)) {
                expressions.add(new ExpressionFact(ExpressionKind.REFERENCE_COMPARISON, member, fx.range(ie),
                    op.toString(), operand(a, ie), operand(b, ie), null, null));
            }
        }
        // Only integral operands: a floating-point operand makes the whole division floating.
        if (op == InfixExpression.Operator.DIVIDE && INTEGRAL.contains(String.valueOf(typeName(a)))
            && INTEGRAL.contains(String.valueOf(typeName(b)))) {
            var conversion = floatingContext(ie);
            if (conversion != null) {
                expressions.add(new ExpressionFact(ExpressionKind.INTEGER_DIVISION, member, fx.range(ie), "/",
                    operand(a, ie), operand(b, ie), conversion[0], conversion[1]));
            }
        }
    }

    private static void flatten(Expression e, InfixExpression.Operator op, List<Expression> out) {
        var x = SymbolResolver.stripParentheses(e);
        // Parentheses are stripped only to decide whether to descend; a leaf is stored as written.
        // Operands of another operator stay whole, so a && (b || c) gives [a, (b || c)].
        if (x instanceof InfixExpression ie && ie.getOperator() == op) {
            flatten(ie.getLeftOperand(), op, out);
            flatten(ie.getRightOperand(), op, out);
            for (Object extra : ie.extendedOperands()) {
                flatten((Expression) extra, op, out);
            }
            return;
        }
        out.add(e);
    }

    /** Whether {@code e} is a null, number, character or boolean literal. */
    private static boolean primitiveLiteral(Expression e) {
        var x = SymbolResolver.stripParentheses(e);
        return x instanceof NullLiteral || x instanceof NumberLiteral
            || x instanceof CharacterLiteral || x instanceof BooleanLiteral;
    }

    /** Whether a method of this name returns a transformed copy instead of changing its receiver. */
    private static boolean immutableTransformName(String name) {
        // Any name beginning with plus, minus or with counts, e.g. plusDays, besides the listed
        // names.
        return IMMUTABLE_METHODS.contains(name) || name.startsWith("plus") || name.startsWith("minus")
            || name.startsWith("with");
    }

    private static boolean logicalChainRoot(InfixExpression ie) {
        var parent = ie.getParent();
        while (parent instanceof ParenthesizedExpression) {
            parent = parent.getParent();
        }
        // In a && (b && c), the inner && is not a root because its parent, past the parentheses,
        // has the same operator. In a || (b && c) it is a root.
        return !(parent instanceof InfixExpression pi && pi.getOperator() == ie.getOperator());
    }

    /**
     * When the division sits directly in a floating-point context, the type it converts
     * to and a description of that context; {@code null} otherwise.
     */
    private String[] floatingContext(Expression division) {
        return conversionContext(division, FLOATING, FLOATING_COMBINING);
    }

    /** Operators through which an integer expression reaches a {@code long} position. */
    private static final Set<InfixExpression.Operator> LONG_COMBINING = Set.of(
        InfixExpression.Operator.TIMES, InfixExpression.Operator.PLUS,
        InfixExpression.Operator.MINUS, InfixExpression.Operator.DIVIDE,
        InfixExpression.Operator.REMAINDER);

    /**
     * Returns {target type name, description} when the nearest non-parenthesis parent converts the
     * expression to one of targets; returns null otherwise.
     */
    private String[] conversionContext(Expression expression, Set<String> targets,
                                       Set<InfixExpression.Operator> combining) {
        // child tracks the outermost parenthesized node so the identity tests below compare
        // against what the parent holds. In long x = (a * b), the initializer is the parenthesized
        // node.
        var child = (ASTNode) expression;
        var parent = expression.getParent();
        while (parent instanceof ParenthesizedExpression) {
            child = parent;
            parent = parent.getParent();
        }
        if (parent instanceof CastExpression cast) {
            var target = qualified(cast.getType().resolveBinding());
            // String.valueOf turns a missing type name into "null", which no target set holds.
            // Sets from Set.of throw NullPointerException from contains(null).
            return targets.contains(String.valueOf(target))
                ? new String[] {target, "cast to " + simple(target)} : null;
        }
        // Only the initializer position counts; the fragment's name is also one of its children.
        if (parent instanceof VariableDeclarationFragment f && f.getInitializer() == child) {
            var binding = f.resolveBinding();
            var target = binding == null ? null : qualified(binding.getType());
            return targets.contains(String.valueOf(target))
                ? new String[] {target, "variable " + f.getName().getIdentifier()} : null;
        }
        if (parent instanceof Assignment a && a.getRightHandSide() == child) {
            var target = qualified(a.getLeftHandSide().resolveTypeBinding());
            return targets.contains(String.valueOf(target))
                ? new String[] {target, "assigned to " + fx.text(a.getLeftHandSide())} : null;
        }
        if (parent instanceof ReturnStatement) {
            for (var scope = parent.getParent(); scope != null; scope = scope.getParent()) {
                // the enclosing member, not merely the enclosing type, decides the return type
                if (scope instanceof LambdaExpression) {
                    return null;
                }
                if (scope instanceof MethodDeclaration declaration) {
                    var binding = declaration.resolveBinding();
                    var target = binding == null ? null : qualified(binding.getReturnType());
                    return targets.contains(String.valueOf(target))
                        ? new String[] {target, "returned by " + declaration.getName().getIdentifier() + "()"} : null;
                }
            }
            return null;
        }
        // The expression may be the call's receiver rather than an argument. Only an argument
        // position is mapped to a parameter.
        if (parent instanceof MethodInvocation call && call.arguments().contains(child)) {
            return argumentContext(call.resolveMethodBinding(), call.arguments().indexOf(child),
                "argument of " + call.getName().getIdentifier() + "()", targets);
        }
        if (parent instanceof ClassInstanceCreation creation && creation.arguments().contains(child)) {
            return argumentContext(creation.resolveConstructorBinding(), creation.arguments().indexOf(child),
                "argument of new " + fx.text(creation.getType()) + "()", targets);
        }
        // A sibling operand of a target type promotes the whole expression to that type.
        if (parent instanceof InfixExpression combine && combining.contains(combine.getOperator())) {
            List<Expression> operands = new ArrayList<>();
            operands.add(combine.getLeftOperand());
            operands.add(combine.getRightOperand());
            for (Object extra : combine.extendedOperands()) {
                operands.add((Expression) extra);
            }
            for (var operand : operands) {
                if (operand != child) {
                    var type = typeName(operand);
                    if (targets.contains(String.valueOf(type))) {
                        return new String[] {type, "combined with the " + simple(type) + " operand "
                            + fx.text(SymbolResolver.stripParentheses(operand))};
                    }
                }
            }
        }
        return null;
    }

    private static String[] argumentContext(IMethodBinding method, int argument,
                                            String description, Set<String> targets) {
        // An unresolved binding, or -1 from indexOf, yields no context.
        if (method == null || argument < 0) {
            return null;
        }
        var parameters = method.getParameterTypes();
        // Also keeps parameters.length - 1 from going below zero.
        if (parameters.length == 0) {
            return null;
        }
        // More arguments than parameters happens only in a varargs call, so extra arguments take
        // the last parameter's type. For f(int, long...), the argument at index 3 maps to long[]
        // and then to its component long.
        var parameter = argument < parameters.length ? parameters[argument]
            : parameters[parameters.length - 1];
        if (method.isVarargs() && argument >= parameters.length - 1 && parameter.isArray()) {
            parameter = parameter.getComponentType();
        }
        var target = qualified(parameter);
        return targets.contains(String.valueOf(target)) ? new String[] {target, description} : null;
    }

    /**
     * Both the primitive and its wrapper count as a long target.
     */
    private static final Set<String> LONG = Set.of("long", "java.lang.Long");
    private static final Set<InfixExpression.Operator> FLOATING_COMBINING = Set.of(
        InfixExpression.Operator.TIMES, InfixExpression.Operator.PLUS,
        InfixExpression.Operator.MINUS, InfixExpression.Operator.DIVIDE);

    // ----------------------------------------------------- null check then use

    private void nullChecks(InfixExpression root) {
        var op = root.getOperator();
        var operands = new ArrayList<Expression>();
        flatten(root, op, operands);
        String member = null;
        // The last operand has nothing after it that could dereference the value.
        for (int i = 0; i + 1 < operands.size(); i++) {
            var check = nullCheck(operands.get(i));
            if (check == null) {
                continue;
            }
            var equals = check.getOperator() == InfixExpression.Operator.EQUALS;
            // Only a == check in an && chain or an != check in an || chain lets the
            // later operands run while the checked value is null.
            if ((op == InfixExpression.Operator.CONDITIONAL_AND && !equals)
                || (op == InfixExpression.Operator.CONDITIONAL_OR && equals)) {
                continue;
            }
            var checked = checkedOperand(check);
            // Only reads, calls and array accesses without side effects are followed.
            if (!SymbolResolver.isReadShape(checked) && !(checked instanceof MethodInvocation)
                && !(checked instanceof ArrayAccess)) {
                continue;
            }
            // A later occurrence of an impure expression need not yield the value that was
            // checked.
            if (purity(checked) == Purity.IMPURE) {
                continue;
            }
            // A call elsewhere cannot change a local, so for locals intervening calls do not end
            // the scan. For fields and other reads they do.
            var local = localVariable(checked);
            for (int j = i + 1; j < operands.size(); j++) {
                var later = operands.get(j);
                // the value changed or was re-checked between the two occurrences
                if (changesOrChecks(later, checked)) {
                    break;
                }
                // The later operand is tested for a dereference before the call test, so x.f()
                // itself is reported rather than ending the scan as a call.
                var dereference = dereference(later, checked);
                if (dereference != null) {
                    // The member signature is computed once per chain and only when a fact is
                    // found. Without a member the fact is dropped.
                    if (member == null) {
                        member = fx.memberSignatureOf(root);
                    }
                    if (member != null) {
                        expressions.add(new ExpressionFact(ExpressionKind.NULL_CHECK_DEREFERENCE, member,
                            fx.range(root), op.toString(), operand(check, root), operand(dereference, root),
                            equals ? "==" : "!=", fx.text(checked)));
                    }
                    // At most one fact per null check: the scan stops at the first dereference.
                    break;
                }
                // a call between the two occurrences may have changed a field
                if (!local && callsOrAssigns(later)) {
                    break;
                }
            }
        }
    }

    /** The {@code e == null} or {@code e != null} at a chain position, or {@code null}. */
    private static InfixExpression nullCheck(Expression e) {
        var x = SymbolResolver.stripParentheses(e);
        // Exactly one side must be the null literal. The exclusive-or leaves out null == null as
        // well as comparisons without null.
        if (x instanceof InfixExpression ie && ie.extendedOperands().isEmpty()
            && (ie.getOperator() == InfixExpression.Operator.EQUALS
                || ie.getOperator() == InfixExpression.Operator.NOT_EQUALS)
            && ((SymbolResolver.stripParentheses(ie.getLeftOperand()) instanceof NullLiteral)
                ^ (SymbolResolver.stripParentheses(ie.getRightOperand()) instanceof NullLiteral))) {
            return ie;
        }
        return null;
    }

    private static Expression checkedOperand(InfixExpression check) {
        var left = SymbolResolver.stripParentheses(check.getLeftOperand());
        return left instanceof NullLiteral ? SymbolResolver.stripParentheses(check.getRightOperand()) : left;
    }

    private boolean localVariable(Expression x) {
        if (x instanceof SimpleName n) {
            if (bindings) {
                var binding = n.resolveBinding();
                return binding instanceof IVariableBinding v && !v.isField();
            }
            return resolver.findLocalDeclaration(n) != null;
        }
        return false;
    }

    /** The first dereference of {@code target} inside {@code scope}, skipping lambdas and anonymous classes. */
    private Expression dereference(ASTNode scope, Expression target) {
        final Expression[] found = {null};
        scope.accept(new ASTVisitor() {
            @Override
            public boolean preVisit2(ASTNode node) {
                return found[0] == null;
            }

            @Override
            public boolean visit(LambdaExpression node) {
                return false;
            }

            @Override
            public boolean visit(AnonymousClassDeclaration node) {
                return false;
            }

            @Override
            public boolean visit(MethodInvocation node) {
                // After a match, the node's children are not visited, and preVisit2 halts the rest
                // of the walk.
                return !match(node.getExpression(), node);
            }

            @Override
            public boolean visit(FieldAccess node) {
                return !match(node.getExpression(), node);
            }

            @Override
            public boolean visit(QualifiedName node) {
                // A dereference of a plain name such as x.length parses as a QualifiedName, not a
                // FieldAccess.
                return !match(node.getQualifier(), node);
            }

            @Override
            public boolean visit(ArrayAccess node) {
                return !match(node.getArray(), node);
            }

            private boolean match(Expression receiver, Expression node) {
                if (receiver != null && sameSource(SymbolResolver.stripParentheses(receiver), target)) {
                    found[0] = node;
                    return true;
                }
                return false;
            }
        });
        return found[0];
    }

    private boolean changesOrChecks(ASTNode node, Expression target) {
        final boolean[] found = {false};
        node.accept(new ASTVisitor() {
            @Override
            public boolean preVisit2(ASTNode n) {
                return !found[0];
            }

            @Override
            public boolean visit(Assignment n) {
                found[0] |= same(n.getLeftHandSide());
                return true;
            }

            @Override
            public boolean visit(PostfixExpression n) {
                found[0] |= same(n.getOperand());
                return true;
            }

            @Override
            public boolean visit(PrefixExpression n) {
                var op = n.getOperator();
                // Only ++ and -- change the operand; !x or -x merely read it.
                found[0] |= (op == PrefixExpression.Operator.INCREMENT || op == PrefixExpression.Operator.DECREMENT)
                    && same(n.getOperand());
                return true;
            }

            @Override
            public boolean visit(InfixExpression n) {
                var check = nullCheck(n);
                // A second null check of the same value ends the scan, as does an instanceof test
                // of it.
                found[0] |= check != null && same(checkedOperand(check));
                return true;
            }

            @Override
            public boolean visit(InstanceofExpression n) {
                found[0] |= same(n.getLeftOperand());
                return true;
            }

            private boolean same(Expression e) {
                return sameSource(SymbolResolver.stripParentheses(e), target);
            }
        });
        return found[0];
    }

    private static boolean callsOrAssigns(ASTNode node) {
        final boolean[] found = {false};
        node.accept(new ASTVisitor() {
            @Override
            public boolean preVisit2(ASTNode n) {
                // The visited node itself counts, so a later operand that is a call, creation or
                // assignment ends the scan.
                found[0] |= n instanceof MethodInvocation || n instanceof SuperMethodInvocation
                    || n instanceof ClassInstanceCreation || n instanceof Assignment;
                return !found[0];
            }
        });
        return found[0];
    }

    // ------------------------------------------------------------ multiplication

    /**
     * One integer multiplication evaluated in {@code int} while the context demands a
     * {@code long}, whether it overflows (all literals) or is widened too late (an
     * unknown factor).
     */
    private void multiplication(InfixExpression product) {
        var binding = product.resolveTypeBinding();
        // A product already typed long, or of a floating type, is not evaluated in int and is
        // never reported here.
        if (binding == null || !"int".equals(binding.getName())) {
            return;
        }
        var context = conversionContext(product, LONG, LONG_COMBINING);
        if (context == null) {
            return;
        }
        List<Expression> factors = new ArrayList<>();
        flatten(product, InfixExpression.Operator.TIMES, factors);
        List<OperandFact> operands = new ArrayList<>();
        boolean unknown = false;
        // The constant product is computed both exactly in long and wrapped in int;
        // a difference between the two means the int product overflows.
        long exactLong = 1;
        int exactInt = 1;
        boolean overflowsLong = false;
        for (var factor : factors) {
            var o = operand(factor, product);
            operands.add(o);
            var value = integral(o.constantValue());
            if (value == null) {
                unknown = true;
                continue;
            }
            // The int product wraps silently while the long product below stays exact. For 100000
            // * 100000, exactInt ends at 1410065408 and exactLong at 10000000000, and the mismatch
            // reports the product.
            exactInt *= value.intValue();
            try {
                exactLong = Math.multiplyExact(exactLong, value.longValue());
            } catch (ArithmeticException e) {
                // Once multiplyExact throws, exactLong keeps its last exact value and only this
                // flag records the long overflow.
                overflowsLong = true;
            }
        }
        // fully literal and no int overflow: nothing to report
        if (!unknown && !overflowsLong && exactLong == exactInt) {
            return;
        }
        var member = fx.memberSignatureOf(product);
        if (member != null) {
            multiplications.add(new MultiplicationFact(member, fx.range(product), operand(product, product),
                operands, context[0], context[1]));
        }
    }

    /**
     * Only integral boxed constants count. Floating, boolean, string or null constants make the
     * factor unknown.
     */
    private static Long integral(Object value) {
        if (value instanceof Integer || value instanceof Long
            || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Character c) {
            return (long) c;
        }
        return null;
    }

    private static boolean multiplicationRoot(InfixExpression ie) {
        var parent = ie.getParent();
        while (parent instanceof ParenthesizedExpression) {
            parent = parent.getParent();
        }
        return !(parent instanceof InfixExpression pi && pi.getOperator() == InfixExpression.Operator.TIMES);
    }

    /** The simple name of a qualified type name, or {@code "?"} when there is none. */
    static String simple(String qualified) {
        // With no dot, lastIndexOf gives -1 and the whole name is kept: "java.lang.Long" gives
        // "Long", "int" stays "int".
        return qualified == null ? "?" : qualified.substring(qualified.lastIndexOf('.') + 1);
    }

    // ----------------------------------------------------------- self assignment

    /**
     * {@code x = x} where both sides are pure and name the same storage. When a local
     * variable shadows a field of the same name, that name is recorded with the fact.
     */
    private void selfAssignment(Assignment a, String member) {
        // Compound assignments such as x += x change the value and are not self-assignments.
        if (a.getOperator() != Assignment.Operator.ASSIGN) {
            return;
        }
        var lhs = SymbolResolver.stripParentheses(a.getLeftHandSide());
        var rhs = SymbolResolver.stripParentheses(a.getRightHandSide());
        if (!sameSource(lhs, rhs) || purity(lhs) != Purity.PURE || purity(rhs) != Purity.PURE) {
            return;
        }
        var target = operand(lhs, a);
        var value = operand(rhs, a);
        // Operands with known, different identities do not name the same storage.
        if (target.read() != null && value.read() != null
            && target.read().hasIdentity() && value.read().hasIdentity()
            && !target.read().identity().equals(value.read().identity())) {
            return;
        }
        selfAssignments.add(new SelfAssignmentFact(member, fx.range(a), target, value, shadowedField(lhs)));
    }

    /** The name of the field that the local variable {@code lhs} shadows, or {@code null}. */
    private String shadowedField(Expression lhs) {
        if (!(lhs instanceof SimpleName n)) {
            return null;
        }
        var name = n.getIdentifier();
        if (bindings) {
            var binding = n.resolveBinding();
            if (!(binding instanceof IVariableBinding v) || v.isField()) {
                return null;
            }
        } else if (resolver.findLocalDeclaration(n) == null) {
            return null;
        }
        // For an anonymous class the type is not an AbstractTypeDeclaration, so neither search
        // applies and null is returned.
        var type = enclosingType(n);
        if (type instanceof AbstractTypeDeclaration decl) {
            // Fields declared in the enclosing type are matched by name alone, which works without
            // bindings.
            for (Object member : decl.bodyDeclarations()) {
                if (member instanceof FieldDeclaration field) {
                    for (Object fragment : field.fragments()) {
                        if (((VariableDeclarationFragment) fragment).getName().getIdentifier().equals(name)) {
                            return name;
                        }
                    }
                }
            }
        }
        // Superclass fields need bindings. Private ones are not inherited, so they are not
        // counted. The walk ends past Object, whose superclass is null.
        if (bindings && type instanceof AbstractTypeDeclaration decl) {
            var binding = decl.resolveBinding();
            for (var superType = binding == null ? null : binding.getSuperclass();
                 superType != null; superType = superType.getSuperclass()) {
                for (var field : superType.getDeclaredFields()) {
                    if (field.getName().equals(name) && !Modifier.isPrivate(field.getModifiers())) {
                        return name;
                    }
                }
            }
        }
        return null;
    }

    /** The type that directly encloses {@code node}, ignoring methods and lambdas. */
    static ASTNode enclosingType(ASTNode node) {
        for (var parent = node.getParent(); parent != null; parent = parent.getParent()) {
            // Anonymous class bodies count as enclosing types.
            if (parent instanceof AbstractTypeDeclaration || parent instanceof AnonymousClassDeclaration) {
                return parent;
            }
        }
        return null;
    }

    // --------------------------------------------------------- condition chains

    private void conditionChain(IfStatement s, String member) {
        // An else-if is part of its head's chain, so it is not recorded again.
        if (s.getParent() instanceof IfStatement parent && parent.getElseStatement() == s) {
            return; // reported at the head of the chain
        }
        List<OperandFact> conditions = new ArrayList<>();
        for (var current = s; current != null;
             current = current.getElseStatement() instanceof IfStatement next ? next : null) {
            conditions.add(operand(current.getExpression(), current.getExpression()));
        }
        chains.add(new ConditionChainFact(member, fx.range(s), conditions));
    }
}
