package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.AccessorFact;
import io.lorlato.analysis.java.facts.AccessorKind;
import io.lorlato.analysis.java.facts.CaseGroupFact;
import io.lorlato.analysis.java.facts.CodePatternFacts;
import io.lorlato.analysis.java.facts.CompilerProblemFact;
import io.lorlato.analysis.java.facts.ConditionChainFact;
import io.lorlato.analysis.java.facts.DoubleCheckedLockingFact;
import io.lorlato.analysis.java.facts.ElementFact;
import io.lorlato.analysis.java.facts.ElementKind;
import io.lorlato.analysis.java.facts.EmptyBodyFact;
import io.lorlato.analysis.java.facts.ExpressionFact;
import io.lorlato.analysis.java.facts.ExpressionKind;
import io.lorlato.analysis.java.facts.FieldFact;
import io.lorlato.analysis.java.facts.FieldWriteFact;
import io.lorlato.analysis.java.facts.IdenticalBranchesFact;
import io.lorlato.analysis.java.facts.InvocationFact;
import io.lorlato.analysis.java.facts.InvocationKind;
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
import io.lorlato.api.SourceRange;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import org.eclipse.jdt.core.dom.ASTMatcher;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.ArrayAccess;
import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.BreakStatement;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.CharacterLiteral;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.ContinueStatement;
import org.eclipse.jdt.core.dom.CreationReference;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EmptyStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionMethodReference;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.InstanceofExpression;
import org.eclipse.jdt.core.dom.LabeledStatement;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NullLiteral;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.SuperMethodReference;
import org.eclipse.jdt.core.dom.SwitchCase;
import org.eclipse.jdt.core.dom.SwitchExpression;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.SynchronizedStatement;
import org.eclipse.jdt.core.dom.TextBlock;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.ThrowStatement;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclarationStatement;
import org.eclipse.jdt.core.dom.TypeMethodReference;
import org.eclipse.jdt.core.dom.VariableDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.WhileStatement;
import org.eclipse.jdt.core.dom.YieldStatement;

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
                return radix == 10 ? v.longValueExact() : v.longValue();
            }
            return radix == 10 ? v.intValueExact() : v.intValue();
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
            if (branches.size() > MAX_BRANCHES) {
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
        // `if (collection.remove(x)) <jump out>;` runs the jump only when something may have changed,
        // and so does `if (a && collection.remove(x))`. A negated change, or one that other operands
        // follow, may go on to another iteration, so the statements after the if decide.
        if (statement instanceof IfStatement is && is.getExpression() != null) {
            Expression test = SymbolResolver.stripParentheses(is.getExpression());
            if (test instanceof InfixExpression and && and.getOperator() == InfixExpression.Operator.CONDITIONAL_AND) {
                List<?> more = and.extendedOperands();
                test = SymbolResolver.stripParentheses(more.isEmpty() ? and.getRightOperand() : (Expression) more.get(more.size() - 1));
            }
            if (test == change) {
                return leaves(firstStatement(is.getThenStatement()), loop);
            }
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
                source = (declaring == null ? receiverName(call.getExpression()) : simple(declaring)) + ".random()";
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
    private static String receiverName(Expression e) {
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
        InfixExpression remainder = remainderByTwo(l) && isOne(r) ? (InfixExpression) l
                : remainderByTwo(r) && isOne(l) ? (InfixExpression) r : null;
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

    private static boolean isOne(Expression e) {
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
            if (isTwelve(month)) {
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
        if ((gregorian || date) && isTwelve(month)) dateUse(cic, "MONTH", "CONSTRUCTED", "new", month, null);
        // The deprecated Date and Timestamp constructors take the year as an offset from 1900, so
        // a literal year of 1000 or more lands centuries later.
        if (date && literalValue(year) instanceof Integer y && y >= 1000) dateUse(cic, "YEAR", "CONSTRUCTED", "new", year, null);
    }

    private void dateUse(Expression whole, String field, String use, String operator, Expression value, Expression other) {
        String member = fx.memberSignatureOf(whole);
        if (member != null) expressions.add(new ExpressionFact(ExpressionKind.DATE_FIELD_OFFSET, member, fx.range(whole), operator, operand(value, whole), other == null ? null : operand(other, whole), field, use));
    }

    private static boolean isTwelve(Expression e) { return literalValue(e) instanceof Integer n && n == 12; }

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
