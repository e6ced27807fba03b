package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.ExpressionFact;
import io.lorlato.analysis.java.facts.ExpressionKind;
import io.lorlato.analysis.java.facts.OperandFact;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.CharacterLiteral;
import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.VariableDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

final class PatternExtractor {

    private static final Set<String> INTEGRAL_PRIMITIVES = Set.of("int", "long", "short", "byte", "char");
    /**
     * These names are matched without checking the receiver type.
     */
    private static final Set<String> NON_NEGATIVE_CALLS = Set.of(
            "size", "length", "count", "ordinal", "currentTimeMillis");
    private static final Set<String> ARRAY_PRINTING_METHODS = Set.of(
            "valueOf", "toString", "print", "println", "append", "insert");
    private static final Set<String> ARRAY_PRINTING_TYPES = Set.of(
            "java.lang.String", "java.util.Objects", "java.io.PrintStream", "java.io.PrintWriter",
            "java.lang.StringBuilder", "java.lang.StringBuffer", "java.lang.AbstractStringBuilder");
    private static final Set<String> DATE_DISPLAY_METHODS = Set.of(
            "print", "println", "printf", "format", "append", "valueOf", "toString");
    private static final Set<InfixExpression.Operator> COMPARISONS = Set.of(
            InfixExpression.Operator.EQUALS, InfixExpression.Operator.NOT_EQUALS,
            InfixExpression.Operator.LESS, InfixExpression.Operator.LESS_EQUALS,
            InfixExpression.Operator.GREATER, InfixExpression.Operator.GREATER_EQUALS);

    private final FactExtractor fx;
    private final List<ExpressionFact> expressions = new ArrayList<>();

    private final String source;
    private final boolean bindings;

    private Assignment assignmentTo(Statement scope, Expression field) {
        // A one-element array lets the anonymous visitor store its result.
        Assignment[] found = {null};
        scope.accept(new ASTVisitor() {
            @Override
            public boolean preVisit2(ASTNode node) {
                // Returning false once a match is stored stops the walk, so the first plain
                // assignment in traversal order wins.
                return found[0] == null;
            }

            @Override
            public boolean visit(Assignment node) {
                Expression lhs = SymbolResolver.stripParentheses(node.getLeftHandSide());
                // Only a plain "=" counts; compound forms such as "+=" never match.
                if (node.getOperator() == Assignment.Operator.ASSIGN && sameSource(lhs, field)) {
                    found[0] = node;
                }
                return true;
            }
        });
        return found[0];
    }

    /** The field binding that {@code field} names, or null when it names no field. */
    static IVariableBinding fieldBinding(Expression field) {
        IBinding b = field instanceof SimpleName s ? s.resolveBinding()
                : field instanceof FieldAccess fa ? fa.resolveFieldBinding()
                : field instanceof QualifiedName q ? q.resolveBinding() : null;
        // Locals and parameters yield null, as does any expression that is not a name or field
        // access.
        return b instanceof IVariableBinding vb && vb.isField() ? vb : null;
    }

    /** The declaration in the enclosing type of the field that {@code field} names, found by name. */
    private static FieldDeclaration fieldDeclaration(ASTNode at, Expression field) {
        // The field is found by simple name among the direct body declarations of the nearest
        // enclosing type. A field inherited from a supertype gives null.
        String name = field instanceof SimpleName s ? s.getIdentifier()
                : field instanceof FieldAccess fa ? fa.getName().getIdentifier()
                : field instanceof QualifiedName q ? q.getName().getIdentifier() : null;
        ASTNode type = enclosingType(at);
        if (name == null || !(type instanceof AbstractTypeDeclaration td)) {
            return null;
        }
        for (Object d : td.bodyDeclarations()) {
            if (d instanceof FieldDeclaration fd) {
                for (Object f : fd.fragments()) {
                    if (((VariableDeclarationFragment) f).getName().getIdentifier().equals(name)) {
                        return fd;
                    }
                }
            }
        }
        return null;
    }

    /** Records integral casts of {@code Math.random()} or {@code Random.nextDouble()/nextFloat()}, with any factor. */
    private void randomCast(CastExpression cast) {
        // Only integral primitive targets count, char included; float, double and boolean casts
        // are ignored.
        if (!(cast.getType() instanceof PrimitiveType type) || !INTEGRAL_PRIMITIVES.contains(type.toString())) {
            return;
        }
        Expression stripped = SymbolResolver.stripParentheses(cast.getExpression());
        // Only no-argument calls match, so bounded forms like "nextDouble(bound)" are ignored.
        if (!(stripped instanceof MethodInvocation call) || !call.arguments().isEmpty()) {
            return;
        }
        String name = call.getName().getIdentifier();
        String source = null;
        if (name.equals("random")) {
            IMethodBinding mb = bindings ? call.resolveMethodBinding() : null;
            String declaring = mb == null ? null : qualified(mb.getDeclaringClass());
            // With a binding, the declaring class decides. Without one, the receiver text must
            // read Math, StrictMath or their java.lang forms, so an unqualified "random()" is
            // skipped.
            boolean shape = declaring != null
                    ? declaring.equals("java.lang.Math") || declaring.equals("java.lang.StrictMath")
                    : call.getExpression() instanceof Name n
                    && n.getFullyQualifiedName().matches("(java\\.lang\\.)?(Strict)?Math");
            if (shape) {
                source = (declaring == null ? n(call.getExpression()) : simple(declaring)) + ".random()";
            }
        } else if ((name.equals("nextDouble") || name.equals("nextFloat")) && bindings
                && call.getExpression() != null) {
            ITypeBinding receiver = call.getExpression().resolveTypeBinding();
            // Recovered bindings come from an incomplete classpath and are not trusted as Random
            // subtypes.
            if (receiver != null && !receiver.isRecovered() && (subtypeOf(receiver, "java.util.Random")
                    || subtypeOf(receiver, "java.util.SplittableRandom"))) {
                source = simple(qualified(receiver)) + "." + name + "()";
            }
        }
        if (source == null) {
            return;
        }
        // Code outside any member produces no fact.
        String member = fx.memberSignatureOf(cast);
        if (member == null) {
            return;
        }
        ASTNode node = cast;
        OperandFact other = null;
        // When the cast is a direct factor of "*", as in "(int) Math.random() * 10", the cast is
        // applied before the multiplication. The fact then covers the whole product and records
        // the other factor.
        if (cast.getParent() instanceof InfixExpression product
                && product.getOperator() == InfixExpression.Operator.TIMES) {
            node = product;
            Expression o = product.getLeftOperand() == cast
                    ? product.getRightOperand() : product.getLeftOperand();
            other = operand(o, product);
        }
        // Source text is collapsed to single spaces and shortened to 120 characters.
        expressions.add(new ExpressionFact(ExpressionKind.RANDOM_INT_CAST, member,
                fx.range(node), type.toString(), operand(call, cast), other, source,
                CompilerFlowExtractor.shorten(fx.text(node).replaceAll("\\s+", " "), 120)));
    }

    /**
     * A null receiver reads as "Math".
     */
    private static String n(Expression e) {
        return e == null ? "Math" : simple(((Name) e).getFullyQualifiedName());
    }

    /**
     * Records {@code x % 2 == 1} style odd checks, noting whether {@code x} may be negative
     * (where the remainder is -1) or is known to be non-negative.
     */
    private void oddCheck(InfixExpression comparison) {
        Expression l = SymbolResolver.stripParentheses(comparison.getLeftOperand());
        Expression r = SymbolResolver.stripParentheses(comparison.getRightOperand());
        // Either side may hold the remainder, so "x % 2 == 1" and "1 == x % 2" both match. The
        // comparison operator is not checked here; it is recorded as given.
        InfixExpression remainder = remainderByTwo(l) && one(r) ? (InfixExpression) l
                : remainderByTwo(r) && one(l) ? (InfixExpression) r : null;
        if (remainder == null) {
            return;
        }
        String member = fx.memberSignatureOf(comparison);
        if (member == null) {
            return;
        }
        Expression value = remainder.getLeftOperand();
        // Evidence of a possible negative wins, and nonNegative is only consulted when there is
        // none. With neither, the fact carries null for both.
        String negative = mayBeNegative(value, 0);
        String nonNegative = negative == null ? nonNegative(value, 0) : null;
        expressions.add(new ExpressionFact(ExpressionKind.ODD_CHECK, member, fx.range(comparison),
                comparison.getOperator().toString(), operand(value, remainder),
                operand(remainder == l ? comparison.getRightOperand() : comparison.getLeftOperand(), comparison),
                negative != null ? "MAY_BE_NEGATIVE" : nonNegative != null ? "NON_NEGATIVE" : null,
                negative != null ? negative : nonNegative));
    }

    private String mayBeNegative(Expression e, int depth) {
        Expression v = SymbolResolver.stripParentheses(e);
        // The depth cap bounds how far chains of local initializers are followed.
        if (depth > 3) {
            return null;
        }
        if (v instanceof MethodInvocation mi) {
            String name = mi.getName().getIdentifier();
            int args = mi.arguments().size();
            // These calls can return negative values: hashCode, unbounded nextInt/nextLong,
            // identityHashCode, the parse methods, and valueOf on a boxed integral type only when
            // its argument is a String.
            boolean negative = (args == 0
                    && (name.equals("hashCode") || name.equals("nextInt") || name.equals("nextLong")))
                    || (args == 1 && name.equals("identityHashCode"))
                    || (args >= 1 && (name.equals("parseInt") || name.equals("parseLong")
                    || name.equals("parseShort") || name.equals("parseByte")))
                    || (args == 1 && name.equals("valueOf") && mi.getExpression() instanceof Name type
                    && type.getFullyQualifiedName().matches("(java\\.lang\\.)?(Integer|Long|Short|Byte)")
                    && stringTyped((Expression) mi.arguments().get(0)));
            return negative ? fx.text(mi) : null;
        }
        // A negated literal folds to a constant and is left out. Only negation of a non-constant
        // counts.
        if (v instanceof PrefixExpression pe && pe.getOperator() == PrefixExpression.Operator.MINUS
                && !(literalValue(v) instanceof Number)) {
            return fx.text(v);
        }
        // Only the declaration's initializer is followed; later assignments are not considered
        // here.
        if (v instanceof SimpleName sn) {
            VariableDeclaration d = CompilerFlowExtractor.localDeclaration(sn, sn.getIdentifier(), sn.getStartPosition());
            if (d instanceof VariableDeclarationFragment && d.getInitializer() != null) {
                return mayBeNegative(d.getInitializer(), depth + 1);
            }
        }
        return null;
    }

    private static boolean remainderByTwo(Expression e) {
        // Only a plain binary "x % 2" with an int or long literal 2 matches. Chained remainders
        // and a divisor such as "2.0" do not.
        return e instanceof InfixExpression ie && ie.getOperator() == InfixExpression.Operator.REMAINDER
                && ie.extendedOperands().isEmpty()
                && literalValue(ie.getRightOperand()) instanceof Number n
                && (n instanceof Integer || n instanceof Long) && n.longValue() == 2;
    }

    private static boolean one(Expression e) {
        return literalValue(e) instanceof Number n
                && (n instanceof Integer || n instanceof Long) && n.longValue() == 1;
    }

    private String nonNegative(Expression e, int depth) {
        Expression v = SymbolResolver.stripParentheses(e);
        if (depth > 3) {
            return null;
        }
        if (literalValue(v) instanceof Number n) {
            // Zero counts as non-negative, so a literal 0 gives "literal 0".
            return n.doubleValue() >= 0 ? "literal " + n : null;
        }
        if (v instanceof CharacterLiteral) {
            return "char";
        }
        ITypeBinding t = bindings ? v.resolveTypeBinding() : null;
        // A char is unsigned, 0 to 65535.
        if (t != null && ("char".equals(t.getName()) || "java.lang.Character".equals(t.getQualifiedName()))) {
            return "char";
        }
        if (v instanceof ConditionalExpression ce) {
            // Both branches must be non-negative.
            return nonNegative(ce.getThenExpression(), depth + 1) != null
                    && nonNegative(ce.getElseExpression(), depth + 1) != null
                    ? "non-negative branches" : null;
        }
        if (v instanceof MethodInvocation mi) {
            String name = mi.getName().getIdentifier();
            // "&&" binds tighter than "||". The call is either a no-argument call from
            // NON_NEGATIVE_CALLS or ending in "Count", or "nextInt" with one argument (a bounded
            // result from 0). Only the name is checked, not the receiver.
            if (mi.arguments().isEmpty() && (NON_NEGATIVE_CALLS.contains(name) || name.endsWith("Count"))
                    || (name.equals("nextInt") && mi.arguments().size() == 1)) {
                return name + "()";
            }
            return name.equals("abs") && mi.getExpression() instanceof Name q
                    && q.getFullyQualifiedName().endsWith("Math") ? "Math.abs()" : null;
        }
        if ((v instanceof QualifiedName qn && qn.getName().getIdentifier().equals("length"))
                || (v instanceof FieldAccess fa
                && fa.getName().getIdentifier().equals("length"))) {
            Expression owner = v instanceof QualifiedName qn1 ? qn1.getQualifier()
                    : ((FieldAccess) v).getExpression();
            ITypeBinding ot = bindings ? owner.resolveTypeBinding() : null;
            // Without a type binding any ".length" is taken as an array length. A resolved
            // non-array owner, such as a field named length, gives null.
            return ot != null && !ot.isArray() ? null : "array length";
        }
        // Every operand of "+" or "*" must be non-negative, including extended operands.
        if (v instanceof InfixExpression ie
                && (ie.getOperator() == InfixExpression.Operator.PLUS
                || ie.getOperator() == InfixExpression.Operator.TIMES)) {
            List<Expression> parts = new ArrayList<>(List.of(ie.getLeftOperand(), ie.getRightOperand()));
            for (Object o : ie.extendedOperands()) {
                parts.add((Expression) o);
            }
            for (Expression p : parts) {
                if (nonNegative(p, depth + 1) == null) {
                    return null;
                }
            }
            return ie.getOperator() == InfixExpression.Operator.PLUS ? "sum of non-negative values"
                    : "product of non-negative values";
        }
        if (v instanceof SimpleName sn) {
            VariableDeclaration d = CompilerFlowExtractor.localDeclaration(sn, sn.getIdentifier(), sn.getStartPosition());
            // The local needs a non-negative initializer and every later write inside its scope
            // must keep it so.
            if (d instanceof VariableDeclarationFragment && d.getInitializer() != null
                    && nonNegative(d.getInitializer(), depth + 1) != null
                    && onlyCountedUp(d, depth)) {
                // A variable declared in a for-loop initializer, as in "for (int i = 0; ...)", is
                // labelled "loop counter i".
                return d.getParent() instanceof VariableDeclarationExpression
                        && d.getParent().getParent() instanceof ForStatement
                        ? "loop counter " + sn.getIdentifier() : "local " + sn.getIdentifier();
            }
        }
        return null;
    }

    /**
     * True when every assignment to the variable in its enclosing method, lambda or initializer
     * keeps it non-negative and it is never decremented or negated.
     */
    private boolean onlyCountedUp(VariableDeclaration d, int depth) {
        String name = d.getName().getIdentifier();
        IVariableBinding vb = bindings ? d.resolveBinding() : null;
        ASTNode scope = d.getParent();
        while (scope != null && !(scope instanceof MethodDeclaration)
                && !(scope instanceof LambdaExpression)
                && !(scope instanceof Initializer)) {
            scope = scope.getParent();
        }
        // A variable with no enclosing method, lambda or initializer is never treated as counted
        // up.
        if (scope == null) {
            return false;
        }
        boolean[] ok = {true};
        // Matches by name and, when a binding exists, by binding too, so a same-named variable in
        // a nested scope is not confused with this one. Without bindings any name match counts.
        Predicate<Expression> same = x -> {
            Expression stripped = SymbolResolver.stripParentheses(x);
            return stripped instanceof SimpleName s && s.getIdentifier().equals(name)
                    && (vb == null || vb.isEqualTo(s.resolveBinding()));
        };
        scope.accept(new ASTVisitor() {
            @Override
            public boolean visit(Assignment node) {
                if (same.test(node.getLeftHandSide())) {
                    Assignment.Operator op = node.getOperator();
                    // Only "=", "+=" and "*=" with a right side that nonNegative accepts keep the
                    // flag; "-=", "/=" or any other operator clears it, and "&=" keeps it cleared
                    // for the rest of the walk.
                    ok[0] &= (op == Assignment.Operator.ASSIGN || op == Assignment.Operator.PLUS_ASSIGN
                            || op == Assignment.Operator.TIMES_ASSIGN)
                            && nonNegative(node.getRightHandSide(), depth + 1) != null;
                }
                // Returning false once the flag is cleared stops descending, so the first
                // violation ends the walk.
                return ok[0];
            }

            @Override
            public boolean visit(PostfixExpression node) {
                ok[0] &= !same.test(node.getOperand()) || node.getOperator()
                        != PostfixExpression.Operator.DECREMENT;
                return ok[0];
            }

            @Override
            public boolean visit(PrefixExpression node) {
                // Both "--x" and "-x" clear the flag, even though "-x" only reads the variable.
                ok[0] &= !same.test(node.getOperand()) || (node.getOperator()
                        != PrefixExpression.Operator.DECREMENT
                        && node.getOperator() != PrefixExpression.Operator.MINUS);
                return ok[0];
            }
        });
        return ok[0];
    }

    /** Reports array operands of a String concatenation. */
    private void arrayConcatenation(InfixExpression plus) {
        // Only concatenations that resolve to String are checked; numeric "+" or an unresolved
        // type is skipped.
        ITypeBinding t = plus.resolveTypeBinding();
        if (t == null || !"java.lang.String".equals(t.getQualifiedName())) {
            return;
        }
        List<Expression> operands = new ArrayList<>(List.of(plus.getLeftOperand(), plus.getRightOperand()));
        for (Object o : plus.extendedOperands()) {
            operands.add((Expression) o);
        }
        for (Expression o : operands) {
            arrayAsString(o, plus, "+");
        }
    }

    /** {@code array.toString()} and printing an array into a StringBuilder / PrintStream / valueOf. */
    private void arrayToStringCall(MethodInvocation call) {
        String name = call.getName().getIdentifier();
        // The return sits outside the array check, so any no-argument toString with a receiver
        // stops here and is not also tested as a printing call.
        if (name.equals("toString") && call.arguments().isEmpty() && call.getExpression() != null) {
            ITypeBinding receiver = call.getExpression().resolveTypeBinding();
            if (receiver != null && receiver.isArray()) {
                arrayAsString(call.getExpression(), call, "toString()");
            }
            return;
        }
        if (!ARRAY_PRINTING_METHODS.contains(name) || call.arguments().isEmpty()) {
            return;
        }
        IMethodBinding mb = call.resolveMethodBinding();
        // The declaring class is taken from the generic declaration. String.valueOf turns a null
        // qualified name into text that matches no entry.
        if (mb == null || !ARRAY_PRINTING_TYPES.contains(
                String.valueOf(qualified(mb.getMethodDeclaration().getDeclaringClass())))) {
            return;
        }
        ITypeBinding[] params = mb.getMethodDeclaration().getParameterTypes();
        for (int i = 0; i < params.length && i < call.arguments().size(); i++) {
            // Only Object parameters are reported. A char[] overload such as "println(char[])"
            // prints the characters and takes a char[] parameter, so it is left out.
            if ("java.lang.Object".equals(params[i].getQualifiedName())) {
                arrayAsString((Expression) call.arguments().get(i), call, name);
            }
        }
    }

    private void arrayAsString(Expression operand, Expression whole, String how) {
        ITypeBinding t = SymbolResolver.stripParentheses(operand).resolveTypeBinding();
        // Recovered or non-array types are not reported.
        if (t == null || t.isRecovered() || !t.isArray()) {
            return;
        }
        String member = fx.memberSignatureOf(whole);
        if (member == null) {
            return;
        }
        expressions.add(new ExpressionFact(ExpressionKind.ARRAY_TO_STRING, member, fx.range(operand),
                how, operand(operand, whole), null, t.getName(),
                CompilerFlowExtractor.shorten(fx.text(whole).replaceAll("\\s+", " "), 120)));
    }

    /** Records month and year values of Date and Calendar that are set, compared or shown as text. */
    private void dateField(MethodInvocation call) {
        String name = call.getName().getIdentifier();
        int args = call.arguments().size();
        // Covers "set(MONTH, v)" with a month constant, and "set(year, month, ...)" with three or
        // more arguments, which needs bindings. The month is argument 1 in both shapes.
        if (name.equals("set")
                && ((args == 2 && monthConstant((Expression) call.arguments().get(0))) || (args >= 3 && bindings))
                && calendarCall(call)) {
            Expression month = (Expression) call.arguments().get(1);
            if (one12(month)) {
                dateUse(call, "MONTH", "SET", "set", month, null);
            }
            // A set call is never also examined as a field read.
            return;
        }
        String field = dateFieldOf(call);
        if (field == null) {
            return;
        }
        ASTNode child = call;
        ASTNode parent = call.getParent();
        // Climbing through parentheses makes "(c.get(MONTH)) + s" look like a direct operand.
        while (parent instanceof ParenthesizedExpression) {
            child = parent;
            parent = parent.getParent();
        }
        if (parent instanceof InfixExpression ie) {
            if (ie.getOperator() == InfixExpression.Operator.PLUS && stringConverted(ie, (Expression) child)) {
                dateUse(ie, field, onlyComparedWithSameText(ie, field) ? "KEY" : "CONCATENATED", "+", call, null);
            } else if (ie.extendedOperands().isEmpty() && COMPARISONS.contains(ie.getOperator())) {
                Expression other = ie.getLeftOperand() == child ? ie.getRightOperand() : ie.getLeftOperand();
                Object value = literalValue(other);
                boolean equality = ie.getOperator() == InfixExpression.Operator.EQUALS
                        || ie.getOperator() == InfixExpression.Operator.NOT_EQUALS;
                // A month only counts when compared for equality with 12, since Calendar and Date
                // months run 0 to 11. A year counts against any literal of 1000 or more.
                // Date.getYear() returns years since 1900, so for 2024 it gives 124 and "getYear()
                // >= 2000" is never true.
                if (value instanceof Integer n && (field.equals("MONTH") ? equality && n == 12 : n >= 1000)) {
                    dateUse(ie, field, "COMPARED", ie.getOperator().toString(), call, other);
                }
            }
        } else if (parent instanceof MethodInvocation outer && outer.arguments().contains(child)
                && DATE_DISPLAY_METHODS.contains(outer.getName().getIdentifier())) {
            dateUse(outer, field, onlyComparedWithSameText(outer, field) ? "KEY" : "FORMATTED",
                    outer.getName().getIdentifier(), call, null);
        }
    }

    /** The calendar field this call reads, or null. */
    private String dateFieldOf(MethodInvocation call) {
        String name = call.getName().getIdentifier();
        int args = call.arguments().size();
        if (name.equals("get") && args == 1 && monthConstant((Expression) call.arguments().get(0))
                && calendarCall(call)) {
            return "MONTH";
        }
        // Date getters are only recognised through a binding to java.util.Date or a subtype.
        if ((name.equals("getMonth") || name.equals("getYear"))
                && args == 0 && bindings && call.getExpression() != null) {
            IMethodBinding mb = call.resolveMethodBinding();
            if (mb != null && subtypeOf(mb.getDeclaringClass(), "java.util.Date")) {
                return name.equals("getMonth") ? "MONTH" : "YEAR";
            }
        }
        return null;
    }

    /** Whether the call's value is concatenated into a String or passed to a display method. */
    private boolean asText(MethodInvocation call) {
        ASTNode child = call;
        ASTNode parent = call.getParent();
        while (parent instanceof ParenthesizedExpression) {
            child = parent;
            parent = parent.getParent();
        }
        return (parent instanceof InfixExpression ie
                && ie.getOperator() == InfixExpression.Operator.PLUS && stringConverted(ie, (Expression) child))
                || (parent instanceof MethodInvocation outer && outer.arguments().contains(child)
                && DATE_DISPLAY_METHODS.contains(outer.getName().getIdentifier()));
    }

    /** Whether the text built from a date field is only ever compared with text built the same way. */
    private boolean onlyComparedWithSameText(Expression whole, String field) {
        // Without bindings the text is never classed as a key.
        if (!bindings) {
            return false;
        }
        ASTNode child = whole;
        ASTNode parent = whole.getParent();
        // climb through parentheses, further concatenation and StringBuilder append/toString chains
        while (parent instanceof ParenthesizedExpression
                || (parent instanceof InfixExpression ie && ie.getOperator() == InfixExpression.Operator.PLUS)
                || (parent instanceof MethodInvocation mi && mi.getExpression() == child
                && (builderAppend(mi) || toStringCall(mi)))) {
            child = parent;
            parent = parent.getParent();
        }
        Expression value = (Expression) child;
        // A direct comparison settles the answer, and the value is not followed into any variable.
        Expression other = comparedWith(value);
        if (other != null) {
            return sameText(other, field);
        }
        IVariableBinding local = null;
        // Otherwise the value is followed into a local: its declaration, a plain assignment, or a
        // builder whose append chain stands as a statement.
        if (parent instanceof VariableDeclarationFragment f && f.getInitializer() == value) {
            local = f.resolveBinding();
        } else if (parent instanceof Assignment a && a.getOperator() == Assignment.Operator.ASSIGN
                && a.getRightHandSide() == value && a.getLeftHandSide() instanceof SimpleName target
                && target.resolveBinding() instanceof IVariableBinding assigned) {
            local = assigned;
        } else if (parent instanceof ExpressionStatement && value instanceof MethodInvocation append
                && builderAppend(append) && appendRoot(append) instanceof SimpleName root
                && root.resolveBinding() instanceof IVariableBinding builder) {
            local = builder;
        }
        // Only locals are followed. Fields and parameters can be used outside the scanned body.
        if (local != null && !local.isField() && !local.isParameter()) {
            ASTNode scope = enclosingBody(whole);
            return scope != null && onlyComparedUses(local, scope, field);
        }
        return false;
    }
}
