/*
 * Classifies Java syntax trees and JDT bindings for taint analysis. It decides which calls and
 * handler parameters bring in request, network or file data, and which calls escape data and for
 * which kinds. It also decides which library calls pass taint through and which calls send a
 * request to an HTTP target the caller supplies. All state is immutable static tables keyed by
 * method names, simple annotation names, or qualified type names and prefixes; the static methods
 * read these tables alongside JdtTypes type checks. parameterSource and parameterName share the
 * helpers simpleName, annotationValue and annotation, so annotations are recognized by the last
 * segment of their name only.
 */
package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.OriginKind;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IExtendedModifier;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.SingleMemberAnnotation;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.StringLiteral;

/**
 * The security model: web framework request APIs, parameter bindings,
 * handlers, sinks, escapers, and propagating libraries.
 */
final class SecurityModels {
    /**
     * Holder of static tables and functions only; no instances are made.
     */
    private SecurityModels() {
    }

    // Request surfaces recognized across Servlet, Spring, and the other targeted stacks.
    static final Set<String> REQUESTS = Set.of(
            "javax.servlet.ServletRequest", "jakarta.servlet.ServletRequest",
            "javax.servlet.http.HttpServletRequest", "jakarta.servlet.http.HttpServletRequest",
            "org.springframework.web.context.request.WebRequest");
    /**
     * Response types listed in both the javax and jakarta namespaces, so code on either Servlet
     * generation matches.
     */
    static final Set<String> RESPONSES = Set.of(
            "javax.servlet.ServletResponse", "jakarta.servlet.ServletResponse",
            "javax.servlet.http.HttpServletResponse", "jakarta.servlet.http.HttpServletResponse");
    /**
     * JSF ExternalContext in both namespaces; requestSource checks declaring types against it
     * before using EXTERNAL_CONTEXT_METHODS.
     */
    static final Set<String> EXTERNAL_CONTEXTS = Set.of(
            "javax.faces.context.ExternalContext", "jakarta.faces.context.ExternalContext");
    static final Set<String> SESSIONS = Set.of(
            "javax.servlet.http.HttpSession", "jakarta.servlet.http.HttpSession");
    static final Set<String> PAGE_CONTEXTS = Set.of(
            "javax.servlet.jsp.JspContext", "jakarta.servlet.jsp.JspContext");
    static final Set<String> RESPONSE_WRITERS = Set.of(
            "javax.faces.context.ResponseWriter", "jakarta.faces.context.ResponseWriter");

    // Request methods that return parts of the request.
    private static final Map<String, OriginKind> REQUEST_METHODS = Map.ofEntries(
            Map.entry("getParameter", OriginKind.REQUEST_PARAMETER),
            Map.entry("getParameterValues", OriginKind.REQUEST_PARAMETER),
            Map.entry("getParameterMap", OriginKind.REQUEST_PARAMETER),
            Map.entry("getParameterNames", OriginKind.REQUEST_PARAMETER),
            Map.entry("getHeader", OriginKind.REQUEST_HEADER),
            Map.entry("getHeaders", OriginKind.REQUEST_HEADER),
            Map.entry("getHeaderValues", OriginKind.REQUEST_HEADER),
            Map.entry("getHeaderNames", OriginKind.REQUEST_HEADER),
            Map.entry("getCookies", OriginKind.REQUEST_COOKIE),
            Map.entry("getPathInfo", OriginKind.REQUEST_PATH),
            Map.entry("getPathTranslated", OriginKind.REQUEST_PATH),
            Map.entry("getQueryString", OriginKind.REQUEST_PATH),
            Map.entry("getRequestURI", OriginKind.REQUEST_PATH),
            Map.entry("getRequestURL", OriginKind.REQUEST_PATH),
            Map.entry("getInputStream", OriginKind.REQUEST_BODY),
            Map.entry("getReader", OriginKind.REQUEST_BODY),
            Map.entry("getPart", OriginKind.REQUEST_BODY),
            Map.entry("getParts", OriginKind.REQUEST_BODY));
    // JSF ExternalContext methods that return parts of the request.
    private static final Map<String, OriginKind> EXTERNAL_CONTEXT_METHODS = Map.of(
            "getRequestParameterMap", OriginKind.REQUEST_PARAMETER,
            "getRequestParameterValuesMap", OriginKind.REQUEST_PARAMETER,
            "getRequestParameterNames", OriginKind.REQUEST_PARAMETER,
            "getRequestHeaderMap", OriginKind.REQUEST_HEADER,
            "getRequestHeaderValuesMap", OriginKind.REQUEST_HEADER,
            "getRequestCookieMap", OriginKind.REQUEST_COOKIE,
            "getRequestPathInfo", OriginKind.REQUEST_PATH);

    // Parameter-binding annotations across Spring MVC and JAX-RS.
    private static final Map<String, OriginKind> PARAMETER_ANNOTATIONS = Map.ofEntries(
            Map.entry("RequestParam", OriginKind.REQUEST_PARAMETER),
            Map.entry("PathVariable", OriginKind.REQUEST_PATH),
            Map.entry("RequestHeader", OriginKind.REQUEST_HEADER),
            Map.entry("CookieValue", OriginKind.REQUEST_COOKIE),
            Map.entry("RequestBody", OriginKind.REQUEST_BODY),
            Map.entry("RequestPart", OriginKind.REQUEST_BODY),
            Map.entry("MatrixVariable", OriginKind.REQUEST_PATH),
            Map.entry("ModelAttribute", OriginKind.REQUEST_FORM),
            Map.entry("QueryParam", OriginKind.REQUEST_PARAMETER),
            Map.entry("FormParam", OriginKind.REQUEST_PARAMETER),
            Map.entry("PathParam", OriginKind.REQUEST_PATH),
            Map.entry("MatrixParam", OriginKind.REQUEST_PATH),
            Map.entry("HeaderParam", OriginKind.REQUEST_HEADER),
            Map.entry("CookieParam", OriginKind.REQUEST_COOKIE),
            Map.entry("BeanParam", OriginKind.REQUEST_FORM));

    /**
     * Spring handler annotations, compared by simple name through annotation, so an annotation
     * with the same last segment from any package also matches.
     */
    static final Set<String> SPRING_HANDLERS = Set.of("RequestMapping", "GetMapping",
            "PostMapping", "PutMapping", "DeleteMapping", "PatchMapping");
    /**
     * JAX-RS HTTP verb annotations, compared by simple name in the same way.
     */
    static final Set<String> JAXRS_HANDLERS = Set.of(
            "GET", "POST", "PUT", "DELETE", "PATCH");

    // Parameter types a handler receives by injection rather than from the request.
    private static final List<String> FRAMEWORK_PARAMETERS = List.of("javax.servlet.",
            "jakarta.servlet.", "org.springframework.ui.", "org.springframework.validation.",
            "org.springframework.web.", "org.springframework.http.",
            "org.springframework.security.", "org.springframework.data.domain.",
            "java.security.", "java.util.Locale", "java.util.TimeZone", "java.time.ZoneId",
            "javax.ws.rs.core.", "jakarta.ws.rs.core.", "java.io.", "java.lang.Class");
    /**
     * Exact qualified names that Spring binds as a single request value; java.time types are
     * admitted separately by a prefix test in parameterSource.
     */
    private static final Set<String> SIMPLE_BINDINGS = Set.of("java.lang.String",
            "java.lang.Integer", "java.lang.Long", "java.lang.Short", "java.lang.Byte",
            "java.lang.Double", "java.lang.Float", "java.lang.Boolean", "java.lang.Character",
            "java.math.BigDecimal", "java.math.BigInteger", "java.util.Date",
            "java.util.UUID", "java.lang.String[]", "java.util.List", "java.util.Set",
            "java.util.Optional");
    /**
     * Struts 1 base types; parameterSource requires the parameter to match STRUTS_FORMS and its
     * class to match STRUTS_ACTIONS.
     */
    static final Set<String> STRUTS_ACTIONS = Set.of("org.apache.struts.action.Action");
    static final Set<String> STRUTS_FORMS = Set.of("org.apache.struts.action.ActionForm");
    static final Set<String> STRUTS2_ACTIONS = Set.of(
            "com.opensymphony.xwork2.Action", "com.opensymphony.xwork2.ActionSupport");
    /**
     * Simple annotation names, compared the same way as the other simple-name sets.
     */
    static final Set<String> FIELD_ANNOTATIONS = Set.of("ManagedProperty", "Param");

    // Propagating libraries: a value that goes in, on its own footing, comes back out tainted.
    private static final List<String> PROPAGATING = List.of("java.lang.", "java.util.",
            "java.io.", "java.nio.", "java.net.", "org.apache.http.client.methods.Http",
            "org.apache.hc.client5.http.classic.methods.Http", "java.text.",
            "java.time.", "java.sql.",
            "javax.servlet.http.Cookie", "javax.servlet.http.Part",
            "jakarta.servlet.http.Cookie", "jakarta.servlet.http.Part",
            "org.apache.commons.lang.", "org.apache.commons.lang3.",
            "org.apache.commons.text.", "org.apache.commons.io.",
            "org.springframework.util.", "org.springframework.web.multipart.",
            "com.google.common.base.", "com.google.common.collect.",
            "org.apache.struts.action.DynaActionForm", "org.apache.commons.beanutils.");
    /**
     * Exact class names; escapes checks them before anything else, so for these classes the method
     * name alone decides the result.
     */
    private static final Set<String> ESCAPERS = Set.of(
            "org.apache.commons.lang.StringEscapeUtils",
            "org.apache.commons.lang3.StringEscapeUtils",
            "org.apache.commons.text.StringEscapeUtils");

    static OriginKind requestSource(IMethodBinding mb, String name, ITypeBinding receiver) {
        // Without a method binding, the receiver's type stands in for the declaring class; with
        // neither, no origin can be decided.
        ITypeBinding declaring = mb != null ? mb.getDeclaringClass() : receiver;
        if (declaring == null) {
            return null;
        }
        // The name is looked up first and the type tested second. For example, getHeader on an
        // HttpServletRequest gives REQUEST_HEADER, while getInputStream on a Socket finds an entry
        // but fails the type test and falls through.
        OriginKind k = REQUEST_METHODS.get(name);
        if (k != null && JdtTypes.isA(declaring, REQUESTS)) {
            return k;
        }
        k = EXTERNAL_CONTEXT_METHODS.get(name);
        // A name that is in neither table, or whose type matches neither set, gives null, leaving
        // stream calls such as Socket.getInputStream to streamSource.
        return k != null && JdtTypes.isA(declaring, EXTERNAL_CONTEXTS) ? k : null;
    }

    /** Streams entering from a socket, a URLConnection, a URL, or a file. */
    static OriginKind streamSource(IMethodBinding mb, String name) {
        // Unlike requestSource there is no receiver fallback, so an unresolved call is never a
        // stream origin.
        if (mb == null) {
            return null;
        }
        ITypeBinding d = mb.getDeclaringClass();
        if ((name.equals("getInputStream")
                && (JdtTypes.isA(d, "java.net.Socket") || JdtTypes.isA(d, "java.net.URLConnection")))
                || (name.equals("openStream") && JdtTypes.isA(d, "java.net.URL"))) {
            return OriginKind.NETWORK;
        }
        // Files is matched by exact qualified name rather than JdtTypes.isA, so only calls
        // declared on java.nio.file.Files itself count.
        if ((name.equals("newInputStream") || name.equals("readAllBytes")
                || name.equals("newBufferedReader"))
                && "java.nio.file.Files".equals(JdtTypes.qualified(d))) {
            return OriginKind.FILE;
        }
        return null;
    }

    /** The origin of a handler parameter: an annotation, or the bean-binding convention. */
    static OriginKind parameterSource(SingleVariableDeclaration p, BodyDeclaration method,
                                      ITypeBinding declaringClass) {
        // An explicit binding annotation wins whatever the handler kind; the first recognized one
        // in modifier order decides.
        for (Object m : p.modifiers()) {
            if (m instanceof Annotation a) {
                OriginKind k = PARAMETER_ANNOTATIONS.get(simpleName(a));
                if (k != null) {
                    return k;
                }
            }
        }
        // The binding may be null when the type does not resolve; framework treats null as
        // framework-owned, so such a parameter gets no origin in the Spring and JAX-RS branches.
        ITypeBinding type = p.getType().resolveBinding();
        // This branch returns in every case, so the JAX-RS and Struts checks run only when the
        // method carries none of the Spring handler annotations.
        if (hasAnnotation(method, SPRING_HANDLERS)) {
            // A parameter with any other annotation, such as a validation marker, or of an
            // injected framework type gets no origin. In a GetMapping handler, HttpServletRequest
            // req gives null, int page gives REQUEST_PARAMETER and UserForm form gives
            // REQUEST_FORM.
            if (hasAnyAnnotation(p) || framework(type)) {
                return null;
            }
            String q = JdtTypes.qualified(type);
            // Spring binds simple types from the request by name; anything else is
            // treated as a command object bound from form fields.
            boolean simple = type != null && (type.isPrimitive() || type.isEnum()
                    || (q != null && (SIMPLE_BINDINGS.contains(q) || q.startsWith("java.time."))));
            // For example, a java.time.LocalDate parameter passes the prefix test and becomes
            // REQUEST_PARAMETER, while java.util.Map is not in the set and becomes REQUEST_FORM.
            return simple ? OriginKind.REQUEST_PARAMETER : OriginKind.REQUEST_FORM;
        }
        // The same exclusions as the Spring branch apply: other annotations and framework types
        // give no origin.
        if (hasAnnotation(method, JAXRS_HANDLERS) && !hasAnyAnnotation(p) && !framework(type)) {
            // Unannotated in a REST method: the request entity.
            return OriginKind.REQUEST_BODY;
        }
        // Struts: an ActionForm parameter of an Action.
        String q = JdtTypes.qualified(type);
        // Every condition must hold: a non-primitive, non-array type outside java., matching
        // ActionForm, in a class matching Action; a null declaringClass makes the test fail.
        if (type != null && !type.isPrimitive() && !type.isArray()
                && !(q != null && q.startsWith("java."))
                && JdtTypes.isA(type, STRUTS_FORMS)
                && declaringClass != null && JdtTypes.isA(declaringClass, STRUTS_ACTIONS)) {
            // Struts binds a form's populated fields; report it as the coarse form origin.
            return OriginKind.REQUEST_FORM;
        }
        return null;
    }

    static String parameterName(SingleVariableDeclaration p) {
        for (Object m : p.modifiers()) {
            if (m instanceof Annotation a && PARAMETER_ANNOTATIONS.containsKey(simpleName(a))) {
                String v = annotationValue(a, "value", "name");
                // An empty or missing value does not stop the scan; a later recognized annotation
                // can still supply the name.
                if (v != null && !v.isEmpty()) {
                    return v;
                }
            }
        }
        // Also the result for unannotated parameters bound by convention.
        return p.getName().getIdentifier();
    }

    /**
     * True means the parameter is injected by the framework rather than bound from request data.
     */
    private static boolean framework(ITypeBinding t) {
        if (t == null) {
            return true;
        }
        String q = JdtTypes.loose(t);
        if (q == null) {
            // Types without a usable name are treated as framework-owned.
            return true;
        }
        // A recovered binding comes from an incomplete classpath, so only its name is judged. For
        // example, UserForm gives false, while HttpEntity, Model and any name starting in lower
        // case give true.
        if (t.isRecovered()) {
            // A command object looks like a capitalized project or framework type.
            return !Character.isUpperCase(q.charAt(0))
                    || q.startsWith("Http") || q.equals("Model") || q.equals("ModelMap")
                    || q.equals("BindingResult") || q.equals("Principal")
                    || q.equals("Locale");
        }
        // Plain prefix matching: org.springframework.ui.Model matches org.springframework.ui. and
        // gives true, while java.lang.String matches no entry and gives false.
        for (String f : FRAMEWORK_PARAMETERS) {
            if (q.startsWith(f)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the text after the last dot: org.springframework.web.bind.annotation.RequestParam
     * gives RequestParam, and an undotted name gives lastIndexOf of -1, then substring(0), which
     * is the whole name.
     */
    static String simpleName(Annotation a) {
        String n = a.getTypeName().getFullyQualifiedName();
        return n.substring(n.lastIndexOf('.') + 1);
    }

    static String annotationValue(Annotation a, String... names) {
        Expression v = null;
        if (a instanceof SingleMemberAnnotation s) {
            v = s.getValue();
        } else if (a instanceof NormalAnnotation n) {
            for (Object o : n.values()) {
                var pair = (MemberValuePair) o;
                for (String name : names) {
                    if (pair.getName().getIdentifier().equals(name)) {
                        v = pair.getValue();
                    }
                }
            }
        }
        if (v == null) {
            return null;
        }
        // Constant resolution comes first, so a reference to a static final String or a
        // concatenation of literals still yields its text.
        Object c = v.resolveConstantExpressionValue();
        if (c instanceof String s) {
            return s;
        }
        // Anything else, such as an array initializer or a number, gives null.
        return v instanceof StringLiteral ?
         ((StringLiteral) v).getLiteralValue() : null;
    }

    static boolean hasAnnotation(ASTNode declaration, Set<String> simpleNames) {
        return annotation(declaration, simpleNames) != null;
    }

    /**
     * Only body declarations and single-variable declarations carry modifiers here; any other node
     * is read as having none, so the result is null. The first match in modifier order is
     * returned.
     */
    static Annotation annotation(ASTNode declaration, Set<String> simpleNames) {
        List<?> modifiers = declaration instanceof BodyDeclaration b
                ? b.modifiers()
                : declaration instanceof SingleVariableDeclaration s
                        ? s.modifiers() : List.of();
        for (Object m : modifiers) {
            if (m instanceof Annotation a && simpleNames.contains(simpleName(a))) {
                return a;
            }
        }
        return null;
    }

    /**
     * Counts any annotation, recognized or not; the modifier list also holds keywords such as
     * final, which the isAnnotation test skips.
     */
    private static boolean hasAnyAnnotation(SingleVariableDeclaration p) {
        for (Object m : p.modifiers()) {
            if (m instanceof IExtendedModifier x && x.isAnnotation()) {
                return true;
            }
        }
        return false;
    }

    // ----- PROPAGATION AND ESCAPING -------------------------------------------

    /**
     * The escaping kind a call applies — 0 when none applies.  Known escapers
     * are matched by declaring class and method name; a file name's extractor
     * removes path components.  Other methods whose names suggest escaping or
     * sanitizing count as escaping every kind.
     */
    static int escapes(IMethodBinding mb, String name) {
        // A null binding leaves declaring null, so only the name test at the end applies.
        String declaring = mb == null ? null : JdtTypes.qualified(mb.getDeclaringClass());
        // Lowercasing with Locale.ROOT keeps the name tests independent of the default locale's
        // case rules.
        String lower = name.toLowerCase(Locale.ROOT);
        if (declaring != null) {
            // A listed escaper class decides alone: escapeHtml4 gives HTML, escapeSql gives SQL,
            // and escapeCsv gives 0 without ever reaching the name test.
            if (ESCAPERS.contains(declaring)) {
                if (lower.startsWith("escapehtml") || lower.startsWith("escapexml")
                        || lower.equals("escapeecmascript") || lower.equals("escapejavascript")) {
                    return Taint.HTML;
                }
                return lower.equals("escapesql") ? Taint.SQL : 0;
            }
            switch (declaring) {
                case "org.springframework.web.util.HtmlUtils",
                     "org.springframework.web.util.JavaScriptUtils",
                     "org.apache.taglibs.standard.functions.Functions",
                     "org.jsoup.Jsoup" -> {
                    // HtmlUtils.htmlEscape contains "escape" and gives HTML, Jsoup.clean gives
                    // HTML, and Jsoup.parse gives 0.
                    return lower.contains("escape") || lower.equals("clean") ? Taint.HTML : 0;
                }
                case "org.owasp.encoder.Encode" -> {
                    // forUriComponent starts with "foruri" and gives three kinds combined bitwise;
                    // forHtml or forJavaScript gives HTML only.
                    return lower.startsWith("foruri") ? Taint.HTML | Taint.PATH | Taint.URL : Taint.HTML;
                }
                case "java.net.URLEncoder" -> {
                    return Taint.HTML | Taint.PATH | Taint.URL;
                }
                case "org.apache.commons.io.FilenameUtils" -> {
                    // Only the extractors that drop directory components count, and only for PATH.
                    return lower.equals("getname") || lower.equals("getbasename") ? Taint.PATH : 0;
                }
                case "java.io.File" -> {
                    return lower.equals("getname") ? Taint.PATH : 0;
                }
                case "java.nio.file.Path" -> {
                    return lower.equals("getfilename") ? Taint.PATH : 0;
                }
                default -> {
                }
            }
            // Matched through JdtTypes.isA, so implementations of the Encoder also qualify. Tests
            // run in the order sql, url, os: encodeForSQL gives SQL, encodeForURL gives HTML, PATH
            // and URL, encodeForOS gives COMMAND, and encodeForHTML gives HTML.
            if (mb != null && JdtTypes.isA(mb.getDeclaringClass(), "org.owasp.esapi.Encoder")) {
                return lower.contains("sql") ? Taint.SQL
                        : lower.contains("url") ? Taint.HTML | Taint.PATH | Taint.URL
                        : lower.contains("os") ? Taint.COMMAND : Taint.HTML;
            }
            // A known library that is not an escaper gives 0 even with a suggestive name:
            // java.util.Base64.Encoder.encode contains "encode" but returns here.
            if (PROPAGATING.stream().anyMatch(declaring::startsWith)
                    || declaring.startsWith("javax.") || declaring.startsWith("jakarta.")) {
                return 0;
            }
        }
        // This is reached when the declaring class is unknown or unlisted. ALL_ESCAPES is the
        // every-kind value, so a name such as "sanitizeInput" or "urlEncode" counts as escaping everything.
        return (lower.contains("escape") || lower.contains("sanitiz")
                || lower.contains("sanitis") || lower.contains("encode")
                || lower.contains("htmlspecialchars")) ? Taint.ALL_ESCAPES : 0;
    }

    /**
     * A call that sends a request to an HTTP destination supplied by the caller —
     * the SSRF sinks of the well-known clients.
     */
    static boolean httpTarget(IMethodBinding method, String name) {
        // The binding must not be null, since its declaring class is read without a check.
        ITypeBinding type = method.getDeclaringClass();
        if (JdtTypes.isA(type, "org.springframework.web.client.RestOperations")
                || JdtTypes.isA(type, "org.springframework.web.client.RestTemplate")) {
            // For RestOperations or RestTemplate, any overload with one of these names counts.
            return Set.of("getForObject", "getForEntity", "postForObject", "postForEntity",
                    "postForLocation", "put", "delete", "patchForObject", "exchange",
                    "execute", "headForHeaders", "optionsForAllow").contains(name);
        }
        // Other clients need one specific method on one specific type, such as url on an okhttp3
        // Request.Builder, or execute on either generation of the Apache HttpClient.
        return (name.equals("uri") && JdtTypes.isA(type, "java.net.http.HttpRequest.Builder"))
                || (name.equals("newBuilder") && JdtTypes.isA(type, "java.net.http.HttpRequest"))
                || (name.equals("url") && JdtTypes.isA(type, "okhttp3.Request.Builder"))
                || (name.equals("execute") && (JdtTypes.isA(type, "org.apache.http.client.HttpClient")
                        || JdtTypes.isA(type, "org.apache.hc.client5.http.classic.HttpClient")));
    }

    static boolean propagates(IMethodBinding mb) {
        if (mb == null) {
            return false;
        }
        // A prefix match against PROPAGATING: String.substring is declared on java.lang.String,
        // which starts with java.lang., so it propagates; a null binding never does.
        String declaring = JdtTypes.qualified(mb.getDeclaringClass());
        return declaring != null && PROPAGATING.stream().anyMatch(declaring::startsWith);
    }

    /**
     * Whether a value of this type can carry hostile content; unknown types are
     * assumed to, primitives and inert types are not.
     */
    static boolean textual(ITypeBinding t) {
        if (t == null) {
            return true;
        }
        // A primitive cannot hold text, so it never carries hostile content.
        if (t.isPrimitive()) {
            return false;
        }
        // Any other resolved type counts as textual unless JdtTypes.inert says otherwise.
        return !JdtTypes.inert(t);
    }

}
