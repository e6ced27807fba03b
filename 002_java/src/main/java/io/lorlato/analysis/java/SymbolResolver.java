/*
 * Turns expressions that may read a value into SymbolRead facts, giving each read an identity
 * string, a RefKind, a receiver kind, a declaration key and an AnalysisQuality. resolve unwraps
 * parentheses and then dispatches on the node shape. Simple names, qualified names, field accesses
 * and super field accesses take a binding path when bindings are on and a binding is found, and
 * otherwise fall back to syntax searches through enclosing local scopes and type bodies. An
 * instance field's identity joins the receiver's identity and the field key with a slash, and an
 * unproven receiver yields a null identity plus a reason. Nodes that are not reads return null,
 * and reads that cannot be proven return an UNAVAILABLE fact built by unavailable.
 */
package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.ReceiverKind;
import io.lorlato.analysis.java.facts.RefKind;
import io.lorlato.analysis.java.facts.SymbolRead;
import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.SourceRange;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.CharacterLiteral;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.LabeledStatement;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.SuperFieldAccess;
import org.eclipse.jdt.core.dom.TextBlock;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * Resolves value-reading Name/FieldAccess nodes to {@link SymbolRead}s —
 * local/parameter variables, fields and static fields, including the receiver
 * classification.
 */
final class SymbolResolver {

    /**
     * Used only to map a variable binding back to its declaring node in this unit.
     */
    private final CompilationUnit cu;
    /**
     * When false, no binding resolution is attempted and every fact comes from the syntax
     * fallbacks. When true, a missing binding makes the read UNAVAILABLE. The exception is a
     * simple name that the scope search matches to a local declaration.
     */
    private final boolean bindings;
    /**
     * Converts node offsets into the SourceRange stored in each fact.
     */
    private final LineIndex lines;
    /**
     * Names a type declaration or anonymous class node; used as the type identity in keys when no
     * type binding is available.
     */
    private final Function<ASTNode, String> typeNameOf;
    private final Function<ASTNode, String> memberSignatureOf;
    /**
     * For a use node, maps each name to the start offsets of its same-named declarations;
     * localDeclarationKey turns a declaration's position in that list into an ordinal.
     */
    private final Function<ASTNode, Map<String, List<Integer>>> declarationOffsetsOf;

    /**
     * Only stores its collaborators; no resolution happens until resolve is called.
     */
    SymbolResolver(CompilationUnit cu, boolean bindings, LineIndex lines,
                   Function<ASTNode, String> typeNameOf,
                   Function<ASTNode, String> memberSignatureOf,
                   Function<ASTNode, Map<String, List<Integer>>> declarationOffsetsOf) {
        this.cu = cu;
        this.bindings = bindings;
        this.lines = lines;
        this.typeNameOf = typeNameOf;
        this.memberSignatureOf = memberSignatureOf;
        this.declarationOffsetsOf = declarationOffsetsOf;
    }

    /**
     * Unwraps any depth of parentheses, e.g. ((a)) becomes a; other expressions are returned
     * unchanged.
     */
    static Expression stripParentheses(Expression e) {
        Expression x = e;
        while (x instanceof ParenthesizedExpression p) x = p.getExpression();
        return x;
    }

    /**
     * The four node shapes that resolve can turn into a read; unlike resolve it does not unwrap
     * parentheses, so (a) gives false.
     */
    static boolean isReadShape(Expression x) {
        return x instanceof SimpleName || x instanceof QualifiedName
                || x instanceof FieldAccess || x instanceof SuperFieldAccess;
    }

    /**
     * Resolve a potential value read, or return null when the node must not be
     * recorded (declaration names, type positions, labels, method names, ...).
     */
    SymbolRead resolve(Expression expression, ASTNode container) {
        // Parentheses are removed first so (x) resolves exactly like x.
        Expression x = stripParentheses(expression);
        if (x instanceof SimpleName n) return resolveSimpleName(n, container);
        // Covers explicit receivers such as this.count or (obj).count; the display joins the
        // compacted receiver text and the field name.
        if (x instanceof FieldAccess fa) {
            IVariableBinding vb = bindings ? fa.resolveFieldBinding() : null;
            Receiver r = receiverOf(fa.getExpression(), container);
            String display = displayOfReceiver(fa.getExpression(), r) + "." + fa.getName().getIdentifier();
            // A found binding takes the binding path with the classified receiver.
            if (vb != null) return fieldRead(vb, r, display, fa.getName().getIdentifier(), x);
            // Without a binding, syntaxField returns UNAVAILABLE if bindings were on, and
            // otherwise looks the field up starting at the type that encloses the access.
            return syntaxField(fa.getName().getIdentifier(), r, display, x, enclosingTypeNode(x));
        }
        if (x instanceof SuperFieldAccess sfa) {
            IVariableBinding vb = bindings ? sfa.resolveFieldBinding() : null;
            String typeKey = enclosingTypeKey(x);
            // super.f gets a SUPER receiver keyed to the enclosing type body, so super reads of
            // one instance field inside that body share an identity.
            Receiver r = new Receiver(ReceiverKind.SUPER, "this:" + typeKey,
                    vb == null ? AnalysisQuality.SYNTAX_ONLY : AnalysisQuality.RESOLVED);
            String display = "super." + sfa.getName().getIdentifier();
            if (vb != null) return fieldRead(vb, r, display, sfa.getName().getIdentifier(), x);
            // No syntax fallback is tried for super fields; without a binding the read is
            // UNAVAILABLE.
            return unavailable(display, sfa.getName().getIdentifier(), x, "super field without bindings");
        }
        if (x instanceof QualifiedName qn) return resolveQualifiedName(qn, container);
        // Any other expression shape is not a value read here.
        return null;
    }

    // ---------- names ----------

    private SymbolRead resolveSimpleName(SimpleName n, ASTNode container) {
        // Binding path for a simple name: fields get a STATIC or IMPLICIT_THIS receiver, and other
        // variables become local or parameter reads.
        IBinding b = bindings ? n.resolveBinding() : null;
        if (b instanceof IVariableBinding vb) {
            if (vb.isField()) {
                if (vb.getDeclaringClass() == null)
                    return unavailable(n.getIdentifier(), n.getIdentifier(), n, "field without declaring class");
                Receiver r;
                // A static field needs no receiver identity; an unqualified instance field is
                // keyed to the innermost enclosing type that can own it, as chosen by
                // implicitThisKey.
                if (Modifier.isStatic(vb.getModifiers()))
                    r = new Receiver(ReceiverKind.STATIC, null, AnalysisQuality.RESOLVED);
                else
                    r = new Receiver(ReceiverKind.IMPLICIT_THIS,
                            "this:" + implicitThisKey(n, vb), AnalysisQuality.RESOLVED);
                return fieldRead(vb, r, n.getIdentifier(), n.getIdentifier(), n);
            }
            return variableRead(vb, n);
        }
        // A resolved non-variable binding means the name is a type, method or package, which is
        // not a value read.
        if (b != null) return null; // type/method/package
        // null binding: with bindings requested this is an unresolved name;
        // without bindings, decide locally.
        if (bindings && n.resolveTypeBinding() != null) return null; // type name
        // Reached when bindings are off, or when they are on but neither a binding nor a type
        // binding was found.
        return syntaxSimpleName(n, container);
    }

    private SymbolRead resolveQualifiedName(QualifiedName qn, ASTNode container) {
        // The display is the whole name with whitespace removed, e.g. a.b.c, and the field name is
        // its last segment, c.
        IBinding b = bindings ? qn.resolveBinding() : null;
        String fieldName = qn.getName().getIdentifier();
        String display = compact(qn.getFullyQualifiedName());
        if (b instanceof IVariableBinding vb && vb.isField()) {
            if (vb.getDeclaringClass() == null)
                return unavailable(display, fieldName, qn, "array length or synthetic field");
            // A qualifier that resolves to a type, as in Config.LIMIT, or a static field makes the
            // receiver STATIC; otherwise the qualifier is classified like any explicit receiver.
            IBinding qb = qn.getQualifier().resolveBinding();
            Receiver r;
            if (qb instanceof ITypeBinding || Modifier.isStatic(vb.getModifiers()))
                r = new Receiver(ReceiverKind.STATIC, null, AnalysisQuality.RESOLVED);
            else r = receiverOf(qn.getQualifier(), container);
            return fieldRead(vb, r, display, fieldName, qn);
        }
        if (b != null) return null; // package / type / method
        // With bindings on, a qualified name that resolved to nothing is not guessed
        // syntactically.
        if (bindings) // real bindings after resolve failure -> unprovable reference
            return unavailable(display, fieldName, qn, "qualified name could not be resolved");
        // Without bindings, receiverOf proves only a simple-name qualifier that is a visible local
        // never assigned in the container; a longer qualifier, such as a.b in a.b.c, stays
        // UNPROVEN.
        Receiver r = receiverOf(qn.getQualifier(), container);
        // For p.x with a stable local p declared at offset 120, the result identity is
        // syntax-var:120/syntax-field:?.x, because no type node is passed and a local's type is
        // unknown syntactically.
        if (r.kind == ReceiverKind.UNPROVEN)
            return unavailable(display, fieldName, qn, "receiver of qualified name unknown without bindings");
        // Syntax fallback: a qualified name whose qualifier is a proven receiver
        // is read as a field of that receiver.
        return syntaxField(fieldName, r, display, qn, null);
    }

    // ---------- facts ----------

    private SymbolRead variableRead(IVariableBinding vb, SimpleName n) {
        // The identity uses the key of the binding's variable declaration, not the use's binding,
        // so reads of one local or parameter share it.
        IVariableBinding decl = vb.getVariableDeclaration();
        // RECOVERED marks a binding that the compiler recovered from errors; any other binding
        // counts as RESOLVED.
        AnalysisQuality q = vb.isRecovered() ? AnalysisQuality.RECOVERED : AnalysisQuality.RESOLVED;
        RefKind kind = vb.isParameter() ? RefKind.PARAMETER : RefKind.LOCAL_VARIABLE;
        String identity = "var:" + BindingKeys.stable(decl.getKey());
        // findDeclaringNode gives null when the declaration is not in this unit;
        // localDeclarationKey then falls back to the prefixed bare name.
        ASTNode declNode = cu.findDeclaringNode(decl);
        String declKey = localDeclarationKey(kind, n.getIdentifier(), declNode, n);
        // Locals and parameters have no receiver; the constant flag is set when the binding
        // reports a compile-time constant value.
        return new SymbolRead(identity, n.getIdentifier(), n.getIdentifier(),
                kind, ReceiverKind.NONE, null, q, vb.getConstantValue() != null,
                typeName(vb.getType()), declKey, range(n), null);
    }

    /**
     * Quality is AnalysisQuality.worst of the binding's quality and the receiver's quality.
     */
    private SymbolRead fieldRead(IVariableBinding vb, Receiver r, String display, String name, ASTNode node) {
        // Repeated here because the FieldAccess and SuperFieldAccess paths call this method
        // without testing the declaring class first.
        if (vb.getDeclaringClass() == null)
            return unavailable(display, name, node, "array length or synthetic field");
        IVariableBinding decl = vb.getVariableDeclaration();
        boolean isStatic = Modifier.isStatic(vb.getModifiers());
        RefKind kind = isStatic ? RefKind.STATIC_FIELD : RefKind.INSTANCE_FIELD;
        AnalysisQuality q = vb.isRecovered() ? AnalysisQuality.RECOVERED : AnalysisQuality.RESOLVED;
        q = AnalysisQuality.worst(q, r.quality);
        // fieldKey comes from the binding key; declKey uses the erased declaring type's qualified
        // name, e.g. field:pkg.Box.size for size declared in Box<T>.
        String fieldKey = "field:" + BindingKeys.stable(decl.getKey());
        String declaringType = vb.getDeclaringClass().getErasure().getQualifiedName();
        String declKey = "field:" + declaringType + "." + name;
        boolean constant = vb.getConstantValue() != null;
        // A static field's identity is the field key alone, whatever receiver the caller computed.
        if (isStatic) {
            return new SymbolRead(fieldKey, display, name, kind, ReceiverKind.STATIC,
                    null, q, constant, typeName(vb.getType()), declKey, range(node), null);
        }
        // An instance field with an unproven receiver keeps its field and declaration keys but
        // gets no identity and carries a reason instead.
        if (r.kind == ReceiverKind.UNPROVEN || r.identity == null) {
            return new SymbolRead(null, display, name, kind, ReceiverKind.UNPROVEN, null, q, constant,
                    typeName(vb.getType()), declKey, range(node),
                    "receiver not proven to be the same object");
        }
        // The identity has the form this:K/field:F, with K the receiver key and F the field key.
        return new SymbolRead(r.identity + "/" + fieldKey, display, name, kind, r.kind, r.identity,
                q, constant, typeName(vb.getType()), declKey, range(node), null);
    }

    /**
     * Identity of the receiver for an implicit-this field: the innermost
     * enclosing type that is the field's declaring type or a subtype of it,
     * falling back to the declaring type itself.
     */
    private String implicitThisKey(ASTNode from, IVariableBinding field) {
        // Example: an Outer field read inside a non-static inner class Inner; Inner is not a
        // subtype of Outer, so the walk continues and keys the read to Outer. Read inside an
        // anonymous subclass of Outer, the same field is keyed to the anonymous class.
        ITypeBinding declaring = field.getDeclaringClass().getErasure();
        for (ASTNode p = from.getParent(); p != null; p = p.getParent()) {
            ITypeBinding tb = null;
            if (p instanceof AbstractTypeDeclaration td) tb = td.resolveBinding();
            else if (p instanceof AnonymousClassDeclaration acd) tb = acd.resolveBinding();
            if (tb != null && (tb.getErasure().isEqualTo(declaring) || tb.getErasure().isSubTypeCompatible(declaring)))
                return BindingKeys.stable(tb.getErasure().getKey());
        }
        // Reached when no enclosing type binding equals or extends the declaring type, e.g. when
        // enclosing bindings could not be resolved.
        return BindingKeys.stable(declaring.getKey());
    }

    /** Stable key of the enclosing type body — syntactic fallback identity. */
    private String enclosingTypeKey(ASTNode from) {
        // Stops at the first enclosing type body, named or anonymous, and uses its erased binding
        // key when there is one, else typeNameOf; "?" means the node is outside every type.
        for (ASTNode p = from.getParent(); p != null; p = p.getParent()) {
            if (p instanceof AbstractTypeDeclaration td) {
                ITypeBinding tb = bindings ? td.resolveBinding() : null;
                return tb != null ? BindingKeys.stable(tb.getErasure().getKey()) : typeNameOf.apply(td);
            }
            if (p instanceof AnonymousClassDeclaration acd) {
                ITypeBinding tb = bindings ? acd.resolveBinding() : null;
                return tb != null ? BindingKeys.stable(tb.getErasure().getKey()) : typeNameOf.apply(acd);
            }
        }
        return "?";
    }

    /**
     * Nearest enclosing named or anonymous type body, or null at top level; findField also uses it
     * to step outward one type at a time.
     */
    private static ASTNode enclosingTypeNode(ASTNode from) {
        for (ASTNode p = from.getParent(); p != null; p = p.getParent()) {
            if (p instanceof AbstractTypeDeclaration || p instanceof AnonymousClassDeclaration) return p;
        }
        return null;
    }

    // ---------- receivers ----------

    private record Receiver(ReceiverKind kind, String identity, AnalysisQuality quality) {}

    /**
     * Classifies a field's receiver expression. this and Outer.this give THIS or QUALIFIED_THIS
     * keyed by type. A local or parameter is STABLE_LOCAL only if it is never written in
     * container. Every other shape, including fields, calls and array elements, is UNPROVEN with a
     * null identity.
     */
    private Receiver receiverOf(Expression receiverExpr, ASTNode container) {
        Expression x = stripParentheses(receiverExpr);
        if (x instanceof ThisExpression te) {
            Name q = te.getQualifier();
            // The key comes from the type binding when there is one, else from the enclosing type
            // node for plain this, else from qualifiedThisName; only the first case counts as
            // RESOLVED.
            ITypeBinding tb = bindings ? te.resolveTypeBinding() : null;
            String key;
            if (tb != null) key = BindingKeys.stable(tb.getErasure().getKey());
            else if (q == null) key = typeNameOf.apply(enclosingTypeNode(te));
            else key = qualifiedThisName(te, q);
            AnalysisQuality quality = tb != null ? AnalysisQuality.RESOLVED : AnalysisQuality.SYNTAX_ONLY;
            return new Receiver(q == null ? ReceiverKind.THIS : ReceiverKind.QUALIFIED_THIS,
                    "this:" + key, quality);
        }
        if (x instanceof SimpleName n) {
            IBinding b = bindings ? n.resolveBinding() : null;
            // The identity matches the var: key that variableRead gives, so the receiver of p.x
            // and a plain read of p share a key.
            if (b instanceof IVariableBinding vb && !vb.isField()) {
                if (isAssignedWithin(container, vb, n.getIdentifier()))
                    return new Receiver(ReceiverKind.UNPROVEN, null, AnalysisQuality.RESOLVED);
                AnalysisQuality q = vb.isRecovered() ? AnalysisQuality.RECOVERED : AnalysisQuality.RESOLVED;
                return new Receiver(ReceiverKind.STABLE_LOCAL,
                        "var:" + BindingKeys.stable(vb.getVariableDeclaration().getKey()), q);
            }
            // Without bindings, the name must match a visible local declaration; syntax-var: plus
            // the declaration's offset is the identity that syntaxSimpleName gives reads of that
            // variable.
            if (b == null && !bindings) {
                ASTNode decl = findLocalDeclaration(n);
                if (decl != null && !isAssignedWithin(container, null, n.getIdentifier()))
                    return new Receiver(ReceiverKind.STABLE_LOCAL, "syntax-var:" + decl.getStartPosition(), AnalysisQuality.SYNTAX_ONLY);
            }
        }
        return new Receiver(ReceiverKind.UNPROVEN, null, AnalysisQuality.RESOLVED);
    }

    /**
     * For Outer.this or pkg.Outer.this, only the last identifier is compared with enclosing named
     * type declarations, innermost first; with no match, the compacted qualifier text becomes the
     * key.
     */
    private String qualifiedThisName(ThisExpression te, Name qualifier) {
        String simple = qualifier.isSimpleName() ? ((SimpleName) qualifier).getIdentifier()
                : ((QualifiedName) qualifier).getName().getIdentifier();
        for (ASTNode p = te.getParent(); p != null; p = p.getParent()) {
            if (p instanceof AbstractTypeDeclaration td && td.getName().getIdentifier().equals(simple))
                return typeNameOf.apply(td);
        }
        return compact(qualifier.getFullyQualifiedName());
    }

    /**
     * Source rendering of the receiver after unwrapping parentheses, with whitespace removed, e.g.
     * (obj).f displays as obj.f.
     */
    private String displayOfReceiver(Expression receiverExpr, Receiver r) {
        Expression x = stripParentheses(receiverExpr);
        return compact(x.toString());
    }

    /**
     * Flow-insensitive invalidation of a receiver variable: any assignment or
     * mutating ++/-- to the same variable anywhere inside the container makes
     * the receiver UNPROVEN (never "conservatively stable").
     */
    private boolean isAssignedWithin(ASTNode container, IVariableBinding vb, String name) {
        // A null container gives true, so the receiver stays UNPROVEN.
        if (container == null) return true; // cannot prove stability
        // A one-element array lets the anonymous visitor set the flag from inside its methods.
        boolean[] assigned = {false};
        container.accept(new ASTVisitor() {
            private void check(Expression target) {
                Expression t = stripParentheses(target);
                // Only a bare name on the written side counts; this.p = ... or a[i] = ... is not a
                // write to a local p.
                if (t instanceof SimpleName s && s.getIdentifier().equals(name)) {
                    // Without a binding to compare, any same-named write counts, so a shadowing p
                    // inside a lambda also invalidates the outer p.
                    if (vb == null) { assigned[0] = true; return; }
                    IBinding tb = s.resolveBinding();
                    // A same-named target with a binding counts only if it has the same variable
                    // declaration.
                    if (tb == null) { assigned[0] = true; return; } // unresolved => unprovable
                    if (tb instanceof IVariableBinding v
                            && v.getVariableDeclaration().isEqualTo(vb.getVariableDeclaration()))
                        assigned[0] = true;
                }
            }
            // Returning true keeps descending, so writes in nested lambdas and inner classes
            // inside the container count too.
            @Override public boolean visit(Assignment node) { check(node.getLeftHandSide()); return true; }
            // Prefix -, +, ! and ~ do not write, so only ++ and -- are checked; every postfix
            // operator is ++ or --.
            @Override public boolean visit(PrefixExpression node) {
                if (node.getOperator() == PrefixExpression.Operator.INCREMENT
                        || node.getOperator() == PrefixExpression.Operator.DECREMENT) check(node.getOperand());
                return true;
            }
            @Override public boolean visit(PostfixExpression node) { check(node.getOperand()); return true; }
        });
        return assigned[0];
    }

    // ---------- syntax fallbacks (no bindings) ----------

    private SymbolRead syntaxSimpleName(SimpleName n, ASTNode container) {
        // Syntax path, also reached when bindings found nothing. Declared names, member and method
        // names, type positions and labels are not reads.
        if (isNotAnExpressionName(n)) return null;
        // A visible local declaration is tried before any field, so a local shadows a field of the
        // same name.
        ASTNode decl = findLocalDeclaration(n);
        if (decl != null) {
            // Catch and enhanced-for variables become LOCAL_VARIABLE, since isParameterDeclaration
            // accepts only method and lambda parameters.
            RefKind kind = isParameterDeclaration(decl) ? RefKind.PARAMETER : RefKind.LOCAL_VARIABLE;
            String declKey = localDeclarationKey(kind, n.getIdentifier(), decl, n);
            boolean constant = isConstantDeclaration(decl);
            return new SymbolRead("syntax-var:" + decl.getStartPosition(), n.getIdentifier(), n.getIdentifier(),
                    kind, ReceiverKind.NONE, null, AnalysisQuality.SYNTAX_ONLY,
                    constant, null, declKey, range(n), null);
        }
        // not a local: field of the enclosing type, syntactically
        if (bindings) // real bindings after resolve failure -> unprovable reference
            return unavailable(n.getIdentifier(), n.getIdentifier(), n, "name could not be resolved");
        // Searches the enclosing type and then its outer types. A static field gets a STATIC
        // receiver, and an instance field gets an IMPLICIT_THIS receiver keyed to the type that
        // declares it.
        ASTNode typeNode = enclosingTypeNode(n);
        FieldInfo f = findField(typeNode, n.getIdentifier());
        if (f != null) {
            Receiver r = f.isStatic ? new Receiver(ReceiverKind.STATIC, null, AnalysisQuality.SYNTAX_ONLY)
                    : new Receiver(ReceiverKind.IMPLICIT_THIS, "this:" + typeNameOf.apply(f.typeNode),
                    AnalysisQuality.SYNTAX_ONLY);
            return syntaxField(n.getIdentifier(), r, n.getIdentifier(), n, f.typeNode);
        }
        // Inherited fields are not found here, since only the bodies of enclosing types are
        // searched.
        return unavailable(n.getIdentifier(), n.getIdentifier(), n,
                "no declaration in scope and bindings unavailable");
    }

    /**
     * typeHint is the type node where the field lookup starts; without it, the enclosing type is
     * used, except for a STABLE_LOCAL receiver.
     */
    private SymbolRead syntaxField(String name, Receiver r, String display, ASTNode node, ASTNode typeHint) {
        if (bindings) // real bindings after resolve failure -> unprovable reference
            return unavailable(display, name, node, "field could not be resolved");
        // without a type hint the enclosing type is assumed, except for a stable
        // local receiver whose type is unknown syntactically
        ASTNode typeNode = typeHint;
        if (typeNode == null && r.kind != ReceiverKind.STABLE_LOCAL)
            typeNode = enclosingTypeNode(node);
        // A field that is not found is treated as a non-constant instance field, keyed to the type
        // where the lookup started.
        FieldInfo f = typeNode == null ? null : findField(typeNode, name);
        boolean isStatic = f != null && f.isStatic;
        boolean constant = f != null && f.constant;
        // With no type node, the key type is "?", e.g. syntax-field:?.x.
        String typeName = typeNode == null ? "?" : typeNameOf.apply(typeNode);
        String fieldKey = "syntax-field:" + typeName + "." + name;
        RefKind kind = isStatic ? RefKind.STATIC_FIELD : RefKind.INSTANCE_FIELD;
        String declKey = "field:" + typeName + "." + name;
        // Static fields ignore the receiver, so the identity is fieldKey alone.
        if (isStatic) {
            return new SymbolRead(fieldKey, display, name, kind, ReceiverKind.STATIC,
                    null, AnalysisQuality.SYNTAX_ONLY, constant, null, declKey, range(node), null);
        }
        if (r.kind == ReceiverKind.UNPROVEN || r.identity == null) {
            return new SymbolRead(null, display, name, kind, ReceiverKind.UNPROVEN, null,
                    AnalysisQuality.SYNTAX_ONLY, constant, null, declKey, range(node),
                    "receiver not proven to be the same object");
        }
        // Example: this.n inside Foo without bindings gives this:T/syntax-field:T.n, where T is
        // typeNameOf for Foo.
        return new SymbolRead(r.identity + "/" + fieldKey, display, name, kind, r.kind, r.identity,
                AnalysisQuality.SYNTAX_ONLY, constant, null, declKey, range(node), null);
    }

    private static boolean isNotAnExpressionName(SimpleName n) {
        ASTNode parent = n.getParent();
        // isDeclaration is true for a name in its own declaration, e.g. x in int x = 1.
        if (n.isDeclaration()) return true;
        // Only the last segment of a.b and the name in expr.b are excluded; the qualifier a stays
        // a candidate.
        if (parent instanceof QualifiedName q && q.getName() == n) return true;
        if (parent instanceof FieldAccess fa && fa.getName() == n) return true;
        if (parent instanceof Type) return true;
        // The method name is excluded, but the call's receiver and arguments are not.
        if (parent instanceof MethodInvocation mi && mi.getName() == n) return true;
        if (parent instanceof LabeledStatement) return true;
        return false;
    }

    /**
     * Result of a syntactic field search: the type body that declares the field, and the field's
     * modifiers.
     */
    private record FieldInfo(ASTNode typeNode, boolean isStatic, boolean constant) {}

    /** Find a field with the given name on the type node or an enclosing one. */
    private FieldInfo findField(ASTNode typeNode, String name) {
        // The first matching fragment in the innermost type wins, so an inner type's field shadows
        // an outer one; the result is null when no enclosing type declares the name.
        for (ASTNode t = typeNode; t != null; t = enclosingTypeNode(t)) {
            List<?> decls = null;
            if (t instanceof AbstractTypeDeclaration td) decls = td.bodyDeclarations();
            else if (t instanceof AnonymousClassDeclaration acd) decls = acd.bodyDeclarations();
            else continue;
            for (Object o : decls) {
                if (!(o instanceof FieldDeclaration fd)) continue;
                for (Object f : fd.fragments()) {
                    VariableDeclarationFragment frag = (VariableDeclarationFragment) f;
                    if (frag.getName().getIdentifier().equals(name)) {
                        int mods = fd.getModifiers();
                        boolean isFinal = Modifier.isFinal(mods);
                        // Example: final int N = -1 is constant, but final int N = A + 1 is not,
                        // and neither is a non-final field.
                        boolean constant = isFinal
                                && frag.getInitializer() != null
                                && isConstantExpressionShape(frag.getInitializer());
                        return new FieldInfo(t, Modifier.isStatic(mods), constant);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Number, string, char, boolean and text-block literals count, optionally negated any number
     * of times with parentheses unwrapped at each level, e.g. -(-(3)).
     */
    private static boolean isConstantExpressionShape(Expression e) {
        Expression x = stripParentheses(e);
        return x instanceof NumberLiteral || x instanceof StringLiteral
                || x instanceof CharacterLiteral || x instanceof BooleanLiteral
                || x instanceof TextBlock
                || (x instanceof PrefixExpression p
                && p.getOperator() == PrefixExpression.Operator.MINUS
                && isConstantExpressionShape(p.getOperand()));
    }

    /**
     * Only a final local declared by a statement counts, e.g. final int k = 3;. For-loop
     * initialisers and parameters give false.
     */
    private static boolean isConstantDeclaration(ASTNode decl) {
        if (decl instanceof VariableDeclarationFragment frag
                && frag.getParent() instanceof VariableDeclarationStatement vds) {
            return Modifier.isFinal(vds.getModifiers()) && frag.getInitializer() != null
                    && isConstantExpressionShape(frag.getInitializer());
        }
        return false;
    }

    /**
     * Accepts method parameters, typed lambda parameters, and untyped ones such as x in x -> x +
     * 1, which are fragments whose parent is the lambda.
     */
    private static boolean isParameterDeclaration(ASTNode decl) {
        ASTNode p = decl.getParent();
        return (decl instanceof SingleVariableDeclaration
                && (p instanceof MethodDeclaration || p instanceof LambdaExpression))
                || (decl instanceof VariableDeclarationFragment && p instanceof LambdaExpression);
    }

    /**
     * Find the declaration visible at {@code n}'s position by walking outward
     * through block-like scopes, accepting only earlier statements of a block or
     * switch plus for/catch/try/lambda/method declarations. Stops at type and
     * other body declarations.
     */
    ASTNode findLocalDeclaration(SimpleName n) {
        // Delegates to CompilerFlowExtractor's scope search with the name's identifier and start
        // offset.
        return CompilerFlowExtractor.localDeclaration(n, n.getIdentifier(), n.getStartPosition());
    }

    /**
     * Example with offsets {"i": [120, 340]}: a declaration at 340 gives local:i#1, and one at 120
     * gives local:i. An offset missing from the list gives index -1, which Math.max turns into
     * ordinal 0.
     */
    private String localDeclarationKey(RefKind kind, String name, ASTNode declNode, ASTNode use) {
        String prefix = kind == RefKind.PARAMETER ? "param:" : "local:";
        if (declNode == null) return prefix + name;
        Map<String, List<Integer>> offsets = declarationOffsetsOf.apply(use);
        List<Integer> sameName = offsets == null ? null : offsets.get(name);
        int ordinal = sameName == null ? 0 : Math.max(0, sameName.indexOf(declNode.getStartPosition()));
        return prefix + name + (ordinal == 0 ? "" : "#" + ordinal);
    }

    /**
     * Keeps the location and reason but no identity, type or declaration key; the kind is UNKNOWN
     * and the receiver UNPROVEN.
     */
    private SymbolRead unavailable(String display, String name, ASTNode node, String reason) {
        return new SymbolRead(null, display, name, RefKind.UNKNOWN, ReceiverKind.UNPROVEN, null,
                AnalysisQuality.UNAVAILABLE, false, null, null, range(node), reason);
    }

    /**
     * Spans the node's text from its start offset to start plus length.
     */
    private SourceRange range(ASTNode node) {
        return lines.range(node.getStartPosition(), node.getStartPosition() + node.getLength());
    }

    /**
     * A null type binding gives a null type name.
     */
    private static String typeName(ITypeBinding t) {
        return t == null ? null : t.getQualifiedName();
    }

    /**
     * Removes all whitespace, e.g. "a . b" becomes "a.b", so display texts do not depend on source
     * formatting.
     */
    static String compact(String s) {
        return s.replaceAll("\\s+", "");
    }

    /**
     * Exposes the supplied member-signature function to users of this resolver.
     */
    String memberSignature(ASTNode node) {
        return memberSignatureOf.apply(node);
    }
}
