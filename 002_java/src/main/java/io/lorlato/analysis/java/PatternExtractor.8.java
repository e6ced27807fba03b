package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.ExpressionFact;
import io.lorlato.analysis.java.facts.ExpressionKind;
import io.lorlato.analysis.java.facts.IdenticalBranchesFact;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NullLiteral;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.TextBlock;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.WhileStatement;

final class PatternExtractor {
    private static final Set<String> KEYED_METHODS = Set.of("put", "setAttribute", "setProperty", "setParameter", "putValue", "addAttribute", "setHeader");
    private static final Set<String> DATE_FIELD_METHODS = Set.of("get", "getMonth", "getYear", "set");
    private static final Set<String> TEXT_COMPARISONS = Set.of("equals", "equalsIgnoreCase", "compareTo", "compareToIgnoreCase", "contentEquals");
    private static final Set<String> BUILDER_UPKEEP = Set.of("setLength");
    private static final Set<String> CHARSET_TYPES = Set.of("String", "FileReader", "FileWriter",
        "InputStreamReader", "OutputStreamWriter", "PrintWriter", "PrintStream");

    private final ExceptionPatternExtractor exceptions;
    private final FactExtractor fx;
    private final boolean bindings;
    private final List<ExpressionFact> expressions = new ArrayList<>();
    private final List<IdenticalBranchesFact> identicalBranches = new ArrayList<>();

    // True when every use of the local in scope is a null check, a text comparison against the same date field,
    // or (for builders) an append chain / setLength / toString feeding such a comparison.
    private boolean onlyComparedUses(IVariableBinding local, ASTNode scope, String field) {
        boolean builder = textBuilder(local.getType());
        // These are one-element arrays so that the anonymous visitor can update them.
        boolean[] ok = {true};
        int[] compared = {0};
        scope.accept(new ASTVisitor() {
            @Override
            public boolean visit(SimpleName n) {
                // Once a bad use is found, every later name is skipped. The declaring name itself
                // is not a use.
                if (!ok[0] || !(n.resolveBinding() instanceof IVariableBinding b) || !b.isEqualTo(local)
                    || n.getParent() instanceof VariableDeclarationFragment f && f.getName() == n) return false;
                ASTNode parent = n.getParent();
                while (parent instanceof ParenthesizedExpression) parent = parent.getParent();
                // A two-operand == or != against null is allowed and is not counted as a
                // comparison.
                if (parent instanceof InfixExpression ie && ie.extendedOperands().isEmpty()
                    && (ie.getOperator() == InfixExpression.Operator.EQUALS || ie.getOperator() == InfixExpression.Operator.NOT_EQUALS)
                    && (ie.getLeftOperand() instanceof NullLiteral || ie.getRightOperand() instanceof NullLiteral))
                    return false;
                ASTNode child = n;
                parent = n.getParent();
                // A plain assignment must bring in the field only as text. With +=, the new part
                // may add any text, as long as it never reads the field in non-text form.
                if (parent instanceof Assignment a && a.getLeftHandSide() == n) {
                    ok[0] = a.getOperator() == Assignment.Operator.ASSIGN
                        ? sameText(a.getRightHandSide(), field)
                        : a.getOperator() == Assignment.Operator.PLUS_ASSIGN && textUses(a.getRightHandSide(), field)[1] == 0;
                    return false;
                }
                if (builder) {
                    // This climbs an append chain such as sb.append(a).append(b) up to its
                    // outermost call.
                    while (parent instanceof MethodInvocation mi && mi.getExpression() == child && builderAppend(mi)) {
                        child = parent;
                        parent = parent.getParent();
                    }
                    // A bare append chain or sb.setLength(...) used as a statement only maintains
                    // the builder and is accepted without being counted.
                    if (parent instanceof ExpressionStatement && child != n
                        || parent instanceof MethodInvocation upkeep && upkeep.getExpression() == child
                        && BUILDER_UPKEEP.contains(upkeep.getName().getIdentifier())
                        && parent.getParent() instanceof ExpressionStatement)
                        return false;
                    // Any other builder use must go through a no-argument toString(), and that
                    // result is what has to be compared.
                    if (!(parent instanceof MethodInvocation conversion) || conversion.getExpression() != child
                        || !toStringCall(conversion)) {
                        ok[0] = false;
                        return false;
                    }
                    child = parent;
                }
                Expression other = comparedWith((Expression) child);
                if (other != null && sameText(other, field)) compared[0]++;
                else ok[0] = false;
                return false;
            }
        });
        // A local used only in null checks or upkeep calls does not qualify, because at least one
        // comparison is required.
        return ok[0] && compared[0] > 0;
    }

    // True when the expression (or the local it names) carries the date field only in text form.
    private boolean sameText(Expression other, String field) {
        Expression o = SymbolResolver.stripParentheses(other);
        // A no-argument toString() on a receiver is looked through, so both the local and
        // s.toString() are judged by the same value.
        if (o instanceof MethodInvocation mi && toStringCall(mi) && mi.getExpression() != null)
            o = SymbolResolver.stripParentheses(mi.getExpression());
        int[] uses = {0, 0};
        // Only locals are traced, since their writes are all visible inside one enclosing body.
        // Fields and parameters are judged by the expression alone.
        if (o instanceof SimpleName n && n.resolveBinding() instanceof IVariableBinding local
            && !local.isField() && !local.isParameter()) {
            ASTNode scope = enclosingBody(n);
            // With no enclosing method, lambda or initializer, the writes cannot be traced, so the
            // answer is false.
            if (scope == null) return false;
            scope.accept(new ASTVisitor() {
                @Override
                public boolean visit(VariableDeclarationFragment f) {
                    if (local.isEqualTo(f.resolveBinding()) && f.getInitializer() != null) add(textUses(f.getInitializer(), field));
                    return true;
                }

                @Override
                public boolean visit(Assignment a) {
                    if (a.getLeftHandSide() instanceof SimpleName s && s.resolveBinding() instanceof IVariableBinding b && b.isEqualTo(local))
                        add(textUses(a.getRightHandSide(), field));
                    return true;
                }

                @Override
                public boolean visit(MethodInvocation mi) {
                    if (builderAppend(mi) && appendRoot(mi) instanceof SimpleName s
                        && s.resolveBinding() instanceof IVariableBinding b && b.isEqualTo(local))
                        for (Object a : mi.arguments()) add(textUses((Expression) a, field));
                    return true;
                }

                private void add(int[] found) {
                    uses[0] += found[0];
                    uses[1] += found[1];
                }
            });
        } else if (o != null) {
            int[] found = textUses(o, field);
            uses[0] = found[0];
            uses[1] = found[1];
        }
        // At least one text read is needed and no non-text read is allowed. A local that is never
        // written in the body therefore fails.
        return uses[0] > 0 && uses[1] == 0;
    }

    // Counts reads of the date field as text (index 0) and otherwise (index 1), skipping lambdas.
    private int[] textUses(Expression e, String field) {
        int[] uses = {0, 0};
        e.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodInvocation mi) {
                // Reads nested inside the call's arguments are visited and counted as well.
                if (field.equals(dateFieldOf(mi))) uses[asText(mi) ? 0 : 1]++;
                return true;
            }

            @Override
            public boolean visit(LambdaExpression node) { return false; }
        });
        return uses;
    }

    private static Expression comparedWith(Expression value) {
        ASTNode child = value;
        ASTNode parent = value.getParent();
        while (parent instanceof ParenthesizedExpression) {
            child = parent;
            parent = parent.getParent();
        }
        if (!(parent instanceof MethodInvocation mi) || !TEXT_COMPARISONS.contains(mi.getName().getIdentifier())) return null;
        List<?> args = mi.arguments();
        // For a one-argument call, this returns whichever of the receiver and the argument is not
        // the value.
        if (args.size() == 1)
            return mi.getExpression() == child ? (Expression) args.get(0) : args.get(0) == child ? mi.getExpression() : null;
        // Only equals is accepted in the two-argument static form, for example Objects.equals(a,
        // b).
        if (args.size() == 2 && mi.getName().getIdentifier().equals("equals"))
            return args.get(0) == child ? (Expression) args.get(1) : args.get(1) == child ? (Expression) args.get(0) : null;
        return null;
    }

    private static boolean builderAppend(MethodInvocation mi) {
        return mi.getName().getIdentifier().equals("append") && mi.getExpression() != null
            && textBuilder(mi.getExpression().resolveTypeBinding());
    }

    private static boolean toStringCall(MethodInvocation mi) {
        return mi.getName().getIdentifier().equals("toString") && mi.arguments().isEmpty();
    }

    private static boolean textBuilder(ITypeBinding type) {
        String name = qualified(type);
        return "java.lang.StringBuilder".equals(name) || "java.lang.StringBuffer".equals(name);
    }

    private static Expression appendRoot(MethodInvocation mi) {
        Expression e = mi.getExpression();
        while (SymbolResolver.stripParentheses(e) instanceof MethodInvocation inner && builderAppend(inner)) e = inner.getExpression();
        return SymbolResolver.stripParentheses(e);
    }

    static ASTNode enclosingBody(ASTNode node) {
        ASTNode scope = node;
        while (scope != null && !(scope instanceof MethodDeclaration) && !(scope instanceof LambdaExpression) && !(scope instanceof Initializer)) scope = scope.getParent();
        return scope;
    }

    private void dateConstruction(ClassInstanceCreation cic) {
        // Calls with fewer than three arguments are not year, month and day constructors.
        // Anonymous subclasses are left out.
        if (cic.arguments().size() < 3 || cic.getAnonymousClassDeclaration() != null) return;
        // Type arguments are cut off before the simple name is taken, so GregorianCalendar<...>
        // still matches.
        String type = simple(cic.getType().toString().replaceAll("<.*", ""));
        IMethodBinding cb = bindings ? cic.resolveConstructorBinding() : null;
        String declaring = cb == null ? null : qualified(cb.getDeclaringClass());
        // With a binding, any subtype counts. Without one, only the exact simple names match.
        boolean gregorian = declaring != null ? subtypeOf(cb.getDeclaringClass(), "java.util.Calendar") : type.equals("GregorianCalendar");
        boolean date = declaring != null ? subtypeOf(cb.getDeclaringClass(), "java.util.Date") : type.equals("Date") || type.equals("Timestamp");
        Expression year = (Expression) cic.arguments().get(0), month = (Expression) cic.arguments().get(1);
        // Calendar months count from zero, so a literal 12 as the month argument names no month in
        // the given year.
        if ((gregorian || date) && one12(month)) dateUse(cic, "MONTH", "CONSTRUCTED", "new", month, null);
        // The deprecated Date and Timestamp constructors take the year as an offset from 1900, so
        // a literal year of 1000 or more lands centuries later.
        if (date && literalValue(year) instanceof Integer y && y >= 1000) dateUse(cic, "YEAR", "CONSTRUCTED", "new", year, null);
    }

    private void dateUse(Expression whole, String field, String use, String operator, Expression value, Expression other) {
        String member = fx.memberSignatureOf(whole);
        if (member != null) expressions.add(new ExpressionFact(ExpressionKind.DATE_FIELD_OFFSET, member, fx.range(whole), operator, operand(value, whole), other == null ? null : operand(other, whole), field, use));
    }

    private static boolean one12(Expression e) { return literalValue(e) instanceof Integer n && n == 12; }

    private boolean monthConstant(Expression e) {
        Expression x = SymbolResolver.stripParentheses(e);
        // With bindings, the field must be MONTH declared on java.util.Calendar itself. Without
        // them, only the written forms Calendar.MONTH and java.util.Calendar.MONTH match.
        if (bindings && x instanceof Name n && n.resolveBinding() instanceof IVariableBinding vb && vb.isField())
            return vb.getName().equals("MONTH") && vb.getDeclaringClass() != null && "java.util.Calendar".equals(qualified(vb.getDeclaringClass()));
        return x instanceof Name n && (n.getFullyQualifiedName().equals("Calendar.MONTH") || n.getFullyQualifiedName().equals("java.util.Calendar.MONTH"));
    }

    private boolean calendarCall(MethodInvocation call) {
        // Without bindings, the receiver type cannot be checked, so every call is accepted. With
        // bindings, an unresolved call is rejected.
        if (!bindings) return true;
        IMethodBinding mb = call.resolveMethodBinding();
        return mb != null && subtypeOf(mb.getDeclaringClass(), "java.util.Calendar");
    }

    private boolean stringConverted(InfixExpression plus, Expression operand) {
        // Java evaluates a chain of + from left to right, so an operand becomes text only once an
        // earlier operand is a String, or, for the first operand, when the second one is. For
        // example, 1 + 2 + "a" gives "3a", while "a" + 1 + 2 gives "a12".
        List<Expression> operands = new ArrayList<>(List.of(plus.getLeftOperand(), plus.getRightOperand()));
        for (Object o : plus.extendedOperands()) operands.add((Expression) o);
        // ASTNode equality is identity, so this finds this exact operand node and not an
        // equal-looking one.
        int index = operands.indexOf(operand);
        if (index < 0) return false;
        if (index == 0) return stringTyped(operands.get(1));
        for (int i = 0; i < index; i++) if (stringTyped(operands.get(i))) return true;
        return false;
    }

    private boolean stringTyped(Expression e) {
        Expression x = SymbolResolver.stripParentheses(e);
        // Literals and text blocks need no binding. Any other operand counts as a String only when
        // its type resolves.
        if (x instanceof StringLiteral || x instanceof TextBlock) return true;
        ITypeBinding t = bindings ? x.resolveTypeBinding() : null;
        return t != null && "java.lang.String".equals(t.getQualifiedName());
    }

    private final class Visitor extends ASTVisitor {
        /**
         * Passing false means Javadoc tag nodes are not visited.
         */
        Visitor() { super(false); }

        @Override
        public boolean visit(InfixExpression node) {
            InfixExpression.Operator op = node.getOperator();
            // && and || are considered only through logicalChainRoot. Other operators need exactly
            // two operands.
            boolean candidate = (op == InfixExpression.Operator.CONDITIONAL_AND || op == InfixExpression.Operator.CONDITIONAL_OR)
                ? logicalChainRoot(node) : node.extendedOperands().isEmpty()
                && (IDENTICAL_OPERATORS.contains(op) || op == InfixExpression.Operator.DIVIDE);
            String member = candidate ? fx.memberSignatureOf(node) : null;
            if (member != null) infix(node, member);
            if ((op == InfixExpression.Operator.CONDITIONAL_AND || op == InfixExpression.Operator.CONDITIONAL_OR
                || op == InfixExpression.Operator.AND || op == InfixExpression.Operator.OR) && logicalChainRoot(node))
                nullChecks(node);
            // This check runs only when bindings are on.
            if (op == InfixExpression.Operator.TIMES && bindings && multiplicationRoot(node)) multiplication(node);
            if ((op == InfixExpression.Operator.EQUALS || op == InfixExpression.Operator.NOT_EQUALS)
                && node.extendedOperands().isEmpty())
                oddCheck(node);
            if (op == InfixExpression.Operator.PLUS && bindings) arrayConcatenation(node);
            return true;
        }

        @Override
        public boolean visit(MethodInvocation node) {
            String name = node.getName().getIdentifier();
            int args = node.arguments().size();
            // equals is accepted in both the receiver form and the two-argument static form.
            boolean equalsCall = (name.equals("equals") || name.equals("equalsIgnoreCase")) && (args == 1 || args == 2);
            // Keyed setters and transform names count only when their result is discarded as a
            // statement.
            boolean statement = node.getParent() instanceof ExpressionStatement && (KEYED_METHODS.contains(name)
                || bindings && immutableTransformName(name));
            boolean call = CALL_NAMES.contains(name);
            boolean jdbc = bindings && jdbcCandidate(node, name);
            // The member signature is looked up only when at least one check applies. When it is
            // null, these three checks are skipped.
            String member = !(equalsCall || statement || call || jdbc) ? null : fx.memberSignatureOf(node);
            if (member != null) {
                if (equalsCall || statement) methodInvocation(node, member);
                if (call) calls(node, member);
                if (jdbc) jdbcIndex(node, member);
            }
            if (bindings) arrayToStringCall(node);
            if (DATE_FIELD_METHODS.contains(name)) dateField(node);
            return true;
        }

        @Override
        public boolean visit(ClassInstanceCreation node) {
            String type = node.getType().toString();
            // The suffix match accepts both simple and qualified type names.
            boolean pattern = type.endsWith("BigDecimal") || type.endsWith("SimpleDateFormat");
            boolean statement = node.getParent() instanceof ExpressionStatement;
            boolean charset = bindings && CHARSET_TYPES.contains(simple(type));
            String member = (pattern || statement || charset) ? fx.memberSignatureOf(node) : null;
            if (member != null) {
                if (statement) unthrown(node, member);
                if (pattern) creation(node, member);
                if (charset) defaultCharsetCreation(node, member);
            }
            // Date constructors are checked even when no member signature is found.
            if (node.arguments().size() >= 3) dateConstruction(node);
            return true;
        }

        @Override public boolean visit(Block node) { setterRuns(node); return true; }
        @Override public boolean visit(WhileStatement node) { assignmentCondition(node.getExpression(), "while"); emptyBody(node, node.getBody(), "while"); return true; }
        @Override public boolean visit(DoStatement node) { assignmentCondition(node.getExpression(), "do"); return true; }
        @Override public boolean visit(EnhancedForStatement node) { emptyBody(node, node.getBody(), "for"); if (bindings) loopModifications(node); return true; }
        @Override public boolean visit(CatchClause node) { exceptions.emptyCatch(node); return true; }
        @Override public boolean visit(TryStatement node) { if (node.getFinally() != null) exceptions.finallyJumps(node); return true; }

        @Override
        public boolean visit(CastExpression node) { randomCast(node); return true; }

        @Override
        public boolean visit(ConditionalExpression node) { assignmentCondition(node.getExpression(), "?:"); return true; }

        @Override
        public boolean visit(Assignment node) {
            if (node.getOperator() == Assignment.Operator.PLUS_ASSIGN && bindings && node.getLeftHandSide().resolveTypeBinding() != null && "java.lang.String".equals(node.getLeftHandSide().resolveTypeBinding().getQualifiedName()))
                arrayAsString(node.getRightHandSide(), node, "+=");
            // Only plain = assignments are candidates for self-assignment.
            boolean candidate = node.getOperator() == Assignment.Operator.ASSIGN
                && sameSource(SymbolResolver.stripParentheses(node.getLeftHandSide()), SymbolResolver.stripParentheses(node.getRightHandSide()));
            String member = candidate ? fx.memberSignatureOf(node) : null;
            if (member != null) selfAssignment(node, member);
            return true;
        }

        @Override
        public boolean visit(IfStatement node) {
            // An if that is the else branch of another if belongs to that chain, so each chain is
            // handled once, from its head.
            boolean chainHead = !(node.getParent() instanceof IfStatement parent && parent.getElseStatement() == node);
            boolean head = chainHead && node.getElseStatement() instanceof IfStatement;
            String member = head ? fx.memberSignatureOf(node) : null;
            if (member != null) conditionChain(node, member);
            if (chainHead && node.getElseStatement() != null) identicalBranches(node);
            assignmentCondition(node.getExpression(), "if");
            // An empty then-branch is reported only when there is no else branch.
            if (node.getElseStatement() == null) emptyBody(node, node.getThenStatement(), "if");
            if (nullCheck(node.getExpression()) != null) doubleCheckedLocking(node);
            return true;
        }

        @Override
        public boolean visit(ForStatement node) {
            // Only a classic for loop that has an initializer, a condition and an updater
            // qualifies.
            boolean candidate = node.getExpression() != null && !node.updaters().isEmpty() && !node.initializers().isEmpty();
            String member = candidate ? fx.memberSignatureOf(node) : null;
            if (member != null) loop(node, member);
            assignmentCondition(node.getExpression(), "for");
            emptyBody(node, node.getBody(), "for");
            return true;
        }

        @Override
        public boolean visit(SwitchStatement node) {
            String member = fx.memberSignatureOf(node);
            if (member != null) switchStatement(node, member);
            return true;
        }

        @Override public boolean visit(TypeDeclaration node) { typeDeclaration(node); requestState(node); return true; }
        @Override public boolean visit(FieldDeclaration node) { fieldDeclaration(node); return true; }

        @Override
        public boolean visit(MethodDeclaration node) {
            String name = node.getName().getIdentifier();
            // Accessor candidates are get, is or set methods whose body is a single statement.
            boolean candidate = node.getBody() != null && node.getBody().statements().size() == 1
                && (name.startsWith("get") || name.startsWith("is") || name.startsWith("set"));
            String member = candidate ? fx.memberSignatureOf(node) : null;
            if (member != null) accessor(node, member);
            // Any single-parameter equals is passed on, whatever its parameter type.
            if (name.equals("equals") && node.parameters().size() == 1) {
                String equalsMember = fx.memberSignatureOf(node);
                if (equalsMember != null) exceptions.equalsOverload(node, equalsMember);
            }
            return true;
        }

    }
}
