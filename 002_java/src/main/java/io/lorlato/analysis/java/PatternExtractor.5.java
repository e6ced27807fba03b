package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.AccessorFact;
import io.lorlato.analysis.java.facts.AccessorKind;
import io.lorlato.analysis.java.facts.FieldFact;
import io.lorlato.analysis.java.facts.InvocationFact;
import io.lorlato.analysis.java.facts.InvocationKind;
import io.lorlato.analysis.java.facts.OperandFact;
import io.lorlato.analysis.java.facts.TypeFact;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

final class PatternExtractor {

    private final FactExtractor fx;
    private final boolean bindings;

    private final List<InvocationFact> invocations = new ArrayList<>();
    private final List<FieldFact> fields = new ArrayList<>();
    private final List<AccessorFact> accessors = new ArrayList<>();
    private final List<TypeFact> types = new ArrayList<>();

    /**
     * The JDBC types whose indexed methods are checked; their indexes start at 1.
     */
    private static final Set<String> JDBC_INDEXED = Set.of(
            "java.sql.ResultSet", "java.sql.PreparedStatement",
            "java.sql.CallableStatement", "java.sql.ResultSetMetaData",
            "java.sql.ParameterMetaData");

    /**
     * Whether the named method of the given JDBC type is one that takes an index.
     */
    private static boolean indexedMethod(String type, String name) {
        return switch (type) {
            case "java.sql.ResultSet" -> name.startsWith("get") || name.startsWith("update");
            case "java.sql.PreparedStatement" -> name.startsWith("set");
            case "java.sql.CallableStatement" -> name.startsWith("get") || name.startsWith("set")
                    || name.equals("registerOutParameter");
            // The default branch covers ResultSetMetaData and ParameterMetaData.
            default -> name.startsWith("get") || name.startsWith("is");
        };
    }

    /**
     * The JDBC type that declares this indexed method, or whose indexed method it
     * overrides, or {@code null} when there is none.
     */
    private static String jdbcOwner(IMethodBinding mb) {
        String name = mb.getName();
        String declaring = qualified(mb.getDeclaringClass());
        if (JDBC_INDEXED.contains(declaring)) {
            // A method declared directly on a JDBC type needs no override test; only its name
            // decides.
            return indexedMethod(declaring, name) ? declaring : null;
        }
        // not a JDBC type itself: search its supertypes
        Deque<ITypeBinding> todo = new ArrayDeque<>(List.of(mb.getDeclaringClass().getInterfaces()));
        if (mb.getDeclaringClass().getSuperclass() != null) todo.add(mb.getDeclaringClass().getSuperclass());
        Set<String> visited = new HashSet<>();
        // The walk stops after 50 distinct supertypes. A type already visited, reached again
        // through a shared interface, is not queued twice.
        while (!todo.isEmpty() && visited.size() < 50) {
            ITypeBinding t = todo.poll();
            String q = qualified(t);
            if (q == null || !visited.add(q)) continue;
            if (JDBC_INDEXED.contains(q) && indexedMethod(q, name)) {
                for (IMethodBinding m : t.getErasure().getDeclaredMethods()) {
                    // Matching the name alone would accept overloads. The override test uses the
                    // method's declaration, so a generic instantiation is compared as declared.
                    if (m.getName().equals(name) && mb.getMethodDeclaration().overrides(m)) return q;
                }
            }
            if (t.getSuperclass() != null) todo.add(t.getSuperclass());
            todo.addAll(List.of(t.getInterfaces()));
        }
        return null;
    }

    /** Whether the call looks like a JDBC indexed access whose first argument is a
     * constant index below 1. */
    private boolean jdbcCandidate(MethodInvocation mi, String name) {
        // Unqualified calls have no receiver and are never JDBC calls.
        if (mi.arguments().isEmpty() || mi.getExpression() == null) {
            return false;
        }
        // This is a syntactic precheck that takes the union of every prefix indexedMethod accepts;
        // the owner type is checked elsewhere.
        if (!(name.startsWith("get") || name.startsWith("set")
                || name.startsWith("update") || name.startsWith("is")
                || name.equals("registerOutParameter"))) {
            return false;
        }
        Expression first = SymbolResolver.stripParentheses(
                (Expression) mi.arguments().get(0));
        if (!(first instanceof NumberLiteral || first instanceof PrefixExpression
                || first instanceof Name)) {
            return false;
        }
        // JDBC indexes start at 1
        return constantValue(first) instanceof Integer n && n < 1;
    }

    /**
     * The index of the pattern argument of a date pattern call, or -1 when the
     * call is not one. Without a declaring type, only an {@code ofPattern} call on
     * a receiver written as DateTimeFormatter is matched.
     */
    private static int datePatternIndex(MethodInvocation mi, String name, String declaring) {
        if (declaring == null) {
            if (name.equals("ofPattern") && mi.getExpression() != null
                    && mi.getExpression().toString().endsWith("DateTimeFormatter")) return 0;
            return -1;
        }
        if (declaring.equals("java.time.format.DateTimeFormatter") && name.equals("ofPattern")) return 0;
        if (declaring.equals("java.text.SimpleDateFormat")
                && (name.equals("applyPattern") || name.equals("applyLocalizedPattern"))) return 0;
        // The suffix matches FastDateFormat in any package ending in ".time".
        if (declaring.endsWith(".time.FastDateFormat") && name.equals("getInstance")) return 0;
        // DateFormatUtils.format takes the date first and the pattern second.
        if (declaring.endsWith(".time.DateFormatUtils") && name.equals("format")) return 1;
        return -1;
    }

    private void formatCall(
            MethodInvocation mi, IMethodBinding mb, String declaring, String member) {
        List<?> args = mi.arguments();
        List<OperandFact> operands = new ArrayList<>();
        int first;
        if (mi.getName().getIdentifier().equals("formatted")) {
            if (mi.getExpression() == null || !stringLiteral(mi.getExpression())
                    || !declaring.equals("java.lang.String")) {
                return;
            }
            // For formatted, the receiver is the format, so it becomes operand 0 and the arguments
            // start at 0.
            operands.add(operand(mi.getExpression(), mi));
            first = 0;
        } else {
            ITypeBinding[] params = mb.getParameterTypes();
            // With a Locale first parameter, the format string moves to index 1, as in
            // String.format(Locale, fmt, args).
            int format = params.length > 0 && "java.util.Locale".equals(qualified(params[0])) ? 1 : 0;
            // Only varargs methods with a literal format are reported. args.size() <= format means
            // no format argument was passed.
            if (!mb.isVarargs() || args.size() <= format || !stringLiteral(args.get(format))) return;
            operands.add(operand((Expression) args.get(format), mi));
            first = format + 1;
        }
        // a single operand that is an array, null or unresolved is skipped:
        // an array is passed as the varargs array itself
        if (args.size() == first + 1) {
            ITypeBinding only = ((Expression) args.get(first)).resolveTypeBinding();
            if (only == null || only.isArray() || only.isNullType()) return;
        }
        for (int i = first; i < args.size(); i++) {
            operands.add(operand((Expression) args.get(i), mi));
        }
        invocations.add(new InvocationFact(
                InvocationKind.FORMAT_CALL, member, fx.range(mi), declaring,
                mi.getName().getIdentifier(), null, null, operands));
    }

    private static boolean stringLiteral(Object e) {
        return SymbolResolver.stripParentheses((Expression) e) instanceof StringLiteral;
    }

    private List<OperandFact> operands(List<?> args, ASTNode container) {
        List<OperandFact> out = new ArrayList<>();
        for (Object a : args) out.add(operand((Expression) a, container));
        return out;
    }

    private static final Map<String, String> BOXES = Map.of(
            "int", "java.lang.Integer", "long", "java.lang.Long", "short", "java.lang.Short",
            "byte", "java.lang.Byte", "char", "java.lang.Character", "double", "java.lang.Double",
            "float", "java.lang.Float", "boolean", "java.lang.Boolean");

    /**
     * Primitive names map to their wrappers; other names are returned unchanged.
     */
    private static String boxed(String type) { return BOXES.getOrDefault(type, type); }

    private String constantString(Expression e) {
        Expression x = SymbolResolver.stripParentheses(e);
        // Without bindings, only a literal yields a value; named constants need bindings.
        if (x instanceof StringLiteral s) return s.getLiteralValue();
        if (bindings) {
            Object v = x.resolveConstantExpressionValue();
            return v instanceof String s ? s : null;
        }
        return null;
    }

    private void creation(ClassInstanceCreation cic, String member) {
        // The written name is tested first; dateFormatCreation then checks the binding when there
        // is one.
        if (cic.getType().toString().endsWith("SimpleDateFormat")) {
            dateFormatCreation(cic, member);
            return;
        }
        // One or two arguments cover BigDecimal(double) and BigDecimal(double, MathContext).
        if (cic.arguments().size() != 1 && cic.arguments().size() != 2) return;
        Expression arg = (Expression) cic.arguments().get(0);
        boolean candidate;
        if (bindings) {
            IMethodBinding cb = cic.resolveConstructorBinding();
            // The binding picks the double overload, so new BigDecimal(10) resolves to the int
            // constructor and is not reported.
            candidate = cb != null && "java.math.BigDecimal".equals(qualified(cb.getDeclaringClass()))
                    && cb.getParameterTypes().length >= 1
                    && "double".equals(cb.getParameterTypes()[0].getName());
        } else {
            // without bindings, only a literal written as a double counts
            Expression x = SymbolResolver.stripParentheses(arg);
            candidate = cic.getType().toString().endsWith("BigDecimal")
                    && x instanceof NumberLiteral n
                    && n.getToken().matches("[0-9_]*\\.[0-9_]*([eE][+-]?\\d+)?[dD]?|[0-9_]+[eE][+-]?\\d+[dD]?|[0-9_]+[dD]");
        }
        if (!candidate) return;
        List<OperandFact> operands = new ArrayList<>();
        for (Object a : cic.arguments()) operands.add(operand((Expression) a, cic));
        invocations.add(new InvocationFact(InvocationKind.BIG_DECIMAL_FROM_DOUBLE,
                member, fx.range(cic), "java.math.BigDecimal", "<init>", null, null, operands));
    }

    private void unthrown(ClassInstanceCreation cic, String member) {
        String type = null;
        if (bindings) {
            ITypeBinding tb = cic.resolveTypeBinding();
            // A recovered binding is treated as unresolved and falls through to the naming
            // convention.
            if (tb != null && !tb.isRecovered()) {
                if (!throwable(tb)) return;
                // new Exception() {} is reported under its superclass, since an anonymous type has
                // no name.
                type = tb.isAnonymous() ? qualified(tb.getSuperclass()) : qualified(tb);
            }
        }
        if (type == null) { // unresolved: a syntactic naming-convention shape only
            String written = typeText(cic.getType());
            // Type arguments are dropped, so "a.Foo<T>" gives name "a.Foo" and simple name "Foo".
            int generic = written.indexOf('<');
            String name = generic < 0 ? written : written.substring(0, generic);
            String simple = name.substring(name.lastIndexOf('.') + 1);
            if (!(simple.endsWith("Exception") || simple.equals("Throwable")
                    || simple.equals("Error") || simple.equals("AssertionError"))) return;
            type = name;
        }
        invocations.add(new InvocationFact(InvocationKind.THROWABLE_NOT_THROWN,
                member, fx.range(cic), type, "<init>", null, null, operands(cic.arguments(), cic)));
    }

    private void dateFormatCreation(ClassInstanceCreation cic, String member) {
        if (cic.arguments().isEmpty() || !stringLiteral(cic.arguments().get(0))) return;
        if (bindings) {
            IMethodBinding cb = cic.resolveConstructorBinding();
            if (cb == null || !"java.text.SimpleDateFormat".equals(qualified(cb.getDeclaringClass()))) return;
        }
        invocations.add(new InvocationFact(InvocationKind.DATE_PATTERN, member, fx.range(cic),
                "java.text.SimpleDateFormat", "<init>", null, null,
                List.of(operand((Expression) cic.arguments().get(0), cic))));
    }

    private void fieldDeclaration(FieldDeclaration fd) {
        // Interface fields are implicitly static and final.
        boolean inInterface = fd.getParent() instanceof TypeDeclaration td && td.isInterface();
        boolean isStatic = inInterface || Modifier
                .isStatic(fd.getModifiers());
        boolean isFinal = inInterface || Modifier
                .isFinal(fd.getModifiers());
        for (Object o : fd.fragments()) {
            VariableDeclarationFragment f = (VariableDeclarationFragment) o;
            String member = fx.memberSignatureOf(f);
            // The owning type is the part of the signature before '#'; signatures without it are
            // skipped.
            if (member == null || member.indexOf('#') < 0) continue;
            String type = null;
            if (bindings) {
                IVariableBinding vb = f.resolveBinding();
                type = vb == null ? null : qualified(vb.getType());
            }
            // C-style dimensions are appended: "int ids[]" gives "int[]".
            if (type == null) type = typeText(fd.getType()) + "[]".repeat(f.extraDimensions().size());
            String init = null;
            if (f.getInitializer() != null && SymbolResolver.stripParentheses(
                    f.getInitializer()) instanceof ClassInstanceCreation cic) {
                // An initial type is recorded only when the initializer is a possibly
                // parenthesized new expression.
                init = bindings ? qualified(cic.resolveTypeBinding()) : null;
                if (init == null) init = typeText(cic.getType());
            }
            fields.add(new FieldFact(member.substring(0, member.indexOf('#')),
                    f.getName().getIdentifier(), type, isStatic, isFinal, fx.range(f), init));
        }
    }

    static String typeText(Type t) {
        return t == null ? "?" : t.toString().replaceAll("\\s+", "");
    }

    private void accessor(MethodDeclaration md, String member) {
        // Only single-statement bodies can be getters or setters.
        if (md.isConstructor() || md.getBody() == null
                || md.getBody().statements().size() != 1 || member.indexOf('#') < 0) return;
        String name = md.getName().getIdentifier();
        String declaringType = member.substring(0, member.indexOf('#'));
        Statement only = (Statement) md.getBody().statements().get(0);
        // getter
        if (((name.startsWith("get") && name.length() > 3) || (name.startsWith("is") && name.length() > 2))
                && md.parameters().isEmpty() && only instanceof ReturnStatement rs
                && rs.getExpression() != null) {
            Expression x = SymbolResolver.stripParentheses(rs.getExpression());
            String field = ownField(x, md);
            if (field == null) return;
            accessors.add(new AccessorFact(member, declaringType, AccessorKind.GETTER,
                    property(name, name.startsWith("is") ? 2 : 3), field, null, null, false,
                    fx.range(x), instanceFields(md)));
            return;
        }
        // setter
        if (name.startsWith("set") && name.length() > 3 && md.parameters().size() == 1
                && only instanceof ExpressionStatement es && es.getExpression() instanceof Assignment a
                && a.getOperator() == Assignment.Operator.ASSIGN) {
            Expression target = SymbolResolver.stripParentheses(a.getLeftHandSide());
            String field = ownField(target, md);
            if (field == null) return;
            String parameter = ((SingleVariableDeclaration) md.parameters().get(0)).getName().getIdentifier();
            Expression value = SymbolResolver.stripParentheses(a.getRightHandSide());
            // True only for this.x = x. For this.x = x.trim() it is false, though the value text
            // is still recorded.
            boolean fromParameter = value instanceof SimpleName s && s.getIdentifier().equals(parameter);
            accessors.add(new AccessorFact(member, declaringType, AccessorKind.SETTER,
                    property(name, 3), field, parameter, fx.text(value), fromParameter,
                    fx.range(target), instanceFields(md)));
        }
    }

    /** Instance fields of each enclosing type as "name:type", cached per type node. */
    private final Map<ASTNode, List<String>> fieldNames = new IdentityHashMap<>();

    private List<String> instanceFields(MethodDeclaration md) {
        ASTNode type = enclosingType(md);
        // Keys are compared by node identity. The cached list is immutable and shared by every
        // accessor of the type.
        return fieldNames.computeIfAbsent(type, t -> {
            List<String> names = new ArrayList<>();
            // Enclosing nodes other than type or anonymous class bodies give an empty list.
            List<?> body = t instanceof AbstractTypeDeclaration td ? td.bodyDeclarations()
                    : t instanceof AnonymousClassDeclaration ac
                            ? ac.bodyDeclarations() : List.of();
            for (Object d : body) {
                if (d instanceof FieldDeclaration fd && !Modifier
                        .isStatic(fd.getModifiers())) {
                    for (Object f : fd.fragments()) {
                        VariableDeclarationFragment v = (VariableDeclarationFragment) f;
                        // This uses the declared type text, not the resolved type: "int ids[]"
                        // gives "ids:int[]".
                        names.add(v.getName().getIdentifier() + ":" + typeText(fd.getType())
                                + "[]".repeat(v.extraDimensions().size()));
                    }
                }
            }
            return List.copyOf(names);
        });
    }

    /** getName/setName -> name, but camelCase acronyms survive getXMLName ->
     * XMLName. Caller passes the offset past the prefix. */
    static String property(String method, int prefix) {
        String rest = method.substring(prefix);
        // Two leading capitals keep the name as written: getXMLName gives "XMLName", getName gives
        // "name", getX gives "x". The rest must be non-empty, which the callers' length checks
        // ensure.
        if (rest.length() > 1 && Character.isUpperCase(rest.charAt(0))
                && Character.isUpperCase(rest.charAt(1))) return rest;
        char first = rest.charAt(0);
        return Character.toLowerCase(first) + rest.substring(1);
    }

    /**
     * The name of the field that the expression refers to, as {@code this.name} or
     * as a plain name that is not a parameter, when the enclosing type declares
     * it; otherwise {@code null}.
     */
    private String ownField(Expression x, MethodDeclaration md) {
        String name;
        if (x instanceof FieldAccess fa && fa.getExpression() instanceof ThisExpression te
                && te.getQualifier() == null) {
            name = fa.getName().getIdentifier();
        } else if (x instanceof SimpleName s) {
            name = s.getIdentifier();
            // A parameter of the same name shadows the field.
            for (Object p : md.parameters()) {
                if (((SingleVariableDeclaration) p).getName().getIdentifier().equals(name)) return null;
            }
            // With bindings, the name must resolve to a field, so a local variable yields null.
            if (bindings && !(s.resolveBinding() instanceof IVariableBinding vb && vb.isField())) return null;
        } else {
            return null;
        }
        ASTNode type = enclosingType(md);
        // Only fields declared in the directly enclosing type match; inherited fields do not, and
        // an anonymous class yields null.
        if (type instanceof AbstractTypeDeclaration td) {
            for (Object d : td.bodyDeclarations()) {
                if (d instanceof FieldDeclaration fd) {
                    for (Object f : fd.fragments()) {
                        if (((VariableDeclarationFragment) f).getName().getIdentifier()
                                .equals(name)) return name;
                    }
                }
            }
        }
        return null;
    }

    private void typeDeclaration(TypeDeclaration td) {
        if (td.isInterface()) return;
        String name = null, superclass = null;
        if (bindings) {
            ITypeBinding tb = td.resolveBinding();
            if (tb != null) {
                name = qualified(tb);
                superclass = tb.getSuperclass() == null ? null : qualified(tb.getSuperclass());
            }
        }
        if (name == null) {
            // unresolved: the owner comes from the first method's signature
            String member = null;
            for (Object d : td.bodyDeclarations()) {
                if (d instanceof MethodDeclaration md) { member = fx.memberSignatureOf(md); break; }
            }
            // '#' must not be the first character, so the owner is non-empty; otherwise the simple
            // type name is used.
            name = member != null && member.indexOf('#') > 0
                    ? member.substring(0, member.indexOf('#')) : td.getName().getIdentifier();
        }
        // no extends clause means Object; otherwise the written type is used
        // unless the binding resolved a superclass other than Object
        if (td.getSuperclassType() == null) superclass = "java.lang.Object";
        else if (superclass == null || superclass.equals("java.lang.Object")) {
            superclass = typeText(td.getSuperclassType());
        }
        SimpleName equalsName = null;
        boolean hashCode = false;
        for (Object d : td.bodyDeclarations()) {
            // Constructors and static methods cannot be equals or hashCode overrides.
            if (!(d instanceof MethodDeclaration md) || md.isConstructor()
                    || Modifier.isStatic(md.getModifiers())) continue;
            String n = md.getName().getIdentifier();
            if (n.equals("equals") && md.parameters().size() == 1
                    && typeText(((SingleVariableDeclaration) md.parameters().get(0))
                            .getType()).matches("(java\\.lang\\.)?Object")) equalsName = md.getName();
            else if (n.equals("hashCode") && md.parameters().isEmpty()) hashCode = true;
        }
        types.add(new TypeFact(name, superclass, fx.range(td.getName()),
                equalsName == null ? null : fx.range(equalsName), hashCode));
    }

    private void defaultCharsetCreation(ClassInstanceCreation cic, String member) {
        // This method reads bindings regardless of the bindings flag and stops when the
        // constructor does not resolve.
        IMethodBinding cb = cic.resolveConstructorBinding();
        if (cb == null) return;
        String declaring = qualified(cb.getDeclaringClass());
        ITypeBinding[] params = cb.getParameterTypes();
        // an explicit charset anywhere in the signature means it is not using default.
        for (ITypeBinding p : params) {
            String q = qualified(p);
            // Any java.nio.charset parameter, such as Charset, CharsetDecoder or CharsetEncoder,
            // rules the constructor out.
            if (q != null && q.startsWith("java.nio.charset.")) return;
        }
        String first = params.length == 0 ? null : qualified(params[0]);
        // String.valueOf turns a null declaring type into "null", so the switch does not throw.
        boolean candidate = switch (String.valueOf(declaring)) {
            // Only String(byte[]) and String(byte[], int, int) count.
            case "java.lang.String" -> "byte[]".equals(first) && (params.length == 1
                    || (params.length == 3 && "int".equals(qualified(params[1]))
                            && "int".equals(qualified(params[2]))));
            case "java.io.InputStreamReader", "java.io.OutputStreamWriter" -> params.length == 1;
            // Only the one-argument File or String forms count; PrintWriter(OutputStream) has a
            // different first parameter.
            case "java.io.PrintWriter", "java.io.PrintStream" ->
                    params.length == 1 && ("java.io.File".equals(first) || "java.lang.String".equals(first));
            // Every remaining FileReader or FileWriter constructor counts.
            case "java.io.FileReader", "java.io.FileWriter" -> true;
            default -> false;
        };
        if (!candidate) return;
        invocations.add(new InvocationFact(InvocationKind.DEFAULT_CHARSET, member, fx.range(cic),
                declaring, "<init>", null, null, operands(cic.arguments(), cic)));
    }
}
