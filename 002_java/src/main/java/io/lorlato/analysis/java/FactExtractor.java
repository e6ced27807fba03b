/*
 * Walks one JDT compilation unit once and records facts per member. Members are methods,
 * constructors, initializers, field fragments, enum constants and annotation members. A stack of
 * MemberCtx tracks the member being walked, and each array initializer, outermost plus chain,
 * call, SQL prepare call, setX binding and symbol read is charged to the member on top. Reads are
 * buffered and become ReadFacts only when their member is popped, so each can be tied to the
 * smallest aggregation that encloses it. extract() derives the quality marker and notes, runs the
 * walk, then runs the pattern and security layers, turning their failures into notes. Type names
 * and member contexts live in identity maps keyed by AST node, which SymbolResolver reads back
 * through callbacks.
 */
package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.AggregationFact;
import io.lorlato.analysis.java.facts.AggregationKind;
import io.lorlato.analysis.java.facts.ArrayInitializerFact;
import io.lorlato.analysis.java.facts.CallFact;
import io.lorlato.analysis.java.facts.CodePatternFacts;
import io.lorlato.analysis.java.facts.CommentFact;
import io.lorlato.analysis.java.facts.ElementFact;
import io.lorlato.analysis.java.facts.ElementKind;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.MemberFact;
import io.lorlato.analysis.java.facts.MemberKind;
import io.lorlato.analysis.java.facts.ParameterBindingFact;
import io.lorlato.analysis.java.facts.ReadFact;
import io.lorlato.analysis.java.facts.RefKind;
import io.lorlato.analysis.java.facts.SecurityFact;
import io.lorlato.analysis.java.facts.SqlStatementFact;
import io.lorlato.analysis.java.facts.SymbolRead;
import io.lorlato.analysis.java.facts.SyntaxProblem;
import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.SourceRange;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnnotationTypeDeclaration;
import org.eclipse.jdt.core.dom.AnnotationTypeMemberDeclaration;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.ArrayAccess;
import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.BlockComment;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.CharacterLiteral;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.CreationReference;
import org.eclipse.jdt.core.dom.EnumConstantDeclaration;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionMethodReference;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.InstanceofExpression;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.LineComment;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.NullLiteral;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.RecordDeclaration;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.SuperFieldAccess;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.SuperMethodReference;
import org.eclipse.jdt.core.dom.SwitchExpression;
import org.eclipse.jdt.core.dom.TextBlock;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclarationStatement;
import org.eclipse.jdt.core.dom.TypeLiteral;
import org.eclipse.jdt.core.dom.TypeMethodReference;
import org.eclipse.jdt.core.dom.VariableDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * Walks one JDT AST and emits the deterministic fact tables: member facts,
 * array initializers, aggregation facts with stable ids, reads, calls, comments, syntax problems,
 * and an explained analysis-quality marker.
 */
final class FactExtractor {

    /** JDT problem ids that mean an unresolved name, type, member or import. */
    private static final Set<Integer> UNRESOLVED_PROBLEMS = Set.of(
            IProblem.UndefinedType, IProblem.UndefinedName, IProblem.UndefinedField,
            IProblem.UndefinedMethod, IProblem.UndefinedConstructor, IProblem.ImportNotFound,
            IProblem.IsClassPathCorrect, IProblem.UnresolvedVariable, IProblem.MissingTypeInMethod,
            IProblem.MissingTypeInConstructor);

    /**
     * A call with zero or one argument still gets a CallFact but no METHOD_ARGUMENTS aggregation;
     * two or more arguments are needed for one.
     */
    private static final int MIN_CALL_AGGREGATION_ARGS = 2;

    /** Deterministic total order over JDT problems; their native order is not specified. */
    private static final Comparator<IProblem> PROBLEM_ORDER =
            Comparator.comparingInt(IProblem::getSourceStart)
                    .thenComparingInt(IProblem::getSourceEnd)
                    .thenComparingInt(IProblem::getID)
                    .thenComparing(p -> String.valueOf(p.getMessage()));

    /**
     * Gives the text that every range, comment and text() snippet is cut from; lines turns its
     * offsets into SourceRanges.
     */
    private final SourceText source;
    private final LineIndex lines;
    private final CompilationUnit cu;
    /**
     * When false, no binding is ever resolved: calls carry no key, and reads and SQL targets fall
     * back to syntax-only lookup.
     */
    private final boolean bindings;
    private final String packageName;
    private final SymbolResolver resolver;
    /** The unit's problems in one deterministic total order, cached on first use. */
    private IProblem[] jdtProblems;

    /**
     * These result lists are filled in visit order during the single walk and are handed unchanged
     * to JavaFileFacts.
     */
    private final List<MemberFact> members = new ArrayList<>();
    private final List<ArrayInitializerFact> arrays = new ArrayList<>();
    private final List<AggregationFact> aggregations = new ArrayList<>();
    private final List<ReadFact> reads = new ArrayList<>();
    private final List<CallFact> calls = new ArrayList<>();
    private final List<SqlStatementFact> sqlStatements = new ArrayList<>();
    private final List<ParameterBindingFact> bindingFacts = new ArrayList<>();
    /**
     * Only names of types whose parent is the CompilationUnit are added, in declaration order.
     */
    private final List<String> topLevelTypes = new ArrayList<>();

    /**
     * Keyed by node identity, not equality. It is filled in pre-order, so an enclosing type or
     * anonymous class is named before anything inside it asks enclosingTypeName.
     */
    private final Map<ASTNode, String> typeNames = new IdentityHashMap<>();
    /**
     * Entries are never removed on pop, so after the walk memberSignatureOf and
     * declarationOffsetsOf still map any node to its enclosing member.
     */
    private final Map<ASTNode, MemberCtx> memberByNode = new IdentityHashMap<>();
    /**
     * The top is the member now being walked; nested members such as methods of an anonymous class
     * are pushed above the outer one.
     */
    private final Deque<MemberCtx> memberStack = new ArrayDeque<>();
    /**
     * Keyed by type name plus "#s" or "#i". A one-element array serves as a mutable counter, so
     * static and instance initializers are numbered apart for each type.
     */
    private final Map<String, int[]> initializerCounters = new HashMap<>();

    /**
     * Per-member walk state. The three ordinals count arrays, aggregations and anonymous classes
     * inside this member only, which keeps ids stable as long as the member's own body is
     * unchanged.
     */
    private static final class MemberCtx {
        final MemberFact fact;
        final ASTNode node;
        /**
         * Identifier to ascending start offsets of its parameter and local declarations, built
         * once when the member is pushed.
         */
        final Map<String, List<Integer>> declarationOffsets;
        final List<AggregationFact> aggregations = new ArrayList<>();
        /**
         * Reads found in this member, held until popMember so every aggregation of the member
         * exists before reads are matched to one.
         */
        final List<SymbolRead> pendingReads = new ArrayList<>();
        int arrayOrdinal;
        int aggregationOrdinal;
        int anonymousOrdinal;

        MemberCtx(MemberFact fact, ASTNode node, Map<String, List<Integer>> declarationOffsets) {
            this.fact = fact;
            this.node = node;
            this.declarationOffsets = declarationOffsets;
        }
    }

    /**
     * The resolver gets callbacks into this extractor rather than copies. The names and contexts
     * it sees therefore grow as the walk advances.
     */
    FactExtractor(SourceText source, CompilationUnit cu, boolean bindings) {
        this.source = source;
        this.lines = new LineIndex(source.text());
        this.cu = cu;
        this.bindings = bindings;
        this.packageName = cu.getPackage() == null
                ? "" : cu.getPackage().getName().getFullyQualifiedName();
        this.resolver = new SymbolResolver(cu, bindings, lines, this::typeNameOf,
                this::memberSignatureOf, this::declarationOffsetsOf);
    }

    /**
     * Quality starts at RESOLVED or SYNTAX_ONLY and can only be lowered through worst, with one
     * explaining note for each cause.
     */
    JavaFileFacts extract() {
        // Problems are read from the unit before the walk. This does not depend on the visitor,
        // only on the cached sorted array.
        List<SyntaxProblem> problems = problems();
        List<String> notes = new ArrayList<>();
        AnalysisQuality quality = bindings ? AnalysisQuality.RESOLVED : AnalysisQuality.SYNTAX_ONLY;
        if (!bindings) {
            notes.add("bindings disabled: identities come from local scope lookup only");
        }
        if (problems.stream().anyMatch(p -> p.category() == SyntaxProblem.Category.SYNTAX)) {
            quality = AnalysisQuality.worst(quality, AnalysisQuality.RECOVERED);
            notes.add("syntax errors: parser recovery applied");
        }
        // Unresolved-name problems only lower quality when bindings were requested.
        if (bindings && problems.stream().anyMatch(p -> p.category() == SyntaxProblem.Category.UNRESOLVED)) {
            quality = AnalysisQuality.worst(quality, AnalysisQuality.RECOVERED);
            notes.add("unresolved names or types: bindings partially recovered");
        }
        if (source.lossy()) {
            quality = AnalysisQuality.worst(quality, AnalysisQuality.RECOVERED);
            notes.add("source could not be decoded losslessly with " + source.encoding()
                    + "; positions may be inaccurate");
        }

        // The walk must run before the pattern and security layers: both receive this extractor,
        // whose type-name and member maps are only filled by the walk.
        cu.accept(new Visitor());

        PatternExtractor px = new PatternExtractor(this, resolver, cu, bindings);
        CodePatternFacts patterns;
        try {
            patterns = px.extract();
            // A partial failure inside the pattern layer is reported through loopWorkFailure. The
            // other pattern facts are kept and only a note is added.
            if (px.loopWorkFailure != null) {
                notes.add("loop facts unavailable: " + px.loopWorkFailure);
            }
        } catch (RuntimeException | StackOverflowError e) {
            // The pattern layer is independent from the member facts already walked; a failure
            // here becomes one more note, not a whole-file failure.
            patterns = CodePatternFacts.EMPTY;
            notes.add("statement and expression patterns unavailable: "
                    + e.getClass().getSimpleName());
        }

        // Security facts need bindings. Without them the list stays empty and no note is added.
        List<SecurityFact> security = List.of();
        if (bindings) {
            try {
                security = new SecurityExtractor(this, cu, px::operand).extract();
            } catch (RuntimeException | StackOverflowError e) {
                notes.add("security facts unavailable: " + e.getClass().getSimpleName());
            }
        }

        // comments() is evaluated here, after all other work, and reads the unit's comment list
        // directly.
        return new JavaFileFacts(source, lines, packageName, topLevelTypes, quality, notes,
                problems, members, arrays, aggregations, reads, calls, comments(), sqlStatements,
                bindingFacts, patterns, security);
    }

    /**
     * The unit's JDT problems in one deterministic total order ({@code getProblems()} returns
     * them in an order JDT does not specify). The array is cached so every caller sees the same
     * order.
     */
    IProblem[] jdtProblems() {
        // Sorts a clone, so the unit's own problem array is left in the order JDT gave it.
        if (jdtProblems == null) {
            jdtProblems = cu.getProblems().clone();
            Arrays.sort(jdtProblems, PROBLEM_ORDER);
        }
        return jdtProblems;
    }

    private List<SyntaxProblem> problems() {
        List<SyntaxProblem> out = new ArrayList<>();
        for (IProblem p : jdtProblems()) {
            SyntaxProblem.Category cat;
            // IProblem.Syntax is a bit flag inside the id, and it is tested first. An id with that
            // bit set is SYNTAX even if it is also in UNRESOLVED_PROBLEMS.
            if ((p.getID() & IProblem.Syntax) != 0) {
                cat = SyntaxProblem.Category.SYNTAX;
            } else if (UNRESOLVED_PROBLEMS.contains(p.getID())) {
                cat = SyntaxProblem.Category.UNRESOLVED;
            } else {
                cat = SyntaxProblem.Category.OTHER;
            }
            // JDT source ends are inclusive and may be negative, so the end gets +1 and is
            // clamped. For example, start 10 and end 14 give the range 10..15; start -1 and end -2
            // give the empty range 0..0.
            int start = Math.max(0, p.getSourceStart());
            int end = Math.max(start, p.getSourceEnd() + 1);
            out.add(new SyntaxProblem(p.getID(), p.getMessage(),
                    lines.range(start, Math.min(end, source.text().length())), p.isError(), cat));
        }
        return out;
    }

    /**
     * Only LineComment, Javadoc and BlockComment are kept. Any other Comment subtype would get
     * kind BLOCK but is filtered out by the instanceof check below.
     */
    private List<CommentFact> comments() {
        List<CommentFact> out = new ArrayList<>();
        for (Object o : cu.getCommentList()) {
            Comment c = (Comment) o;
            int start = c.getStartPosition();
            int end = start + c.getLength();
            CommentFact.Kind kind = c instanceof LineComment
                    ? CommentFact.Kind.LINE
                    : c instanceof Javadoc ? CommentFact.Kind.JAVADOC : CommentFact.Kind.BLOCK;
            if (c instanceof BlockComment || c instanceof LineComment || c instanceof Javadoc) {
                out.add(new CommentFact(kind, lines.range(start, end),
                        source.text().substring(start, end)));
            }
        }
        return out;
    }

    // --- helpers -----------------------------------------------------------

    SourceRange range(ASTNode n) {
        // End offset is exclusive: start plus length.
        return lines.range(n.getStartPosition(), n.getStartPosition() + n.getLength());
    }

    SourceRange range(int start, int end) {
        return lines.range(start, end);
    }

    /**
     * True when JDT flagged the node as malformed or as made up by parser recovery.
     */
    private static boolean malformed(ASTNode n) {
        return (n.getFlags() & (ASTNode.MALFORMED | ASTNode.RECOVERED)) != 0;
    }

    String sourceText() {
        return source.text();
    }

    /**
     * Collapses every whitespace run to one space and trims, so "a +\n    b" becomes "a + b". The
     * end is clamped to the text length.
     */
    String text(ASTNode n) {
        int start = n.getStartPosition();
        int end = Math.min(source.text().length(), start + n.getLength());
        return source.text().substring(start, end).replaceAll("\\s+", " ").trim();
    }

    /**
     * A null node gives "?" qualified by the package, such as "a.b.?". A node never named during
     * the walk gives a bare "?".
     */
    String typeNameOf(ASTNode typeNode) {
        if (typeNode == null) {
            return packageName.isEmpty() ? "?" : packageName + ".?";
        }
        String name = typeNames.get(typeNode);
        return name != null ? name : "?";
    }

    /**
     * Walks up the parents to the first registered member node. A node inside a field initializer
     * therefore gets the field's signature, and a node outside every member gets null.
     */
    String memberSignatureOf(ASTNode node) {
        for (ASTNode p = node; p != null; p = p.getParent()) {
            MemberCtx ctx = memberByNode.get(p);
            if (ctx != null) {
                return ctx.fact.signature();
            }
        }
        return null;
    }

    /** The declaration-offset index of the member enclosing {@code node}, or null. */
    Map<String, List<Integer>> declarationOffsetsOf(ASTNode node) {
        for (ASTNode p = node; p != null; p = p.getParent()) {
            MemberCtx ctx = memberByNode.get(p);
            if (ctx != null) {
                return ctx.declarationOffsets;
            }
        }
        return null;
    }

    /**
     * Removes all whitespace from JDT's rendering, so a type shown as "Map<String, Integer>"
     * becomes "Map<String,Integer>".
     */
    private static String typeText(Type t) {
        return t == null ? "?" : t.toString().replaceAll("\\s+", "");
    }

    /**
     * Names a type by where it sits. In package a.b, top-level C becomes "a.b.C" and nested D
     * becomes "a.b.C.D". A local class L in method m() becomes "a.b.C#m()$L".
     */
    private String nameTypeNode(ASTNode typeNode, String simpleName) {
        ASTNode parent = typeNode.getParent();
        String name;
        if (parent instanceof CompilationUnit) {
            name = packageName.isEmpty() ? simpleName : packageName + "." + simpleName;
            topLevelTypes.add(name);
        } else if (parent instanceof TypeDeclarationStatement
                && !memberStack.isEmpty()) {
            // A local type is named after the enclosing executable, not the textually enclosing type.
            name = memberStack.peek().fact.signature() + "$" + simpleName;
        } else {
            String outer = enclosingTypeName(typeNode);
            // With no named ancestor the simple name is used as it stands.
            name = outer == null ? simpleName : outer + "." + simpleName;
        }
        typeNames.put(typeNode, name);
        return name;
    }

    /**
     * Starts at the parent, so the node itself is never returned. Anonymous classes count as
     * enclosing types, since they are also in typeNames.
     */
    private String enclosingTypeName(ASTNode node) {
        for (ASTNode p = node.getParent(); p != null; p = p.getParent()) {
            String n = typeNames.get(p);
            if (n != null) {
                return n;
            }
        }
        return null;
    }

    /**
     * Collects the declarations a member's AST brings into scope: its parameters and its local
     * variables that are not inside an anonymous or local class. The map is finalized before
     * any read inside the member is resolved.
     */
    private Map<String, List<Integer>> collectDeclarations(ASTNode memberNode) {
        Map<String, List<Integer>> map = new HashMap<>();
        memberNode.accept(new ASTVisitor() {
            @Override
            public boolean visit(SingleVariableDeclaration node) {
                add(node);
                return true;
            }

            @Override
            public boolean visit(VariableDeclarationFragment node) {
                // Field fragments are skipped because each is its own FIELD member. Fragments of
                // locals, for-loop variables and implicit lambda parameters are kept.
                if (!(node.getParent() instanceof FieldDeclaration)) {
                    add(node);
                }
                return true;
            }

            @Override
            public boolean visit(AnonymousClassDeclaration node) {
                // Returning false keeps names declared in anonymous class bodies out of this
                // member's scope.
                return false;
            }

            @Override
            public boolean visit(TypeDeclarationStatement node) {
                // A local class's members are facts of that nested type, not of this member.
                return false;
            }

            private void add(VariableDeclaration vd) {
                // Declarations that share a name pile up under one key. For example, two loops
                // each declaring i at offsets 120 and 300 give i → [120, 300].
                map.computeIfAbsent(vd.getName().getIdentifier(), k -> new ArrayList<>())
                        .add(vd.getStartPosition());
            }
        });
        // Sorting makes each list ascending regardless of visit order, so lookups can rely on
        // offset order.
        map.values().forEach(l -> l.sort(Integer::compare));
        return map;
    }

    /**
     * The signature is the type name, "#", the name, and for executables the parameter types in
     * parentheses. Method foo(int,String[]) in a.b.C gives "a.b.C#foo(int,String[])"; field x
     * gives "a.b.C#x".
     */
    private MemberCtx pushMember(ASTNode node, MemberKind kind, String name, String typeName,
            List<String> paramNames, List<String> paramTypes) {
        String signature = switch (kind) {
            case METHOD, CONSTRUCTOR, ANNOTATION_MEMBER ->
                    typeName + "#" + name + "(" + String.join(",", paramTypes) + ")";
            default -> typeName + "#" + name;
        };
        MemberFact fact = new MemberFact(signature, kind, name, typeName, range(node),
                paramNames, paramTypes);
        // The fact is added when the member is entered, so members appear in pre-order: an outer
        // method comes before methods of anonymous classes inside it.
        members.add(fact);
        // Declarations are collected before the member is pushed and walked, so the offset index
        // is complete before any read inside is resolved.
        MemberCtx ctx = new MemberCtx(fact, node, collectDeclarations(node));
        memberStack.push(ctx);
        memberByNode.put(node, ctx);
        return ctx;
    }

    /**
     * Does nothing unless the top context belongs to exactly this node, so an endVisit for a node
     * that pushed nothing leaves the stack alone.
     */
    private void popMember(ASTNode node) {
        MemberCtx ctx = memberStack.peek();
        if (ctx == null || ctx.node != node) {
            return;
        }
        memberStack.pop();
        // Flushing at pop means all of the member's aggregations, including ones after the read in
        // the source, are present when the read is matched.
        for (SymbolRead r : ctx.pendingReads) {
            reads.add(new ReadFact(r, ctx.fact.signature(), aggregationContaining(ctx, r.range())));
        }
    }

    /**
     * Picks the aggregation with the shortest range that has an operand enclosing the read. For a
     * read of x in f(a + x, b), both the plus chain a + x and the argument list contain x, and the
     * plus chain wins as the shorter. On equal lengths the first found is kept.
     */
    private static String aggregationContaining(MemberCtx ctx, SourceRange r) {
        AggregationFact best = null;
        for (AggregationFact a : ctx.aggregations) {
            for (ElementFact op : a.operands()) {
                if (op.range().startOffset <= r.startOffset
                        && op.range().endOffset >= r.endOffset
                        && (best == null || a.range().length() < best.range().length())) {
                    best = a;
                }
            }
        }
        return best == null ? null : best.id();
    }

    // --- expression classification ----------------------------------------

    ElementFact element(int index, Expression e, ASTNode container) {
        Expression x = SymbolResolver.stripParentheses(e);
        SymbolRead read = null;
        ElementKind kind;
        // A read-shaped expression becomes VARIABLE_READ only if the resolver yields a read;
        // otherwise it is OTHER and carries no read.
        if (SymbolResolver.isReadShape(x)) {
            read = resolver.resolve(x, container);
            kind = read != null ? ElementKind.VARIABLE_READ : ElementKind.OTHER;
        } else if (x instanceof NullLiteral) {
            kind = ElementKind.NULL_LITERAL;
        } else if (x instanceof NumberLiteral || x instanceof StringLiteral
                || x instanceof CharacterLiteral || x instanceof BooleanLiteral
                || x instanceof TextBlock) {
            kind = ElementKind.LITERAL;
        } else if (x instanceof TypeLiteral) {
            kind = ElementKind.TYPE_LITERAL;
        } else if (x instanceof MethodInvocation || x instanceof SuperMethodInvocation) {
            kind = ElementKind.METHOD_CALL;
        } else if (x instanceof ClassInstanceCreation) {
            kind = ElementKind.OBJECT_CREATION;
        } else if (x instanceof ArrayInitializer) {
            kind = ElementKind.ARRAY_INITIALIZER;
        } else if (x instanceof ArrayCreation) {
            kind = ElementKind.ARRAY_CREATION;
        } else if (x instanceof CastExpression) {
            kind = ElementKind.CAST;
        } else if (x instanceof PostfixExpression
                || (x instanceof PrefixExpression p
                && (p.getOperator() == PrefixExpression.Operator.INCREMENT
                || p.getOperator() == PrefixExpression.Operator.DECREMENT))) {
            kind = ElementKind.INCREMENT;
        } else if (x instanceof Assignment) {
            kind = ElementKind.ASSIGNMENT;
        } else if (x instanceof ArrayAccess) {
            kind = ElementKind.ARRAY_ACCESS;
        } else if (x instanceof LambdaExpression || x instanceof ExpressionMethodReference
                || x instanceof TypeMethodReference || x instanceof SuperMethodReference
                || x instanceof CreationReference) {
            kind = ElementKind.LAMBDA;
        } else if (x instanceof InfixExpression || x instanceof PrefixExpression
                || x instanceof InstanceofExpression) {
            kind = ElementKind.OPERATOR;
        } else if (x instanceof ConditionalExpression || x instanceof SwitchExpression) {
            kind = ElementKind.CONDITIONAL;
        } else {
            kind = ElementKind.OTHER;
        }
        // Marked malformed if either the original or the stripped node carries a malformed or
        // recovered flag.
        return new ElementFact(index, kind, range(e), text(e), read,
                malformed(e) || malformed(x));
    }

    /**
     * Uses the binding's type name when bindings are on and the binding is not recovered.
     * Otherwise the type is read from the syntax of the parent.
     */
    private String arrayTypeOf(ArrayInitializer ai) {
        if (bindings) {
            ITypeBinding tb = ai.resolveTypeBinding();
            if (tb != null && !tb.isRecovered()) {
                return tb.getName();
            }
        }
        ASTNode p = ai.getParent();
        if (p instanceof ArrayCreation ac) {
            return typeText(ac.getType());
        }
        // A C-style declaration int a[] = {1} gives base "int" plus one extra dimension, so
        // "int[]". A nested initializer, or any other parent, gives null.
        if (p instanceof VariableDeclarationFragment frag) {
            int dims = frag.extraDimensions().size();
            String base = null;
            if (frag.getParent() instanceof VariableDeclarationStatement vds) {
                base = typeText(vds.getType());
            } else if (frag.getParent() instanceof FieldDeclaration fd) {
                base = typeText(fd.getType());
            }
            return base == null ? null : base + "[]".repeat(dims);
        }
        return null;
    }

    /**
     * Skips wrapping parentheses, array creations and casts to find what the value is stored into.
     * For this.data = new int[]{1, 2} the initializer climbs to the assignment and yields "data".
     * The assignment operator is not checked, so s += a + b also yields "s".
     */
    private static String targetOf(ASTNode node) {
        ASTNode p = node.getParent();
        while (p instanceof ParenthesizedExpression || p instanceof ArrayCreation || p instanceof CastExpression) {
            p = p.getParent();
        }
        if (p instanceof VariableDeclarationFragment frag) {
            return frag.getName().getIdentifier();
        }
        if (p instanceof Assignment a) {
            Expression lhs = SymbolResolver.stripParentheses(a.getLeftHandSide());
            if (lhs instanceof SimpleName s) {
                return s.getIdentifier();
            }
            if (lhs instanceof FieldAccess fa) {
                return fa.getName().getIdentifier();
            }
            if (lhs instanceof QualifiedName qn) {
                return qn.getName().getIdentifier();
            }
        }
        return null;
    }

    /** Flattens a {@code +} chain into operand order {@code a + b + c}. */
    private static void flattenPlus(Expression e, List<Expression> out) {
        Expression x = e;
        while (x instanceof ParenthesizedExpression p
                && SymbolResolver.stripParentheses(p) instanceof InfixExpression inner
                && inner.getOperator() == InfixExpression.Operator.PLUS) {
            x = p.getExpression();
        }
        if (x instanceof InfixExpression ie && ie.getOperator() == InfixExpression.Operator.PLUS) {
            flattenPlus(ie.getLeftOperand(), out);
            flattenPlus(ie.getRightOperand(), out);
            for (Object o : ie.extendedOperands()) {
                flattenPlus((Expression) o, out);
            }
        } else {
            // Adds the node as it was passed, so a parenthesized non-plus operand keeps its
            // parentheses.
            out.add(e);
        }
    }

    /**
     * A plus expression is a chain root when its nearest non-parenthesis ancestor is not itself a
     * plus. In (a + b) + c only the outer node is a root, so each chain is recorded once.
     */
    private static boolean isPlusChainRoot(InfixExpression ie) {
        if (ie.getOperator() != InfixExpression.Operator.PLUS) {
            return false;
        }
        ASTNode p = ie.getParent();
        while (p instanceof ParenthesizedExpression) {
            p = p.getParent();
        }
        return !(p instanceof InfixExpression pi
                && pi.getOperator() == InfixExpression.Operator.PLUS);
    }

    private void addAggregation(MemberCtx ctx, AggregationKind kind, ASTNode node,
            List<ElementFact> operands) {
        // The ordinal counts every aggregation kind together within the member. The third
        // aggregation in a.b.C#m(), if it is a call, has the id "a.b.C#m()/method_arguments[2]".
        String id = ctx.fact.signature() + "/" + kind.name().toLowerCase(Locale.ROOT)
                + "[" + ctx.aggregationOrdinal++ + "]";
        AggregationFact a = new AggregationFact(id, ctx.fact.signature(), kind,
                range(node), operands, targetOf(node));
        // Kept in the member's list for matching reads at pop, and in the file-wide list for
        // output.
        ctx.aggregations.add(a);
        aggregations.add(a);
    }

    // --- the visitor --------------------------------------------------------

    private final class Visitor extends ASTVisitor {
        /**
         * Passing false tells ASTVisitor to skip Javadoc tag nodes, so names mentioned in doc
         * comments are not recorded as reads.
         */
        Visitor() {
            super(false);
        }

        /**
         * Types are named on entry, before their members are visited and ask enclosingTypeName for
         * their owner.
         */
        @Override
        public boolean visit(TypeDeclaration node) {
            nameTypeNode(node, node.getName().getIdentifier());
            return true;
        }

        @Override
        public boolean visit(EnumDeclaration node) {
            nameTypeNode(node, node.getName().getIdentifier());
            return true;
        }

        @Override
        public boolean visit(RecordDeclaration node) {
            nameTypeNode(node, node.getName().getIdentifier());
            return true;
        }

        @Override
        public boolean visit(AnnotationTypeDeclaration node) {
            nameTypeNode(node, node.getName().getIdentifier());
            return true;
        }

        /**
         * Named after the enclosing member and numbered per member, so two anonymous classes in
         * a.b.C#run() become "a.b.C#run()$0" and "a.b.C#run()$1". With no member on the stack the
         * enclosing type name is used with ordinal 0.
         */
        @Override
        public boolean visit(AnonymousClassDeclaration node) {
            MemberCtx outer = memberStack.peek();
            String base = outer != null ? outer.fact.signature() : enclosingTypeName(node);
            int ordinal = outer != null ? outer.anonymousOrdinal++ : 0;
            typeNames.put(node, base + "$" + ordinal);
            return true;
        }

        @Override
        public boolean visit(MethodDeclaration node) {
            String typeName = enclosingTypeName(node);
            List<String> names = new ArrayList<>();
            List<String> types = new ArrayList<>();
            for (Object o : node.parameters()) {
                SingleVariableDeclaration p = (SingleVariableDeclaration) o;
                names.add(p.getName().getIdentifier());
                // Extra C-style dimensions and varargs are written into the type text. Parameters
                // (int y[], String... xs) give the types ["int[]", "String..."].
                types.add(typeText(p.getType()) + "[]".repeat(p.extraDimensions().size())
                        + (p.isVarargs() ? "..." : ""));
            }
            // Constructors are named "<init>", so their signature is "C#<init>(...)" while their
            // kind stays CONSTRUCTOR.
            if (node.isConstructor()) {
                pushMember(node, MemberKind.CONSTRUCTOR, "<init>", typeName, names, types);
            } else {
                pushMember(node, MemberKind.METHOD, node.getName().getIdentifier(),
                        typeName, names, types);
            }
            return true;
        }

        @Override
        public void endVisit(MethodDeclaration node) {
            popMember(node);
        }

        @Override
        public boolean visit(Initializer node) {
            String typeName = enclosingTypeName(node);
            boolean isStatic = Modifier.isStatic(node.getModifiers());
            // The counter survives across visits, so the second instance initializer of C is
            // "<init>[1]" and the first static one is "<clinit>[0]". Neither has parentheses,
            // which keeps them distinct from constructor signatures.
            int[] counter = initializerCounters.computeIfAbsent(
                    typeName + (isStatic ? "#s" : "#i"), k -> new int[1]);
            String name = (isStatic ? "<clinit>" : "<init>") + "[" + counter[0]++ + "]";
            pushMember(node, isStatic ? MemberKind.STATIC_INITIALIZER : MemberKind.INITIALIZER,
                    name, typeName, List.of(), List.of());
            return true;
        }

        @Override
        public void endVisit(Initializer node) {
            popMember(node);
        }

        @Override
        public boolean visit(VariableDeclarationFragment node) {
            // Each fragment of int a, b; becomes its own FIELD member, so reads and aggregations
            // in a's initializer are charged to a. Local-variable fragments push nothing.
            if (node.getParent() instanceof FieldDeclaration) {
                pushMember(node, MemberKind.FIELD, node.getName().getIdentifier(),
                        enclosingTypeName(node), List.of(), List.of());
            }
            return true;
        }

        @Override
        public void endVisit(VariableDeclarationFragment node) {
            // The same parent test as on entry guarantees that only fragments that pushed a
            // context pop one.
            if (node.getParent() instanceof FieldDeclaration) {
                popMember(node);
            }
        }

        @Override
        public boolean visit(EnumConstantDeclaration node) {
            // An enum constant is a member, so its arguments and any class body it has are charged
            // to it.
            pushMember(node, MemberKind.ENUM_CONSTANT, node.getName().getIdentifier(),
                    enclosingTypeName(node), List.of(), List.of());
            return true;
        }

        @Override
        public void endVisit(EnumConstantDeclaration node) {
            popMember(node);
        }

        @Override
        public boolean visit(AnnotationTypeMemberDeclaration node) {
            pushMember(node, MemberKind.ANNOTATION_MEMBER, node.getName().getIdentifier(),
                    enclosingTypeName(node), List.of(), List.of());
            return true;
        }

        @Override
        public void endVisit(AnnotationTypeMemberDeclaration node) {
            popMember(node);
        }

        @Override
        public boolean visit(ArrayInitializer node) {
            // Initializers outside every member, such as annotation values on a type, are not
            // recorded.
            MemberCtx ctx = memberStack.peek();
            if (ctx == null) {
                return true;
            }
            // Depth counts enclosing array initializers: in {{1, 2}, {3}} the outer one is depth 0
            // and both inner ones are depth 1.
            int depth = 0;
            for (ASTNode p = node.getParent(); p instanceof ArrayInitializer; p = p.getParent()) {
                depth++;
            }
            List<ElementFact> elements = new ArrayList<>();
            List<?> exprs = node.expressions();
            for (int i = 0; i < exprs.size(); i++) {
                elements.add(element(i, (Expression) exprs.get(i), node));
            }
            // Ordinals follow pre-order, so in {{1, 2}, {3}} the outer initializer is array[0] and
            // the inner ones are array[1] and array[2].
            int ordinal = ctx.arrayOrdinal++;
            String id = ctx.fact.signature() + "/array[" + ordinal + "]";
            arrays.add(new ArrayInitializerFact(id, ctx.fact.signature(), ordinal, range(node),
                    depth, malformed(node), elements, arrayTypeOf(node)));
            // The same elements are also recorded as an ARRAY_INITIALIZER aggregation so reads
            // inside them can be matched.
            addAggregation(ctx, AggregationKind.ARRAY_INITIALIZER, node, elements);
            return true;
        }

        @Override
        public boolean visit(InfixExpression node) {
            MemberCtx ctx = memberStack.peek();
            // Only the chain root is recorded. Inner plus nodes are still visited, since true is
            // returned, but they fail the root test and add nothing.
            if (ctx != null && isPlusChainRoot(node)) {
                List<Expression> operands = new ArrayList<>();
                flattenPlus(node, operands);
                List<ElementFact> elements = new ArrayList<>();
                for (int i = 0; i < operands.size(); i++) {
                    elements.add(element(i, operands.get(i), node));
                }
                addAggregation(ctx, AggregationKind.ADDITION_CHAIN, node, elements);
            }
            return true;
        }

        @Override
        public boolean visit(MethodInvocation node) {
            // Bindings are resolved only when enabled; otherwise the call is recorded with a null
            // binding.
            recordCall(node, node.getName().getIdentifier(),
                    bindings ? node.resolveMethodBinding() : null, node.arguments());
            recordSql(node);
            return true;
        }

        /**
         * Records {@code prepareStatement}/{@code prepareCall} calls with their SQL constant, if
         * any, and two-argument {@code setX} calls whose receiver is a local variable or
         * parameter.
         */
        private void recordSql(MethodInvocation node) {
            MemberCtx ctx = memberStack.peek();
            if (ctx == null) {
                return;
            }
            String name = node.getName().getIdentifier();
            List<?> args = node.arguments();
            // Only the first argument is examined for SQL text. The placeholder count is -1 when
            // no constant could be determined.
            if ((name.equals("prepareStatement") || name.equals("prepareCall"))
                    && !args.isEmpty()) {
                String sql = SqlText.constant((Expression) args.get(0), bindings);
                String[] target = assignmentTarget(node);
                sqlStatements.add(new SqlStatementFact(ctx.fact.signature(), target[0],
                        target[1], sql, sql == null ? -1 : SqlText.placeholders(sql),
                        sql != null && SqlText.hasNamedParameters(sql), range(node)));
            } else if (name.matches("set[A-Z][A-Za-z]*") && args.size() == 2
                    && node.getExpression() != null) {
                Expression recv = SymbolResolver.stripParentheses(node.getExpression());
                // Only a bare name receiver is considered, and it must resolve to a local variable
                // or parameter with an identity. Field receivers and call chains are ignored.
                if (recv instanceof SimpleName s) {
                    SymbolRead r = resolver.resolve(s, ctx.node);
                    if (r != null && r.identity() != null
                            && (r.kind() == RefKind.LOCAL_VARIABLE || r.kind()
                                    == RefKind.PARAMETER)) {
                        bindingFacts.add(new ParameterBindingFact(ctx.fact.signature(),
                                r.identity(), name,
                                SqlText.constantInt((Expression) args.get(0), bindings),
                                range(node)));
                    }
                }
            }
        }

        /** {assignedVariableIdentity, variableName} for {@code PreparedStatement p = ...prepare}. */
        private String[] assignmentTarget(MethodInvocation node) {
            ASTNode p = node.getParent();
            // Looks through parentheses and casts, so ps = (PreparedStatement)
            // c.prepareStatement(q) still finds ps.
            while (p instanceof ParenthesizedExpression || p instanceof CastExpression) {
                p = p.getParent();
            }
            SimpleName name = null;
            if (p instanceof VariableDeclarationFragment frag) {
                name = frag.getName();
            } else if (p instanceof Assignment a
                    && SymbolResolver.stripParentheses(a.getLeftHandSide()) instanceof SimpleName s) {
                name = s;
            }
            if (name == null) {
                return new String[] { null, null };
            }
            // With bindings, only non-field variables get an identity, built from the stable key
            // of their declaration. A field or unresolved name keeps its identifier but has a null
            // identity.
            if (bindings) {
                IBinding b = name.resolveBinding();
                if (b instanceof IVariableBinding vb && !vb.isField()) {
                    return new String[] {
                            "var:" + BindingKeys.stable(vb.getVariableDeclaration().getKey()),
                            name.getIdentifier() };
                }
                return new String[] { null, name.getIdentifier() };
            }
            // Without bindings the identity is the start offset of the declaring node: the direct
            // fragment, or whatever local declaration the resolver finds for an assignment. If
            // none is found the identity is null.
            ASTNode decl = p instanceof VariableDeclarationFragment
                    ? p : resolver.findLocalDeclaration(name);
            return new String[] { decl == null ? null : "syntax-var:" + decl.getStartPosition(),
                    name.getIdentifier() };
        }

        @Override
        public boolean visit(SuperMethodInvocation node) {
            // Super calls get the same call and argument-aggregation facts as plain calls, but no
            // SQL check.
            recordCall(node, node.getName().getIdentifier(),
                    bindings ? node.resolveMethodBinding() : null, node.arguments());
            return true;
        }

        @Override
        public boolean visit(ClassInstanceCreation node) {
            // Constructor calls are recorded under the name "<init>". An anonymous class body
            // after the arguments is visited next, since true is returned.
            recordCall(node, "<init>", bindings ? node.resolveConstructorBinding() : null,
                    node.arguments());
            return true;
        }

        /**
         * Calls outside every member produce nothing. The callee type uses the erasure, so a call
         * on List<String> reports java.util.List.
         */
        private void recordCall(ASTNode node, String name, IMethodBinding mb, List<?> args) {
            MemberCtx ctx = memberStack.peek();
            if (ctx == null) {
                return;
            }
            String calleeType = mb != null && mb.getDeclaringClass() != null
                    ? mb.getDeclaringClass().getErasure().getQualifiedName() : null;
            // The key comes from the method declaration, not the parameterized instance, so calls
            // to one generic method share a key. The resolved flag is false when there is no
            // binding or it is recovered.
            calls.add(new CallFact(ctx.fact.signature(), calleeType, name,
                    mb == null ? null : BindingKeys.stable(mb.getMethodDeclaration().getKey()),
                    mb != null && !mb.isRecovered(), range(node)));
            if (args.size() >= MIN_CALL_AGGREGATION_ARGS) {
                List<ElementFact> elements = new ArrayList<>();
                for (int i = 0; i < args.size(); i++) {
                    elements.add(element(i, (Expression) args.get(i), node));
                }
                addAggregation(ctx, AggregationKind.METHOD_ARGUMENTS, node, elements);
            }
        }

        @Override
        public boolean visit(SimpleName node) {
            MemberCtx ctx = memberStack.peek();
            if (ctx == null || node.isDeclaration()) {
                return false;
            }
            ASTNode parent = node.getParent();
            // Qualified names and field accesses are handled by their own visits; a bare plain
            // assignment target is not a read.
            if (parent instanceof QualifiedName
                    || parent instanceof FieldAccess fa && fa.getName() == node
                    || parent instanceof SuperFieldAccess) {
                return false;
            }
            // Only plain = excludes the left-hand side. In x += 1, x is recorded as a read.
            if (parent instanceof Assignment a
                    && a.getLeftHandSide() == node
                    && a.getOperator() == Assignment.Operator.ASSIGN) {
                return false;
            }
            SymbolRead r = resolver.resolve(node, ctx.node);
            // Reads the resolver classifies as UNKNOWN, or cannot resolve, are dropped.
            if (r != null && r.kind() != RefKind.UNKNOWN) {
                ctx.pendingReads.add(r);
            }
            return false;
        }

        @Override
        public boolean visit(QualifiedName node) {
            MemberCtx ctx = memberStack.peek();
            // Only the outermost qualified name is resolved, and returning false stops a.b.c from
            // also yielding a.b or its simple names.
            if (ctx == null || node.getParent() instanceof QualifiedName) {
                return false;
            }
            SymbolRead r = resolver.resolve(node, ctx.node);
            if (r != null && r.kind() != RefKind.UNKNOWN) {
                ctx.pendingReads.add(r);
            }
            return false;
        }

        @Override
        public boolean visit(FieldAccess node) {
            MemberCtx ctx = memberStack.peek();
            if (ctx == null) {
                return true;
            }
            // The whole access is resolved as one read. True is returned so the receiver, such as
            // the arguments in foo(x).y, is still walked, while the name child is skipped by the
            // SimpleName visit.
            SymbolRead r = resolver.resolve(node, ctx.node);
            if (r != null && r.kind() != RefKind.UNKNOWN) {
                ctx.pendingReads.add(r);
            }
            return true;
        }
    }
}
