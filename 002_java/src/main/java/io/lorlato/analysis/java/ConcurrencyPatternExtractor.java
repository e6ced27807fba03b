/*
 * Scans one method body for three concurrency patterns and appends a LifecycleFact through
 * LifecycleExtractor.add for each hit. A visitor flags catch clauses for InterruptedException
 * where some path may finish without restoring the interrupt flag, using the path-state walk in
 * interruptPaths. It also flags Lock acquisitions, and ThreadLocal.set calls in request or task
 * methods, when releasedInFinally cannot prove that a release in a finally follows. That proof
 * combines an ancestor walk for an enclosing try, checks on how a tryLock result is tested, and a
 * look at the next statement, with cleanup and same matching the release.
 */
package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.LifecycleFact;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BreakStatement;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.ContinueStatement;
import org.eclipse.jdt.core.dom.EmptyStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.ThrowStatement;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclarationStatement;
import org.eclipse.jdt.core.dom.UnionType;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * Holds only the constructor arguments, so each extract call visits the body again and appends
 * again into the caller's list.
 */
final class ConcurrencyPatternExtractor {
    private final FactExtractor fx; private final List<LifecycleFact> facts; private final MethodDeclaration m;
    ConcurrencyPatternExtractor(FactExtractor fx,List<LifecycleFact> facts,MethodDeclaration m){this.fx=fx;this.facts=facts;this.m=m;}
    /**
     * The body is used without a null check, so the method must have one. Returning false keeps
     * code inside lambdas, anonymous classes and local type declarations out of this method's
     * findings.
     */
    void extract(){ m.getBody().accept(new ASTVisitor(){ public boolean visit(LambdaExpression e){return false;} public boolean visit(AnonymousClassDeclaration e){return false;} public boolean visit(TypeDeclarationStatement e){return false;}
        // A multi-catch is split into its alternatives, so catch (IOException |
        // InterruptedException e) is checked like a plain InterruptedException catch.
        public boolean visit(CatchClause c){ Type t=c.getException().getType(); List<Type> types = t instanceof UnionType u ? u.types() : List.of(t);
            // The walk starts at state 0 because entering the catch leaves the flag unrestored,
            // and any end state 0 or 2 is reported. Example: { log(e); return; } goes 0, 0, 2 and
            // is reported, while { Thread.currentThread().interrupt(); return; } ends at 3 and is
            // not.
            if(types.stream().anyMatch(x->LifecycleExtractor.type(x.resolveBinding(),"java.lang.InterruptedException")) && interruptPaths(c.getBody(),Set.of(0),c.getException().resolveBinding()).stream().anyMatch(r->r==0||r==2))
                LifecycleExtractor.add(fx,facts,m,c,"INTERRUPT",c.getException().getName().toString(),"A catch path neither restores the current thread interrupt flag nor rethrows InterruptedException");
            return true; }
        // tryLock passes cond=true because acquisition may fail, so releasedInFinally demands a
        // release that is guarded or placed after a test of the result.
        public boolean visit(MethodInvocation c){ String n=c.getName().getIdentifier(); if(Set.of("lock","lockInterruptibly","tryLock").contains(n)&&LifecycleExtractor.api(c,"java.util.concurrent.locks.Lock")&&!releasedInFinally(c,"unlock",n.equals("tryLock")))LifecycleExtractor.add(fx,facts,m,c,"LOCK_RELEASE",subject(c),"Acquisition is not paired with an unconditional unlock in finally");
            // ThreadLocal.set is reported only inside methods that requestTask accepts, and the
            // expected release is remove().
            if(n.equals("set")&&LifecycleExtractor.api(c,"java.lang.ThreadLocal")&&requestTask(m)&&!releasedInFinally(c,"remove",false))LifecycleExtractor.add(fx,facts,m,c,"THREADLOCAL_CLEANUP",subject(c),"Request/task ThreadLocal data is not removed in finally"); return true; }
    });}
    /**
     * An implicit receiver is reported as "this"; otherwise the receiver's source text names the
     * subject.
     */
    private static String subject(MethodInvocation c){ return c.getExpression()==null ?"this":c.getExpression().toString(); }
    /**
     * Decides by structure whether two receivers denote the same object: equal variable bindings,
     * or equally named no-argument calls on receivers that are themselves the same. So
     * getLock().unlock() matches getLock().lock(), but get(0) never matches get(0).
     */
    private static boolean same(Expression a, Expression b) {
        IVariableBinding x = LifecycleExtractor.variable(a), y = LifecycleExtractor.variable(b);
        // Once either side resolves to a variable, the other must resolve to the same binding, so
        // a variable never matches a call chain.
        if (x != null || y != null) return x != null && x.isEqualTo(y);
        Expression p = a == null ? null : SymbolResolver.stripParentheses(a), q = b == null ? null : SymbolResolver.stripParentheses(b);
        return p instanceof MethodInvocation m && q instanceof MethodInvocation n &&
                m.arguments().isEmpty() && n.arguments().isEmpty() &&
                m.getName().getIdentifier().equals(n.getName().getIdentifier()) &&
                (m.getExpression() == null ? n.getExpression() == null :
                        n.getExpression() != null && same(m.getExpression(), n.getExpression()));
    }
    /**
     * Accepts the receivers that same can compare later: a resolved variable, or a chain of
     * no-argument calls ending in a variable or an implicit receiver, such as a.b().c(). Any other
     * receiver makes releasedInFinally return false, and the acquisition is reported.
     */
    private static boolean trackable(Expression receiver) {
        if (LifecycleExtractor.variable(receiver) != null) return true;
        Expression e = receiver == null ? null : SymbolResolver.stripParentheses(receiver);
        return e instanceof MethodInvocation m && m.arguments().isEmpty() &&
                (m.getExpression() == null || trackable(m.getExpression()));
    }
    /**
     * First looks for an enclosing try whose body holds c. Failing that, a tryLock must have its
     * result tested, and any other acquisition must be a statement followed directly by a cleanup
     * try.
     */
    private static boolean releasedInFinally(MethodInvocation c,String release,boolean cond){
        Expression recv = c.getExpression();
        if (!trackable(recv)) return false;
        ASTNode child = c, a = c.getParent();
        // Stopping at a lambda or anonymous class means a finally in the enclosing method is never
        // credited for an acquisition inside such a body.
        while (a != null && !(a instanceof MethodDeclaration)) {
            // This only applies when the acquisition sits in the try body. Acquiring in a catch, a
            // finally or a resource does not count. After a tryLock only a guarded release counts.
            if (a instanceof TryStatement t && child == t.getBody() && cleanup(t.getFinally(), recv, release, cond))
                return true;
            if (a instanceof LambdaExpression || a instanceof AnonymousClassDeclaration)
                break;
            // child records which subtree of a was entered, so a try body can be told apart from
            // its catch clauses, finally and resources.
            child = a;
            a = a.getParent();
        }
        if (cond){
            ASTNode cur = c;
            while (cur.getParent() instanceof ParenthesizedExpression) cur = cur.getParent();
            // Accepts if (lock.tryLock()) { try { ... } finally { lock.unlock(); } } through the
            // then branch.
            if (cur.getParent() instanceof IfStatement i && i.getExpression() == cur)
                return releasedAfterTest(i, false, recv, release);
            // Accepts if (!lock.tryLock()) return; followed by the cleanup try, or an else branch
            // that starts with that try.
            if (cur.getParent() instanceof PrefixExpression p &&
                    p.getOperator() == PrefixExpression.Operator.NOT &&
                    p.getParent() instanceof IfStatement i && i.getExpression() == p)
                return releasedAfterTest(i, true, recv, release);
            // The result may also be stored first, as in boolean ok = lock.tryLock(); or ok =
            // lock.tryLock(); on its own line, and the test of it must then be the very next
            // statement.
            IVariableBinding flag = null; Statement acquired = null;
            if (cur.getParent() instanceof VariableDeclarationFragment f &&
                    f.getInitializer() == cur && f.getParent() instanceof VariableDeclarationStatement s) {
                flag = f.resolveBinding(); acquired = s;
            } else if (cur.getParent() instanceof Assignment s && s.getRightHandSide() == cur &&
                    s.getOperator() == Assignment.Operator.ASSIGN &&
                    s.getParent() instanceof ExpressionStatement e) {
                flag = LifecycleExtractor.variable(s.getLeftHandSide()); acquired = e;
            }
            if (flag != null && next(acquired) instanceof IfStatement i) {
                Expression condition = SymbolResolver.stripParentheses(i.getExpression());
                boolean not = condition instanceof PrefixExpression p &&
                        p.getOperator() == PrefixExpression.Operator.NOT;
                Expression subject = not ? SymbolResolver.stripParentheses(
                        ((PrefixExpression) condition).getOperand()) : condition;
                IVariableBinding tested = LifecycleExtractor.variable(subject);
                // Only a bare or negated test of exactly that flag counts, so a compound condition
                // such as ok && ready is not accepted.
                if (tested != null && tested.isEqualTo(flag))
                    return releasedAfterTest(i, not, recv, release);
            }
            return false;
        }
        // Expects lock.lock(); try { ... } finally { lock.unlock(); } with nothing between the
        // acquisition and the try.
        if (c.getParent() instanceof ExpressionStatement s) return nextCleanupTry(s, recv, release);
        return false;
    }
    /**
     * not means the if tests the failure case, so the protected code is either the else branch or,
     * when the then branch cannot complete normally, whatever follows the if.
     */
    private static boolean releasedAfterTest(IfStatement i, boolean not, Expression recv, String release){
        if (!not) return startsWithCleanupTry(i.getThenStatement(), recv, release);
        if (startsWithCleanupTry(i.getElseStatement(), recv, release)) return true;
        return !PatternExtractor.canCompleteNormally(i.getThenStatement()) &&
                nextCleanupTry(i, recv, release);
    }
    /**
     * Only an enclosing Block is searched, so a statement that is the direct body of an if or a
     * loop has no next statement here.
     */
    private static Statement next(Statement s) {
        if (!(s.getParent() instanceof Block b)) return null;
        int i = b.statements().indexOf(s);
        return i >= 0 && i + 1 < b.statements().size() ? (Statement) b.statements().get(i + 1) : null;
    }
    private static boolean nextCleanupTry(Statement s, Expression recv, String release) {
        Statement next = next(s);
        return next != null && startsWithCleanupTry(next, recv, release);
    }
    /**
     * Descends through leading nested blocks, so { { try ... } } counts, but any statement before
     * the try fails. A try-with-resources, a null statement and an empty block all give false.
     */
    private static boolean startsWithCleanupTry(Statement s, Expression recv, String release) {
        while (s instanceof Block b && !b.statements().isEmpty())
            s = (Statement) b.statements().get(0);
        return s instanceof TryStatement t && t.resources().isEmpty() &&
                cleanup(t.getFinally(), recv, release, false);
    }
    /**
     * Only the first non-empty statement of the finally counts. An unlock placed after other work
     * is not accepted. A nested try whose finally releases, or an else-less held-guard around a
     * lone release, is also accepted. With guardedOnly, only the held-guard form is.
     */
    private static boolean cleanup(Block b,Expression recv,String release,boolean guardedOnly){
        // A try without a finally has a null block and never counts.
        if(b==null) return false;
        for(Object o:b.statements()){
            Statement s=(Statement)o;
            if(s instanceof EmptyStatement) continue;
            if(!guardedOnly&&releases(s,recv,release)) return true;
            if(s instanceof TryStatement t&&cleanup(t.getFinally(),recv,release,guardedOnly))return true;
            // The held-guard form looks like finally { if (lock.isHeldByCurrentThread())
            // lock.unlock(); } or finally { if (locked) { lock.unlock(); } }.
            if(s instanceof IfStatement i&&i.getElseStatement()==null&&heldTest(i.getExpression(),recv)&&releases(only(i.getThenStatement()),recv,release)) return true;
            return false;
        }
        return false;
    }
    /**
     * unlock() counts only as a whole statement with no arguments on the same receiver, so a use
     * inside a larger expression does not count.
     */
    private static boolean releases(Statement s,Expression recv,String release){ return s instanceof ExpressionStatement e&&e.getExpression() instanceof MethodInvocation c&&c.getName().getIdentifier().equals(release)&&c.arguments().isEmpty()&&same(c.getExpression(),recv); }
    /**
     * A block holding exactly one statement is unwrapped so braced and unbraced then branches
     * match alike.
     */
    private static Statement only(Statement s){ return s instanceof Block b&&b.statements().size()==1?(Statement)b.statements().get(0):s; }
    /**
     * Any non-field boolean or Boolean variable qualifies as the guard, whatever it holds; the
     * other accepted guard is isHeldByCurrentThread() on the same receiver.
     */
    private static boolean heldTest(Expression expr,Expression recv){
        Expression e=SymbolResolver.stripParentheses(expr);
        IVariableBinding v=LifecycleExtractor.variable(e);
        if(v!=null)return !v.isField()&&Set.of("boolean","Boolean").contains(v.getType().getName());
        return e instanceof MethodInvocation m&&m.getName().getIdentifier().equals("isHeldByCurrentThread")&&m.arguments().isEmpty()&&same(m.getExpression(),recv);
    }
    // Path states: 0 = interrupt flag not restored, 1 = restored; adding 2 marks a path that has left the block (3 = left after restoring or rethrowing).
    private static Set<Integer> interruptPaths(Statement s,Set<Integer> in,IVariableBinding catchVar){ if(s==null)return in; Set<Integer>out=new HashSet<>();
        // Thread.interrupted() resets the state to 0 because it clears the flag. Throwing the
        // catch variable counts as a rethrow, and loops, switch and other statement kinds keep the
        // state. In a try, the finally restarts from each outcome's flag bit; an exit in the
        // finally wins, otherwise an earlier exit is added back. Example: from 0, a body that
        // interrupts and then returns gives 3, and the finally starts at 1, ends at 1 and becomes
        // 3.
        for(int v:in){ if(v>=2){out.add(v);continue;} if(s instanceof Block b){Set<Integer>cur=Set.of(v); for(Object x:b.statements())cur=interruptPaths((Statement)x,cur,catchVar); out.addAll(cur);} else if(s instanceof IfStatement i){out.addAll(interruptPaths(i.getThenStatement(),Set.of(v),catchVar));out.addAll(interruptPaths(i.getElseStatement(),Set.of(v),catchVar));} else if(s instanceof ReturnStatement||s instanceof BreakStatement||s instanceof ContinueStatement)out.add(v+2); else if(s instanceof ThrowStatement ts){IVariableBinding thrownVar=LifecycleExtractor.variable(ts.getExpression()); out.add(v==1||(catchVar!=null&&catchVar.isEqualTo(thrownVar))?3:2);} else if(s instanceof ExpressionStatement e&&e.getExpression() instanceof MethodInvocation c){String n=c.getName().getIdentifier();if(n.equals("interrupt")&&LifecycleExtractor.api(c,"java.lang.Thread")&&c.getExpression() instanceof MethodInvocation cur&&cur.getName().getIdentifier().equals("currentThread")&&LifecycleExtractor.api(cur,"java.lang.Thread"))out.add(1);else if(n.equals("interrupted")&&LifecycleExtractor.api(c,"java.lang.Thread"))out.add(0);else out.add(v);} else if(s instanceof TryStatement t){Set<Integer>afterTry=new HashSet<>(interruptPaths(t.getBody(),Set.of(v),catchVar));for(Object o:t.catchClauses())afterTry.addAll(interruptPaths(((CatchClause)o).getBody(),Set.of(v),catchVar));for(int tv:afterTry)for(int fv:interruptPaths(t.getFinally(),Set.of(tv%2),catchVar))out.add(fv>=2?fv:tv>=2?fv+2:fv);} else out.add(v);}return out;}
    /**
     * Accepts run in a Runnable type, call in a Callable type, or any parameter matching a javax
     * or jakarta ServletRequest or an HttpExchange. Without a resolved binding it returns false,
     * so no ThreadLocal finding is made.
     */
    private static boolean requestTask(MethodDeclaration m){ IMethodBinding mb=m.resolveBinding(); if(mb==null)return false; String n=m.getName().getIdentifier(); if(n.equals("run")&&LifecycleExtractor.type(mb.getDeclaringClass(),"java.lang.Runnable")||n.equals("call")&&LifecycleExtractor.type(mb.getDeclaringClass(),"java.util.concurrent.Callable"))return true; for(ITypeBinding p:mb.getParameterTypes()) if(LifecycleExtractor.type(p,"javax.servlet.ServletRequest")||LifecycleExtractor.type(p,"jakarta.servlet.ServletRequest")||LifecycleExtractor.type(p,"com.sun.net.httpserver.HttpExchange"))return true;
        // Both GetMapping and RequestMapping in org.springframework.web.bind.annotation pass this
        // prefix and suffix test.
        for(IAnnotationBinding a:mb.getAnnotations()){String q=JdtTypes.qualified(a.getAnnotationType()); if(q!=null&&q.startsWith("org.springframework.web.bind.annotation.")&&q.endsWith("Mapping"))return true;} return false; }
}
