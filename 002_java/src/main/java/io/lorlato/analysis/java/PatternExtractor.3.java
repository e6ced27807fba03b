package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.CaseGroupFact;
import io.lorlato.analysis.java.facts.EmptyBodyFact;
import io.lorlato.analysis.java.facts.ExpressionFact;
import io.lorlato.analysis.java.facts.ExpressionKind;
import io.lorlato.analysis.java.facts.IdenticalBranchesFact;
import io.lorlato.analysis.java.facts.LoopFact;
import io.lorlato.analysis.java.facts.SwitchFact;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.core.dom.ASTMatcher;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.BreakStatement;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.ContinueStatement;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EmptyStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.LabeledStatement;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.SwitchCase;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.SynchronizedStatement;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.ThrowStatement;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.WhileStatement;
import org.eclipse.jdt.core.dom.YieldStatement;

final class PatternExtractor {

    /** Shared helpers for ranges, node text and member signatures. */
    private final FactExtractor fx;
    /** The full source text, for the few offsets that need raw-text scanning. */
    private final String source;
    /** All comment ranges of the current file as {@code {start, end}} offsets. */
    private final List<int[]> comments = new ArrayList<>();
    private final List<ExpressionFact> expressions = new ArrayList<>();
    private final List<LoopFact> loops = new ArrayList<>();
    private final List<SwitchFact> switches = new ArrayList<>();
    private final List<EmptyBodyFact> emptyBodies = new ArrayList<>();
    private final List<IdenticalBranchesFact> identicalBranches =
        new ArrayList<>();

    /**
     * A 'for' loop whose updaters change none of the variables its condition compares, while the
     * condition tests a variable declared in the loop's own initializer and neither the body nor
     * the condition assigns that variable.
     */
    private void loop(ForStatement fs, String member) {
        if (fs.getExpression() == null || fs.updaters().isEmpty()) {
            return;
        }
        Set<String> declared = new LinkedHashSet<>();
        for (Object init : fs.initializers()) {
            if (init instanceof VariableDeclarationExpression vde) {
                for (Object f : vde.fragments()) {
                    declared.add(((VariableDeclarationFragment) f).getName().getIdentifier());
                }
            }
        }
        // A loop whose initializer only assigns an outer variable, as in `for (i = 0; ...)`,
        // declares nothing and is skipped.
        if (declared.isEmpty()) {
            return;
        }
        Set<String> compared = new LinkedHashSet<>();
        fs.getExpression().accept(new ASTVisitor() {
            @Override
            public boolean visit(InfixExpression node) {
                InfixExpression.Operator op = node.getOperator();
                if (op == InfixExpression.Operator.LESS || op == InfixExpression.Operator.LESS_EQUALS
                    || op == InfixExpression.Operator.GREATER
                    || op == InfixExpression.Operator.GREATER_EQUALS
                    || op == InfixExpression.Operator.EQUALS
                    || op == InfixExpression.Operator.NOT_EQUALS) {
                    // Only operands that are bare names after stripping parentheses are collected.
                    // `i < a.length` adds just i, and `i + 1 < n` adds just n. Returning true also
                    // gathers every comparison in `i < n && j > 0`.
                    for (Expression operand : List.of(node.getLeftOperand(), node.getRightOperand())) {
                        if (SymbolResolver.stripParentheses(operand) instanceof SimpleName n) {
                            compared.add(n.getIdentifier());
                        }
                    }
                }
                return true;
            }
        });
        // Only compared names declared in the initializer are tested. Example: `for (int i = 0; i
        // < n; j++)` compares {i, n}, declares {i}, tests {i} and updates {j}, so it is recorded
        // unless the body or condition assigns i.
        Set<String> tested = new LinkedHashSet<>(compared);
        tested.retainAll(declared);
        if (tested.isEmpty()) {
            return;
        }
        Set<String> updated = new LinkedHashSet<>();
        for (Object u : fs.updaters()) {
            updated.addAll(assignedNames((Expression) u));
        }
        // If no updater assigns a plain name (e.g. only `it.next()`), or any updated name is
        // compared, the loop is not recorded.
        if (updated.isEmpty() || updated.stream().anyMatch(compared::contains)) {
            return;
        }
        // Only the tested names are checked here. A compared name not declared in the initializer,
        // such as a bound n, may be assigned in the body and the loop is still recorded.
        Set<String> changedElsewhere = assignedNames(fs.getBody());
        changedElsewhere.addAll(assignedNames(fs.getExpression()));
        if (changedElsewhere.stream().anyMatch(tested::contains)) {
            return;
        }
        loops.add(new LoopFact(member, fx.range(fs), List.copyOf(tested), List.copyOf(updated),
            fx.range(fs.getExpression()), fx.range((ASTNode) fs.updaters().get(0))));
    }

    /** The plain variable names a node assigns, increments or decrements. */
    private static Set<String> assignedNames(ASTNode node) {
        // Insertion order is kept. Compound assignments count. Only prefix ++ and -- count, so
        // `-x` and `!x` do not. Targets such as `a[i]` or `this.i` are ignored, and assignments
        // inside nested lambdas or classes are included.
        Set<String> out = new LinkedHashSet<>();
        node.accept(new ASTVisitor() {
            private void add(Expression target) {
                Expression t = SymbolResolver.stripParentheses(target);
                if (t instanceof SimpleName s) {
                    out.add(s.getIdentifier());
                }
            }

            @Override
            public boolean visit(Assignment a) {
                add(a.getLeftHandSide());
                return true;
            }

            @Override
            public boolean visit(PostfixExpression p) {
                add(p.getOperand());
                return true;
            }

            @Override
            public boolean visit(PrefixExpression p) {
                if (p.getOperator() == PrefixExpression.Operator.INCREMENT
                    || p.getOperator() == PrefixExpression.Operator.DECREMENT) {
                    add(p.getOperand());
                }
                return true;
            }
        });
        return out;
    }

    /**
     * An old-style (colon) switch; a switch with rule labels is skipped. Groups the case labels
     * with their statements; a group whose last statement can complete normally into the next
     * group, with no comment up to the end of the next label's line, makes the switch a
     * candidate.
     */
    private void switchStatement(SwitchStatement ss, String member) {
        List<List<SwitchCase>> labels = new ArrayList<>();
        List<List<Statement>> bodies = new ArrayList<>();
        for (Object o : ss.statements()) {
            Statement st = (Statement) o;
            if (st instanceof SwitchCase sc) {
                // A switch with any rule label is skipped entirely.
                if (sc.isSwitchLabeledRule()) {
                    return;
                }
                // Labels with no statements between them share one group, and a new group starts
                // only once the previous group has statements, so `case 1: case 2: f();` is one
                // group with two labels. As a result only the last group can be empty.
                if (labels.isEmpty() || !bodies.get(bodies.size() - 1).isEmpty()) {
                    labels.add(new ArrayList<>());
                    bodies.add(new ArrayList<>());
                }
                labels.get(labels.size() - 1).add(sc);
            } else if (!bodies.isEmpty()) {
                bodies.get(bodies.size() - 1).add(st);
            }
        }
        List<CaseGroupFact> groups = new ArrayList<>();
        boolean candidate = false;
        for (int i = 0; i < labels.size(); i++) {
            List<Statement> body = bodies.get(i);
            boolean empty = body.isEmpty();
            boolean last = i == labels.size() - 1;
            boolean falls = !empty && !last && canCompleteNormally(body.get(body.size() - 1));
            boolean comment = false;
            if (falls) {
                // The comment window runs from the start of the group's last statement to the end
                // of the line holding the next group's last label. A comment between that
                // statement and the label, or trailing on the label's line, therefore suppresses
                // the candidate.
                SwitchCase next = labels.get(i + 1).get(labels.get(i + 1).size() - 1);
                comment = commentBetween(body.get(body.size() - 1).getStartPosition(),
                    lineEnd(next.getStartPosition() + next.getLength()));
            }
            StringBuilder text = new StringBuilder();
            for (SwitchCase sc : labels.get(i)) {
                text.append(text.length() == 0 ? "" : " ").append(fx.text(sc));
            }
            groups.add(new CaseGroupFact(text.toString(),
                fx.range(labels.get(i).get(0)), empty, falls, comment,
                assignedTopLevel(body), writtenBeforeRead(body)));
            // The switch is recorded with all its groups once at least one group falls through
            // without a comment.
            candidate |= falls && !comment;
        }
        if (candidate) {
            switches.add(new SwitchFact(member, fx.range(ss),
                groups));
        }
    }

    /** Plain-variable targets whose assignment is a direct top-level statement of the group. */
    private static List<String> assignedTopLevel(List<Statement> body) {
        List<String> out = new ArrayList<>();
        for (Statement st : body) {
            String target = assignedVariable(st);
            if (target != null && !out.contains(target)) {
                out.add(target);
            }
        }
        return out;
    }

    /**
     * Top-level assigned variables whose first occurrence in the group is a write. A variable
     * whose right-hand side already mentions it (accumulator) is not write-before-read.
     */
    private static List<String> writtenBeforeRead(List<Statement> body) {
        List<String> out = new ArrayList<>();
        Set<String> read = new HashSet<>();
        // Every SimpleName in a statement counts as a read, including method and type names. For
        // an assignment, the target's name is dropped and the right-hand side's names are added
        // back. Example: `a = 1; b = a; a = b + a;` gives [a, b], and `sum = sum + x` never
        // qualifies.
        for (Statement st : body) {
            String target = assignedVariable(st);
            Set<String> names = new HashSet<>();
            st.accept(new ASTVisitor() {
                @Override
                public boolean visit(SimpleName node) {
                    names.add(node.getIdentifier());
                    return true;
                }
            });
            if (target != null) {
                // This cast holds because a non-null target means assignedVariable saw an
                // ExpressionStatement holding an Assignment.
                Expression value = ((Assignment) ((ExpressionStatement) st).getExpression())
                    .getRightHandSide();
                Set<String> inValue = new HashSet<>();
                value.accept(new ASTVisitor() {
                    @Override
                    public boolean visit(SimpleName node) {
                        inValue.add(node.getIdentifier());
                        return true;
                    }
                });
                // `this.x` and `x` share one name for read tracking, but the result list keeps the
                // target as written.
                String simple = target.startsWith("this.") ? target.substring(5) : target;
                if (!read.contains(simple) && !inValue.contains(simple) && !out.contains(target)) {
                    out.add(target);
                }
                names.remove(simple);
                names.addAll(inValue);
            }
            read.addAll(names);
        }
        return out;
    }

    /**
     * The variable a statement plainly assigns (a simple name or an unqualified
     * {@code this.field}), else {@code null}.
     */
    private static String assignedVariable(Statement st) {
        // Only plain `=` counts; `+=` and the like return null. A qualified `Outer.this.f` is not
        // accepted.
        if (st instanceof ExpressionStatement es && es.getExpression() instanceof Assignment a
            && a.getOperator() == Assignment.Operator.ASSIGN) {
            Expression lhs = SymbolResolver.stripParentheses(a.getLeftHandSide());
            if (lhs instanceof SimpleName n) {
                return n.getIdentifier();
            }
            if (lhs instanceof FieldAccess fa
                && fa.getExpression() instanceof ThisExpression te
                && te.getQualifier() == null) {
                return "this." + fa.getName().getIdentifier();
            }
        }
        return null;
    }

    /** The end offset of the source line containing {@code offset}. */
    private int lineEnd(int offset) {
        int nl = source.indexOf('\n', offset);
        return nl < 0 ? source.length() : nl;
    }

    /** Whether a comment starts between the two offsets. */
    private boolean commentBetween(int start, int end) {
        // Only a comment's start offset counts, in the half-open range [start, end). A comment
        // that begins before start but runs into the range is not found.
        for (int[] c : comments) {
            if (c[0] >= start && c[0] < end) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether control can fall out of the statement, read conservatively. A statement that
     * cannot complete normally (jump, throw, a constant-true loop without a break) ends its
     * path; anything else is assumed to complete.
     */
    static boolean canCompleteNormally(Statement s) {
        if (s instanceof ReturnStatement || s instanceof ThrowStatement
            || s instanceof BreakStatement || s instanceof ContinueStatement
            || s instanceof YieldStatement) {
            return false;
        }
        if (s instanceof Block b) {
            List<?> st = b.statements();
            // An empty block completes.
            return st.isEmpty() || canCompleteNormally((Statement) st.get(st.size() - 1));
        }
        if (s instanceof IfStatement is) {
            // An if without else can always complete.
            return is.getElseStatement() == null
                || canCompleteNormally(is.getThenStatement())
                || canCompleteNormally(is.getElseStatement());
        }
        if (s instanceof TryStatement ts) {
            // A finally block that cannot complete overrides everything, even a body that can.
            if (ts.getFinally() != null && !canCompleteNormally(ts.getFinally())) {
                return false;
            }
            if (canCompleteNormally(ts.getBody())) {
                return true;
            }
            for (Object c : ts.catchClauses()) {
                if (canCompleteNormally(((CatchClause) c).getBody())) {
                    return true;
                }
            }
            return false;
        }
        if (s instanceof SynchronizedStatement sy) {
            return canCompleteNormally(sy.getBody());
        }
        // Always treated as completing, whatever the labeled body does.
        if (s instanceof LabeledStatement ls) {
            return true;
        }
        if (s instanceof WhileStatement ws) {
            // A constant-true loop completes only through a break found directly in its body. Any
            // break, labeled or not, counts there. A condition that is not literally `true`, such
            // as a constant field, is assumed to let the loop exit.
            return !isTrue(ws.getExpression()) || containsBreak(ws.getBody());
        }
        if (s instanceof DoStatement ds) {
            return !isTrue(ds.getExpression()) || containsBreak(ds.getBody());
        }
        if (s instanceof ForStatement fs) {
            // A missing condition acts like `true`.
            return (fs.getExpression() != null && !isTrue(fs.getExpression()))
                || containsBreak(fs.getBody());
        }
        // SwitchStatement (conservative), ExpressionStatement, variable declarations, calls.
        return true;
    }

    private static boolean isTrue(Expression e) {
        return SymbolResolver.stripParentheses(e) instanceof BooleanLiteral b && b.booleanValue();
    }

    /** Whether a loop body breaks out of it directly (not via a nested switch/loop). */
    private static boolean containsBreak(Statement body) {
        // A one-element array gives the anonymous visitor a flag it can set.
        boolean[] found = {false};
        body.accept(new ASTVisitor() {
            @Override
            public boolean visit(BreakStatement node) {
                found[0] = true;
                return false;
            }

            // A break inside a nested switch, loop, type or lambda is not counted, labeled or not.
            @Override
            public boolean visit(SwitchStatement node) {
                return false;
            }

            @Override
            public boolean visit(ForStatement node) {
                return false;
            }

            @Override
            public boolean visit(WhileStatement node) {
                return false;
            }

            @Override
            public boolean visit(DoStatement node) {
                return false;
            }

            @Override
            public boolean visit(EnhancedForStatement node) {
                return false;
            }

            @Override
            public boolean visit(TypeDeclaration node) {
                return false;
            }

            @Override
            public boolean visit(
                AnonymousClassDeclaration node) {
                return false;
            }

            @Override
            public boolean visit(
                LambdaExpression node) {
                return false;
            }
        });
        return found[0];
    }

    private void assignmentCondition(Expression condition, String statement) {
        // Only a plain `=` at the top of the condition is recorded. `(x = y) != null` is an infix
        // expression and `+=` has another operator, so neither is.
        if (condition == null
            || !(SymbolResolver.stripParentheses(condition) instanceof Assignment a)
            || a.getOperator() != Assignment.Operator.ASSIGN) {
            return;
        }
        String member = fx.memberSignatureOf(a);
        if (member == null) {
            return;
        }
        expressions.add(new ExpressionFact(ExpressionKind.ASSIGNMENT_CONDITION, member, fx.range(a),
            "=", operand(a.getLeftHandSide(), a), operand(a.getRightHandSide(), a),
            typeName(a.getLeftHandSide()), statement));
    }

    // ---- empty bodies ---------------------------------------------------------------------------

    /**
     * A statement whose body is a lone {@code ;} right after the header's closing {@code )}, with
     * only spaces or tabs between them. Records the header text and how the following statement
     * sits: a block, deeper indented, something else, or none.
     */
    private void emptyBody(Statement statement, Statement body, String kind) {
        if (!(body instanceof EmptyStatement semicolon)) {
            return;
        }
        int ps = semicolon.getStartPosition();
        // The scan goes back over spaces and tabs only. A newline or comment before the `;` leaves
        // a character other than `)`, so `while (x())\n;` is not recorded but `while (x());` is.
        int k = ps - 1;
        while (k > statement.getStartPosition() && (source.charAt(k) == ' ' || source.charAt(k) == '\t')) {
            k--;
        }
        if (source.charAt(k) != ')') {
            return;
        }
        String member = fx.memberSignatureOf(statement);
        if (member == null) {
            return;
        }
        String header = source.substring(statement.getStartPosition(), k + 1).replaceAll("\\s+", " ")
            .trim();
        // The header is capped at 80 characters: 77 kept plus "...".
        if (header.length() > 80) {
            header = header.substring(0, 77) + "...";
        }
        // Only a Block or switch parent gives siblings. Without them the following kind is
        // "OTHER", and with siblings but no next statement it is "NONE".
        List<?> siblings = statement.getParent() instanceof Block b
            ? b.statements()
            : statement.getParent() instanceof SwitchStatement sw ? sw.statements() : null;
        String following = siblings == null ? "OTHER" : "NONE";
        Statement next = null;
        if (siblings != null) {
            int index = siblings.indexOf(statement);
            if (index >= 0 && index + 1 < siblings.size()) {
                next = (Statement) siblings.get(index + 1);
                following = next instanceof Block ? "BLOCK"
                    : indentedDeeper(statement, next) ? "INDENTED" : "OTHER";
            }
        }
        emptyBodies.add(new EmptyBodyFact(member, fx.range(statement), kind, header,
            fx.range(semicolon), following, next == null ? null : fx.range(next)));
    }

    /** Whether the next statement starts on another line with deeper indentation. */
    private boolean indentedDeeper(Statement statement, Statement next) {
        int line = lineStart(statement.getStartPosition());
        int nextLine = lineStart(next.getStartPosition());
        // The next statement must start on a line after the statement's last line. Only the first
        // lines' indentations are compared.
        if (nextLine <= lineStart(statement.getStartPosition() + statement.getLength() - 1)) {
            return false;
        }
        return indentation(nextLine) > indentation(line);
    }

    private int lineStart(int offset) {
        // Searching from offset - 1 makes an offset just after a newline its own line start. The
        // max keeps offset 0 in range.
        return source.lastIndexOf('\n', Math.max(0, offset - 1)) + 1;
    }

    /** The indentation width of a line, counting tabs to the next multiple of four. */
    private int indentation(int lineStart) {
        int columns = 0;
        for (int i = lineStart; i < source.length(); i++) {
            char c = source.charAt(i);
            if (c == ' ') {
                columns++;
            } else if (c == '\t') {
                // Example: "  \t" is 4 columns and "\t  " is 6.
                columns += 4 - columns % 4;
            } else {
                return columns;
            }
        }
        return columns;
    }

    // ---- identical branches of an if/else chain --------------------------------------------------

    /**
     * The if/else-if chain starting at {@code head}. Every branch whose statements match an
     * earlier branch is reported together with the first such earlier branch. Chains of more than
     * 64 branches are skipped.
     */
    private void identicalBranches(IfStatement head) {
        List<Statement> branches = new ArrayList<>();
        boolean finalElse = false;
        IfStatement cur = head;
        while (cur != null) {
            branches.add(cur.getThenStatement());
            Statement next = cur.getElseStatement();
            cur = next instanceof IfStatement nextIf ? nextIf : null;
            if (cur == null && next != null) {
                branches.add(next);
                finalElse = true;
            }
            // Checked after every step, so a chain of 65 or more branches records nothing.
            if (branches.size() > 64) {
                return;
            }
        }
        int n = branches.size();
        List<List<?>> bodies = new ArrayList<>();
        for (Statement b : branches) {
            // A block is compared by its statement list and any other branch as a one-statement
            // list, so `return;` matches `{ return; }`.
            bodies.add(b instanceof Block block ? block.statements() : List.of(b));
        }
        ASTMatcher matcher = new ASTMatcher();
        int[] earlier = new int[n];
        boolean all = finalElse;
        // earlier[j] is the first earlier branch matching branch j, or -1.
        for (int j = 1; j < n; j++) {
            earlier[j] = -1;
            for (int i = 0; i < j; i++) {
                if (sameStatements(bodies.get(i), bodies.get(j), matcher)) {
                    earlier[j] = i;
                    break;
                }
            }
            // `all` holds only with a final else and every later branch's first match being branch
            // 0, i.e. every branch matches the first.
            all &= earlier[j] == 0;
        }
        String member = null;
        for (int j = 1; j < n; j++) {
            if (earlier[j] < 0) {
                continue;
            }
            // The member is looked up once, and only when a duplicate exists. A null result
            // returns before anything is recorded.
            if (member == null) {
                member = fx.memberSignatureOf(head);
                if (member == null) {
                    return;
                }
            }
            List<?> body = bodies.get(j);
            // Branch positions are reported 1-based.
            identicalBranches.add(new IdenticalBranchesFact(
                member, fx.range(head), earlier[j] + 1, j + 1, n, finalElse, all,
                statementCount(body), onlyJumps(body), fx.range(branches.get(earlier[j])),
                fx.range(branches.get(j))));
        }
    }

    private static boolean sameStatements(List<?> a, List<?> b,
        ASTMatcher matcher) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!((ASTNode) a.get(i)).subtreeMatch(matcher, b.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static int statementCount(List<?> body) {
        int[] count = {0};
        for (Object s : body) {
            ((ASTNode) s).accept(new ASTVisitor() {
                @Override
                public void preVisit(ASTNode node) {
                    // This counts every nested statement except blocks, including those inside
                    // lambdas. Example: `if (a) { x(); }` counts 2.
                    if (node instanceof Statement && !(node instanceof Block)) {
                        count[0]++;
                    }
                }
            });
        }
        return count[0];
    }

    /**
     * Only top-level statements are checked, and an empty list counts as only jumps.
     */
    private static boolean onlyJumps(List<?> body) {
        for (Object s : body) {
            if (!(s instanceof ReturnStatement) && !(s instanceof ThrowStatement)
                && !(s instanceof BreakStatement) && !(s instanceof ContinueStatement)
                && !(s instanceof EmptyStatement)) {
                return false;
            }
        }
        return true;
    }

    // ---- runs of setter calls -----------------------------------------------------------------------

    /**
     * Maximal runs of two or more consecutive setter statements in a block; each run is handed to
     * {@code setterRun} as the list of its statement indices.
     */
    private void setterRuns(Block block) {
        List<?> statements = block.statements();
        if (statements.size() < 2) {
            return;
        }
        List<Integer> run = new ArrayList<>();
        // The extra pass at index size acts as a sentinel that flushes a run reaching the end of
        // the block.
        for (int i = 0; i <= statements.size(); i++) {
            boolean setter = i < statements.size()
                && setterStatement((Statement) statements.get(i)) != null;
            if (setter) {
                run.add(i);
                continue;
            }
            if (run.size() >= 2) {
                setterRun(block, run);
            }
            // A new list, not clear(), so a list already handed to setterRun is not changed
            // afterwards.
            run = new ArrayList<>();
        }
    }

    private static MethodInvocation setterStatement(Statement s) {
        // The pattern variables stay in scope below because the negated test returns.
        if (!(s instanceof ExpressionStatement es
            && es.getExpression() instanceof MethodInvocation mi
            && mi.arguments().size() == 1
            && accessorName(mi.getName().getIdentifier(), "set"))) {
            return null;
        }
        Expression r = mi.getExpression() == null ? null
            : SymbolResolver.stripParentheses(mi.getExpression());
        if (r == null || (r instanceof ThisExpression ti
            && ti.getQualifier() == null) || SymbolResolver.isReadShape(r)) {
            return mi;
        }
        return null;
    }

    private static boolean accessorName(String name, String prefix) {
        // `set` alone and `settle` are rejected, while `setX` and `set2D` are accepted.
        return name.length() > prefix.length() && name.startsWith(prefix)
            && (Character.isUpperCase(name.charAt(prefix.length()))
            || Character.isDigit(name.charAt(prefix.length())));
    }

}
