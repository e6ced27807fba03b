/*
 * Walks one compilation unit with a JDT visitor and turns recognised security-relevant code into
 * SecurityFact records. The unit comes from the shared SecurityExtractor, which also supplies
 * member signatures, source ranges, operand rendering, text and the fact sink. Method calls pass a
 * cheap name filter before their binding is resolved, and then go to seven independent checkers.
 * Constructor calls are filtered by their written simple name. Field references, method bodies,
 * two-parameter lambdas, declarations and plain assignments each go to their own checks. Every
 * checker ends in record, which drops a fact that has no enclosing member. Several checkers rescan
 * the enclosing body or type with nested visitors to follow one variable's settings, uses, flags
 * or digest inputs.
 */
package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.SecurityFact;
import io.lorlato.analysis.java.facts.SecurityKind;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;

/**
 * Security facts taken from API calls and creations: XML parser creation (with the
 * write-only suppression), weak hash (MessageDigest, DigestUtils, password encoders),
 * weak random, hardcoded credentials, trust-all callbacks, cookies, sensitive logging,
 * and the MyBatis {@code ${}} annotation.
 */
final class SecurityApiExtractor {

    /** XML parser factories whose creation is a fact anchor. */
    private static final Set<String> XML_FACTORIES = Set.of(
            "javax.xml.parsers.DocumentBuilderFactory",
            "javax.xml.parsers.SAXParserFactory",
            "javax.xml.stream.XMLInputFactory",
            "javax.xml.transform.TransformerFactory",
            "javax.xml.validation.SchemaFactory",
            "org.xml.sax.helpers.XMLReaderFactory");
    /**
     * Static factory method names. xmlFactory counts one only when its binding is static and its
     * declaring class is exactly one of XML_FACTORIES. These names also appear in CANDIDATE_CALLS,
     * so such calls get past the name gate.
     */
    private static final Set<String> XML_FACTORY_METHODS = Set.of(
            "newInstance", "newDefaultInstance", "newNSInstance",
            "newDefaultNSInstance", "newFactory", "newDefaultFactory", "createXMLReader");
    /** Third-party XML readers; their creation is the anchor itself. */
    private static final Set<String> XML_READERS = Set.of(
            "org.dom4j.io.SAXReader",
            "org.jdom2.input.SAXBuilder",
            "org.jdom.input.SAXBuilder");
    /** Configuration calls on a parser or factory, recorded as settings. */
    private static final Set<String> XML_SETTINGS = Set.of(
            "setFeature", "setAttribute", "setProperty", "setExpandEntityReferences",
            "setXIncludeAware", "setExpandEntities", "setIncludeExternalDTDDeclarations");

    /** Non-cryptographic random generators. */
    private static final Set<String> RANDOMS = Set.of("java.util.Random", "java.util.SplittableRandom");
    /**
     * Instance method names that count as weak random when they are declared by a RANDOMS type or
     * ThreadLocalRandom. candidateCall also accepts every name here, so these calls reach binding
     * resolution.
     */
    private static final Set<String> RANDOM_METHODS = Set.of(
            "nextInt", "nextLong", "nextBytes", "nextDouble", "nextFloat", "nextBoolean",
            "nextGaussian", "ints", "longs", "doubles");
    /** RandomStringUtils classes whose random* statics count as weak random. */
    private static final Set<String> RANDOM_STRINGS = Set.of(
            "org.apache.commons.lang.RandomStringUtils", "org.apache.commons.lang3.RandomStringUtils");
    /** Commons-Codec DigestUtils; its md5/md2/sha1 statics are weak hashes. */
    private static final Set<String> DIGEST_UTILS =
            Set.of("org.apache.commons.codec.digest.DigestUtils");
    /** Spring password encoders that hash (or fail to hash) with a weak scheme; an empty
     * value means the algorithm is the first constructor argument. */
    private static final Map<String, String> PASSWORD_ENCODERS = Map.ofEntries(
            Map.entry("org.springframework.security.authentication.encoding.Md5PasswordEncoder", "MD5"),
            Map.entry("org.springframework.security.authentication.encoding.ShaPasswordEncoder", "SHA-1"),
            Map.entry("org.springframework.security.crypto.password.LdapShaPasswordEncoder", "SHA-1"),
            Map.entry("org.springframework.security.crypto.password.MessageDigestPasswordEncoder", ""),
            Map.entry("org.springframework.security.crypto.password.StandardPasswordEncoder", "SHA-256"),
            Map.entry("org.springframework.security.crypto.password.NoOpPasswordEncoder", "NONE"),
            Map.entry("org.springframework.security.authentication.encoding.PlaintextPasswordEncoder", "NONE"));

    /** Loggers we recognise by their declared type (slf4j, log4j, JUL, commons-logging, ...). */
    private static final Set<String> LOGGERS = Set.of(
            "org.slf4j.Logger", "org.apache.log4j.Category", "org.apache.logging.log4j.Logger",
            "org.apache.commons.logging.Log", "org.jboss.logging.BasicLogger", "java.util.logging.Logger");
    /**
     * Log method names, checked only when JdtTypes.declaredBy confirms the method belongs to one
     * of LOGGERS. The names alone also open the cheap name gate in candidateCall.
     */
    private static final Set<String> LOG_METHODS = Set.of(
            "trace", "debug", "info", "warn", "error", "fatal", "log",
            "fine", "finer", "finest", "config", "severe", "warning",
            "printf", "tracef", "debugf", "infof", "warnf", "errorf");
    /** Console print methods, treated like log calls. */
    private static final Set<String> PRINT_METHODS =
            Set.of("print", "println", "printf", "format");

    /**
     * Servlet cookie types in both the javax and jakarta namespaces. A constructor call that
     * resolves to either type is handed to cookie.
     */
    private static final Set<String> COOKIES = Set.of(
            "javax.servlet.http.Cookie", "jakarta.servlet.http.Cookie");

    /** Trust callbacks, flagged when their check is empty or constant-true. */
    private static final Set<String> TRUST_MANAGERS =
            Set.of("javax.net.ssl.X509TrustManager", "javax.net.ssl.TrustManager");
    /**
     * Interfaces whose two-parameter verify methods and lambdas are tested with returnsTrue.
     */
    private static final Set<String> HOSTNAME_VERIFIERS = Set.of("javax.net.ssl.HostnameVerifier");
    /**
     * TrustStrategy interfaces from the Apache HTTP client packages. Their two-parameter isTrusted
     * methods and lambdas are tested with returnsTrue.
     */
    private static final Set<String> TRUST_STRATEGIES = Set.of(
            "org.apache.http.ssl.TrustStrategy", "org.apache.http.conn.ssl.TrustStrategy",
            "org.apache.hc.core5.ssl.TrustStrategy");
    /** Apache wrappers that erase validation by construction. */
    private static final Set<String> ALLOW_ALL_TYPES = Set.of(
            "org.apache.http.conn.ssl.NoopHostnameVerifier",
            "org.apache.http.conn.ssl.AllowAllHostnameVerifier",
            "org.apache.http.conn.ssl.TrustAllStrategy",
            "org.apache.http.conn.ssl.TrustSelfSignedStrategy",
            "org.apache.hc.client5.http.ssl.NoopHostnameVerifier",
            "org.apache.hc.client5.http.ssl.TrustAllStrategy");
    /**
     * A field with this name is reported whatever class declares it. The common name INSTANCE is
     * handled separately and needs its declaring class to be in ALLOW_ALL_TYPES.
     */
    private static final Set<String> ALLOW_ALL_FIELDS = Set.of("ALLOW_ALL_HOSTNAME_VERIFIER");
    /** Bodies made of ONLY these calls are inert — no true check hides beyond them. */
    private static final Set<String> HARMLESS_CALLS = Set.of(
            "debug", "info", "trace", "warn", "fine", "finer", "finest", "log",
            "println", "print", "printf");

    /**
     * Simple annotation names only. mybatis checks the resolved package separately and keeps
     * annotations whose binding does not resolve.
     */
    private static final Set<String> MYBATIS_ANNOTATIONS = Set.of("Select", "Insert", "Update", "Delete");
    /** {@code ${...}} = literal text substitution (the injectable form); body is free text. */
    private static final Pattern DOLLAR = Pattern.compile("\\$\\{[^}]*\\}");

    /**
     * Lower-case substrings, matched by containment in secretName. For example, "dbPassword"
     * lowers to "dbpassword", which contains "pass", and "userToken" contains "token".
     */
    private static final List<String> SECRET_PARTS =
            List.of("pass", "pwd", "secret", "credential", "apikey", "api_key", "accesskey",
                    "access_key", "privatekey", "private_key", "token");

    /**
     * Name-only gate run before any binding is resolved. It accepts exact candidate names, the
     * random, log and print names, and any name starting with random, md or sha, which covers
     * DigestUtils statics such as md5Hex and sha1. It also accepts one-argument setters with a
     * secret-looking suffix: setApiKey(x) gives "ApiKey", which lowers to "apikey" and matches.
     * CANDIDATE_CALLS is declared further down, but it is read only when this method runs, after
     * static initialisation has finished.
     */
    private static boolean candidateCall(String name, int args) {
        return CANDIDATE_CALLS.contains(name) || RANDOM_METHODS.contains(name) || LOG_METHODS.contains(name)
                || PRINT_METHODS.contains(name)
                || name.startsWith("random") || name.startsWith("md") || name.startsWith("sha")
                || (args == 1 && name.startsWith("set") && name.length() > 3
                        && secretName(name.substring(3)));
    }

    /** Exact method names worth resolving; candidateCall adds the other name shapes. */
    private static final Set<String> CANDIDATE_CALLS = Set.of(
            "newInstance", "newDefaultInstance", "newNSInstance",
            "newDefaultNSInstance", "newFactory", "newDefaultFactory",
            "createXMLReader", "getInstance", "random", "getConnection", "load",
            "getKey", "store", "init", "put", "setProperty", "addHeader",
            "setHeader", "build");
    /** Simple names of creation-anchor types (exact set, constructor fast filter). */
    private static final Set<String> CREATED_NAMES = Set.of(
            "SAXReader", "SAXBuilder",
            "Md5PasswordEncoder", "ShaPasswordEncoder", "LdapShaPasswordEncoder", "MessageDigestPasswordEncoder",
            "StandardPasswordEncoder", "NoOpPasswordEncoder", "PlaintextPasswordEncoder",
            "PasswordAuthentication", "UsernamePasswordCredentials", "UsernamePasswordToken",
            "Cookie", "NoopHostnameVerifier", "AllowAllHostnameVerifier",
            "TrustAllStrategy", "TrustSelfSignedStrategy");

    /** Identifier-shaped names whose value plausibly holds a secret. */
    static boolean secretName(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        // Stops at the first part contained in the name. The order of SECRET_PARTS therefore does
        // not change the boolean result.
        for (String part : SECRET_PARTS) {
            if (lower.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared extractor. Its cu, fx, operand, text and record members are read here, but it is
     * never replaced.
     */
    private final SecurityExtractor sx;

    /**
     * Stores the shared extractor. No work is done until extract is called.
     */
    SecurityApiExtractor(SecurityExtractor sx) {
        this.sx = sx;
    }

    /**
     * A single pass over sx.cu. Every visit method returns true, so nested calls, lambdas and
     * anonymous classes inside an already matched node are visited as well. The false flag passed
     * to ASTVisitor skips Javadoc tag nodes.
     */
    void extract() {
        sx.cu.accept(new ASTVisitor(false) {
            @Override
            public boolean visit(MethodInvocation mi) {
                // Cheap name gate before binding resolution.
                String name = mi.getName().getIdentifier();
                // A rejected call still returns true, so calls inside its receiver and arguments
                // are still visited.
                if (!candidateCall(name, mi.arguments().size())) {
                    return true;
                }
                // When the binding does not resolve, every checker is skipped, because each one
                // needs the declaring class.
                IMethodBinding mb = mi.resolveMethodBinding();
                if (mb != null) {
                    // The checkers do not depend on each other's results, and each applies its own
                    // name and type filters, so their order does not affect which facts are
                    // produced.
                    xmlFactory(mi, mb, name);
                    weakHash(mi, mb, name);
                    weakRandom(mi, mb, name);
                    credentialCall(mi, mb, name);
                    cookieHeader(mi, mb, name);
                    springCookie(mi, mb, name);
                    sensitiveLog(mi, mb, name);
                }
                return true;
            }

            @Override
            public boolean visit(ClassInstanceCreation cic) {
                // Cheap rejection first: non-anchor simple written types never
                // reach qualification or binding resolution.
                String written = cic.getType().toString();
                // Strips any package qualifier from the written type. For
                // "org.dom4j.io.SAXReader", lastIndexOf finds the final dot; for a bare "Cookie"
                // it returns -1, and -1 + 1 takes the whole string. A written generic type such as
                // "Foo<Bar>" does not match any name here.
                if (!CREATED_NAMES.contains(written.substring(written.lastIndexOf('.') + 1))) {
                    return true;
                }
                // Qualifies the resolved type. When qualification yields null, none of the
                // creation checks run.
                String q = JdtTypes.qualified(cic.resolveTypeBinding());
                if (q != null) {
                    if (XML_READERS.contains(q)) {
                        xmlCreated(cic, q);
                    }
                    // passwordEncoder and credentialCreation look up the type themselves, so they
                    // are called for every anchor name that resolves.
                    passwordEncoder(cic, q);
                    credentialCreation(cic, q);
                    if (COOKIES.contains(q)) {
                        cookie(cic, q);
                    }
                    if (ALLOW_ALL_TYPES.contains(q)) {
                        // Constructing one of these wrappers reports the same ALLOW_ALL_CONSTANT
                        // form as referencing one of their static fields.
                        trustAll(cic, JdtTypes.simple(q), "ALLOW_ALL_CONSTANT");
                    }
                }
                return true;
            }

            @Override
            public boolean visit(org.eclipse.jdt.core.dom.QualifiedName qn) {
                // Static field references written as ClassName.FIELD.
                String name = qn.getName().getIdentifier();
                // INSTANCE is a common field name, so this only forwards it; allowAllField then
                // requires the declaring class to be an allow-all type.
                if (ALLOW_ALL_FIELDS.contains(name) || name.equals("INSTANCE")) {
                    allowAllField(qn, name, qn.resolveBinding());
                }
                return true;
            }

            @Override
            public boolean visit(FieldAccess fa) {
                String name = fa.getName().getIdentifier();
                // Covers the FieldAccess form, where the receiver is an expression such as this,
                // rather than a plain ClassName.FIELD qualified name.
                if (ALLOW_ALL_FIELDS.contains(name) || name.equals("INSTANCE")) {
                    allowAllField(fa, name, fa.resolveFieldBinding());
                }
                return true;
            }

            @Override
            public boolean visit(MethodDeclaration md) {
                // Both checks do their own filtering by method name or annotation, so every
                // declaration is offered to both.
                trustManager(md);
                mybatis(md);
                return true;
            }

            @Override
            public boolean visit(org.eclipse.jdt.core.dom.LambdaExpression l) {
                // Only two-parameter lambdas can implement verify or isTrusted. trustLambda then
                // confirms the functional interface from the lambda's binding.
                if (l.parameters().size() == 2) {
                    trustLambda(l);
                }
                return true;
            }

            @Override
            public boolean visit(org.eclipse.jdt.core.dom.VariableDeclarationFragment f) {
                // A declaration without an initializer gives no value to judge. Fragments whose
                // parent is a FieldDeclaration are labelled field; all others, such as locals, are
                // labelled variable.
                if (f.getInitializer() != null) {
                    credentialValue(f, f.getName().getIdentifier(), f.getInitializer(),
                            f.getParent() instanceof org.eclipse.jdt.core.dom.FieldDeclaration
                                    ? "field" : "variable");
                }
                return true;
            }

            @Override
            public boolean visit(org.eclipse.jdt.core.dom.Assignment a) {
                // Takes the assigned name from a simple name, a field access or a qualified name.
                // Any other target, such as an array element, yields null and is skipped.
                Expression lhs = SymbolResolver.stripParentheses(a.getLeftHandSide());
                String name = lhs instanceof org.eclipse.jdt.core.dom.SimpleName s ? s.getIdentifier()
                        : lhs instanceof FieldAccess fa ? fa.getName().getIdentifier()
                        : lhs instanceof org.eclipse.jdt.core.dom.QualifiedName q
                                ? q.getName().getIdentifier() : null;
                // Only plain = is inspected. A compound operator such as += leaves a value that is
                // not a single literal.
                if (name != null && a.getOperator() == org.eclipse.jdt.core.dom.Assignment.Operator.ASSIGN) {
                    credentialValue(a, name, a.getRightHandSide(), "assignment");
                }
                return true;
            }
        });
    }

    /**
     * Common sink for every fact. node gives the member and the full range, and primary gives the
     * narrower highlighted range. value, when present, is rendered through sx.operand with node as
     * its context. The two fixed arguments are always an empty list and false here.
     */
    private void record(SecurityKind kind, org.eclipse.jdt.core.dom.ASTNode node,
                        org.eclipse.jdt.core.dom.ASTNode primary, String api,
                        Expression value, List<String> details) {
        // An empty member signature ends the method silently, so code outside any member never
        // yields a fact.
        String member = sx.fx.memberSignatureOf(node);
        if (member == null) {
            return; // outside a member — no anchor
        }
        sx.record(new SecurityFact(kind, member,
                sx.fx.range(node), sx.fx.range(primary),
                api, value == null ? null : sx.operand.apply(value, node), List.of(), false, details));
    }

    // ----- XML factories: creation anchors -----

    private void xmlFactory(MethodInvocation mi, IMethodBinding mb, String name) {
        // Requires a static binding, so an instance method that happens to be called newInstance
        // is ignored.
        if (!(XML_FACTORY_METHODS.contains(name) && JdtTypes.isStatic(mb))) {
            return;
        }
        String declaring = JdtTypes.qualified(mb.getDeclaringClass());
        // The declaring class must be exactly one of XML_FACTORIES; a subclass that declares its
        // own factory method does not match.
        if (declaring != null && XML_FACTORIES.contains(declaring)) {
            xmlCreated(mi, declaring);
        }
    }

    /**
     * Decides whether one parser or factory creation is reported. It is shared by static factory
     * calls and third-party reader constructors. Creations that are handed on to other code, or
     * that only build write-side products, are dropped. Otherwise the configuration calls made on
     * the holding variable are gathered as details.
     */
    private void xmlCreated(org.eclipse.jdt.core.dom.Expression creation, String type) {
        // Walk past transparent wrappers: parentheses, casts and conditional arms.
        org.eclipse.jdt.core.dom.Expression whole = creation;
        org.eclipse.jdt.core.dom.ASTNode p = creation.getParent();
        // The conditional branch applies only when the creation sits in the then or else arm, not
        // in the condition. For example, in (DocumentBuilderFactory) (flag ? f :
        // DocumentBuilderFactory.newInstance()), the walk climbs the conditional, the parentheses
        // and the cast, and stops at the declaration.
        while (p instanceof org.eclipse.jdt.core.dom.ParenthesizedExpression
                || p instanceof org.eclipse.jdt.core.dom.CastExpression
                || (p instanceof org.eclipse.jdt.core.dom.ConditionalExpression c
                        && c.getExpression() != whole)) {
            whole = (org.eclipse.jdt.core.dom.Expression) p;
            p = p.getParent();
        }
        // Handed straight to another consumer: no fact.
        if (p instanceof org.eclipse.jdt.core.dom.ReturnStatement
                || (p instanceof MethodInvocation m && m.arguments().contains(whole))
                || (p instanceof org.eclipse.jdt.core.dom.ClassInstanceCreation c
                        && c.arguments().contains(whole))) {
            return;
        }
        // The holder is the variable the creation is stored into, through either a declaration or
        // the right-hand side of an assignment. Any other parent leaves it null.
        org.eclipse.jdt.core.dom.IVariableBinding holder = null;
        if (p instanceof org.eclipse.jdt.core.dom.VariableDeclarationFragment f) {
            holder = f.resolveBinding();
        } else if (p instanceof org.eclipse.jdt.core.dom.Assignment a && a.getRightHandSide() == whole) {
            Expression lhs = SymbolResolver.stripParentheses(a.getLeftHandSide());
            holder = lhs instanceof org.eclipse.jdt.core.dom.Name n
                    && n.resolveBinding() instanceof org.eclipse.jdt.core.dom.IVariableBinding v ? v
                    : lhs instanceof FieldAccess fa ? fa.resolveFieldBinding() : null;
        }
        // settings holds detail strings made by setting. uses holds every other call made on the
        // holder, and onlyOutput judges those calls.
        List<String> settings = new ArrayList<>();
        List<Expression> uses = new ArrayList<>();
        if (holder != null) {
            // The declaration binding is used so that sameVariable's isEqualTo comparison matches
            // every reference to the variable, including ones seen through a generic or
            // parameterized binding.
            org.eclipse.jdt.core.dom.IVariableBinding v = holder.getVariableDeclaration();
            // A field is followed through the whole enclosing type, including other methods. A
            // local is followed only through its enclosing body declaration or lambda.
            org.eclipse.jdt.core.dom.ASTNode scope = v.isField()
                    ? enclosingType(creation) : enclosingBody(creation);
            if (scope == null) {
                return; // no enclosing scope to inspect
            }
            // A one-element array lets the anonymous visitor set the flag, because it can capture
            // only effectively final locals.
            boolean[] handedOn = {false};
            scope.accept(new ASTVisitor(false) {
                @Override
                public boolean visit(MethodInvocation m) {
                    // Only calls whose receiver is the holder count. Names in XML_SETTINGS become
                    // settings; any other call, such as parse or newDocumentBuilder, is a use.
                    if (m.getExpression() != null && sameVariable(m.getExpression(), v)) {
                        if (XML_SETTINGS.contains(m.getName().getIdentifier())) {
                            settings.add(setting(m));
                        } else {
                            uses.add(m);
                        }
                    }
                    // Passing the holder as an argument to any call or constructor, or returning
                    // it, marks it handed on. The whole creation is then left unreported, even if
                    // settings were found.
                    handedOn[0] |= m.arguments().stream()
                            .anyMatch(a -> sameVariable((Expression) a, v));
                    return true;
                }
                @Override
                public boolean visit(org.eclipse.jdt.core.dom.ClassInstanceCreation c) {
                    handedOn[0] |= c.arguments().stream()
                            .anyMatch(a -> sameVariable((Expression) a, v));
                    return true;
                }
                @Override
                public boolean visit(org.eclipse.jdt.core.dom.ReturnStatement r) {
                    handedOn[0] |= r.getExpression() != null && sameVariable(r.getExpression(), v);
                    return true;
                }
            });
            if (handedOn[0]) {
                return;
            }
        } else if (p instanceof MethodInvocation m && m.getExpression() == whole) {
            // When there is no holder and no chained call, uses stays empty, onlyOutput returns
            // false and the creation is reported.
            uses.add(m); // chained off the bare creation
        }
        // Skips factories that only ever build products used for writing, never for parsing.
        if (onlyOutput(type, uses)) {
            return;
        }
        // The creation node is both anchor and highlight. No value is given, and settings may be
        // empty when no configuration call was seen.
        record(SecurityKind.XML_PARSER, creation, creation,
                type, null, settings);
    }

    /** True when a DocumentBuilderFactory or TransformerFactory is only configured or
     * queried and builds nothing but products that write (newDocument, output settings,
     * DOMSource transforms). */
    private static boolean onlyOutput(String type, List<Expression> uses) {
        // Applies only to DocumentBuilderFactory and TransformerFactory. Every other type, and an
        // empty uses list, returns false, which keeps the fact.
        boolean dom = type.equals("javax.xml.parsers.DocumentBuilderFactory");
        if (uses.isEmpty() || !(dom || type.equals("javax.xml.transform.TransformerFactory"))) {
            return false;
        }
        // The zero-argument product builder that this factory type is expected to call.
        String make = dom ? "newDocumentBuilder" : "newTransformer";
        boolean makes = false;
        for (Expression use : uses) {
            String n = use instanceof MethodInvocation m
                    ? m.getName().getIdentifier() : "";
            // Setters, getters and is-queries configure or inspect the factory. They neither clear
            // nor confirm the write-only judgement.
            if (n.startsWith("set") || n.startsWith("get") || n.startsWith("is")) {
                continue;
            }
            // Only the zero-argument builder qualifies, so newTransformer(source) with a
            // stylesheet argument counts as a real consumer. For example,
            // factory.setNamespaceAware(true) followed by
            // factory.newDocumentBuilder().newDocument() skips the setter, counts the build and
            // suppresses the fact.
            if (n.equals(make) && ((MethodInvocation) use).arguments().isEmpty()
                    && productOnlyWrites((MethodInvocation) use, dom)) {
                makes = true;
                continue;
            }
            return false; // a genuine consumer of the factory
        }
        // If every use was a set, get or is call, makes stays false and the creation is still
        // reported. Suppression needs at least one write-only product.
        return makes;
    }

    /** The built builder/transformer must be write-only too — chained
     * ({@code factory.newTransformer().setX(...)}) or via ONE local used only for
     * writes; anything else stays a creation fact. */
    private static boolean productOnlyWrites(MethodInvocation made, boolean dom) {
        // Steps over parentheses so that (f.newTransformer()).setOutputProperty(...) is treated as
        // a chain.
        org.eclipse.jdt.core.dom.ASTNode p = made.getParent();
        while (p instanceof org.eclipse.jdt.core.dom.ParenthesizedExpression) {
            p = p.getParent();
        }
        // In a chain, only the single next call made on the product is judged.
        if (p instanceof MethodInvocation m
                && SymbolResolver.stripParentheses(m.getExpression()) == made) {
            return writes(m, dom);
        }
        // Otherwise the product must be declared straight into a resolved local. An assignment, a
        // field or an unresolved binding returns false.
        if (!(p instanceof org.eclipse.jdt.core.dom.VariableDeclarationFragment f)
                || f.resolveBinding() == null || f.resolveBinding().isField()) {
            return false;
        }
        org.eclipse.jdt.core.dom.IVariableBinding product = f.resolveBinding().getVariableDeclaration();
        org.eclipse.jdt.core.dom.ASTNode body = enclosingBody(made);
        if (body == null) {
            return false;
        }
        // Starts true, so a product local that is never referenced again counts as write-only.
        boolean[] ok = {true};
        body.accept(new ASTVisitor(false) {
            @Override
            public boolean visit(org.eclipse.jdt.core.dom.SimpleName n) {
                // Each reference to the product other than its own declared name must be the
                // receiver of a write call. The visitor stops at simple names because they are
                // leaves.
                if (n.getParent() != f && n.resolveBinding() instanceof
                        org.eclipse.jdt.core.dom.IVariableBinding b
                        && b.getVariableDeclaration().isEqualTo(product)) {
                    // With &=, one bad reference keeps the result false for the rest of the scan.
                    ok[0] &= n.getParent() instanceof MethodInvocation m
                            && m.getExpression() == n && writes(m, dom);
                }
                return false;
            }
        });
        return ok[0];
    }

    /**
     * For a DOM builder, only newDocument and getDOMImplementation count as writes. For a
     * transformer, output setters, setParameter and setErrorListener count, and so does a
     * two-argument transform whose first argument's type is a DOMSource.
     */
    private static boolean writes(MethodInvocation m, boolean dom) {
        String n = m.getName().getIdentifier();
        if (dom) {
            return n.equals("newDocument") || n.equals("getDOMImplementation");
        }
        return n.equals("setOutputProperty") || n.equals("setOutputProperties")
                || n.equals("setParameter") || n.equals("setErrorListener")
                || (n.equals("transform") && m.arguments().size() == 2
                        && JdtTypes.isA(((Expression) m.arguments().get(0)).resolveTypeBinding(),
                                "javax.xml.transform.dom.DOMSource"));
    }

    /**
     * Builds a detail string. A one-argument setter drops "set" and lowers the next letter, so
     * setXIncludeAware(false) gives "xIncludeAware=false". Two or more arguments give
     * "first=second", such as a feature name and true. No arguments give the bare method name.
     * Every XML_SETTINGS name starts with set and is longer than four letters, so substring(3, 4)
     * is always in range.
     */
    private static String setting(MethodInvocation m) {
        String name = m.getName().getIdentifier();
        List<?> args = m.arguments();
        if (args.size() == 1) {
            return name.substring(3, 4).toLowerCase(Locale.ROOT)
                    + name.substring(4) + "=" + value((Expression) args.get(0));
        }
        if (args.size() >= 2) {
            return value((Expression) args.get(0)) + "=" + value((Expression) args.get(1));
        }
        return name;
    }

    /**
     * Prefers the compile-time constant value, so a static final feature name prints as its
     * string. Next it tries a boolean literal, and otherwise falls back to the expression's source
     * text.
     */
    private static String value(Expression e) {
        Expression x = SymbolResolver.stripParentheses(e);
        Object c = x.resolveConstantExpressionValue();
        return c != null ? String.valueOf(c)
                : x instanceof org.eclipse.jdt.core.dom.BooleanLiteral b
                        ? String.valueOf(b.booleanValue()) : x.toString();
    }

    /**
     * Accepts simple or qualified names and field accesses, and compares declaration bindings, so
     * this.f and f both match field f. Any other expression shape, or an unresolved name, never
     * matches.
     */
    private static boolean sameVariable(Expression e, org.eclipse.jdt.core.dom.IVariableBinding v) {
        Expression x = SymbolResolver.stripParentheses(e);
        org.eclipse.jdt.core.dom.IVariableBinding b = x instanceof org.eclipse.jdt.core.dom.Name n
                && n.resolveBinding() instanceof org.eclipse.jdt.core.dom.IVariableBinding nb ? nb
                : x instanceof FieldAccess fa ? fa.resolveFieldBinding() : null;
        return b != null && b.getVariableDeclaration().isEqualTo(v);
    }

    /**
     * Nearest ancestor that is any BodyDeclaration or a lambda. References inside a lambda are
     * therefore searched only within that lambda. Returns null when no such ancestor exists.
     */
    private static org.eclipse.jdt.core.dom.ASTNode enclosingBody(org.eclipse.jdt.core.dom.ASTNode node) {
        for (org.eclipse.jdt.core.dom.ASTNode p = node.getParent(); p != null; p = p.getParent()) {
            if (p instanceof org.eclipse.jdt.core.dom.BodyDeclaration
                    || p instanceof org.eclipse.jdt.core.dom.LambdaExpression) {
                return p;
            }
        }
        return null;
    }

    /**
     * Nearest named or anonymous type body, used as the search scope for a field holder. Returns
     * null when none exists.
     */
    private static org.eclipse.jdt.core.dom.ASTNode enclosingType(org.eclipse.jdt.core.dom.ASTNode node) {
        for (org.eclipse.jdt.core.dom.ASTNode p = node.getParent(); p != null; p = p.getParent()) {
            if (p instanceof org.eclipse.jdt.core.dom.AbstractTypeDeclaration
                    || p instanceof org.eclipse.jdt.core.dom.AnonymousClassDeclaration) {
                return p;
            }
        }
        return null;
    }

    // ----- weak hash -----

    private void weakHash(MethodInvocation mi, IMethodBinding mb, String name) {
        // Each branch below needs the declaring class, so an unqualified binding ends the check.
        String declaring = JdtTypes.qualified(mb.getDeclaringClass());
        if (declaring == null) {
            return;
        }
        // MessageDigest.getInstance with at least one argument. The algorithm is recorded whatever
        // its value; no weak-algorithm list is consulted here.
        if (name.equals("getInstance") && declaring.equals("java.security.MessageDigest")
                && !mi.arguments().isEmpty()) {
            Expression alg = (Expression) mi.arguments().get(0);
            // Only a constant string is recorded. An algorithm read from a non-constant variable
            // or parameter yields no fact.
            Object v = SymbolResolver.stripParentheses(alg).resolveConstantExpressionValue();
            if (v instanceof String s) {
                List<String> details = new ArrayList<>();
                details.add("algorithm=" + s);
                details.addAll(hashContext(mi));
                record(SecurityKind.WEAK_HASH, mi, alg,
                        "java.security.MessageDigest.getInstance", alg, details);
            }
        } else if (DIGEST_UTILS.contains(declaring)) {
            String lower = name.toLowerCase(Locale.ROOT);
            // Maps DigestUtils names by prefix: md5Hex gives MD5, md2 gives MD2, and sha1Hex, sha
            // and shaHex give SHA-1. Names such as sha256Hex map to null and are not reported.
            String alg = lower.startsWith("md5") ? "MD5"
                    : lower.startsWith("md2") ? "MD2"
                    : lower.startsWith("sha1") || lower.equals("sha") || lower.equals("shahex") ? "SHA-1" : null;
            if (alg != null) {
                List<String> details = new ArrayList<>();
                details.add("algorithm=" + alg);
                details.addAll(hashContext(mi));
                record(SecurityKind.WEAK_HASH, mi, mi.getName(), "DigestUtils." + name,
                        null, details);
            }
        } else if (name.equals("getInstance") && declaring.endsWith(".NoOpPasswordEncoder")) {
            // A static NoOpPasswordEncoder.getInstance() is reported with algorithm NONE and the
            // same name detail that encoder constructors use.
            record(SecurityKind.WEAK_HASH, mi, mi, "NoOpPasswordEncoder.getInstance",
                    null, List.of("algorithm=NONE", "name=passwordEncoder"));
        }
    }

    /**
     * A null lookup means the created type is not a listed password encoder.
     */
    private void passwordEncoder(org.eclipse.jdt.core.dom.ClassInstanceCreation cic, String type) {
        String alg = PASSWORD_ENCODERS.get(type);
        if (alg == null) {
            return;
        }
        Expression first = cic.arguments().isEmpty() ? null : (Expression) cic.arguments().get(0);
        // The empty marker means the algorithm comes from the first constructor argument. For
        // example, new MessageDigestPasswordEncoder("MD5") gives MD5, while a missing or
        // non-constant argument gives "?".
        if (alg.isEmpty()) {
            Object v = first == null ? null : SymbolResolver.stripParentheses(first).resolveConstantExpressionValue();
            alg = v instanceof String s ? s : "?";
        }
        // Highlights the written type. The first argument, which may be null, is passed as the
        // value.
        record(SecurityKind.WEAK_HASH, cic, cic.getType(),
                JdtTypes.simple(type), first, List.of("algorithm=" + alg, "name=passwordEncoder"));
    }

    /** Context names for hash findings, bounded to 16. */
    private List<String> hashContext(MethodInvocation mi) {
        // Insertion order plus deduplication means limit keeps the first 16 distinct names in the
        // order they were found: the method, its parameters, the call's arguments, the target
        // variable, then the update and digest inputs.
        Set<String> names = new LinkedHashSet<>();
        org.eclipse.jdt.core.dom.ASTNode body = enclosingBody(mi);
        // Only a method declaration contributes its name and parameters. A call inside a lambda or
        // initializer adds neither.
        if (body instanceof org.eclipse.jdt.core.dom.MethodDeclaration md) {
            names.add("name=" + md.getName().getIdentifier());
            for (Object p : md.parameters()) {
                // The cast relies on MethodDeclaration parameters being SingleVariableDeclaration
                // nodes in the JDT AST.
                names.add("name=" + ((org.eclipse.jdt.core.dom.SingleVariableDeclaration) p).getName()
                        .getIdentifier());
            }
        }
        for (Object a : mi.arguments()) {
            identifiers((Expression) a, names);
        }
        // Adds the name of the variable that receives the digest and returns its binding, so later
        // update and digest calls on it can be followed.
        org.eclipse.jdt.core.dom.IVariableBinding digest = assignedTo(mi, names);
        if (digest != null && body != null) {
            // Scans the enclosing body for update and digest calls on that variable. Their
            // argument names are added, and the variable that receives the digest result is added
            // too.
            body.accept(new ASTVisitor(false) {
                @Override
                public boolean visit(MethodInvocation m) {
                    String n = m.getName().getIdentifier();
                    if ((n.equals("update") || n.equals("digest"))
                            && m.getExpression() != null
                            && sameVariable(m.getExpression(), digest)) {
                        for (Object a : m.arguments()) {
                            identifiers((Expression) a, names);
                        }
                        if (n.equals("digest")) {
                            assignedTo(m, names);
                        }
                    }
                    return true;
                }
            });
        }
        // Covers a chained call such as MessageDigest.getInstance("MD5").digest(bytes), where
        // there is no variable to follow.
        if (mi.getParent() instanceof MethodInvocation chained
                && chained.getExpression() == mi) {
            for (Object a : chained.arguments()) {
                identifiers((Expression) a, names);
            }
            assignedTo(chained, names);
        }
        return limit(names);
    }

    /** Walks up through wrappers to the declared/assigned name; returns the bound variable. */
    private static org.eclipse.jdt.core.dom.IVariableBinding assignedTo(Expression e, Set<String> names) {
        // Skips parentheses and casts, then names whatever receives the value: a declared
        // variable, an assigned name or field, or, for a return, the enclosing method.
        org.eclipse.jdt.core.dom.ASTNode p = e.getParent();
        while (p instanceof org.eclipse.jdt.core.dom.ParenthesizedExpression
                || p instanceof org.eclipse.jdt.core.dom.CastExpression) {
            p = p.getParent();
        }
        if (p instanceof org.eclipse.jdt.core.dom.VariableDeclarationFragment f) {
            names.add("name=" + f.getName().getIdentifier());
            org.eclipse.jdt.core.dom.IVariableBinding v = f.resolveBinding();
            return v == null ? null : v.getVariableDeclaration();
        }
        if (p instanceof org.eclipse.jdt.core.dom.Assignment a) {
            Expression lhs = SymbolResolver.stripParentheses(a.getLeftHandSide());
            if (lhs instanceof org.eclipse.jdt.core.dom.Name n
                    && n.resolveBinding() instanceof org.eclipse.jdt.core.dom.IVariableBinding v) {
                names.add("name=" + v.getName());
                return v.getVariableDeclaration();
            }
            if (lhs instanceof FieldAccess fa && fa.resolveFieldBinding() != null) {
                names.add("name=" + fa.getName().getIdentifier());
                return fa.resolveFieldBinding().getVariableDeclaration();
            }
        }
        // A returned value adds the enclosing method's name but has no variable, so the method
        // returns null.
        if (p instanceof org.eclipse.jdt.core.dom.ReturnStatement) {
            org.eclipse.jdt.core.dom.ASTNode body = enclosingBody(p);
            if (body instanceof org.eclipse.jdt.core.dom.MethodDeclaration md) {
                names.add("name=" + md.getName().getIdentifier());
            }
        }
        // A null result tells the caller there is no stored variable to follow further.
        return null;
    }

    /**
     * Adds variable names and the names of invoked methods in the expression. Type names and other
     * names are skipped, and returning false is harmless because a simple name has no children.
     */
    private static void identifiers(Expression e, Set<String> names) {
        e.accept(new ASTVisitor(false) {
            @Override
            public boolean visit(org.eclipse.jdt.core.dom.SimpleName n) {
                if (n.resolveBinding() instanceof org.eclipse.jdt.core.dom.IVariableBinding
                        || n.getParent() instanceof MethodInvocation m && m.getName() == n) {
                    names.add("name=" + n.getIdentifier());
                }
                return false;
            }
        });
    }

    /**
     * Caps a detail list at 16 entries. For example, 20 gathered names keep only the first 16, and
     * the result is immutable in both branches.
     */
    private static List<String> limit(Set<String> names) {
        List<String> out = new ArrayList<>(names);
        return out.size() > 16 ? List.copyOf(out.subList(0, 16)) : List.copyOf(out);
    }

    // ----- weak random -----

    private void weakRandom(MethodInvocation mi, IMethodBinding mb, String name) {
        // Every weak-random case needs the declaring class, so an unqualified binding ends the
        // check.
        ITypeBinding d = mb.getDeclaringClass();
        String declaring = JdtTypes.qualified(d);
        if (declaring == null) {
            return;
        }
        // Accepts instance methods declared by Random or SplittableRandom, or a subtype that isA
        // reports, and ThreadLocalRandom. The check is skipped when the receiver's static type is
        // a SecureRandom, which extends Random and inherits these same method names.
        boolean random = RANDOM_METHODS.contains(name)
                && (JdtTypes.isA(d, RANDOMS)
                        || declaring.equals("java.util.concurrent.ThreadLocalRandom"))
                && (mi.getExpression() == null || !JdtTypes.isA(
                        mi.getExpression().resolveTypeBinding(), "java.security.SecureRandom"));
        // Math.random() with no arguments is the only static match on Math.
        boolean math = name.equals("random") && declaring.equals("java.lang.Math")
                && mi.arguments().isEmpty();
        // Any random-prefixed static of the commons-lang RandomStringUtils classes.
        boolean strings = name.startsWith("random") && RANDOM_STRINGS.contains(declaring);
        if (!random && !math && !strings) {
            return;
        }
        Set<String> names = new LinkedHashSet<>();
        // Names from the receiver, such as rnd in rnd.nextInt(), become context.
        if (mi.getExpression() != null) {
            identifiers(mi.getExpression(), names);
        }
        // Collect context names up to the enclosing assignment or statement.
        org.eclipse.jdt.core.dom.ASTNode child = mi;
        // Climbs from the call up to the first statement or body declaration, gathering names that
        // say what the random value feeds.
        for (org.eclipse.jdt.core.dom.ASTNode p = mi.getParent();
                p != null && !(p instanceof org.eclipse.jdt.core.dom.Statement)
                        && !(p instanceof org.eclipse.jdt.core.dom.BodyDeclaration);
                p = p.getParent()) {
            // A declaration names the variable that receives the value.
            if (p instanceof org.eclipse.jdt.core.dom.VariableDeclarationFragment f) {
                names.add("name=" + f.getName().getIdentifier());
            } else if (p instanceof org.eclipse.jdt.core.dom.Assignment a && a.getRightHandSide() == child) {
                identifiers(a.getLeftHandSide(), names);
            } else if (p instanceof MethodInvocation m && m.arguments().contains(child)) {
                // When the value is an argument, the callee's name is added, along with any
                // sibling arguments that are constant strings.
                names.add("name=" + m.getName().getIdentifier());
                for (Object o : m.arguments()) {
                    Object c = SymbolResolver.stripParentheses((Expression) o)
                            .resolveConstantExpressionValue();
                    // Constant strings longer than 40 characters are left out of the context.
                    if (c instanceof String s && s.length() <= 40) {
                        names.add("name=" + s); // constant sibling arguments
                    }
                }
            } else if (p instanceof org.eclipse.jdt.core.dom.ClassInstanceCreation c
                    && c.arguments().contains(child)) {
                // When the value is a constructor argument, the written type text becomes a
                // context name.
                names.add("name=" + c.getType().toString());
            }
            // The first declaration or assignment names the value, so climbing stops there.
            if (p instanceof org.eclipse.jdt.core.dom.Assignment
                    || p instanceof org.eclipse.jdt.core.dom.VariableDeclarationFragment) {
                break;
            }
            // Tracks the node just left, so that the RHS and argument-containment tests on the
            // next ancestor refer to the right child.
            child = p;
        }
        // Name of the enclosing method, found through the return statement when there is one.
        org.eclipse.jdt.core.dom.ASTNode p = mi.getParent();
        // Looks for the nearest return or body declaration. The method name is added only when the
        // enclosing body found is a method declaration, so a call inside a lambda adds no method
        // name.
        while (p != null) {
            if (p instanceof org.eclipse.jdt.core.dom.ReturnStatement
                    || p instanceof org.eclipse.jdt.core.dom.BodyDeclaration) {
                org.eclipse.jdt.core.dom.ASTNode body = enclosingBody(
                        p instanceof org.eclipse.jdt.core.dom.BodyDeclaration ? mi : p);
                if (body instanceof org.eclipse.jdt.core.dom.MethodDeclaration md) {
                    names.add("name=" + md.getName().getIdentifier());
                }
                break;
            }
            p = p.getParent();
        }
        // Math.random keeps its fully qualified label. Other APIs use the simple declaring name,
        // such as Random.nextInt or RandomStringUtils.randomAlphanumeric.
        String api = math ? "java.lang.Math.random"
                : JdtTypes.simple(declaring) + "." + name;
        // The call is both anchor and highlight, and no value is passed.
        record(SecurityKind.WEAK_RANDOM, mi, mi, api, null, limit(names));
    }

    // ----- credentials -----

    private void credentialValue(org.eclipse.jdt.core.dom.ASTNode node, String name,
                                 Expression value, String how) {
        // Declarations or assignments whose target name looks like a secret, and whose value is a
        // non-blank literal, become credential facts. The how argument gives their origin label:
        // field, variable or assignment.
        if (!secretName(name)) {
            return;
        }
        // Only literal text qualifies, so a value computed or read from elsewhere is never
        // reported here.
        Expression literal = literal(value);
        if (literal != null) {
            record(SecurityKind.CREDENTIAL, node, literal, how, literal,
                    List.of("name=" + name));
        }
    }

    /**
     * Returns the literal itself for a non-blank string literal or text block, after unwrapping
     * parentheses and a "literal".toCharArray() call. For example, "changeme".toCharArray()
     * returns the "changeme" node. Blank literals, concatenations and named constants return null.
     */
    private static Expression literal(Expression e) {
        if (e == null) {
            return null;
        }
        Expression x = SymbolResolver.stripParentheses(e);
        if (x instanceof MethodInvocation m && (m.getName().getIdentifier().equals("toCharArray")
                && m.arguments().isEmpty() && m.getExpression() != null)) {
            x = SymbolResolver.stripParentheses(m.getExpression());
        }
        if (x instanceof org.eclipse.jdt.core.dom.StringLiteral s && !s.getLiteralValue().isBlank()
                || x instanceof org.eclipse.jdt.core.dom.TextBlock t && !t.getLiteralValue().isBlank()) {
            return x;
        }
        return null;
    }

    /**
     * Matches fixed credential positions in known APIs, secret-named one-argument setters, and put
     * or setProperty with a secret-named constant key. The matched argument is reported only when
     * it is a non-blank literal.
     */
    private void credentialCall(MethodInvocation mi, IMethodBinding mb, String name) {
        List<?> args = mi.arguments();
        String declaring = JdtTypes.qualified(mb.getDeclaringClass());
        int index = -1;
        String how = null;
        // DriverManager.getConnection(url, user, password) takes the password from the third
        // argument.
        if (name.equals("getConnection") && args.size() == 3
                && "java.sql.DriverManager".equals(declaring)) {
            index = 2;
            how = "DriverManager.getConnection";
        } else if ((name.equals("load") || name.equals("getKey") || name.equals("store"))
                && args.size() == 2 && "java.security.KeyStore".equals(declaring)) {
            // For the two-argument KeyStore methods listed, the password is the second argument.
            index = 1;
            how = "KeyStore." + name;
        } else if (name.equals("init") && args.size() == 2
                && "javax.net.ssl.KeyManagerFactory".equals(declaring)) {
            // KeyManagerFactory.init(keyStore, password) takes the password from the second
            // argument.
            index = 1;
            how = "KeyManagerFactory.init";
        } else if (args.size() == 1 && name.startsWith("set") && secretName(name.substring(3))) {
            // A one-argument setter with a secret-named suffix, such as setPassword("x"), reports
            // its only argument.
            index = 0;
            how = name;
        } else if (args.size() == 2 && (name.equals("put") || name.equals("setProperty"))
                && mi.getExpression() != null) {
            // put/setProperty with a secret-named constant key.
            String key = TaintAnalysis.constantString(args, 0);
            if (key != null && secretName(key)) {
                Expression literal = literal((Expression) args.get(1));
                if (literal != null) {
                    record(SecurityKind.CREDENTIAL, mi, literal, name, literal,
                            List.of("name=" + key));
                }
            }
            // This branch records on its own, so it returns before the shared index path below.
            return;
        } else {
            return;
        }
        // Shared path for the positional matches; index and how are always set when control
        // reaches here.
        Expression literal = literal((Expression) args.get(index));
        if (literal != null) {
            record(SecurityKind.CREDENTIAL, mi, literal, how, literal,
                    List.of("name=" + (how.startsWith("set") ? how.substring(3) : "password")));
        }
    }

    /**
     * For these constructors, the second argument is the password, as in new
     * UsernamePasswordCredentials("user", "pw").
     */
    private void credentialCreation(org.eclipse.jdt.core.dom.ClassInstanceCreation cic, String type) {
        String simple = JdtTypes.simple(type);
        if ((simple.equals("PasswordAuthentication") || simple.equals("UsernamePasswordCredentials")
                || simple.equals("UsernamePasswordToken")) && cic.arguments().size() >= 2) {
            Expression literal = literal((Expression) cic.arguments().get(1));
            if (literal != null) {
                record(SecurityKind.CREDENTIAL, cic, literal, "new " + simple, literal,
                        List.of("name=password"));
            }
        }
    }

    // ----- trust callbacks -----

    private void trustManager(org.eclipse.jdt.core.dom.MethodDeclaration md) {
        // Only implemented methods with these names are considered; abstract or interface
        // declarations have no body.
        String name = md.getName().getIdentifier();
        if (md.getBody() == null
                || !(name.equals("checkServerTrusted") || name.equals("verify") || name.equals("isTrusted"))) {
            return;
        }
        // The owner comes from the method binding, so anonymous classes are covered as well as
        // named ones.
        IMethodBinding mb = md.resolveBinding();
        ITypeBinding owner = mb == null ? null : mb.getDeclaringClass();
        if (owner == null) {
            return;
        }
        // checkServerTrusted with at least two parameters on a TrustManager type is reported when
        // acceptsAll finds no check in its body.
        if (name.equals("checkServerTrusted") && md.parameters().size() >= 2
                && JdtTypes.isA(owner, TRUST_MANAGERS)) {
            if (acceptsAll(md.getBody())) {
                record(SecurityKind.TRUST_ALL, md, md.getName(),
                        "X509TrustManager.checkServerTrusted", null, List.of("EMPTY_CHECK"));
            }
        } else if ((name.equals("verify") && md.parameters().size() == 2
                && JdtTypes.isA(owner, HOSTNAME_VERIFIERS))
                || (name.equals("isTrusted") && md.parameters().size() == 2
                        && JdtTypes.isA(owner, TRUST_STRATEGIES))) {
            // verify and isTrusted must reduce to a constant return true, as judged by
            // returnsTrue.
            if (returnsTrue(md.getBody())) {
                record(SecurityKind.TRUST_ALL, md, md.getName(),
                        JdtTypes.isA(owner, HOSTNAME_VERIFIERS) ? "HostnameVerifier.verify" : "TrustStrategy.isTrusted",
                        null, List.of("RETURNS_TRUE"));
            }
        }
    }

    /**
     * Handles lambdas that implement a hostname verifier or trust strategy. An expression body
     * must be the literal true; a block body is judged by returnsTrue.
     */
    private void trustLambda(org.eclipse.jdt.core.dom.LambdaExpression l) {
        // The functional interface is the declaring class of the lambda's method.
        IMethodBinding mb = l.resolveMethodBinding();
        ITypeBinding fi = mb == null ? null : mb.getDeclaringClass();
        if (fi == null || !(JdtTypes.isA(fi, HOSTNAME_VERIFIERS) || JdtTypes.isA(fi, TRUST_STRATEGIES))) {
            return;
        }
        // An expression body other than a boolean literal, such as (h, s) -> h.equals(x), never
        // counts as accepting all.
        boolean accepts = l.getBody() instanceof org.eclipse.jdt.core.dom.BooleanLiteral b
                ? b.booleanValue()
                : l.getBody() instanceof org.eclipse.jdt.core.dom.Block block && returnsTrue(block);
        if (accepts) {
            record(SecurityKind.TRUST_ALL, l, l,
                    JdtTypes.isA(fi, HOSTNAME_VERIFIERS) ? "HostnameVerifier (lambda)" : "TrustStrategy (lambda)",
                    null, List.of("RETURNS_TRUE"));
        }
    }

    /**
     * Records a trust-all fact whose detail is the given form name, with node as both anchor and
     * highlight.
     */
    private void trustAll(org.eclipse.jdt.core.dom.ASTNode node, String api, String form) {
        record(SecurityKind.TRUST_ALL, node, node, api, null, List.of(form));
    }

    /**
     * The declaring class is taken from a variable binding only. Any other binding leaves it null,
     * which rules out the INSTANCE case.
     */
    private void allowAllField(org.eclipse.jdt.core.dom.ASTNode node, String name, Object binding) {
        String declaring = binding instanceof org.eclipse.jdt.core.dom.IVariableBinding v
                && v.getDeclaringClass() != null
                ? JdtTypes.qualified(v.getDeclaringClass()) : null;
        // ALLOW_ALL_HOSTNAME_VERIFIER qualifies from any class, while INSTANCE qualifies only on
        // an allow-all type. In both cases the binding must resolve to a field.
        if ((ALLOW_ALL_FIELDS.contains(name)
                        || (name.equals("INSTANCE") && declaring != null
                                && ALLOW_ALL_TYPES.contains(declaring)))
                && binding instanceof org.eclipse.jdt.core.dom.IVariableBinding v && v.isField()) {
            trustAll(node, JdtTypes.simple(JdtTypes.loose(v.getDeclaringClass())) + "." + name,
                    "ALLOW_ALL_CONSTANT");
        }
    }

    /** Trust-manager/strategy methods that carry no check at all. */
    private static boolean acceptsAll(org.eclipse.jdt.core.dom.Block body) {
        // Any throw, any object creation, or any call outside HARMLESS_CALLS counts as a check. An
        // empty body, or one that only logs, returns true.
        boolean[] checks = {false};
        body.accept(new ASTVisitor(false) {
            @Override public boolean visit(org.eclipse.jdt.core.dom.ThrowStatement t) {
                checks[0] = true; return false;
            }

            @Override public boolean visit(MethodInvocation m) {
                if (!HARMLESS_CALLS.contains(m.getName().getIdentifier())) {
                    checks[0] = true;
                }
                // Once a check is found the visitor stops descending, because the answer cannot
                // change.
                return !checks[0];
            }

            @Override public boolean visit(org.eclipse.jdt.core.dom.ClassInstanceCreation c) {
                checks[0] = true; return false;
            }
        });
        return !checks[0];
    }

    /** Hostname verifiers / trust strategies reduced to a single constant-true answer. */
    private static boolean returnsTrue(org.eclipse.jdt.core.dom.Block body) {
        // The last statement must return the literal true, possibly in parentheses. For example, {
        // log.debug(h); return true; } passes, while { return h.equals(x); } fails.
        List<?> statements = body.statements();
        if (statements.isEmpty() || !(statements.get(statements.size() - 1)
                instanceof org.eclipse.jdt.core.dom.ReturnStatement r)
                || !(SymbolResolver.stripParentheses(r.getExpression())
                        instanceof org.eclipse.jdt.core.dom.BooleanLiteral b
                        && b.booleanValue())) {
            return false;
        }
        // Every earlier statement must be a bare call to a harmless name. Any other statement,
        // such as an if or a declaration, rejects the body.
        for (int i = 0; i < statements.size() - 1; i++) {
            if (!(statements.get(i) instanceof org.eclipse.jdt.core.dom.ExpressionStatement es)
                    || !(es.getExpression() instanceof MethodInvocation m)
                    || !HARMLESS_CALLS.contains(m.getName().getIdentifier())) {
                return false;
            }
        }
        return true;
    }

    // ----- cookies -----

    private void cookie(org.eclipse.jdt.core.dom.ClassInstanceCreation cic, String type) {
        // The first constructor argument, the cookie's name, is the reported value.
        org.eclipse.jdt.core.dom.ASTNode p = cic.getParent();
        Expression name = cic.arguments().isEmpty() ? null : (Expression) cic.arguments().get(0);
        // A cookie passed straight into addCookie can have had no flag setters called on it, so
        // both Secure and HttpOnly are reported as missing.
        if (p instanceof MethodInvocation m && m.getName().getIdentifier().equals("addCookie")) {
            record(SecurityKind.COOKIE, cic, cic, "new " + JdtTypes.simple(type), name,
                    List.of("Secure", "HttpOnly"));
            return;
        }
        // Otherwise the cookie must be stored in a variable, either by declaration or by
        // assignment to a target that TaintAnalysis.local resolves.
        org.eclipse.jdt.core.dom.IVariableBinding v = p instanceof org.eclipse.jdt.core.dom.VariableDeclarationFragment f
                ? f.resolveBinding()
                : p instanceof org.eclipse.jdt.core.dom.Assignment a && a.getRightHandSide() == cic
                        && TaintAnalysis.local(a.getLeftHandSide()) != null
                        ? TaintAnalysis.local(a.getLeftHandSide()) : null;
        org.eclipse.jdt.core.dom.ASTNode body = enclosingBody(cic);
        // Field-held cookies, unresolved variables, and creations outside any body are not
        // followed and produce no fact.
        if (v == null || v.isField() || body == null) {
            return;
        }
        org.eclipse.jdt.core.dom.IVariableBinding cookie = v.getVariableDeclaration();
        boolean[] flags = new boolean[4]; // secure, httpOnly, maxAge0, added
        // Scans the whole enclosing body in one pass, so setter calls before or after the
        // addCookie call count equally.
        body.accept(new ASTVisitor(false) {
            @Override public boolean visit(MethodInvocation m) {
                String n = m.getName().getIdentifier();
                if (m.getExpression() != null && sameVariable(m.getExpression(), cookie)
                        && m.arguments().size() == 1) {
                    Expression a = SymbolResolver.stripParentheses((Expression) m.arguments().get(0));
                    boolean literalFalse = a instanceof org.eclipse.jdt.core.dom.BooleanLiteral b
                            && !b.booleanValue();
                    // Any argument other than the literal false counts as set, so
                    // setSecure(isProd) counts as Secure.
                    if (n.equals("setSecure") && !literalFalse) {
                        flags[0] = true;
                    } else if (n.equals("setHttpOnly") && !literalFalse) {
                        flags[1] = true;
                    } else if (n.equals("setMaxAge") && Integer.valueOf(0).equals(a.resolveConstantExpressionValue())) {
                        flags[2] = true;
                    }
                }
                // Marks the cookie as sent when it is the single argument to any call named
                // addCookie in the body.
                if (n.equals("addCookie") && m.arguments().size() == 1
                        && sameVariable((Expression) m.arguments().get(0), cookie)) {
                    flags[3] = true;
                }
                return true;
            }
        });
        List<String> missing = new ArrayList<>();
        if (!flags[0]) {
            missing.add("Secure");
        }
        if (!flags[1]) {
            missing.add("HttpOnly");
        }
        // Reported only when a flag is missing, the cookie is not a deletion cookie, and it is
        // added to a response in this body.
        if (!missing.isEmpty() && !flags[2] && flags[3]) {
            record(SecurityKind.COOKIE, cic, cic, "new " + JdtTypes.simple(type), name, missing);
        }
    }

    // Spring's ResponseCookie builder chain ending in build(): reports the flags the
    // chain left unset, unless maxAge(0) deletes the cookie or no from(name) is seen.
    private void springCookie(MethodInvocation mi, IMethodBinding mb, String name) {
        // Matches build() on a class whose qualified name starts with the ResponseCookie prefix,
        // which also covers its nested builder types.
        String declaring = JdtTypes.qualified(mb.getDeclaringClass());
        if (!name.equals("build") || declaring == null
                || !declaring.startsWith("org.springframework.http.ResponseCookie")) {
            return;
        }
        boolean secure = false;
        boolean httpOnly = false;
        boolean deleted = false;
        Expression nameArg = null;
        // Walks the receiver chain back from build. For ResponseCookie.from("id",
        // v).secure(true).build(), it visits secure and then from, and stops at ResponseCookie,
        // which is a name and not a call.
        for (Expression e = mi.getExpression(); e instanceof MethodInvocation m;
                e = m.getExpression()) {
            String n = m.getName().getIdentifier();
            // Only a single argument is inspected for the false literal and the zero max age. from
            // has two arguments, so a stays null for it.
            Expression a = m.arguments().size() == 1
                    ? SymbolResolver.stripParentheses((Expression) m.arguments().get(0)) : null;
            boolean literalFalse = a instanceof org.eclipse.jdt.core.dom.BooleanLiteral b
                    && !b.booleanValue();
            secure |= n.equals("secure") && !literalFalse;
            httpOnly |= n.equals("httpOnly") && !literalFalse;
            deleted |= n.equals("maxAge") && a != null
                    && Integer.valueOf(0).equals(a.resolveConstantExpressionValue());
            // from sits at the start of the chain and is visited last. Its first argument, the
            // cookie name, becomes the reported value.
            if (n.equals("from") && !m.arguments().isEmpty()) {
                nameArg = (Expression) m.arguments().get(0);
            }
        }
        List<String> missing = new ArrayList<>();
        if (!secure) {
            missing.add("Secure");
        }
        if (!httpOnly) {
            missing.add("HttpOnly");
        }
        // A chain without a from call gives no name and is not reported.
        if (!missing.isEmpty() && !deleted && nameArg != null) {
            record(SecurityKind.COOKIE, mi, mi, "ResponseCookie", nameArg, missing);
        }
    }

    // Set-Cookie response headers: the flags are read from the string literals in
    // the header value; a max-age=0 deletion cookie is not reported.
    private void cookieHeader(MethodInvocation mi, IMethodBinding mb, String name) {
        // Requires a two-argument addHeader or setHeader on a type that isA matches against
        // SecurityModels.RESPONSES, with a first argument whose constant string equals set-cookie
        // in any case.
        if ((!name.equals("addHeader") && !name.equals("setHeader"))
                || mi.arguments().size() != 2
                || !JdtTypes.isA(mb.getDeclaringClass(), SecurityModels.RESPONSES)
                || !"set-cookie".equalsIgnoreCase(TaintAnalysis.constantString(mi.arguments(), 0))) {
            return;
        }
        Expression value = (Expression) mi.arguments().get(1);
        // Joins every string literal piece in the value with spaces. Variables and other calls add
        // nothing.
        final StringBuilder constant = new StringBuilder();
        value.accept(new ASTVisitor(false) {
            @Override public boolean visit(org.eclipse.jdt.core.dom.StringLiteral s) {
                constant.append(s.getLiteralValue()).append(' ');
                return false;
            }
        });
        if (constant.length() == 0) {
            return; // no literal text to inspect
        }
        // Lower-cased substring tests. For "id=" + v + "; Path=/; Secure", secure is found and
        // httponly is reported missing.
        String c = constant.toString().toLowerCase(Locale.ROOT);
        if (c.contains("max-age=0")) {
            return; // deletion cookie
        }
        List<String> missing = new ArrayList<>();
        if (!c.contains("secure")) {
            missing.add("Secure");
        }
        if (!c.contains("httponly")) {
            missing.add("HttpOnly");
        }
        if (!missing.isEmpty()) {
            record(SecurityKind.COOKIE, mi, value, "Set-Cookie header", value, missing);
        }
    }

    // ----- sensitive logging -----

    private void sensitiveLog(MethodInvocation mi, IMethodBinding mb, String name) {
        // A log call counts only when its method is declared by one of LOGGERS. A console call
        // needs a receiver whose source text is exactly System.out or System.err.
        boolean logger = LOG_METHODS.contains(name) && JdtTypes.declaredBy(mb, LOGGERS);
        boolean console = PRINT_METHODS.contains(name) && mi.getExpression() != null
                && (mi.getExpression().toString().equals("System.out")
                        || mi.getExpression().toString().equals("System.err"));
        if ((!logger && !console) || mi.arguments().isEmpty()) {
            return;
        }
        // Arguments are checked in order, and the first one that mentions a secret produces the
        // only fact for this call.
        for (Object o : mi.arguments()) {
            Expression arg = (Expression) o;
            List<String> parts = new ArrayList<>();
            secrets(arg, parts);
            if (!parts.isEmpty()) {
                record(SecurityKind.SENSITIVE_LOG, mi, arg,
                        console ? mi.getExpression() + "." + name
                                : JdtTypes.simple(JdtTypes.loose(mb.getDeclaringClass())) + "." + name,
                        arg, parts);
                return;
            }
        }
    }

    /** Secret-named getters and variables in a log argument, followed through `+`
     * concatenation and both arms of conditionals. */
    private void secrets(Expression e, List<String> parts) {
        // The visitor prunes any subtree that cannot carry secret text. It enters calls only when
        // they may return text, infix expressions only for +, and conditionals only through their
        // arms.
        e.accept(new ASTVisitor(false) {
            @Override public boolean visit(MethodInvocation m) {
                // Calls returning primitives or inert types carry no secret text.
                org.eclipse.jdt.core.dom.ITypeBinding t = m.resolveTypeBinding();
                // Calls returning primitives or types that JdtTypes.inert accepts are pruned, so
                // password.length() adds nothing.
                if (t != null && (t.isPrimitive() || JdtTypes.inert(t))) {
                    return false;
                }
                String n = m.getName().getIdentifier();
                // A zero-argument getter with a secret-named suffix and a textual return type,
                // such as getPassword(), is reported as a whole without descending into its
                // receiver.
                if (m.arguments().isEmpty() && n.startsWith("get") && n.length() > 3
                        && secretName(n.substring(3))
                        && SecurityModels.textual(t)) {
                    parts.add(sx.text(m));
                    return false;
                }
                // Other calls are entered, so a secret passed as an argument, as in
                // String.valueOf(token), is still found.
                return true;
            }
            // Only string concatenation carries values through an infix expression.
            @Override public boolean visit(org.eclipse.jdt.core.dom.InfixExpression ie) {
                org.eclipse.jdt.core.dom.InfixExpression.Operator op = ie.getOperator();
                // Only + is entered, so a comparison such as password == null adds nothing.
                return op == org.eclipse.jdt.core.dom.InfixExpression.Operator.PLUS;
            }
            // Branches carry the value; only the condition is noise — walk the
            // arms, skip the guard.
            @Override public boolean visit(org.eclipse.jdt.core.dom.ConditionalExpression c) {
                // Both arms are visited with this same visitor, and returning false keeps the
                // condition from being visited at all.
                c.getThenExpression().accept(this);
                c.getElseExpression().accept(this);
                return false;
            }
            @Override public boolean visit(org.eclipse.jdt.core.dom.SimpleName n) {
                // The variable must have a secret-looking name, no compile-time constant value and
                // a textual type. The simple name must not be a method's name.
                if (n.resolveBinding() instanceof org.eclipse.jdt.core.dom.IVariableBinding v
                        && secretName(v.getName())
                        && v.getConstantValue() == null // constants are not secrets
                        && SecurityModels.textual(v.getType())
                        && !(n.getParent() instanceof MethodInvocation m && m.getName() == n)) {
                    // When the name is the last part of a qualified name or field access, the
                    // whole expression's text is reported, such as config.password rather than
                    // just password.
                    parts.add(sx.text(n.getParent() instanceof org.eclipse.jdt.core.dom.QualifiedName q
                            && q.getName() == n ? q
                            : n.getParent() instanceof FieldAccess fa && fa.getName() == n ? fa : n));
                }
                // Returning false is harmless because simple names have no children.
                return false;
            }
            // Deferred bodies execute elsewhere — not this argument expression.
            @Override public boolean visit(org.eclipse.jdt.core.dom.LambdaExpression l) {
                return false;
            }
            @Override public boolean visit(
                    org.eclipse.jdt.core.dom.AnonymousClassDeclaration a) {
                return false;
            }
        });
    }

    // ----- MyBatis ${} -----

    private void mybatis(org.eclipse.jdt.core.dom.MethodDeclaration md) {
        // Each annotation on the method is checked separately, and one method can produce several
        // facts.
        for (Object m : md.modifiers()) {
            if (!(m instanceof org.eclipse.jdt.core.dom.Annotation a)
                    || !MYBATIS_ANNOTATIONS.contains(SecurityModels.simpleName(a))) {
                continue;
            }
            // Only MyBatis annotations count; unresolved ones are kept.
            if (a.resolveAnnotationBinding() != null) {
                // A resolved annotation from a package other than the MyBatis annotations package
                // is skipped.
                String type = JdtTypes.qualified(a.resolveAnnotationBinding().getAnnotationType());
                if (type != null && !type.startsWith("org.apache.ibatis.annotations.")) {
                    continue;
                }
            }
            // A single-member annotation gives its value directly. A normal annotation takes the
            // value pair, and a marker annotation gives null and is skipped.
            Expression value = a instanceof org.eclipse.jdt.core.dom.SingleMemberAnnotation s
                    ? s.getValue() : null;
            if (a instanceof org.eclipse.jdt.core.dom.NormalAnnotation n) {
                for (Object o : n.values()) {
                    org.eclipse.jdt.core.dom.MemberValuePair pair = (org.eclipse.jdt.core.dom.MemberValuePair) o;
                    if (pair.getName().getIdentifier().equals("value")) {
                        value = pair.getValue();
                    }
                }
            }
            if (value == null) {
                continue;
            }
            StringBuilder sql = new StringBuilder();
            List<Expression> parts = new ArrayList<>();
            // The array form, such as @Select({"select *", "from t"}), is split into its elements.
            if (value instanceof org.eclipse.jdt.core.dom.ArrayInitializer ai) {
                for (Object o : ai.expressions()) {
                    parts.add((Expression) o);
                }
            } else {
                parts.add(value);
            }
            // An empty array initializer has no SQL to inspect.
            if (parts.isEmpty()) {
                continue;
            }
            for (Expression p : parts) {
                // Only constant string parts are joined, each followed by a newline; non-constant
                // parts are left out.
                Object c = p.resolveConstantExpressionValue();
                if (c instanceof String s) {
                    sql.append(s).append('\n');
                }
            }
            // Collects every distinct ${...} token in order of appearance. For example, "select *
            // from t order by ${col}" yields ${col}.
            Matcher dollar = DOLLAR.matcher(sql);
            Set<String> found = new LinkedHashSet<>();
            while (dollar.find()) {
                found.add(dollar.group());
            }
            if (!found.isEmpty()) {
                // The whole annotation is the anchor, the annotation value is the highlight, and
                // the first part is passed as the value.
                record(SecurityKind.MYBATIS_SUBSTITUTION, a, value,
                        "@" + SecurityModels.simpleName(a), parts.get(0), List.copyOf(found));
            }
        }
    }

}
