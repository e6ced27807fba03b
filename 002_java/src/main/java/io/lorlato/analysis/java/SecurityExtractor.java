/*
 * Selects the methods with bodies and the initializers worth checking, runs a member-local taint
 * analysis on each, and collects the resulting security facts. A visitor first tags the innermost
 * enclosing member of every call to a candidate method name and of every ObjectInputStream or
 * XMLDecoder creation. A member is also selected when a parameter is a modeled source or when its
 * enclosing type declares request-bound fields. Each selected member gets a TaintAnalysis seeded
 * with parameter taints, and its body is then walked. The sink checks receive that analysis with
 * receiver and argument taints and record facts through one map. That map merges repeats of the
 * same kind and value range. Caches keyed by node or binding persist across members.
 */
package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.OperandFact;
import io.lorlato.analysis.java.facts.OriginKind;
import io.lorlato.analysis.java.facts.SecurityFact;
import io.lorlato.analysis.java.facts.SecurityKind;
import io.lorlato.analysis.java.facts.ValueOrigin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclarationStatement;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * Member-local source-to-sink taint extraction for the JDT backend.
 */
final class SecurityExtractor {
    /**
     * text() keeps snippets of up to 100 characters and otherwise cuts them to 99 characters plus
     * an ellipsis, so a stored snippet never exceeds 100 characters.
     */
    private static final int MAX_TEXT = 100;
    /**
     * The SQL method-name sets are only read in sqlApi together with a declaring-type test. A
     * shared name such as "execute" is therefore a JDBC sink only on Statement subtypes and a
     * Spring sink only on JdbcOperations types.
     */
    private static final Set<String> STATEMENT_SQL =
            Set.of("execute", "executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch");
    private static final Set<String> CONNECTION_SQL = Set.of("prepareStatement", "prepareCall", "nativeSQL");
    private static final Set<String> JPA_SQL = Set.of("createQuery", "createNativeQuery");
    private static final Set<String> HIBERNATE_SQL = Set.of("createQuery", "createSQLQuery", "createNativeQuery");
    private static final Set<String> SPRING_SQL = Set.of("query", "queryForObject", "queryForList", "queryForMap",
            "queryForRowSet", "queryForLong", "queryForInt", "queryForStream", "update", "execute", "batchUpdate");
    /**
     * Qualified type names are compared with JdtTypes.isA against the declaring class of a
     * resolved method or a parameter type, so subtypes also match.
     */
    private static final Set<String> ENTITY_MANAGERS = Set.of("javax.persistence.EntityManager",
            "jakarta.persistence.EntityManager");
    private static final Set<String> JPA_QUERIES = Set.of("javax.persistence.Query", "jakarta.persistence.Query",
            "org.hibernate.Query", "org.hibernate.query.Query", "org.hibernate.query.CommonQueryContract");
    private static final Set<String> HIBERNATE = Set.of("org.hibernate.Session",
            "org.hibernate.SharedSessionContract", "org.hibernate.query.QueryProducer",
            "org.hibernate.StatelessSession");
    private static final Set<String> SPRING_JDBC = Set.of("org.springframework.jdbc.core.JdbcOperations",
            "org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations");
    private static final Set<String> MYBATIS = Set.of("org.apache.ibatis.session.SqlSession");
    private static final Set<String> IBATIS = Set.of("com.ibatis.sqlmap.client.SqlMapExecutor",
            "org.springframework.orm.ibatis.SqlMapClientOperations");
    private static final Set<String> SERVLET_CONTEXTS = Set.of("javax.servlet.ServletContext",
            "jakarta.servlet.ServletContext");
    /**
     * A call with one of these names is an HTML output sink only when responseWriter accepts its
     * receiver.
     */
    private static final Set<String> WRITES = Set.of("print", "println", "write", "append", "printf", "format");
    /**
     * In creationSinks, java.io.File has every text argument checked, while the other types have
     * only their first argument checked.
     */
    private static final Set<String> FILE_CREATIONS = Set.of("java.io.File", "java.io.FileInputStream",
            "java.io.FileOutputStream", "java.io.FileReader", "java.io.FileWriter", "java.io.RandomAccessFile",
            "java.io.PrintWriter", "java.io.PrintStream");
    // Method names whose call makes the enclosing member worth analyzing.
    private static final Set<String> CANDIDATE_CALLS = Set.of("execute", "executeQuery", "executeUpdate",
            "executeLargeUpdate", "addBatch", "prepareStatement", "prepareCall", "nativeSQL", "createQuery",
            "createNativeQuery", "createSQLQuery", "query", "queryForObject", "queryForList", "queryForMap",
            "queryForRowSet", "queryForLong", "queryForInt", "queryForStream", "update", "batchUpdate", "readObject",
            "readUnshared", "getParameter", "getParameterValues", "getParameterMap", "getParameterNames", "getHeader",
            "getHeaders", "getCookies", "getPathInfo", "getQueryString", "getRequestURI", "getRequestURL",
            "getInputStream", "getReader", "getPart", "getParts", "getRequestParameterMap",
            "getRequestParameterValuesMap", "getRequestHeaderMap", "getRequestCookieMap", "getRequestPathInfo");
    /**
     * These are compared against the simple name cut from the created type's source text, so both
     * qualified and unqualified spellings match.
     */
    private static final Set<String> CANDIDATE_TYPES = Set.of("ObjectInputStream", "XMLDecoder");
    /**
     * authorization() reports these when they are found on the member or on any enclosing body
     * declaration.
     */
    private static final Set<String> AUTH_ANNOTATIONS = Set.of("PreAuthorize", "PostAuthorize", "Secured",
            "RolesAllowed", "RequiresPermissions", "RequiresRoles", "RequiresUser", "PreFilter", "PostFilter");
    private static final Set<String> AUTH_CALLS = Set.of("getUserPrincipal", "getRemoteUser", "isUserInRole",
            "getAuthentication", "getPrincipal", "getCallerPrincipal", "isCallerInRole", "hasRole", "hasAnyRole",
            "hasAuthority", "hasAnyAuthority", "hasPermission", "isPermitted", "checkPermission", "getSubject",
            "getSessionMap", "getContext");
    /**
     * These are lowercase fragments matched as substrings against lowercased method names, and
     * against a field's name joined to its type name.
     */
    private static final List<String> AUTH_NAME_PARTS = List.of("authoriz", "authoris", "permission", "checkaccess",
            "canaccess", "hasaccess", "owner", "loginuser", "currentuser", "sessionuser", "usersession",
            "logininfo", "loginbean");
    private static final Set<String> AUTH_PARAMETER_TYPES = Set.of("java.security.Principal",
            "org.springframework.security.core.Authentication",
            "org.springframework.security.core.userdetails.UserDetails", "javax.servlet.http.HttpSession",
            "jakarta.servlet.http.HttpSession");
    private static final Set<String> AUTH_PARAMETER_ANNOTATIONS = Set.of("AuthenticationPrincipal", "CurrentUser",
            "SessionAttribute", "CurrentSecurityContext");
    /**
     * Group 1 holds the EL implicit object. Group 2 holds a dotted property name and group 3 a
     * quoted bracket key. For example, "#{param.id}" gives "param" and "id", and
     * "#{header['User-Agent']}" gives "header" with group 3 "User-Agent".
     */
    private static final Pattern EL_REQUEST = Pattern.compile(
            "#\\{\\s*(param|paramValues|header|headerValues|cookie)\\s*(?:\\.\\s*([A-Za-z_$][\\w$]*)|\\["
                    + "\\s*['\"]([^'\"]+)['\"]\\s*\\])");

    final FactExtractor fx;
    final CompilationUnit cu;
    /**
     * This builds the OperandFact stored on each fact from the value expression and the sink node.
     */
    final BiFunction<Expression, ASTNode, OperandFact> operand;
    /**
     * Facts are keyed by kind plus the value's offsets. The LinkedHashMap keeps first-recorded
     * order, and extract returns the facts in that order.
     */
    private final Map<String, SecurityFact> facts = new LinkedHashMap<>();
    /**
     * Optional.empty is cached for fields that are not request-bound, so the annotation and setter
     * lookups run at most once per field binding.
     */
    private final Map<IVariableBinding, Optional<ValueOrigin>> requestFields = new HashMap<>();
    /**
     * These are authorization signals per member declaration, keyed by node identity and computed
     * lazily by authorization().
     */
    private final Map<ASTNode, List<String>> signals = new IdentityHashMap<>();
    private final Map<ASTNode, List<String>> contentTypes = new IdentityHashMap<>();
    /**
     * Keyed by the type or anonymous-class node that is a member's parent, so every member of one
     * type shares a single field scan.
     */
    private final Map<ASTNode, Boolean> typesWithRequestFields = new IdentityHashMap<>();
    private final Map<ITypeBinding, Boolean> struts2Actions = new IdentityHashMap<>();

    SecurityExtractor(FactExtractor fx, CompilationUnit cu,
            BiFunction<Expression, ASTNode, OperandFact> operand) {
        this.fx = fx;
        this.cu = cu;
        this.operand = operand;
    }

    /** Analyzes members that call a candidate API or may read request data, in source order. */
    List<SecurityFact> extract() {
        // Methods with bodies and initializers, in visit order; this is source order and includes
        // those of nested types.
        List<BodyDeclaration> members = new ArrayList<>();
        // This holds the member or class-body nodes that directly enclose a candidate call or
        // creation, compared by identity.
        Set<ASTNode> calling = Collections.newSetFromMap(new IdentityHashMap<>());
        cu.accept(new ASTVisitor(false) {
            // This stack holds the enclosing members and local or anonymous class bodies. A hit is
            // credited to the top entry only. A call in an anonymous class's field initializer is
            // credited to that class body, which is never in members, so it does not select the
            // outer method.
            private final ArrayDeque<ASTNode> open = new ArrayDeque<>();

            @Override public boolean visit(MethodDeclaration md) {
                // Body-less methods are pushed anyway, so every endVisit pop matches a push.
                if (md.getBody() != null) members.add(md);
                open.push(md);
                return true;
            }

            @Override public void endVisit(MethodDeclaration md) { open.pop(); }

            @Override public boolean visit(Initializer in) {
                members.add(in);
                open.push(in);
                return true;
            }

            @Override public void endVisit(Initializer in) { open.pop(); }

            @Override public boolean visit(AnonymousClassDeclaration node) {
                open.push(node);
                return true;
            }

            @Override public void endVisit(AnonymousClassDeclaration node) { open.pop(); }

            @Override public boolean visit(TypeDeclarationStatement node) {
                open.push(node);
                return true;
            }

            @Override public void endVisit(TypeDeclarationStatement node) { open.pop(); }

            @Override public boolean visit(MethodInvocation m) {
                // The stack is empty for calls in the field initializers of named member types.
                // Those calls select nothing here.
                if (!open.isEmpty() && candidateCall(m.getName().getIdentifier())) {
                    calling.add(open.peek());
                }
                return true;
            }

            @Override public boolean visit(ClassInstanceCreation c) {
                if (!open.isEmpty() && candidateType(c)) calling.add(open.peek());
                return true;
            }
        });
        for (BodyDeclaration d : members) {
            // A member with no candidate call is still analyzed when candidate() finds a source
            // parameter or request-bound fields on its type.
            if (!calling.contains(d) && !candidate(d)) continue;
            analyze(d);
        }
        // This runs once, after every member is analyzed and before the facts are copied.
        new SecurityApiExtractor(this).extract();
        // Immutable snapshot in first-recorded order.
        return List.copyOf(facts.values());
    }

    private void analyze(BodyDeclaration declaration) {
        String member = fx.memberSignatureOf(declaration);
        // Members that FactExtractor gives no signature for are skipped entirely.
        if (member == null) return;
        TaintAnalysis ta = new TaintAnalysis(this, member, declaration);
        if (declaration instanceof MethodDeclaration md) {
            // The owner stays null when the method binding is unresolved, and that null is passed
            // on to the parameter-source model.
            org.eclipse.jdt.core.dom.ITypeBinding owner = md.resolveBinding() == null
                    ? null : md.resolveBinding().getDeclaringClass();
            // Parameters are registered with the analysis before the body is walked.
            for (Object o : md.parameters()) {
                SingleVariableDeclaration p = (SingleVariableDeclaration) o;
                ta.parameter(p.resolveBinding(), parameterTaint(p, md, owner));
            }
            ta.statement(md.getBody());
        } else {
            ta.statement(((Initializer) declaration).getBody());
        }
    }

    /**
     * A method qualifies when any parameter is a modeled source. Otherwise any member,
     * initializers included, qualifies when its parent type declares a request-bound field.
     */
    private boolean candidate(BodyDeclaration declaration) {
        if (declaration instanceof MethodDeclaration md) {
            org.eclipse.jdt.core.dom.ITypeBinding owner = md.resolveBinding() == null
                    ? null : md.resolveBinding().getDeclaringClass();
            for (Object o : md.parameters()) {
                if (SecurityModels.parameterSource((SingleVariableDeclaration) o, md, owner) != null) return true;
            }
        }
        ASTNode type = declaration.getParent();
        // A cached false is reused for every other member of the same type.
        return type != null && typesWithRequestFields.computeIfAbsent(type, this::hasRequestFields);
    }

    private static boolean candidateCall(String name) {
        // sendRedirect and exec also trigger analysis although they are not in CANDIDATE_CALLS.
        return CANDIDATE_CALLS.contains(name) || name.equals("sendRedirect") || name.equals("exec");
    }

    private static boolean candidateType(ClassInstanceCreation c) {
        String t = c.getType().toString();
        // lastIndexOf returns -1 for an unqualified name, so the whole text is used.
        // "java.io.ObjectInputStream" reduces to "ObjectInputStream".
        return CANDIDATE_TYPES.contains(t.substring(t.lastIndexOf('.') + 1));
    }

    private boolean hasRequestFields(ASTNode type) {
        // Any parent other than a type declaration or an anonymous class body yields an empty list
        // and thus false.
        List<?> body = type instanceof AbstractTypeDeclaration td ? td.bodyDeclarations()
                : type instanceof AnonymousClassDeclaration ac ? ac.bodyDeclarations() : List.of();
        for (Object d : body) {
            if (!(d instanceof FieldDeclaration fd)) continue;
            for (Object f : fd.fragments()) {
                IVariableBinding v = ((VariableDeclarationFragment) f).resolveBinding();
                // Fragments with unresolved bindings are skipped; the first request-bound field
                // ends the scan.
                if (v != null && requestField(v).isPresent()) return true;
            }
        }
        return false;
    }

    ValueOrigin origin(OriginKind kind, ASTNode node, String name) {
        return new ValueOrigin(kind, text(node), fx.range(node), name, true);
    }

    String text(ASTNode node) {
        String t = fx.text(node);
        return t.length() <= MAX_TEXT ? t : t.substring(0, MAX_TEXT - 1) + '\u2026';
    }

    /**
     * There are three outcomes. A modeled source parameter gets an origin of that kind, named by
     * SecurityModels.parameterName and typed by its declared type. A non-inert, non-framework
     * parameter gets METHOD_PARAMETER. Anything else, including an unresolved type, gets NONE.
     */
    private Taint parameterTaint(SingleVariableDeclaration p, MethodDeclaration md,
            org.eclipse.jdt.core.dom.ITypeBinding owner) {
        IVariableBinding b = p.resolveBinding();
        org.eclipse.jdt.core.dom.ITypeBinding type = b == null ? null : b.getType();
        OriginKind k = SecurityModels.parameterSource(p, md, owner);
        if (k != null) {
            return TaintAnalysis.typed(Taint.of(new ValueOrigin(k, p.getName().getIdentifier(),
                    fx.range(p.getName()), SecurityModels.parameterName(p), true)), type);
        }
        // Framework handles such as requests, sessions, connections and entity managers are
        // excluded, so they do not count as caller data.
        if (type != null && !JdtTypes.inert(type) && !frameworkObject(type)) {
            String n = p.getName().getIdentifier();
            return Taint.of(new ValueOrigin(OriginKind.METHOD_PARAMETER, n, fx.range(p.getName()), n, true));
        }
        return Taint.NONE;
    }

    private static boolean frameworkObject(org.eclipse.jdt.core.dom.ITypeBinding t) {
        return JdtTypes.isA(t, SecurityModels.REQUESTS) || JdtTypes.isA(t, SecurityModels.RESPONSES)
                || JdtTypes.isA(t, SecurityModels.SESSIONS) || JdtTypes.isA(t, SecurityModels.EXTERNAL_CONTEXTS)
                || JdtTypes.isA(t, "java.sql.Connection") || JdtTypes.isA(t, "java.sql.Statement")
                || JdtTypes.isA(t, ENTITY_MANAGERS) || JdtTypes.isA(t, HIBERNATE)
                || JdtTypes.isA(t, SPRING_JDBC) || JdtTypes.isA(t, "javax.sql.DataSource");
    }

    /** Request-bound fields carry their request origin; other mutable fields carry a FIELD origin. */
    Taint fieldTaint(IVariableBinding v, ASTNode node) {
        // Normalizing to the declaration binding keeps one requestFields cache entry per field,
        // even for fields reached through a parameterized type.
        IVariableBinding f = v.getVariableDeclaration();
        // A null declaring class, a compile-time constant value or an inert type means the access
        // carries no taint.
        if (f.getDeclaringClass() == null || f.getConstantValue() != null || JdtTypes.inert(f.getType())) {
            return Taint.NONE;
        }
        Optional<ValueOrigin> request = requestField(f);
        if (request.isPresent()) {
            ValueOrigin o = request.get();
            // This keeps the declared kind and request name but uses the access node's text and
            // range, so a fact points at the place where the field is read.
            return TaintAnalysis.typed(Taint.of(new ValueOrigin(o.kind(), text(node), fx.range(node),
                    o.name(), true)), f.getType());
        }
        // This test comes after the request check, so a static final field that is request-bound
        // still keeps its request origin.
        if (Modifier.isStatic(f.getModifiers()) && Modifier.isFinal(f.getModifiers())) return Taint.NONE;
        return Taint.of(new ValueOrigin(OriginKind.FIELD, text(node), fx.range(node), f.getName(), true));
    }

    private Optional<ValueOrigin> requestField(IVariableBinding f) {
        return requestFields.computeIfAbsent(f, v -> {
            // Fields declared outside this compilation unit have no declaring node here, so they
            // yield empty.
            ASTNode decl = cu.findDeclaringNode(v);
            if (!(decl instanceof VariableDeclarationFragment frag)
                    || !(frag.getParent() instanceof FieldDeclaration fd)) return Optional.empty();
            Annotation a = SecurityModels.annotation(fd, SecurityModels.FIELD_ANNOTATIONS);
            if (a != null && SecurityModels.simpleName(a).equals("ManagedProperty")) {
                String el = SecurityModels.annotationValue(a, "value");
                Matcher m = el == null ? null : EL_REQUEST.matcher(el);
                // A @ManagedProperty value that does not match falls through to the Struts 2
                // setter check instead of returning.
                if (m != null && m.find()) {
                    // "param" and "paramValues" map to parameter, "header" and "headerValues" to
                    // header, and "cookie" to cookie.
                    OriginKind kind = m.group(1).startsWith("param") ? OriginKind.REQUEST_PARAMETER
                            : m.group(1).startsWith("header") ? OriginKind.REQUEST_HEADER : OriginKind.REQUEST_COOKIE;
                    return Optional.of(new ValueOrigin(kind, el, fx.range(a),
                            m.group(2) != null ? m.group(2) : m.group(3), true));
                }
            } else if (a != null) {
                // An unresolved annotation or Omnifaces' @Param marks a request parameter field.
                String type = a.resolveAnnotationBinding() == null ? null
                        : JdtTypes.qualified(a.resolveAnnotationBinding().getAnnotationType());
                // Resolved annotations of any other type fall through to the setter check.
                if (type == null || type.equals("org.omnifaces.cdi.Param")) {
                    String name = SecurityModels.annotationValue(a, "name");
                    // A missing or empty name attribute falls back to the field's own name.
                    return Optional.of(new ValueOrigin(OriginKind.REQUEST_PARAMETER, fx.text(a), fx.range(a),
                            name == null || name.isEmpty() ? v.getName() : name, true));
                }
            }
            org.eclipse.jdt.core.dom.ITypeBinding owner = v.getDeclaringClass();
            if (owner != null && struts2Actions.computeIfAbsent(owner, o -> JdtTypes.isA(o,
                    SecurityModels.STRUTS2_ACTIONS))) {
                // For example, a field "userId" needs a method "setUserId".
                String setter = "set" + Character.toUpperCase(v.getName().charAt(0)) + v.getName().substring(1);
                // Only methods declared on the owner itself are searched, so inherited setters are
                // not found.
                for (IMethodBinding m : owner.getDeclaredMethods()) {
                    if (m.getName().equals(setter) && m.getParameterTypes().length == 1
                            && Modifier.isPublic(m.getModifiers())) {
                        return Optional.of(new ValueOrigin(OriginKind.REQUEST_FORM, v.getName(), fx.range(frag),
                                v.getName(), true));
                    }
                }
            }
            return Optional.empty();
        });
    }

    void record(SecurityFact f) {
        // For example, an SQL fact whose value spans offsets 120 to 135 gets the key
        // "SQL@120-135".
        String key = f.kind() + "@" + f.primary().startOffset + "-" + f.primary().endOffset;
        SecurityFact old = facts.get(key);
        if (old == null) {
            facts.put(key, f);
            return;
        }
        // In a merge, the first fact keeps its kind, ranges, API, operand and details. New origins
        // are appended without duplicates, and the result is validated only when both facts were.
        List<ValueOrigin> origins = new ArrayList<>(old.origins());
        for (ValueOrigin o : f.origins()) if (!origins.contains(o)) origins.add(o);
        facts.put(key, new SecurityFact(old.kind(), old.memberSignature(), old.range(), old.primary(), old.api(),
                old.value(), origins, old.validated() && f.validated(), old.details()));
    }

    /**
     * This drops sources escaped for the given context, unless escape is 0, and sources the
     * predicate rejects. Nothing is recorded when no source remains.
     */
    private void taint(TaintAnalysis ta, SecurityKind kind, ASTNode node, Expression value, String api,
            Taint t, int escape, Predicate<ValueOrigin> relevant, List<String> details) {
        List<ValueOrigin> origins = new ArrayList<>();
        boolean validated = true;
        for (Taint.Source s : t.sources) {
            if ((escape != 0 && s.escaped(escape)) || !relevant.test(s.origin())) continue;
            if (!origins.contains(s.origin())) origins.add(s.origin());
            // The fact is validated only if every kept source has the VALIDATED flag set.
            validated &= (s.flags() & Taint.VALIDATED) != 0;
        }
        if (origins.isEmpty()) return;
        // The node's range becomes the fact range, and the value's range becomes the primary range
        // that record uses as its key.
        record(new SecurityFact(kind, ta.member, fx.range(node), fx.range(value), api,
                operand.apply(value, node), origins, validated, details));
    }

    private static boolean requestText(ValueOrigin o) {
        // Sink checks that use this need a request origin that is also injectable.
        return o.kind().request() && o.injectable();
    }

    void callSinks(TaintAnalysis ta, MethodInvocation mi, IMethodBinding mb, String name, Taint receiver, List<Taint> args) {
        // Unresolved calls are never treated as sinks. The checks below are independent, so one
        // call can record several facts.
        if (mb == null) return;
        var d = mb.getDeclaringClass();
        List<?> arguments = mi.arguments();
        // SQL sinks accept any injectable origin, not only request ones, so field and parameter
        // origins also count for the first argument.
        String sql = args.isEmpty() ? null : sqlApi(mb, d, name);
        if (sql != null) {
            taint(ta, SecurityKind.SQL, mi, (Expression) arguments.get(0), sql,
                    args.get(0), Taint.SQL, ValueOrigin::injectable, List.of());
        }
        // Data-access checks run for every resolved call, including those already matched as SQL.
        dataAccess(ta, mi, mb, d, name, args);
        String q = JdtTypes.qualified(d);
        if ((name.equals("openConnection") || name.equals("openStream")) && JdtTypes.isA(d, "java.net.URL")
                && mi.getExpression() != null) {
            // The URL receiver, not an argument, is the value checked.
            taint(ta, SecurityKind.SSRF, mi, mi.getExpression(), "URL." + name, receiver,
                    Taint.FIXED_HTTP_AUTHORITY, SecurityExtractor::requestText, List.of("server HTTP target"));
        }
        if (!args.isEmpty() && SecurityModels.httpTarget(mb, name)) {
            taint(ta, SecurityKind.SSRF, mi, (Expression) arguments.get(0), JdtTypes.loose(d) + "." + name,
                    args.get(0), Taint.FIXED_HTTP_AUTHORITY, SecurityExtractor::requestText,
                    List.of("server HTTP target"));
        }
        // Every text-like argument is checked, so with Paths.get("base", part) both arguments are
        // candidates.
        if ((name.equals("get") && "java.nio.file.Paths".equals(q))
                || (name.equals("of") && "java.nio.file.Path".equals(q))
                || (name.equals("getPath") && JdtTypes.isA(d, "java.nio.file.FileSystem"))
                || ((name.equals("resolve") || name.equals("resolveSibling")) && JdtTypes.isA(d, "java.nio.file.Path"))) {
            for (int i = 0; i < args.size(); i++) {
                if (textArgument(arguments, i)) {
                    taint(ta, SecurityKind.FILE_PATH, mi, (Expression) arguments.get(i),
                            JdtTypes.loose(d) + "." + name, args.get(i), Taint.PATH,
                            SecurityExtractor::requestText, List.of());
                }
            }
        }
        if ((name.equals("getRealPath") || name.equals("getResource") || name.equals("getResourceAsStream"))
                && !args.isEmpty() && JdtTypes.isA(d, SERVLET_CONTEXTS)) {
            taint(ta, SecurityKind.FILE_PATH, mi, (Expression) arguments.get(0), "ServletContext." + name,
                    args.get(0), Taint.PATH, SecurityExtractor::requestText, List.of());
        }
        if ((name.equals("sendRedirect") && !args.isEmpty() && JdtTypes.isA(d, SecurityModels.RESPONSES))
                || (name.equals("redirect") && !args.isEmpty() && JdtTypes.isA(d, SecurityModels.EXTERNAL_CONTEXTS))) {
            redirect(ta, mi, (Expression) arguments.get(0), JdtTypes.simple(JdtTypes.loose(d)) + "." + name, args.get(0));
        }
        // The header name must be a constant "Location", compared case-insensitively. The checked
        // value is the second argument.
        if ((name.equals("setHeader") || name.equals("addHeader")) && args.size() == 2
                && JdtTypes.isA(d, SecurityModels.RESPONSES)
                && "location".equalsIgnoreCase(TaintAnalysis.constantString(arguments, 0))) {
            redirect(ta, mi, (Expression) arguments.get(1), "Location header", args.get(1));
        }
        if ((name.equals("exec") && !args.isEmpty() && JdtTypes.isA(d, "java.lang.Runtime"))
                || (name.equals("command") && !args.isEmpty() && JdtTypes.isA(d, "java.lang.ProcessBuilder"))) {
            command(ta, mi, arguments, args, JdtTypes.simple(q) + "." + name);
        }
        // Each argument is checked separately, and every fact carries the member's constant
        // content types as details.
        if (WRITES.contains(name) && !args.isEmpty() && responseWriter(mi, d, name)) {
            List<String> types = contentTypes(ta.declaration);
            for (int i = 0; i < args.size(); i++) {
                taint(ta, SecurityKind.HTML_OUTPUT, mi, (Expression) arguments.get(i),
                        JdtTypes.simple(JdtTypes.loose(d)) + "." + name, args.get(i), Taint.HTML,
                        SecurityExtractor::requestText, types);
            }
        }
        if ((name.equals("readObject") || name.equals("readUnshared")) && args.isEmpty()
                && (JdtTypes.isA(d, "java.io.ObjectInputStream") || JdtTypes.isA(d, "java.beans.XMLDecoder"))) {
            deserialization(ta, mi, d, name, receiver);
        }
    }

    /**
     * The first parameter type must be String. The returned label names the matched API. Any
     * Hibernate session type is reported as "org.hibernate.Session".
     */
    private static String sqlApi(IMethodBinding mb, org.eclipse.jdt.core.dom.ITypeBinding d, String name) {
        org.eclipse.jdt.core.dom.ITypeBinding[] params = mb.getParameterTypes();
        if (params.length == 0 || !JdtTypes.isA(params[0], "java.lang.String")) return null;
        if (STATEMENT_SQL.contains(name) && JdtTypes.isA(d, "java.sql.Statement")) return "java.sql.Statement." + name;
        if (CONNECTION_SQL.contains(name) && JdtTypes.isA(d, "java.sql.Connection")) return "java.sql.Connection." + name;
        if (JPA_SQL.contains(name) && JdtTypes.isA(d, ENTITY_MANAGERS)) return JdtTypes.loose(d) + "." + name;
        if (HIBERNATE_SQL.contains(name) && JdtTypes.isA(d, HIBERNATE)) return "org.hibernate.Session." + name;
        if (SPRING_SQL.contains(name) && JdtTypes.isA(d, SPRING_JDBC)) return JdtTypes.loose(d) + "." + name;
        return null;
    }

    private static boolean textArgument(List<?> arguments, int i) {
        org.eclipse.jdt.core.dom.ITypeBinding t = ((Expression) arguments.get(i)).resolveTypeBinding();
        // An unresolved argument type counts as text, so unresolved code still reaches the path
        // check.
        return t == null || JdtTypes.isA(t, "java.lang.String") || JdtTypes.isA(t, "java.lang.CharSequence")
                || (t.isArray() && JdtTypes.isA(t.getElementType(), "java.lang.String"));
    }

    /**
     * This reports request data passed to data-access calls. The value is the first
     * request-tainted argument at or after from, where from is 1 when the first argument is an
     * index, entity class, statement id or query. At most one fact is recorded per call.
     */
    private void dataAccess(TaintAnalysis ta, MethodInvocation mi, IMethodBinding mb,
            org.eclipse.jdt.core.dom.ITypeBinding d, String name, List<Taint> args) {
        // This pre-check looks at all arguments including index 0. So when only argument 0 has
        // request taint and from is 1, nothing is recorded.
        if (args.isEmpty() || args.stream().noneMatch(Taint::hasRequest)) return;
        int from = -1; String api = null;
        if (name.startsWith("set") && args.size() >= 2 && JdtTypes.isA(d, "java.sql.PreparedStatement")) {
            from = 1; api = "java.sql.PreparedStatement." + name;
        } else if (((name.equals("find") || name.equals("getReference")) && args.size() >= 2 && JdtTypes.isA(d, ENTITY_MANAGERS))
                || ((name.equals("get") || name.equals("load") || name.equals("byId")) && args.size() >= 2 && JdtTypes.isA(d, HIBERNATE))
                || (name.startsWith("set") && args.size() >= 2 && JdtTypes.isA(d, JPA_QUERIES))
                || ((args.size() >= 2) && (JdtTypes.isA(d, MYBATIS) || JdtTypes.isA(d, IBATIS)))) {
            from = 1; api = JdtTypes.loose(d) + "." + name;
        } else if (args.size() >= 2 && JdtTypes.isA(d, SPRING_JDBC)) {
            from = 1; api = JdtTypes.loose(d) + "." + name;
        } else if (mi.getExpression() != null && JdtTypes.dataAccessType(mi.getExpression().resolveTypeBinding())) {
            // Receivers whose static type JdtTypes treats as data access have every argument
            // checked.
            from = 0; api = JdtTypes.loose(mi.getExpression().resolveTypeBinding()) + "." + name;
        }
        if (api == null) return;
        for (int i = from; i < args.size(); i++) if (args.get(i).hasRequest()) {
            taint(ta, SecurityKind.DATA_ACCESS, mi, (Expression) mi.arguments().get(i), api, args.get(i), 0,
                    o -> o.kind().request(), authorization(ta.declaration));
            return;
        }
    }

    private void command(TaintAnalysis ta, ASTNode node, List<?> arguments, List<Taint> args, String api) {
        for (int i = 0; i < args.size(); i++) {
            // This applies the same filter that taint() will apply, to pick the first argument
            // that would yield a fact. Later arguments are then not reported.
            boolean relevant = args.get(i).sources.stream().anyMatch(s -> !s.escaped(Taint.COMMAND) && requestText(s.origin()));
            if (relevant) {
                taint(ta, SecurityKind.COMMAND, node, (Expression) arguments.get(i), api, args.get(i), Taint.COMMAND,
                        SecurityExtractor::requestText, List.of());
                return;
            }
        }
    }

    private void redirect(TaintAnalysis ta, ASTNode node, Expression value, String api, Taint t) {
        // Only taints with the prefix flag set are reported as redirects.
        if (t.prefix) taint(ta, SecurityKind.REDIRECT, node, value, api, t, Taint.URL,
                SecurityExtractor::requestText, List.of());
    }

    void returned(TaintAnalysis ta, ReturnStatement rs, Taint t) {
        Expression e = SymbolResolver.stripParentheses(rs.getExpression());
        // For example, `return "redirect:" + next;` is reported when next carries prefix request
        // taint.
        if (t.prefix && startsWithRedirect(e)) {
            taint(ta, SecurityKind.REDIRECT, rs, e, "redirect: view", t, Taint.URL,
                    SecurityExtractor::requestText, List.of());
        }
    }

    private static boolean startsWithRedirect(Expression e) {
        Expression x = SymbolResolver.stripParentheses(e);
        if (x instanceof InfixExpression ie && ie.getOperator() == InfixExpression.Operator.PLUS) {
            // JDT keeps "redirect:" + a + b as one infix node whose left operand is the first
            // term, so only a constant leading string counts.
            Object c = SymbolResolver.stripParentheses(ie.getLeftOperand()).resolveConstantExpressionValue();
            return c instanceof String s && s.startsWith("redirect:");
        }
        return false;
    }

    void creationSinks(TaintAnalysis ta, ClassInstanceCreation cic, org.eclipse.jdt.core.dom.ITypeBinding type, List<Taint> args) {
        String q = JdtTypes.qualified(type);
        // Types that cannot be qualified and no-argument constructors are ignored.
        if (q == null || args.isEmpty()) return;
        List<?> arguments = cic.arguments();
        if (FILE_CREATIONS.contains(q)) {
            boolean stream = !q.equals("java.io.File");
            // Stream and writer types have only index 0 checked. The second argument of new
            // PrintWriter(name, charset) is therefore never a path.
            for (int i = 0; i < args.size(); i++) if (textArgument(arguments, i) && (!stream || i <= 0)) {
                taint(ta, SecurityKind.FILE_PATH, cic, (Expression) arguments.get(i), "new " + q, args.get(i),
                        Taint.PATH, SecurityExtractor::requestText, List.of());
            }
        } else if (q.equals("java.lang.ProcessBuilder")) {
            command(ta, cic, arguments, args, "new java.lang.ProcessBuilder");
        } else if (q.equals("org.springframework.web.servlet.view.RedirectView")) {
            redirect(ta, cic, (Expression) arguments.get(0), "new RedirectView", args.get(0));
        } else if (q.equals("org.springframework.web.servlet.ModelAndView")
                && startsWithRedirect((Expression) arguments.get(0))) {
            redirect(ta, cic, (Expression) arguments.get(0), "new ModelAndView", args.get(0));
        }
    }

    private boolean responseWriter(MethodInvocation mi, org.eclipse.jdt.core.dom.ITypeBinding declaring, String name) {
        // On writer types that are response writers, only write and append are sinks, not print or
        // format.
        if (JdtTypes.isA(declaring, SecurityModels.RESPONSE_WRITERS)) {
            return name.equals("write") || name.equals("append");
        }
        // A local variable receiver is judged by its initializer.
        Expression r = mi.getExpression() == null ? null : SymbolResolver.stripParentheses(mi.getExpression());
        if (r instanceof SimpleName n && n.resolveBinding() instanceof IVariableBinding v && !v.isField()
                && cu.findDeclaringNode(v.getVariableDeclaration()) instanceof VariableDeclarationFragment f
                && f.getInitializer() != null) r = SymbolResolver.stripParentheses(f.getInitializer());
        if (!(r instanceof MethodInvocation get)) return false;
        String g = get.getName().getIdentifier();
        IMethodBinding gb = get.resolveMethodBinding();
        // When the getter is unresolved, the owner falls back to the static type of its receiver.
        org.eclipse.jdt.core.dom.ITypeBinding owner = gb != null ? gb.getDeclaringClass()
                : get.getExpression() == null ? null : get.getExpression().resolveTypeBinding();
        return (g.equals("getWriter") || g.equals("getOutputStream")) && JdtTypes.isA(owner, SecurityModels.RESPONSES)
                || g.equals("getOut") && JdtTypes.isA(owner, SecurityModels.PAGE_CONTEXTS);
    }

    /**
     * This collects constant content types set anywhere in the member, including nested class
     * bodies, as strings such as "contentType=text/html". They are cached per declaration.
     */
    private List<String> contentTypes(ASTNode declaration) {
        return contentTypes.computeIfAbsent(declaration, d -> {
            Set<String> out = new LinkedHashSet<>();
            d.accept(new ASTVisitor(false) {
                @Override
                public boolean visit(MethodInvocation m) {
                    String n = m.getName().getIdentifier();
                    // setContentType takes the type as argument 0, while setHeader and addHeader
                    // take it as argument 1 after the header name.
                    String v = TaintAnalysis.constantString(m.arguments(), n.equals("setContentType") ? 0 : 1);
                    if (((n.equals("setContentType") || ((n.equals("setHeader") || n.equals("addHeader"))
                            && "content-type".equalsIgnoreCase(TaintAnalysis.constantString(m.arguments(), 0))))
                            && v != null)) out.add("contentType=" + v);
                    return true;
                }
            });
            return List.copyOf(out);
        });
    }

    /**
     * The stream's construction must be visible, either inline or as a local's initializer, with
     * at least one argument. Otherwise nothing is recorded.
     */
    private void deserialization(TaintAnalysis ta, MethodInvocation mi,
            org.eclipse.jdt.core.dom.ITypeBinding declaring, String name, Taint receiver) {
        Expression r = mi.getExpression() == null ? null : SymbolResolver.stripParentheses(mi.getExpression());
        ClassInstanceCreation creation = null; IVariableBinding variable = null;
        if (r instanceof ClassInstanceCreation c) creation = c;
        else if (r instanceof SimpleName n && n.resolveBinding() instanceof IVariableBinding v && !v.isField()) {
            variable = v.getVariableDeclaration();
            if (cu.findDeclaringNode(variable) instanceof VariableDeclarationFragment f && f.getInitializer() != null
                    && SymbolResolver.stripParentheses(f.getInitializer()) instanceof ClassInstanceCreation c1) creation = c1;
        }
        if (creation == null || creation.arguments().isEmpty()) return;
        List<String> details = new ArrayList<>();
        String created = JdtTypes.qualified(creation.resolveTypeBinding());
        // An anonymous subclass or a named subclass of the stream type adds "resolveClass".
        if (creation.getAnonymousClassDeclaration() != null || (created != null
                && !created.equals("java.io.ObjectInputStream") && !created.equals("java.beans.XMLDecoder")))
            details.add("resolveClass");
        // "filter" is added only for a local stream on which setObjectInputFilter is called
        // somewhere in this member.
        if (variable != null && filtered(ta.declaration, variable)) details.add("filter");
        Expression stream = (Expression) creation.arguments().get(0);
        // The receiver's taint is reported at the constructor's first argument. With escape 0 and
        // a predicate that accepts everything, any source counts.
        taint(ta, SecurityKind.DESERIALIZATION, mi, stream, JdtTypes.simple(JdtTypes.loose(declaring)) + "." + name,
                receiver, 0, o -> true, details);
    }

    private static boolean filtered(ASTNode declaration, IVariableBinding stream) {
        boolean[] found = {false};
        declaration.accept(new ASTVisitor(false) {
            @Override public boolean visit(MethodInvocation m) {
                if (m.getName().getIdentifier().equals("setObjectInputFilter") && m.getExpression() != null
                        && TaintAnalysis.local(m.getExpression()) != null
                        && TaintAnalysis.local(m.getExpression()).isEqualTo(stream)) found[0] = true;
                // After a match, no further subtrees are descended.
                return !found[0];
            }
        });
        return found[0];
    }

    /**
     * Signals come from auth annotations on the member and every enclosing body declaration, then
     * from auth-typed or auth-annotated parameters, then from calls and field reads in the body.
     * The result is cached per declaration.
     */
    List<String> authorization(ASTNode declaration) {
        return signals.computeIfAbsent(declaration, d -> {
            Set<String> out = new LinkedHashSet<>();
            for (ASTNode p = d; p != null; p = p.getParent()) {
                if (p instanceof BodyDeclaration b) {
                    Annotation a = SecurityModels.annotation(b, AUTH_ANNOTATIONS);
                    if (a != null) out.add("@" + SecurityModels.simpleName(a));
                }
            }
            if (d instanceof MethodDeclaration md) for (Object o : md.parameters()) {
                SingleVariableDeclaration p = (SingleVariableDeclaration) o;
                org.eclipse.jdt.core.dom.ITypeBinding t = p.getType().resolveBinding();
                if (!JdtTypes.isA(t, AUTH_PARAMETER_TYPES) && !SecurityModels.hasAnnotation(p, AUTH_PARAMETER_ANNOTATIONS)) continue;
                out.add("parameter " + p.getName().getIdentifier());
            }
            d.accept(new ASTVisitor(false) {
                @Override
                public boolean visit(MethodInvocation m) {
                    String n = m.getName().getIdentifier();
                    String lower = n.toLowerCase(Locale.ROOT);
                    IMethodBinding mb = m.resolveMethodBinding();
                    boolean session = n.equals("getAttribute") && mb != null
                            && JdtTypes.isA(mb.getDeclaringClass(), SecurityModels.SESSIONS);
                    // A getContext call counts only when its receiver text ends with
                    // SecurityContextHolder; the general AUTH_CALLS test below excludes it.
                    boolean context = n.equals("getContext") && m.getExpression() != null
                            && m.getExpression().toString().endsWith("SecurityContextHolder");
                    // For example, "checkPermissionFor" lowercases to text containing "permission"
                    // and is recorded as the call's source text.
                    if (session || context || (AUTH_CALLS.contains(n) && !n.equals("getContext"))
                            || AUTH_NAME_PARTS.stream().anyMatch(lower::contains)) out.add(text(m));
                    return true;
                }

                @Override public boolean visit(SimpleName s) {
                    if (s.resolveBinding() instanceof IVariableBinding v && v.isField()) {
                        String lower = (v.getName() + " " + (v.getType() == null ? "" : v.getType().getName()))
                                .toLowerCase(Locale.ROOT);
                        // For example, a field named currentUser matches "currentuser", and a
                        // field of type Principal matches "principal".
                        if (AUTH_NAME_PARTS.stream().anyMatch(lower::contains) || lower.contains("principal"))
                            out.add("field " + v.getName());
                    }
                    return false;
                }

                // Field accesses such as this.x resolve the field binding directly.
                @Override public boolean visit(FieldAccess fa) {
                    IVariableBinding v = fa.resolveFieldBinding();
                    if (v != null) {
                        String lower = (v.getName() + " " + (v.getType() == null ? "" : v.getType().getName()))
                                .toLowerCase(Locale.ROOT);
                        // The name inside this access may also be visited as a SimpleName, and the
                        // set keeps only one entry.
                        if (AUTH_NAME_PARTS.stream().anyMatch(lower::contains) || lower.contains("principal"))
                            out.add("field " + v.getName());
                    }
                    return true;
                }

                // Anonymous class bodies are not searched for this member's checks.
                @Override public boolean visit(AnonymousClassDeclaration node) { return false; }
            });
            List<String> list = new ArrayList<>(out);
            // Only the first eight signals in insertion order are kept.
            return list.size() > 8 ? List.copyOf(list.subList(0, 8)) : List.copyOf(list);
        });
    }

}
