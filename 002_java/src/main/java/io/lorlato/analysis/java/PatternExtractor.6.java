package io.lorlato.analysis.java;
import io.lorlato.analysis.java.facts.DoubleCheckedLockingFact;
import io.lorlato.analysis.java.facts.FieldWriteFact;
import io.lorlato.analysis.java.facts.InvocationFact;
import io.lorlato.analysis.java.facts.InvocationKind;
import io.lorlato.api.SourceRange;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BreakStatement;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ContinueStatement;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.LabeledStatement;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.SynchronizedStatement;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.ThrowStatement;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclarationStatement;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.WhileStatement;

/**
 * Collects three kinds of facts from one compilation unit: collection changes inside an enhanced
 * for, writes to shared instance fields from request handlers, and double-checked locking. The
 * bindings flag chooses between checks on resolved bindings and plain name matching.
 */
final class PatternExtractor {
    /** Map view methods; iterating one of them iterates the backing map. */
    private static final Set<String> MAP_VIEWS = Set.of("keySet", "values", "entrySet");
    private static final Set<String> COLLECTION_CHANGES = Set.of("add", "addAll", "remove", "removeAll", "retainAll", "clear", "removeIf");
    /**
     * On a map behind a view, only remove and clear are treated as changes.
     */
    private static final Set<String> MAP_CHANGES = Set.of("remove", "clear");

    private static final Set<String> SERVLET_METHODS = Set.of("doGet", "doPost", "doPut", "doDelete",
            "doHead", "doOptions", "doTrace", "service");
    private static final Set<String> SPRING_MAPPINGS = Set.of("RequestMapping", "GetMapping", "PostMapping",
            "PutMapping", "DeleteMapping", "PatchMapping");
    private static final Set<String> REQUEST_TYPES = Set.of("HttpServletRequest", "ServletRequest", "HttpExchange");

    private final FactExtractor fx;
    private final SymbolResolver resolver;
    private final CompilationUnit cu;
    private final boolean bindings;
    private final List<InvocationFact> invocations = new ArrayList<>();
    private final List<FieldWriteFact> fieldWrites = new ArrayList<>();
    private final List<DoubleCheckedLockingFact> doubleCheckedLocks = new ArrayList<>();

    /** Records changes to the collection (or the map behind a map view) that an enhanced for iterates. */
    private void loopModifications(EnhancedForStatement loop) {
        Expression iterated = SymbolResolver.stripParentheses(loop.getExpression());
        Expression collection = iterated;
        boolean mapView = false;
        // A no-argument keySet(), values() or entrySet() call moves tracking to its receiver. `for
        // (K k : map.keySet())` watches `map`, and only remove and clear on it count.
        if (iterated instanceof MethodInvocation view && view.arguments().isEmpty() && view.getExpression() != null
                && MAP_VIEWS.contains(view.getName().getIdentifier())) {
            collection = SymbolResolver.stripParentheses(view.getExpression());
            mapView = true;
        }
        if (!SymbolResolver.isReadShape(collection)) {
            return;
        }
        ITypeBinding type = collection.resolveTypeBinding();
        // Types under java.util.concurrent are excluded because their iterators tolerate changes
        // during iteration. String.valueOf turns a null name into "null", which fails the prefix
        // test instead of throwing.
        if (type == null || type.isRecovered()
                || !subtypeOf(type, mapView ? "java.util.Map" : "java.util.Collection")
                || String.valueOf(qualified(type)).startsWith("java.util.concurrent.")) {
            return;
        }
        // `collection` is reassigned above, so the anonymous visitor below captures this
        // effectively final copy.
        Expression target = collection;
        Set<String> changes = mapView ? MAP_CHANGES : COLLECTION_CHANGES;
        String member = null;
        List<MethodInvocation> found = new ArrayList<>();
        loop.getBody().accept(new ASTVisitor() {
            // Code inside lambdas and anonymous classes may run outside the iteration, so it is
            // not searched.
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
                if (node.getExpression() != null && changes.contains(node.getName().getIdentifier())
                        && sameSource(SymbolResolver.stripParentheses(node.getExpression()), target)) {
                    found.add(node);
                }
                return true;
            }
        });
        // The unit-wide scan in concurrentlyCreated runs only once a candidate change exists.
        if (found.isEmpty() || concurrentlyCreated(collection)) {
            return;
        }
        for (MethodInvocation change : found) {
            IMethodBinding mb = change.resolveMethodBinding();
            // Unresolved calls are skipped, and so are static methods, which cannot change the
            // instance. A change followed at once by leaving the loop is not reported, since the
            // iterator never advances after it.
            if (mb == null || Modifier.isStatic(mb.getModifiers()) || leavesLoopRightAfter(change, loop)) {
                continue;
            }
            // The member signature is computed once, on the first reported change. Without one,
            // nothing from this loop is recorded.
            if (member == null) {
                member = fx.memberSignatureOf(loop);
                if (member == null) {
                    return;
                }
            }
            invocations.add(new InvocationFact(InvocationKind.COLLECTION_CHANGED_IN_LOOP, member,
                    fx.range(change), qualified(type), change.getName().getIdentifier(), null,
                    operand(loop.getExpression(), loop), operands(change.arguments(), change)));
        }
    }

    /** True when the variable is initialised or assigned a concurrent collection anywhere in the unit. */
    private boolean concurrentlyCreated(Expression collection) {
        // Shapes other than a name or a field access resolve no variable and count as not
        // concurrent.
        IBinding b = collection instanceof Name n ? n.resolveBinding()
                : collection instanceof FieldAccess fa ? fa.resolveFieldBinding() : null;
        if (!(b instanceof IVariableBinding vb)) {
            return false;
        }
        // Comparing declarations lets a field reached through a parameterised type match its
        // declaring fragment.
        IVariableBinding target = vb.getVariableDeclaration();
        boolean[] concurrent = {false};
        cu.accept(new ASTVisitor() {
            @Override
            public boolean visit(VariableDeclarationFragment node) {
                if (node.getInitializer() != null && target.isEqualTo(node.resolveBinding())
                        && concurrentValue(node.getInitializer())) {
                    concurrent[0] = true;
                }
                // Once a match is found, returning false prunes only this subtree; sibling nodes
                // are still visited.
                return !concurrent[0];
            }

            @Override
            public boolean visit(Assignment node) {
                Expression lhs = SymbolResolver.stripParentheses(node.getLeftHandSide());
                IBinding lb = lhs instanceof Name n ? n.resolveBinding()
                        : lhs instanceof FieldAccess fa ? fa.resolveFieldBinding() : null;
                if (lb instanceof IVariableBinding lv && target.isEqualTo(lv.getVariableDeclaration())
                        && concurrentValue(node.getRightHandSide())) {
                    concurrent[0] = true;
                }
                return !concurrent[0];
            }
        });
        return concurrent[0];
    }

    private static boolean concurrentValue(Expression value) {
        Expression v = SymbolResolver.stripParentheses(value);
        while (v instanceof CastExpression c) {
            v = SymbolResolver.stripParentheses(c.getExpression());
        }
        // This uses the static type of the value, so `ConcurrentHashMap.newKeySet()` matches
        // through its java.util.concurrent view type.
        if (String.valueOf(qualified(v.resolveTypeBinding())).startsWith("java.util.concurrent.")) {
            return true;
        }
        // Collections.newSetFromMap(new ConcurrentHashMap<>()) and the like
        return v instanceof MethodInvocation call && call.getName().getIdentifier().equals("newSetFromMap")
                && call.arguments().size() == 1 && concurrentValue((Expression) call.arguments().get(0));
    }

    /** Breadth-first walk over superclasses and interfaces, bounded to 50 distinct types. */
    static boolean subtypeOf(ITypeBinding type, String qualifiedName) {
        Deque<ITypeBinding> todo = new ArrayDeque<>();
        todo.add(type);
        Set<String> visited = new HashSet<>();
        // The walk stops after 50 distinct qualified names and then answers false, even if the
        // wanted type lies further up. A type without a qualified name is skipped along with its
        // supertypes.
        while (!todo.isEmpty() && visited.size() < 50) {
            ITypeBinding t = todo.poll();
            String q = qualified(t);
            if (q == null || !visited.add(q)) {
                continue;
            }
            if (q.equals(qualifiedName)) {
                return true;
            }
            if (t.getSuperclass() != null) {
                todo.add(t.getSuperclass());
            }
            todo.addAll(List.of(t.getInterfaces()));
        }
        return false;
    }

    /** True when the loop is left right after the change, before another iteration can run. */
    private static boolean leavesLoopRightAfter(MethodInvocation change, EnhancedForStatement loop) {
        ASTNode n = change;
        // Climbs from the call to its enclosing statement, typically an expression statement.
        while (n != null && !(n instanceof Statement)) {
            n = n.getParent();
        }
        if (!(n instanceof Statement statement)) {
            return false;
        }
        // `return collection.add(x);` leaves the loop without another iteration.
        if (statement instanceof ReturnStatement || statement instanceof ThrowStatement) {
            return true;
        }
        // `if (collection.remove(x)) <jump out>;` runs the jump only when something may have changed.
        if (statement instanceof IfStatement is && is.getExpression() != null
                && change.getStartPosition() >= is.getExpression().getStartPosition()
                && change.getStartPosition() < is.getExpression().getStartPosition() + is.getExpression().getLength()) {
            return leaves(firstStatement(is.getThenStatement()), loop);
        }
        // Walk the statements that follow the change, climbing up to the loop body;
        // a `continue` of this loop means another iteration follows the change.
        ASTNode current = statement;
        while (current != loop.getBody() && current != loop) {
            ASTNode parent = current.getParent();
            if (parent instanceof Block block) {
                List<?> statements = block.statements();
                // Each later statement is tested as a whole. leaves() looks only at the statement
                // itself, so `if (x) break;` does not count as leaving. continues() searches the
                // whole subtree, so `if (x) continue;` counts as another iteration. Leaving is
                // checked before continuing within the same statement.
                for (int i = statements.indexOf(current) + 1; i < statements.size(); i++) {
                    Statement next = (Statement) statements.get(i);
                    if (leaves(next, loop)) {
                        return true;
                    }
                    if (continues(next, loop)) {
                        return false;
                    }
                }
            } else if (parent instanceof ForStatement || parent instanceof WhileStatement
                    || parent instanceof DoStatement || parent instanceof EnhancedForStatement) {
                // An enclosing inner loop counts as continuing ours when any part of it holds a
                // continue aimed at this loop.
                if (continues((Statement) parent, loop)) {
                    return false;
                }
            } else if (parent instanceof IfStatement || parent instanceof TryStatement || parent instanceof CatchClause
                    || parent instanceof LabeledStatement || parent instanceof SynchronizedStatement) {
                // structural wrappers between the change and the body end — keep climbing
            } else {
                // Any other parent, such as a switch, ends the search with false, so the change is
                // reported.
                return false; // unknown shape
            }
            current = parent;
        }
        return false;
    }

    private static boolean continues(Statement s, EnhancedForStatement loop) {
        // A label applies only when it is placed directly on this loop.
        String label = loop.getParent() instanceof LabeledStatement ls ? ls.getLabel().getIdentifier() : null;
        boolean[] found = {false};
        s.accept(new ASTVisitor() {
            @Override
            public boolean visit(ContinueStatement node) {
                // An unlabelled continue belongs to its innermost loop, and a labelled one must
                // carry this loop's label.
                if (node.getLabel() == null ? innermostLoop(node) == loop
                        : node.getLabel().getIdentifier().equals(label)) {
                    found[0] = true;
                }
                return false;
            }

            @Override
            public boolean visit(LambdaExpression node) {
                return false;
            }

            @Override
            public boolean visit(AnonymousClassDeclaration node) {
                return false;
            }
        });
        return found[0];
    }

    private static ASTNode innermostLoop(ASTNode n) {
        for (ASTNode p = n.getParent(); p != null; p = p.getParent()) {
            if (p instanceof ForStatement || p instanceof WhileStatement
                    || p instanceof DoStatement || p instanceof EnhancedForStatement) {
                return p;
            }
        }
        return null;
    }

    static Statement firstStatement(Statement s) {
        // An empty block gives null, and a statement that is not a block is its own first
        // statement.
        return s instanceof Block b
                ? (b.statements().isEmpty() ? null : (Statement) b.statements().get(0))
                : s;
    }

    private static boolean leaves(Statement s, EnhancedForStatement loop) {
        if (s instanceof ReturnStatement || s instanceof ThrowStatement) {
            return true;
        }
        SimpleName label = s instanceof BreakStatement b ? b.getLabel()
                : s instanceof ContinueStatement c ? c.getLabel() : null;
        // An unlabelled break leaves only when the nearest enclosing loop or switch is this loop.
        if (s instanceof BreakStatement && label == null) {
            for (ASTNode p = s.getParent(); p != null; p = p.getParent()) {
                if (p instanceof ForStatement || p instanceof WhileStatement || p instanceof DoStatement
                        || p instanceof EnhancedForStatement || p instanceof SwitchStatement) {
                    return p == loop; // a break inside an inner loop or switch never leaves ours
                }
            }
            return false;
        }
        // A labelled break leaves when its label sits on this loop or any statement around it. A
        // labelled continue leaves only when it names an outer loop, not the label on this loop. A
        // label not found among the loop's ancestors, such as an inner loop's label, does not
        // leave.
        if (label != null) {
            for (ASTNode p = loop.getParent(); p != null; p = p.getParent()) {
                if (p instanceof LabeledStatement ls && ls.getLabel().getIdentifier().equals(label.getIdentifier())) {
                    return !(s instanceof ContinueStatement) || ls.getBody() != loop;
                }
            }
        }
        return false;
    }

    /** Records writes to shared instance fields from the request handlers of a request-processing component. */
    private void requestState(TypeDeclaration td) {
        String component = componentKind(td);
        if (component == null) {
            return;
        }
        // Without bindings, the declaring type falls back to the simple class name.
        ITypeBinding typeBinding = bindings ? td.resolveBinding() : null;
        String declaringType = typeBinding != null && qualified(typeBinding) != null
                ? qualified(typeBinding) : td.getName().getIdentifier();
        for (Object d : td.bodyDeclarations()) {
            if (!(d instanceof MethodDeclaration md)) {
                continue;
            }
            // Synchronized methods serialise calls on the shared instance, so their writes are not
            // reported. Writes in static methods, constructors and methods without a body are not
            // reported either.
            if (md.getBody() == null || md.isConstructor()
                    || Modifier.isStatic(md.getModifiers())
                    || Modifier.isSynchronized(md.getModifiers())
                    || !requestHandler(md, component)) {
                continue;
            }
            String member = fx.memberSignatureOf(md);
            if (member == null) {
                continue;
            }
            md.getBody().accept(new ASTVisitor() {
                @Override
                public boolean visit(SynchronizedStatement node) {
                    return false;
                }

                @Override
                public boolean visit(AnonymousClassDeclaration node) {
                    return false;
                }

                @Override
                public boolean visit(TypeDeclarationStatement node) {
                    return false;
                }

                @Override
                public boolean visit(Assignment node) {
                    write(node.getLeftHandSide(), node);
                    return true;
                }

                @Override
                public boolean visit(PostfixExpression node) {
                    write(node.getOperand(), node);
                    return true;
                }

                @Override
                public boolean visit(PrefixExpression node) {
                    // Only ++ and -- write their operand; unary minus, plus, ! and ~ do not.
                    if (node.getOperator() == PrefixExpression.Operator.INCREMENT
                            || node.getOperator() == PrefixExpression.Operator.DECREMENT) {
                        write(node.getOperand(), node);
                    }
                    return true;
                }

                private void write(Expression target, Expression written) {
                    String[] field = sharedField(td, typeBinding, SymbolResolver.stripParentheses(target));
                    if (field != null) {
                        fieldWrites.add(new FieldWriteFact(member, declaringType, component,
                                field[0], field[1], fx.range(written), fieldFragment(td, field[0])));
                    }
                }
            });
        }
    }

    private String componentKind(TypeDeclaration td) {
        if (td.isInterface()) {
            return null;
        }
        // A singleton-scoped Spring controller serves concurrent requests off one shared instance.
        if (springController(td)) {
            return "SPRING_CONTROLLER";
        }
        ITypeBinding tb = bindings ? td.resolveBinding() : null;
        // Without a usable binding, only the directly declared supertypes are compared by simple
        // name. Generic arguments are cut off, so "Filter<X>" becomes "Filter", and an indirect
        // subclass is not recognised. FILTER and HTTP_HANDLER rows match implemented interfaces,
        // and all other rows match the superclass.
        if (tb == null || tb.isRecovered()) {
            String superclass = td.getSuperclassType() == null ? ""
                    : simple(typeText(td.getSuperclassType()).replaceAll("<.*", ""));
            List<String> interfaces = new ArrayList<>();
            for (Object t : td.superInterfaceTypes()) {
                interfaces.add(simple(typeText((Type) t).replaceAll("<.*", "")));
            }
            // Each COMPONENT_TYPES row holds the kind label first and type names after it. The
            // first matching row wins, so row order decides between kinds.
            for (String[] kind : COMPONENT_TYPES) {
                boolean byInterface = kind[0].equals("FILTER") || kind[0].equals("HTTP_HANDLER");
                for (int i = 1; i < kind.length; i++) {
                    if (byInterface ? interfaces.contains(simple(kind[i])) : superclass.equals(simple(kind[i]))) {
                        return kind[0];
                    }
                }
            }
            return null;
        }
        for (String[] kind : COMPONENT_TYPES) {
            for (int i = 1; i < kind.length; i++) {
                if (subtypeOf(tb, kind[i])) {
                    return kind[0];
                }
            }
        }
        return null;
    }

    /**
     * @return {@code true} when the type carries {@code @Controller}/{@code @RestController} and no
     *     non-singleton scope ({@code @RequestScope}, {@code @SessionScope}, or a {@code @Scope}
     *     other than {@code "singleton"}). Absence of a scope annotation means the Spring default
     *     singleton.
     */
    private static boolean springController(TypeDeclaration td) {
        boolean controller = false;
        for (Object m : td.modifiers()) {
            if (!(m instanceof Annotation a)) {
                continue;
            }
            // Matching is by simple name only, so any annotation named Controller or
            // RestController counts.
            String name = simple(a.getTypeName().getFullyQualifiedName());
            if (name.equals("Controller") || name.equals("RestController")) {
                controller = true;
                continue;
            }
            // A scope annotation rejects the type wherever it appears among the modifiers, before
            // or after the controller annotation.
            if (name.equals("RequestScope") || name.equals("SessionScope")) {
                return false;
            }
            // Spaces are removed first. The pattern matches @Scope, @Scope("singleton") and
            // @Scope(value="singleton"), optionally package-qualified. Any other argument form,
            // including another attribute name, counts as a non-singleton scope below.
            if (name.equals("Scope")
                    && a.toString().replace(" ", "").matches("@(\\w+\\.)*Scope(\\((value=)?\"singleton\"\\))?")) {
                // explicit singleton scope is still the default — not an opt-out
                continue;
            }
            if (name.equals("Scope") && !a.toString().replace(" ", "")
                    .matches("@(\\w+\\.)*Scope(\\((value=)?\"singleton\"\\))?")) {
                return false; // any other scope — not one shared instance
            }
        }
        return controller;
    }

    private static boolean requestHandler(MethodDeclaration md, String component) {
        String name = md.getName().getIdentifier();
        // Handler names depend on the kind. A Spring controller has no such names and relies on
        // mapping annotations. Any kind also accepts a method with a request-typed parameter,
        // compared by simple type name.
        boolean byName = switch (component) {
            case "SERVLET" -> SERVLET_METHODS.contains(name);
            case "STRUTS_ACTION" -> name.equals("execute");
            case "FILTER" -> name.equals("doFilter");
            case "HTTP_HANDLER" -> name.equals("handle");
            default -> false;
        };
        if (byName) {
            return true;
        }
        if (component.equals("SPRING_CONTROLLER")) {
            for (Object m : md.modifiers()) {
                if (m instanceof Annotation a
                        && SPRING_MAPPINGS.contains(simple(a.getTypeName().getFullyQualifiedName()))) {
                    return true;
                }
            }
        }
        for (Object p : md.parameters()) {
            String type = simple(typeText(((SingleVariableDeclaration) p).getType()));
            if (REQUEST_TYPES.contains(type)) {
                return true;
            }
        }
        return false;
    }

    /** Returns {@code [name, type]} of a non-static, non-final, non-volatile field of this class, or null. */
    private String[] sharedField(TypeDeclaration td, ITypeBinding typeBinding, Expression target) {
        // Only a bare name or an unqualified this.x qualifies; `Outer.this.x` and `other.x` are
        // ignored.
        SimpleName name = target instanceof SimpleName s ? s
                : target instanceof FieldAccess fa && fa.getExpression() instanceof ThisExpression te
                        && te.getQualifier() == null ? fa.getName() : null;
        if (name == null) {
            return null;
        }
        if (bindings) {
            if (!(name.resolveBinding() instanceof IVariableBinding vb)
                    || !vb.isField() || vb.getDeclaringClass() == null) {
                return null;
            }
            int mod = vb.getModifiers();
            if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || Modifier.isVolatile(mod)) {
                return null;
            }
            // Erasure lets generic instantiations compare equal. A field declared in a supertype
            // of this class also qualifies.
            ITypeBinding declaring = vb.getDeclaringClass().getErasure();
            return typeBinding == null || (!typeBinding.getErasure().isEqualTo(declaring)
                    && !typeBinding.getErasure().isSubTypeCompatible(declaring)) ? null
                    : new String[]{name.getIdentifier(), qualified(vb.getType())};
        }
        // A local or parameter in scope shadows the field it happens to be named after.
        if (target instanceof SimpleName s && resolver.findLocalDeclaration(s) != null) {
            return null;
        }
        // Only fields declared directly in this type are found. The type is returned as source
        // text, not as a qualified name.
        for (Object d : td.bodyDeclarations()) {
            if (!(d instanceof FieldDeclaration fd)) {
                continue;
            }
            int mod = fd.getModifiers();
            for (Object f : fd.fragments()) {
                if (((VariableDeclarationFragment) f).getName().getIdentifier().equals(name.getIdentifier())) {
                    return Modifier.isStatic(mod) || Modifier.isFinal(mod) || Modifier.isVolatile(mod) ? null
                            : new String[]{name.getIdentifier(), typeText(fd.getType())};
                }
            }
        }
        return null;
    }

    /**
     * Only this type's own declarations are searched, so an inherited field gives null. With
     * bindings, sharedField accepts fields declared in a supertype, so a reported write can carry
     * a null range here.
     */
    private SourceRange fieldFragment(TypeDeclaration td, String name) {
        for (Object d : td.bodyDeclarations()) {
            if (d instanceof FieldDeclaration fd) {
                for (Object f : fd.fragments()) {
                    VariableDeclarationFragment v = (VariableDeclarationFragment) f;
                    if (v.getName().getIdentifier().equals(name)) {
                        return fx.range(v);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Recognises double-checked locking: an outer null check on a field, then a synchronized block
     * that checks the same field again and assigns it.
     */
    private void doubleCheckedLocking(IfStatement outer) {
        InfixExpression check = nullCheck(outer.getExpression());
        if (check == null) {
            return;
        }
        Expression field = checkedOperand(check);
        // The field may be a bare name, this.x, or a qualified name such as Holder.instance.
        if (!(field instanceof SimpleName)
                && !(field instanceof FieldAccess fa && fa.getExpression() instanceof ThisExpression)
                && !(field instanceof QualifiedName)) {
            return;
        }
        List<Statement> candidates = new ArrayList<>();
        // Two shapes are recognised. The first is `if (f == null) { synchronized ... }`, searched
        // among the then-branch statements. The second is `if (f != null) return f;` followed in
        // the same block by the synchronized statement.
        if (check.getOperator() == InfixExpression.Operator.EQUALS) {
            for (Object s : outer.getThenStatement() instanceof Block b
                    ? b.statements()
                    : List.of(outer.getThenStatement())) {
                candidates.add((Statement) s);
            }
        } else if (outer.getElseStatement() == null
                && firstStatement(outer.getThenStatement()) instanceof ReturnStatement
                && outer.getParent() instanceof Block block) {
            int index = block.statements().indexOf(outer);
            if (index + 1 < block.statements().size()) {
                candidates.add((Statement) block.statements().get(index + 1));
            }
        }
        for (Statement s : candidates) {
            if (!(s instanceof SynchronizedStatement sync)) {
                continue;
            }
            for (Object o : sync.getBody().statements()) {
                if (!(o instanceof IfStatement inner)) {
                    continue;
                }
                InfixExpression innerCheck = nullCheck(inner.getExpression());
                // The inner test must be `== null` on the same expression as the outer one.
                if (innerCheck == null || innerCheck.getOperator() != InfixExpression.Operator.EQUALS
                        || !sameSource(checkedOperand(innerCheck), field)) {
                    continue;
                }
                Assignment assignment = assignmentTo(inner.getThenStatement(), field);
                if (assignment == null) {
                    continue;
                }
                String member = fx.memberSignatureOf(outer);
                if (member == null) {
                    return;
                }
                // This has three states, and null means neither a binding nor a declaration was
                // found. The fact receives whether the field is volatile and, separately, whether
                // that is known. Without a binding, fieldType stays null.
                Boolean volatileField = null;
                String fieldType = null;
                IVariableBinding vb = bindings ? fieldBinding(field) : null;
                if (vb != null) {
                    volatileField = Modifier.isVolatile(vb.getModifiers());
                    fieldType = qualified(vb.getType());
                } else {
                    FieldDeclaration fd = fieldDeclaration(outer, field);
                    volatileField = fd == null ? null : Boolean.valueOf(Modifier.isVolatile(fd.getModifiers()));
                }
                doubleCheckedLocks.add(new DoubleCheckedLockingFact(member, fx.range(outer.getExpression()),
                        fx.text(field), fieldType, Boolean.TRUE.equals(volatileField), volatileField != null,
                        fx.range(inner.getExpression()), fx.range(assignment)));
                // At most one fact is recorded per outer if.
                return;
            }
        }
    }
}
