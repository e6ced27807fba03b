package io.lorlato.analysis.java;
import io.lorlato.analysis.java.facts.InvocationFact;
import io.lorlato.analysis.java.facts.InvocationKind;
import io.lorlato.analysis.java.facts.KeyedCallFact;
import io.lorlato.analysis.java.facts.OperandFact;
import io.lorlato.analysis.java.facts.SetterCallFact;
import io.lorlato.analysis.java.facts.SymbolRead;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.ThisExpression;

/**
 * Walks Java syntax and collects invocation, keyed-call and setter-run facts into the three lists
 * below. The lists only grow.
 */
final class PatternExtractor {

    /** Methods whose first argument is a key. */
    private static final Set<String> KEYED_METHODS =
            Set.of("put", "setAttribute", "setProperty", "setParameter", "putValue", "addAttribute", "setHeader");
    private static final Set<String> STRING_REGEX_METHODS =
            Set.of("split", "replaceAll", "replaceFirst", "matches");
    private static final Set<String> FORMATTERS =
            Set.of("java.lang.String", "java.io.PrintStream", "java.io.PrintWriter", "java.util.Formatter");
    private static final Set<String> LOGGERS = Set.of("org.slf4j.Logger", "org.apache.logging.log4j.Logger");
    private static final Set<String> LOG_METHODS =
            Set.of("trace", "debug", "info", "warn", "error", "fatal", "log");
    private final FactExtractor fx;
    private final SymbolResolver resolver;
    private final boolean bindings;
    private final List<InvocationFact> invocations = new ArrayList<>();
    private final List<KeyedCallFact> keyedCalls = new ArrayList<>();
    private final List<SetterCallFact> setterCalls = new ArrayList<>();

    // --- setter-pair statements ---

    /**
     * Records the setter calls of a run of setter statements in a block when the
     * run calls the same setter on the same receiver twice or, with bindings, when
     * a setter copies a getter of another property while another setter in the
     * run copies between the same two objects and a matching getter exists.
     */
    private void setterRun(final Block block, final List<Integer> indices) {
        final List<?> statements = block.statements();
        final int n = indices.size();
        final MethodInvocation[] calls = new MethodInvocation[n];
        final String[] receivers = new String[n];
        final String[] displays = new String[n];
        final MethodInvocation[] getters = new MethodInvocation[n];
        final String[] sources = new String[n];
        final String[] sourceDisplays = new String[n];
        final Set<String> seen = new HashSet<>();
        boolean duplicate = false;
        for (int k = 0; k < n; k++) {
            // Every index must name a statement holding a setter call with at least one argument,
            // since arguments().get(0) is read without a check.
            final MethodInvocation mi = setterStatement((Statement) statements.get(indices.get(k)));
            calls[k] = mi;
            final Expression r = mi.getExpression() == null
                    ? null : SymbolResolver.stripParentheses(mi.getExpression());
            // An unqualified call and an explicit this. call share the identity "this".
            if (r == null || r instanceof ThisExpression) {
                receivers[k] = "this";
                displays[k] = "this";
            } else {
                final SymbolRead read = resolver.resolve(r, block);
                receivers[k] = read == null ? null : read.identity();
                displays[k] = fx.text(r);
            }
            // The key is receiver identity plus setter name, so a.setX twice is a duplicate but
            // a.setX and b.setX are not. Receivers without identity never count.
            duplicate |= receivers[k] != null
                    && !seen.add(receivers[k] + "|" + mi.getName().getIdentifier());
            final Expression arg = SymbolResolver.stripParentheses((Expression) mi.arguments().get(0));
            // Copies are only recorded when the receiver has an identity. So a non-null getters[m]
            // always comes with non-null receivers[m] and sources[m], and the equals calls in the
            // hazard loop cannot meet null.
            if (receivers[k] != null && arg instanceof MethodInvocation g
                    && g.arguments().isEmpty() && g.getExpression() != null
                    && (accessorName(g.getName().getIdentifier(), "get")
                            || accessorName(g.getName().getIdentifier(), "is"))) {
                final Expression s = SymbolResolver.stripParentheses(g.getExpression());
                final SymbolRead read = SymbolResolver.isReadShape(s) ? resolver.resolve(s, block) : null;
                // Only getters read from an object other than the receiver count as copies.
                if (read != null && read.identity() != null && !read.identity().equals(receivers[k])) {
                    getters[k] = g;
                    sources[k] = read.identity();
                    sourceDisplays[k] = fx.text(s);
                }
            }
        }
        final String[] matching = new String[n];
        boolean mismatch = false;
        // Without bindings this loop never runs, so mismatch stays false and only duplicate
        // setters can cause facts.
        for (int k = 0; bindings && k < n; k++) {
            // A setter fed by a getter of the same property, such as setWidth(o.getWidth()), is
            // never a mismatch.
            if (getters[k] == null || sameProperty(calls[k].getName().getIdentifier(),
                    getters[k].getName().getIdentifier())) {
                continue;
            }
            boolean hazard = false;
            for (int m = 0; m < n && !hazard; m++) {
                // Another setter in the run copies between the same receiver and source.
                hazard = m != k && getters[m] != null
                        && receivers[m].equals(receivers[k])
                        && sources[m].equals(sources[k]);
            }
            if (hazard) {
                // A non-null result names a getter on the source that fits the setter better than
                // the one used, and that alone marks the run.
                matching[k] = matchingGetter(calls[k], getters[k]);
                mismatch |= matching[k] != null;
            }
        }
        if (!duplicate && !mismatch) {
            return;
        }
        final String member = fx.memberSignatureOf(block);
        if (member == null) {
            return;
        }
        // The run id is the member, the block start and the first statement index. For example,
        // "m()@120/3" keeps two runs in one block apart.
        final String runId = member + "@" + block.getStartPosition() + "/" + indices.get(0);
        // Once a run qualifies, every statement in it is recorded, not only the duplicate or
        // mismatched ones.
        for (int k = 0; k < n; k++) {
            setterCalls.add(new SetterCallFact(member, runId, indices.get(k), receivers[k], displays[k],
                    calls[k].getName().getIdentifier(),
                    operand((Expression) calls[k].arguments().get(0), calls[k]),
                    sources[k], sourceDisplays[k],
                    getters[k] == null ? null : getters[k].getName().getIdentifier(),
                    matching[k], setterProperty(calls[k]), fx.range((ASTNode) statements.get(indices.get(k)))));
        }
    }

    /**
     * Decide whether the set value is stored directly in a field of the
     * receiver's class or one of its superclasses.
     */
    private String setterProperty(final MethodInvocation setter) { // NOPMD CognitiveComplexity
        final IMethodBinding mb = bindings ? setter.resolveMethodBinding() : null;
        // Without bindings, or for overloads not taking exactly one value, the storage is UNKNOWN
        // rather than OTHER.
        if (mb == null || mb.getParameterTypes().length != 1 || mb.getDeclaringClass() == null) {
            return "UNKNOWN";
        }
        if (mb.getDeclaringClass().isInterface()) {
            return "OTHER"; // an interface does not store anything by itself
        }
        final ITypeBinding parameter = mb.getParameterTypes()[0].getErasure();
        // setterProperty only gets calls that setterStatement accepted, and substring(3) drops
        // their three-letter prefix. Underscores are removed and case is folded, so setStart_Date
        // gives "startdate". The field myStartDate folds to "mystartdate", which ends with it and
        // is 2 longer, so it counts.
        final String property = mb.getName().substring(3).replace("_", "").toLowerCase(Locale.ROOT);
        int depth = 0;
        // The superclass walk stops after 20 levels. A field declared higher up is then not found,
        // and the result is OTHER.
        for (ITypeBinding t = mb.getDeclaringClass(); t != null && depth < 20;
                t = t.getSuperclass(), depth++) {
            for (IVariableBinding f : t.getDeclaredFields()) {
                final String name = f.getName().replace("_", "").toLowerCase(Locale.ROOT);
                // A field such as startDate or myStartDate counts for setStartDate;
                // names with more than three extra leading characters do not.
                if (!Modifier.isStatic(f.getModifiers()) && name.endsWith(property)
                        && name.length() - property.length() <= 3
                        && f.getType().getErasure().isEqualTo(parameter)) {
                    return "FIELD";
                }
            }
        }
        // No field with suitable type and name was found.
        return "OTHER";
    }

    /** setWidth pairs with getWidth or isWidth, never with getHeight. */
    static boolean sameProperty(final String setter, final String getter) {
        final String p = setter.substring(3).replace("_", "");
        // Getters starting with "is" lose two characters, all others three. So setWidth matches
        // getWidth and isWidth, case-insensitively.
        final String q = getter.substring(getter.startsWith("is") ? 2 : 3).replace("_", "");
        return p.equalsIgnoreCase(q);
    }

    /**
     * Find a source-side getter for the property updated by the setter. It must
     * return the type of the getter actually used and a type that the setter accepts.
     */
    private static String matchingGetter(final MethodInvocation setter, final MethodInvocation getter) {
        final IMethodBinding sb = setter.resolveMethodBinding();
        final ITypeBinding source = getter.getExpression().resolveTypeBinding();
        final ITypeBinding used = getter.resolveTypeBinding();
        if (sb == null || sb.getParameterTypes().length != 1 || source == null || source.isRecovered()
                || used == null || used.isRecovered()) {
            return null;
        }
        final ITypeBinding expected = sb.getParameterTypes()[0];
        final String suffix = setter.getName().getIdentifier().substring(3);
        final Set<String> visited = new HashSet<>();
        final Deque<ITypeBinding> todo = new ArrayDeque<>();
        todo.add(source);
        // The cap of 100 visited types bounds the search through deep or wide hierarchies. If the
        // cap is hit without a match, the result is null.
        while (!todo.isEmpty() && visited.size() < 100) {
            final ITypeBinding t = todo.poll();
            // Visits are keyed by erasure, so List<String> and List<Integer> count once, and an
            // interface reached by two paths is scanned once.
            if (!visited.add(t.getErasure().getKey())) {
                continue;
            }
            for (IMethodBinding m : t.getDeclaredMethods()) {
                if (m.getParameterTypes().length == 0 && !Modifier.isStatic(m.getModifiers())
                        && (m.getName().equals("get" + suffix) || m.getName().equals("is" + suffix))) {
                    // The first getter found in breadth-first order decides the result, even when
                    // its types do not fit. A supertype declaring the same name is then never
                    // consulted.
                    return m.getReturnType().isAssignmentCompatible(expected)
                            && m.getReturnType().getErasure().isEqualTo(used.getErasure())
                            ? m.getName() : null;
                }
            }
            if (t.getSuperclass() != null) {
                todo.add(t.getSuperclass());
            }
            todo.addAll(List.of(t.getInterfaces()));
        }
        return null;
    }

    private void methodInvocation(final MethodInvocation mi, final String member) { // NOPMD CognitiveComplexity
        final String name = mi.getName().getIdentifier();
        final List<?> args = mi.arguments();
        if ((name.equals("equals") || name.equals("equalsIgnoreCase")) && args.size() == 1
                && mi.getExpression() != null
                && sameOperand(mi.getExpression(), (Expression) args.get(0))) {
            identical(member, mi, name, mi.getExpression(), (Expression) args.get(0));
        } else if (name.equals("equals") && args.size() == 2 && mi.getExpression() != null
                && fx.text(mi.getExpression()).endsWith("Objects")
                && sameOperand((Expression) args.get(0), (Expression) args.get(1))) {
            identical(member, mi, "Objects.equals",
                    (Expression) args.get(0), (Expression) args.get(1));
        }
        // The checks below only concern calls whose value is discarded. The statement bound here
        // also gives the keyed call its position in the block.
        if (!(mi.getParent() instanceof ExpressionStatement statement)) {
            return; // the result is used
        }
        if (bindings) {
            final IMethodBinding mb = mi.resolveMethodBinding();
            if (mb != null && !Modifier.isStatic(mb.getModifiers())) {
                final String declaring = qualified(mb.getDeclaringClass());
                final String returns = qualified(mb.getReturnType());
                // A discarded result is reported only when a method of a listed type returns that
                // same type. The calling code then keeps the unchanged receiver.
                if (declaring != null && IMMUTABLE_TYPES.contains(declaring)
                        && declaring.equals(returns)) {
                    final List<OperandFact> operands = new ArrayList<>();
                    for (Object a : args) {
                        operands.add(operand((Expression) a, mi));
                    }
                    invocations.add(new InvocationFact(InvocationKind.RESULT_IGNORED, member, fx.range(mi),
                            declaring, name, returns,
                            mi.getExpression() == null ? null : operand(mi.getExpression(), mi), operands));
                }
            }
        }
        // Keyed calls (structural only, bindingless): map.put("x", ...) ...
        if (KEYED_METHODS.contains(name) && args.size() >= 2 && mi.getExpression() != null
                && statement.getParent() instanceof Block block) {
            final String key = constantString((Expression) args.get(0));
            // Build keyed calls only for receivers that can be matched by name:
            // a variable or a field such as map.put("x", y);.
            final Expression receiver = SymbolResolver.stripParentheses(mi.getExpression());
            if (key != null && SymbolResolver.isReadShape(receiver)) {
                final SymbolRead read = resolver.resolve(receiver, block);
                if (read != null && read.hasIdentity()) {
                    // Keyed calls in one block share a run id of the member and the block start.
                    keyedCalls.add(new KeyedCallFact(member, member + "@" + block.getStartPosition(),
                            block.statements().indexOf(statement), read.identity(), read.display(), name,
                            key, fx.range((ASTNode) args.get(0)), fx.range(statement)));
                }
            }
        }
    }

    private void calls(final MethodInvocation mi, final String member) { // NOPMD CyclomaticComplexity, CognitiveComplexity
        final String name = mi.getName().getIdentifier();
        final List<?> args = mi.arguments();
        final IMethodBinding mb = bindings ? mi.resolveMethodBinding() : null;
        final String declaring = mb == null ? null : qualified(mb.getDeclaringClass());
        final boolean isStatic = mb != null && Modifier.isStatic(mb.getModifiers());
        // Only a no-argument getBytes on a String is reported. Overloads taking a charset are
        // excluded.
        if (name.equals("getBytes") && args.isEmpty() && mb != null && !isStatic
                && "java.lang.String".equals(declaring) && mi.getExpression() != null) {
            invocations.add(new InvocationFact(InvocationKind.DEFAULT_CHARSET, member, fx.range(mi),
                    declaring, name, "byte[]", operand(mi.getExpression(), mi), List.of()));
            return;
        }
        if (name.equals("equals") && mb != null) {
            Expression a = null;
            Expression b = null;
            if (args.size() == 1 && !isStatic && mi.getExpression() != null) {
                a = mi.getExpression();
                b = (Expression) args.get(0);
            } else if (args.size() == 2 && isStatic && "java.util.Objects".equals(declaring)) {
                a = (Expression) args.get(0);
                b = (Expression) args.get(1);
            }
            final String ta = a == null ? null : typeName(a);
            final String tb = b == null ? null : typeName(b);
            // Report equals on arrays, on BigDecimal, and between different types.
            if (ta != null && tb != null && (ta.endsWith("[]") || tb.endsWith("[]")
                    || ta.equals("java.math.BigDecimal") || !boxed(ta).equals(boxed(tb)))) {
                invocations.add(new InvocationFact(InvocationKind.EQUALS_CALL, member, fx.range(mi),
                        declaring, name, "boolean", operand(a, mi), List.of(operand(b, mi))));
            }
            // Every bound equals call ends here, whether reported or not.
            return;
        }
        // Any call with one of these names and a literal first argument ends here, even when it is
        // not a candidate.
        if (!args.isEmpty() && stringLiteral(args.get(0))
                && (STRING_REGEX_METHODS.contains(name) || name.equals("compile") || name.equals("matches"))) {
            // Without bindings only receiver calls named like the String methods count, so
            // Pattern.compile with a literal is then never reported.
            final boolean candidate = mb != null
                    ? ("java.lang.String".equals(declaring) && !isStatic
                            && STRING_REGEX_METHODS.contains(name))
                            || ("java.util.regex.Pattern".equals(declaring) && isStatic
                                    && (name.equals("compile") || name.equals("matches")))
                    : (STRING_REGEX_METHODS.contains(name) && mi.getExpression() != null);
            if (candidate) {
                invocations.add(new InvocationFact(InvocationKind.REGEX_LITERAL, member, fx.range(mi),
                        declaring == null ? "java.lang.String" : declaring, name, null,
                        mi.getExpression() == null ? null : operand(mi.getExpression(), mi),
                        operands(args, mi)));
            }
            return;
        }
        final int pattern = datePatternIndex(mi, name, declaring);
        // A negative index means the call takes no date pattern.
        if (pattern >= 0 && args.size() > pattern && stringLiteral(args.get(pattern))) {
            invocations.add(new InvocationFact(InvocationKind.DATE_PATTERN, member, fx.range(mi),
                    declaring == null ? "java.time.format.DateTimeFormatter" : declaring, name, null, null,
                    List.of(operand((Expression) args.get(pattern), mi))));
            return;
        }
        if ((name.equals("format") || name.equals("printf") || name.equals("formatted")) && mb != null
                && FORMATTERS.contains(declaring)) {
            formatCall(mi, mb, declaring, member);
            return;
        }
        if (name.equals("format") && mb != null && isStatic && "java.text.MessageFormat".equals(declaring)) {
            placeholderCall(mi, mb, declaring, 0, null, member);
            return;
        }
        if (LOG_METHODS.contains(name) && mb != null && !isStatic) {
            final String logger = loggerType(mb.getDeclaringClass());
            // Known logger methods without a String message parameter are skipped.
            final int message = logger == null ? -1 : messageIndex(mb);
            if (message >= 0) {
                placeholderCall(mi, mb, logger, message, mi.getExpression(), member);
            }
            return;
        }
        if (name.equals("divide") && args.size() == 1 && mb != null
                && "java.math.BigDecimal".equals(declaring) && !isStatic && mi.getExpression() != null
                && "java.math.BigDecimal".equals(qualified(mb.getParameterTypes()[0]))) {
            invocations.add(new InvocationFact(InvocationKind.BIG_DECIMAL_DIVIDE, member, fx.range(mi),
                    declaring, name, declaring, operand(mi.getExpression(), mi),
                    List.of(operand((Expression) args.get(0), mi))));
            return;
        }
        // Keeping or raising a known scale is skipped. ZERO.setScale(2) has scale 0 to 2 and is
        // not reported. new BigDecimal("1.250").setScale(2) has scale 3 to 2 and is reported.
        if (name.equals("setScale") && args.size() == 1 && mb != null
                && "java.math.BigDecimal".equals(declaring) && !isStatic && mi.getExpression() != null) {
            final Expression scale = (Expression) args.get(0);
            // Keeping or raising a known scale never rounds, so it is not reported.
            final Integer known = knownScale(mi.getExpression());
            if (known != null && constantValue(scale) instanceof Integer target
                    && known <= target) {
                return;
            }
            invocations.add(new InvocationFact(InvocationKind.BIG_DECIMAL_SET_SCALE, member, fx.range(mi),
                    declaring, name, declaring, operand(mi.getExpression(), mi),
                    List.of(operand(scale, mi))));
        }
    }

    /** The known logger interface that the type is or inherits from, or null. */
    private static String loggerType(final ITypeBinding type) {
        final Deque<ITypeBinding> todo = new ArrayDeque<>();
        todo.add(type);
        final Set<String> visited = new HashSet<>();
        // At most 50 types are visited. A type whose name cannot be formed is skipped, along with
        // its supertypes.
        while (!todo.isEmpty() && visited.size() < 50) {
            final ITypeBinding t = todo.poll();
            final String q = qualified(t);
            if (q == null || !visited.add(q)) {
                continue;
            }
            if (LOGGERS.contains(q)) {
                return q;
            }
            if (t.getSuperclass() != null) {
                todo.add(t.getSuperclass());
            }
            todo.addAll(List.of(t.getInterfaces()));
        }
        return null;
    }

    /** Index of the String message parameter after leading marker or level parameters, or -1. */
    private static int messageIndex(final IMethodBinding mb) {
        final ITypeBinding[] params = mb.getParameterTypes();
        // Leading Marker or Level parameters are skipped, and any other type before the String
        // gives -1. log(Level, String, Object...) gives 1.
        for (int i = 0; i < params.length; i++) {
            final String q = qualified(params[i]);
            if ("java.lang.String".equals(q)) {
                return i;
            }
            if (q == null || !(q.equals("org.slf4j.Marker") || q.equals("org.apache.logging.log4j.Marker")
                    || q.equals("org.apache.logging.log4j.Level"))) {
                return -1;
            }
        }
        return -1;
    }

    private void placeholderCall(final MethodInvocation mi, final IMethodBinding mb, final String declaring,
            final int message, final Expression receiver, final String member) {
        final List<?> args = mi.arguments();
        if (args.size() <= message || !stringLiteral(args.get(message))) {
            return; // only literal messages are checked
        }
        final List<Expression> values = new ArrayList<>();
        for (int i = message + 1; i < args.size(); i++) {
            values.add((Expression) args.get(i));
        }
        final ITypeBinding[] params = mb.getParameterTypes();
        // For a fixed-arity method whose last parameter is a Throwable and whose argument count
        // matches, the trailing argument is an exception, not a placeholder value.
        if (!values.isEmpty() && !mb.isVarargs() && params.length == args.size()
                && throwable(params[params.length - 1])) {
            // log(format, args..., throwable)
            values.remove(values.size() - 1);
        }
        // A single value in the varargs slot may be the whole array. Arrays of primitives stay one
        // element, since they cannot be spread into Object....
        if (mb.isVarargs() && values.size() == 1 && args.size() == params.length) {
            final Expression only = SymbolResolver.stripParentheses(values.get(0));
            final ITypeBinding t = only.resolveTypeBinding();
            // A bare null in the varargs slot may be a null array or one null element, so no count
            // is recorded.
            if (t == null || t.isNullType()) {
                return; // the argument count cannot be known
            }
            if (t.isArray() && !t.getComponentType().isPrimitive()) {
                // only an explicit array creation or initializer can be expanded
                final ArrayInitializer init = only instanceof ArrayCreation ac ? ac.getInitializer()
                        : (only instanceof ArrayInitializer ai ? ai : null);
                if (init == null) {
                    return;
                }
                values.clear();
                for (Object o : init.expressions()) {
                    values.add((Expression) o);
                }
            }
        }
        final List<OperandFact> operands = new ArrayList<>();
        operands.add(operand((Expression) args.get(message), mi));
        for (Expression v : values) {
            operands.add(operand(v, mi));
        }
        // This flag is taken after any trailing exception was dropped above, so it only sees a
        // Throwable still left among the values.
        final boolean throwable = !values.isEmpty()
                && throwable(values.get(values.size() - 1).resolveTypeBinding());
        invocations.add(new InvocationFact(InvocationKind.FORMAT_CALL, member, fx.range(mi), declaring,
                mi.getName().getIdentifier(), null,
                receiver == null ? null : operand(receiver, mi), operands, throwable));
    }

    private static boolean throwable(final ITypeBinding type) {
        // Only superclasses are walked, since Throwable is a class. A null type gives false.
        for (ITypeBinding t = type; t != null; t = t.getSuperclass()) {
            if ("java.lang.Throwable".equals(qualified(t))) {
                return true;
            }
        }
        return false;
    }

    /** The statically known scale of a BigDecimal expression, or null. */
    private Integer knownScale(final Expression e) {
        final Expression x = SymbolResolver.stripParentheses(e);
        if (x instanceof Name || x instanceof FieldAccess) {
            final IBinding b = x instanceof FieldAccess fa ? fa.resolveFieldBinding()
                    : ((Name) x).resolveBinding();
            // These constants of BigDecimal all have scale 0.
            return b instanceof IVariableBinding vb && vb.isField() && Modifier.isStatic(vb.getModifiers())
                    && "java.math.BigDecimal".equals(qualified(vb.getDeclaringClass()))
                    && Set.of("ZERO", "ONE", "TWO", "TEN").contains(vb.getName())
                            ? Integer.valueOf(0) : null;
        }
        if (x instanceof MethodInvocation m) {
            final IMethodBinding b = m.resolveMethodBinding();
            if (b == null || !"java.math.BigDecimal".equals(qualified(b.getDeclaringClass()))) {
                return null;
            }
            final List<?> a = m.arguments();
            final String n = m.getName().getIdentifier();
            // valueOf(long) always has scale 0. valueOf(double) falls through to null.
            if (n.equals("valueOf") && a.size() == 1
                    && "long".equals(qualified(b.getParameterTypes()[0]))) {
                return 0;
            }
            // && binds tighter than ||, so this reads as valueOf(unscaled, scale) or
            // setScale(scale, ...). Argument 1 is the scale for valueOf, argument 0 for setScale.
            if (n.equals("valueOf") && a.size() == 2 || n.equals("setScale") && !a.isEmpty()) {
                return constantValue((Expression) a.get(n.equals("valueOf") ? 1 : 0)) instanceof Integer s
                        ? s : null;
            }
            return null;
        }
        if (x instanceof ClassInstanceCreation c) {
            final IMethodBinding b = c.resolveConstructorBinding();
            if (b == null || !"java.math.BigDecimal".equals(qualified(b.getDeclaringClass()))) {
                return null;
            }
            final ITypeBinding[] p = b.getParameterTypes();
            final List<?> a = c.arguments();
            // The argument count must equal the parameter count before the parameters are read by
            // position.
            final String first = a.size() == p.length && p.length >= 1 ? qualified(p[0]) : null;
            if (p.length == 1 && ("int".equals(first) || "long".equals(first)
                    || "java.math.BigInteger".equals(first))) {
                return 0;
            }
            if (p.length == 1 && "java.lang.String".equals(first)
                    && constantValue((Expression) a.get(0)) instanceof String s) {
                try {
                    // Surrounding whitespace is stripped before parsing. "1.50" has scale 2 and
                    // "1E+3" has scale -3. Unparsable text gives null.
                    return new BigDecimal(s.strip()).scale();
                } catch (final NumberFormatException ex) {
                    return null;
                }
            }
            // The scale of BigDecimal(BigInteger, int) is its second argument when that is a
            // constant.
            if (p.length == 2 && "java.math.BigInteger".equals(first)
                    && "int".equals(qualified(p[1])) && constantValue((Expression) a.get(1)) instanceof Integer s) {
                return s;
            }
        }
        return null;
    }

    // -------------------------------------------------------------- JDBC

    private void jdbcIndex(final MethodInvocation mi, final String member) { // NOPMD CognitiveComplexity (sequential preflight guards, not a deep tree)
        // This check needs a resolved binding, so it records nothing without bindings.
        final IMethodBinding mb = mi.resolveMethodBinding();
        if (mb == null || Modifier.isStatic(mb.getModifiers()) || mi.getExpression() == null) {
            return;
        }
        final ITypeBinding[] params = mb.getParameterTypes();
        // The first parameter must be the primitive int. An Integer parameter does not count.
        if (params.length == 0 || !"int".equals(params[0].getName())) {
            return; // the first parameter must be an int index
        }
        final String owner = jdbcOwner(mb);
        if (owner == null) {
            return;
        }
        invocations.add(new InvocationFact(InvocationKind.JDBC_INDEX, member, fx.range(mi), owner,
                mi.getName().getIdentifier(), qualified(mb.getReturnType()),
                operand(mi.getExpression(), mi), operands(mi.arguments(), mi)));
    }
}
