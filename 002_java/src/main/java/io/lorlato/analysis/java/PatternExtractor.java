package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.AccessorFact;
import io.lorlato.analysis.java.facts.CodePatternFacts;
import io.lorlato.analysis.java.facts.CompilerProblemFact;
import io.lorlato.analysis.java.facts.ConditionChainFact;
import io.lorlato.analysis.java.facts.DoubleCheckedLockingFact;
import io.lorlato.analysis.java.facts.ElementFact;
import io.lorlato.analysis.java.facts.ElementKind;
import io.lorlato.analysis.java.facts.EmptyBodyFact;
import io.lorlato.analysis.java.facts.ExpressionFact;
import io.lorlato.analysis.java.facts.FieldFact;
import io.lorlato.analysis.java.facts.FieldWriteFact;
import io.lorlato.analysis.java.facts.IdenticalBranchesFact;
import io.lorlato.analysis.java.facts.InvocationFact;
import io.lorlato.analysis.java.facts.KeyedCallFact;
import io.lorlato.analysis.java.facts.LoopFact;
import io.lorlato.analysis.java.facts.MultiplicationFact;
import io.lorlato.analysis.java.facts.OperandFact;
import io.lorlato.analysis.java.facts.Purity;
import io.lorlato.analysis.java.facts.SelfAssignmentFact;
import io.lorlato.analysis.java.facts.SetterCallFact;
import io.lorlato.analysis.java.facts.SwitchFact;
import io.lorlato.analysis.java.facts.SymbolRead;
import io.lorlato.analysis.java.facts.TypeFact;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.CharacterLiteral;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.CreationReference;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionMethodReference;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.SuperMethodReference;
import org.eclipse.jdt.core.dom.SwitchExpression;
import org.eclipse.jdt.core.dom.TypeMethodReference;

final class PatternExtractor {

    private static final Set<InfixExpression.Operator> IDENTICAL_OPERATORS =
        Set.of(InfixExpression.Operator.EQUALS,
               InfixExpression.Operator.NOT_EQUALS,
               InfixExpression.Operator.LESS,
               InfixExpression.Operator.GREATER,
               InfixExpression.Operator.LESS_EQUALS,
               InfixExpression.Operator.GREATER_EQUALS,
               InfixExpression.Operator.AND,
               InfixExpression.Operator.OR,
               InfixExpression.Operator.XOR,
               InfixExpression.Operator.MINUS,
               InfixExpression.Operator.DIVIDE,
               InfixExpression.Operator.REMAINDER);

    private static final Set<String> INTEGRAL = Set.of(
        "byte", "short", "char", "int", "long",
        "java.lang.Byte", "java.lang.Short", "java.lang.Character",
        "java.lang.Integer", "java.lang.Long");

    private static final Set<String> FLOATING = Set.of(
        "float", "double", "java.lang.Float", "java.lang.Double");

    private static final Set<String> COMPARED_TYPES = Set.of(
        "java.lang.String", "java.lang.Integer", "java.lang.Long", "java.lang.Short",
        "java.lang.Byte", "java.lang.Character", "java.lang.Double", "java.lang.Float",
        "java.lang.Boolean", "java.math.BigDecimal", "java.math.BigInteger");

    private static final Set<String> IMMUTABLE_TYPES = Set.of(
        "java.lang.String", "java.math.BigDecimal", "java.math.BigInteger",
        "java.time.LocalDate", "java.time.LocalDateTime", "java.time.LocalTime",
        "java.time.ZonedDateTime", "java.time.OffsetDateTime", "java.time.OffsetTime",
        "java.time.Instant", "java.time.Duration", "java.time.Period",
        "java.time.YearMonth", "java.time.Year", "java.time.MonthDay");

    private static final Set<String> PURE_METHODS = Set.of(
        "equals", "equalsIgnoreCase", "startsWith", "endsWith", "contains", "indexOf", "lastIndexOf",
        "compareTo", "compareToIgnoreCase",
        "length", "isEmpty", "isBlank", "charAt", "substring", "trim", "strip",
        "toUpperCase", "toLowerCase",
        "intValue", "longValue", "doubleValue", "floatValue", "shortValue", "byteValue",
        "booleanValue",
        "signum", "abs", "valueOf", "parseInt", "parseLong", "parseDouble",
        "size", "get", "containsKey", "containsValue",
        "nonNull", "isNull",
        "name", "ordinal", "max", "min", "toString", "hashCode");

    private static final Set<String> IMMUTABLE_METHODS = Set.of(
        "trim", "strip", "stripLeading", "stripTrailing", "toUpperCase", "toLowerCase", "replace",
        "replaceAll", "replaceFirst", "substring", "concat", "intern", "repeat", "formatted",
        "indent", "translateEscapes",
        "add", "subtract", "multiply", "divide", "remainder", "pow", "negate", "abs", "setScale",
        "round", "max", "min", "movePointLeft", "movePointRight", "scaleByPowerOfTen",
        "stripTrailingZeros", "plus", "sqrt", "mod", "modPow", "modInverse", "gcd",
        "shiftLeft", "shiftRight", "and", "or", "xor", "not", "andNot", "setBit", "clearBit",
        "flipBit", "divideToIntegralValue", "truncatedTo",
        "multipliedBy", "dividedBy", "negated", "normalized");

    private static final Set<String> KEYED_METHODS = Set.of(
        "put", "setAttribute", "setProperty", "setParameter", "putValue", "addAttribute",
        "setHeader");

    private static final Set<String> CALL_NAMES = Set.of(
        "equals", "split", "replaceAll", "replaceFirst", "matches",
        "compile", "ofPattern", "applyPattern", "applyLocalizedPattern",
        "getInstance", "format", "printf", "formatted",
        "divide", "setScale",
        "trace", "debug", "info", "warn", "error", "fatal", "log",
        "getBytes");

    private static final Set<String> STRING_REGEX_METHODS = Set.of(
        "split", "replaceAll", "replaceFirst", "matches");

    private static final Set<String> FORMATTERS = Set.of(
        "java.lang.String", "java.io.PrintStream", "java.io.PrintWriter", "java.util.Formatter");

    private static final Set<String> LOGGERS = Set.of(
        "org.slf4j.Logger", "org.apache.logging.log4j.Logger");

    private static final Set<String> LOG_METHODS = Set.of(
        "trace", "debug", "info", "warn", "error", "fatal", "log");

    private static final Set<String> JDBC_INDEXED = Set.of(
        "java.sql.ResultSet", "java.sql.PreparedStatement", "java.sql.CallableStatement",
        "java.sql.ResultSetMetaData", "java.sql.ParameterMetaData");

    private static final Set<String> LONG = Set.of("long", "java.lang.Long");

    private static final Set<InfixExpression.Operator> FLOATING_COMBINING =
        Set.of(InfixExpression.Operator.TIMES,
               InfixExpression.Operator.PLUS,
               InfixExpression.Operator.MINUS,
               InfixExpression.Operator.DIVIDE);

    private static final Set<InfixExpression.Operator> LONG_COMBINING =
        Set.of(InfixExpression.Operator.TIMES,
               InfixExpression.Operator.PLUS,
               InfixExpression.Operator.MINUS,
               InfixExpression.Operator.DIVIDE,
               InfixExpression.Operator.REMAINDER);

    private static final Set<String> MAP_VIEWS = Set.of("keySet", "values", "entrySet");

    private static final Set<String> INTEGRAL_PRIMITIVES = Set.of(
        "int", "long", "short", "byte", "char");

    private static final Set<String> DATE_FIELD_METHODS = Set.of(
        "get", "getMonth", "getYear", "set");

    private static final Set<String> NON_NEGATIVE_CALLS = Set.of(
        "size", "length", "count", "ordinal",
        "currentTimeMillis");

    private static final Set<String> ARRAY_PRINTING_METHODS = Set.of(
        "valueOf", "toString", "print", "println", "append", "insert");

    private static final Set<String> ARRAY_PRINTING_TYPES = Set.of(
        "java.lang.String", "java.util.Objects", "java.io.PrintStream", "java.io.PrintWriter",
        "java.lang.StringBuilder", "java.lang.StringBuffer", "java.lang.AbstractStringBuilder");

    private static final Set<String> DATE_DISPLAY_METHODS = Set.of(
        "print", "println", "printf", "format", "append", "valueOf", "toString");

    private static final Set<String> TEXT_COMPARISONS = Set.of(
        "equals", "equalsIgnoreCase", "compareTo", "compareToIgnoreCase",
        "contentEquals");

    private static final Set<String> BUILDER_UPKEEP = Set.of(
        "setLength");

    private static final Set<InfixExpression.Operator> COMPARISONS =
        Set.of(InfixExpression.Operator.EQUALS,
               InfixExpression.Operator.NOT_EQUALS,
               InfixExpression.Operator.LESS,
               InfixExpression.Operator.LESS_EQUALS,
               InfixExpression.Operator.GREATER,
               InfixExpression.Operator.GREATER_EQUALS);

    private static final Set<String> CHARSET_TYPES = Set.of(
        "String", "FileReader", "FileWriter", "InputStreamReader", "OutputStreamWriter",
        "PrintWriter", "PrintStream");

    /** collection calls that change the collection. */
    private static final Set<String> COLLECTION_CHANGES = Set.of(
        "add", "addAll", "remove", "removeAll", "retainAll", "clear", "removeIf");

    private static final Set<String> MAP_CHANGES = Set.of("remove", "clear");

    /** component kinds, each followed by the framework types that mark a class as one. */
    private static final String[][] COMPONENT_TYPES = {
        {"SERVLET", "javax.servlet.GenericServlet", "jakarta.servlet.GenericServlet",
            "javax.servlet.http.HttpServlet", "jakarta.servlet.http.HttpServlet"},
        {"FILTER", "javax.servlet.Filter", "jakarta.servlet.Filter"},
        {"STRUTS_ACTION", "org.apache.struts.action.Action",
            "org.apache.struts.actions.DispatchAction",
            "org.apache.struts.actions.LookupDispatchAction",
            "org.apache.struts.actions.MappingDispatchAction"},
        {"HTTP_HANDLER", "com.sun.net.httpserver.HttpHandler"}};

    /** servlet request handler method names. */
    private static final Set<String> SERVLET_METHODS = Set.of(
        "doGet", "doPost", "doPut", "doDelete", "doHead", "doOptions", "doTrace", "service");

    private static final Set<String> SPRING_MAPPINGS = Set.of(
        "RequestMapping", "GetMapping", "PostMapping", "PutMapping", "DeleteMapping",
        "PatchMapping");

    private static final Set<String> REQUEST_TYPES = Set.of(
        "HttpServletRequest", "ServletRequest", "HttpExchange");

    private static final int MAX_BRANCHES = 64;

    private static final Map<String, String> BOXES = Map.of(
        "int", "java.lang.Integer", "long", "java.lang.Long", "short", "java.lang.Short",
        "byte", "java.lang.Byte", "char", "java.lang.Character", "double", "java.lang.Double",
        "float", "java.lang.Float", "boolean", "java.lang.Boolean");
    private final FactExtractor fx;
    private final String source;
    private final SymbolResolver resolver;
    private final CompilationUnit cu;
    private final boolean bindings;

    private final List<int[]> comments = new ArrayList<>();
    private final List<ExpressionFact> expressions = new ArrayList<>();
    private final List<SelfAssignmentFact> selfAssignments = new ArrayList<>();
    private final List<ConditionChainFact> chains = new ArrayList<>();
    private final List<InvocationFact> invocations = new ArrayList<>();
    private final List<LoopFact> loops = new ArrayList<>();
    private final List<FieldFact> fields = new ArrayList<>();
    private final List<AccessorFact> accessors = new ArrayList<>();
    private final List<KeyedCallFact> keyedCalls = new ArrayList<>();
    private final List<SwitchFact> switches = new ArrayList<>();
    private final List<TypeFact> types = new ArrayList<>();
    private final List<SetterCallFact> setterCalls = new ArrayList<>();
    private final List<EmptyBodyFact> emptyBodies = new ArrayList<>();
    private final List<IdenticalBranchesFact> identicalBranches = new ArrayList<>();
    private final List<MultiplicationFact> multiplications = new ArrayList<>();

    private final List<FieldWriteFact> fieldWrites = new ArrayList<>();

    private final List<DoubleCheckedLockingFact> doubleCheckedLocks = new ArrayList<>();

    private final Map<ASTNode, List<String>> fieldNames = new IdentityHashMap<>();

    private final ExceptionPatternExtractor exceptions;

    String loopWorkFailure;

    PatternExtractor(FactExtractor fx, SymbolResolver resolver, CompilationUnit cu,
                     boolean bindings) {
        this.fx = fx;
        this.exceptions = new ExceptionPatternExtractor(fx, bindings, this::commentBetween);
        this.source = fx.sourceText();
        this.resolver = resolver;
        this.cu = cu;
        this.bindings = bindings;
        for (Object o : cu.getCommentList()) {
            Comment c = (Comment) o;
            comments.add(new int[] {c.getStartPosition(),
                c.getStartPosition() + c.getLength()});
        }
    }

    CodePatternFacts extract() {
        if (bindings) {
            loopWork();
        }
        cu.accept(new Visitor());
        List<CompilerProblemFact> compilerProblems =
            new CompilerFlowExtractor(fx, cu, bindings, this::typeName).extract();
        return new CodePatternFacts(expressions, selfAssignments, chains, invocations, loops,
            fields, accessors, keyedCalls, switches, types, setterCalls, emptyBodies,
            identicalBranches, multiplications, compilerProblems,
            fieldWrites, doubleCheckedLocks, exceptions.emptyCatches, exceptions.equalsOverloads,
            exceptions.finallyJumps,
            LifecycleExtractor.extract(fx, cu, bindings));
    }

    private void loopWork() {
        int invocationCount = invocations.size();
        int expressionCount = expressions.size();
        try {
            new LoopWorkExtractor(fx, cu, this::operand, invocations, expressions).extract();
        } catch (RuntimeException | StackOverflowError e) {
            invocations.subList(invocationCount, invocations.size()).clear();
            expressions.subList(expressionCount, expressions.size()).clear();
            loopWorkFailure = e.getClass().getSimpleName();
        }
    }

    OperandFact operand(Expression e, ASTNode container) {
        Expression x = SymbolResolver.stripParentheses(e);
        ElementFact el = fx.element(0, x, container);
        SymbolRead read = el.read();
        Object value = bindings ? x.resolveConstantExpressionValue() : null;
        boolean constant = el.kind() == ElementKind.LITERAL || el.kind() == ElementKind.NULL_LITERAL
            || (read != null && read.constant()) || value != null;
        return new OperandFact(fx.text(x), typeName(x), el.kind(), read, constant,
            purity(x), fx.range(e), value != null ? value : literalValue(x));
    }

    private Object constantValue(Expression e) {
        Expression x = SymbolResolver.stripParentheses(e);
        Object v = bindings ? x.resolveConstantExpressionValue() : null;
        return v != null ? v : literalValue(x);
    }

    /** the Java value of a literal expression, or null when it is not a readable literal. */
    static Object literalValue(Expression e) {
        Expression x = SymbolResolver.stripParentheses(e);
        if (x instanceof StringLiteral s) {
            return s.getLiteralValue();
        }
        if (x instanceof CharacterLiteral c) {
            try {
                return c.charValue();
            } catch (IllegalArgumentException ex) {
                return null;
            }
        }
        if (x instanceof BooleanLiteral b) {
            return b.booleanValue();
        }
        boolean negative = false;
        if (x instanceof PrefixExpression p
            && p.getOperator() == PrefixExpression.Operator.MINUS) {
            negative = true;
            x = SymbolResolver.stripParentheses(p.getOperand());
        }
        if (!(x instanceof NumberLiteral n)) {
            return null;
        }
        return number(n.getToken(), negative);
    }

    /**
     * decodes a number literal token: floating tokens as a double, integer tokens
     * as an Integer or Long in their radix. decimal tokens that do not fit give
     * null, as do tokens that cannot be read.
     */
    private static Object number(String token, boolean negative) {
        String t = token.replace("_", "");
        String lower = t.toLowerCase(Locale.ROOT);
        try {
            // hex digits include d, e and f, so hex tokens never take the floating branch
            if (!lower.startsWith("0x")
                && (lower.contains(".") || lower.contains("e")
                    || lower.endsWith("f") || lower.endsWith("d"))) {
                double d = Double.parseDouble(
                    lower.endsWith("f") || lower.endsWith("d")
                        ? lower.substring(0, lower.length() - 1) : lower);
                return negative ? -d : d;
            }
            boolean isLong = lower.endsWith("l");
            String digits = isLong ? lower.substring(0, lower.length() - 1) : lower;
            int radix = 10;
            if (digits.startsWith("0x")) {
                radix = 16;
                digits = digits.substring(2);
            } else if (digits.startsWith("0b")) {
                radix = 2;
                digits = digits.substring(2);
            } else if (digits.length() > 1 && digits.startsWith("0")) {
                radix = 8;
                digits = digits.substring(1);
            }
            // hex floating literals (with a p exponent) are not decoded
            if (digits.isEmpty() || digits.contains("p")) {
                return null;
            }
            BigInteger v = new BigInteger(digits, radix);
            if (negative) {
                v = v.negate();
            }
            if (isLong) {
                return radix == 10 ? (Object) v.longValueExact() : (Object) v.longValue();
            }
            return radix == 10 ? (Object) v.intValueExact() : (Object) v.intValue();
        } catch (NumberFormatException | ArithmeticException ex) {
            return null;
        }
    }

    private String typeName(Expression e) {
        if (!bindings) {
            return null;
        }
        ITypeBinding t = e.resolveTypeBinding();
        return qualified(t);
    }

    static String qualified(ITypeBinding t) {
        if (t == null || t.isRecovered()) {
            return null;
        }
        // primitives and arrays keep their own name; other types are erased to drop type arguments
        ITypeBinding erasure = !t.isPrimitive() && !t.isArray() ? t.getErasure() : t;
        String name = erasure.getQualifiedName();
        return name == null || name.isEmpty() ? null : name;
    }

    static Purity purity(Expression e) {
        Purity[] p = {Purity.PURE};
        e.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodInvocation node) {
                p[0] = Purity.worst(p[0], pureName(node.getName().getIdentifier())
                    ? Purity.GETTER_CALLS : Purity.IMPURE);
                return true;
            }

            @Override
            public boolean visit(SuperMethodInvocation node) {
                p[0] = Purity.worst(p[0], pureName(node.getName().getIdentifier())
                    ? Purity.GETTER_CALLS : Purity.IMPURE);
                return true;
            }

            @Override
            public boolean visit(ClassInstanceCreation node) {
                p[0] = Purity.IMPURE;
                return false;
            }

            @Override
            public boolean visit(ArrayCreation node) {
                p[0] = Purity.IMPURE;
                return false;
            }

            @Override
            public boolean visit(Assignment node) {
                p[0] = Purity.IMPURE;
                return false;
            }

            @Override
            public boolean visit(PostfixExpression node) {
                p[0] = Purity.IMPURE;
                return false;
            }

            @Override
            public boolean visit(PrefixExpression node) {
                if (node.getOperator() == PrefixExpression.Operator.INCREMENT
                    || node.getOperator() == PrefixExpression.Operator.DECREMENT) {
                    p[0] = Purity.IMPURE;
                    return false;
                }
                return true;
            }

            @Override
            public boolean visit(LambdaExpression node) {
                p[0] = Purity.IMPURE;
                return false;
            }

            @Override
            public boolean visit(ExpressionMethodReference node) {
                p[0] = Purity.IMPURE;
                return false;
            }

            @Override
            public boolean visit(TypeMethodReference node) {
                p[0] = Purity.IMPURE;
                return false;
            }

            @Override
            public boolean visit(SuperMethodReference node) {
                p[0] = Purity.IMPURE;
                return false;
            }

            @Override
            public boolean visit(CreationReference node) {
                p[0] = Purity.IMPURE;
                return false;
            }

            @Override
            public boolean visit(SwitchExpression node) {
                p[0] = Purity.IMPURE;
                return false;
            }
        });
        return p[0];
    }

    /** accessors and queries whose results are the same until something writes. */
    private static boolean pureName(String name) {
        if (PURE_METHODS.contains(name)) {
            return true;
        }
        // getAnd... and getNext... calls change state
        if (name.startsWith("getAnd") || name.startsWith("getNext")) {
            return false;
        }
        return (name.startsWith("get") && name.length() > 3)
            || (name.startsWith("is") && name.length() > 2)
            || (name.startsWith("has") && name.length() > 3);
    }

    /**
     * whether two operands have the same source text, ignoring whitespace, and
     * neither side contains an impure call or side effect.
     */
    private boolean sameOperand(Expression a, Expression b) {
        Expression x = SymbolResolver.stripParentheses(a);
        Expression y = SymbolResolver.stripParentheses(b);
        return sameSource(x, y)
            && purity(x) != Purity.IMPURE && purity(y) != Purity.IMPURE;
    }

    private boolean sameSource(ASTNode x, ASTNode y) {
        String t = source;
        int i = x.getStartPosition();
        int ie = Math.min(t.length(), i + x.getLength());
        int j = y.getStartPosition();
        int je = Math.min(t.length(), j + y.getLength());
        if (ie - i == je - j && t.regionMatches(i, t, j, ie - i)) {
            return true;
        }
        while (true) {
            boolean wi = i < ie && space(t.charAt(i));
            boolean wj = j < je && space(t.charAt(j));
            if (wi || wj) {
                if (!wi || !wj) {
                    return false;
                }
                while (i < ie && space(t.charAt(i))) {
                    i++;
                }
                while (j < je && space(t.charAt(j))) {
                    j++;
                }
                continue;
            }
            if (i >= ie || j >= je) {
                return i >= ie && j >= je;
            }
            if (t.charAt(i++) != t.charAt(j++)) {
                return false;
            }
        }
    }

    private static boolean space(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f'
            || c == '\u000b';
    }
}
