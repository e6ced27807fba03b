/*
 * Pairs each aggregation region of a new file version with its most similar region in the old
 * version, considering only new regions that touch the changed lines. For every new member, match
 * finds its old counterpart, derives position-wise parameter renames, collects both members'
 * regions that meet the minimum size, and scores each old candidate by Jaccard overlap of symbol
 * keys, with old keys rewritten through the renames. Quality depends on the score margin over the
 * runner-up and on a reverse check against the other new regions. The static deltas then compares
 * per-symbol use counts within one match. The only instance state is the three thresholds fixed at
 * construction.
 */
package io.lorlato.analysis.diff;

import io.lorlato.analysis.java.facts.AggregationFact;
import io.lorlato.analysis.java.facts.ElementFact;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.MemberFact;
import io.lorlato.analysis.java.facts.RefKind;
import io.lorlato.analysis.java.facts.SymbolRead;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Matches old↔new aggregation regions: candidates are regions of the associated old member;
 *  the best match is the one with the highest symbol overlap (Jaccard of declaration keys with
 *  receiver kind) between old and new operations; parameter renames are mapped for that
 *  comparison. Quality is deterministic. */
public final class RegionMatcher {

    /**
     * match assigns UNIQUE when the best score beats the runner-up by the uniqueness margin and
     * the pairing is mutually best, otherwise AMBIGUOUS.
     */
    public enum Quality { UNIQUE, AMBIGUOUS, NONE }

    public record Match(AggregationFact oldRegion, AggregationFact newRegion,
                        double score, Quality quality, List<String> basis,
                        Map<String, String> renames) {}

    /** One symbol: how often it is used in the old vs. new operation. */
    public record Delta(String symbolKey, String oldDisplay, String newDisplay,
                        int oldCount, int newCount) {
        public boolean increased() { return newCount > oldCount; }
        /**
         * A symbol absent on both sides cannot occur here, so this is true only when an old use
         * dropped to zero.
         */
        public boolean disappeared() { return oldCount > 0 && newCount == 0; }
    }

    /**
     * Minimum number of keyed operand reads (duplicates counted) a region needs to be a candidate
     * on either side.
     */
    private final int minRegionSize;
    /**
     * A new region whose best old score falls below this gets no Match at all.
     */
    private final double minSimilarity;
    private final double uniquenessMargin;

    public RegionMatcher(int minRegionSize, double minSimilarity, double uniquenessMargin) {
        this.minRegionSize = minRegionSize;
        this.minSimilarity = minSimilarity;
        this.uniquenessMargin = uniquenessMargin;
    }

    /** Best old region per NEW region that intersects the changed lines. */
    public List<Match> match(JavaFileFacts oldFacts, JavaFileFacts newFacts, ChangedLines changed) {
        List<Match> out = new ArrayList<>();
        for (MemberFact newMember : newFacts.members()) {
            Optional<MemberFact> oldMember = associateMember(oldFacts, newMember);
            if (oldMember.isEmpty()) continue;
            Map<String, String> renames = parameterRenames(oldMember.get(), newMember);
            List<AggregationFact> olds = regions(oldFacts, oldMember.get().signature());
            List<AggregationFact> news = regions(newFacts, newMember.signature());
            for (AggregationFact n : news) {
                // A null changed set admits every region, as ChangedLines.ALL does.
                if (changed != null && !changed.intersects(n.range())) continue;
                // New-side keys are taken as-is; renames map old parameter keys onto new names, so
                // only the old side is rewritten.
                Set<String> nSyms = symbols(n, Map.of());
                // Score every old candidate; require the best to reach the minimum similarity;
                // it is UNIQUE only if clearly better than the runner-up, otherwise AMBIGUOUS.
                List<double[]> scored = new ArrayList<>(); // [score, index]
                for (int i = 0; i < olds.size(); i++) {
                    double s = jaccard(symbols(olds.get(i), renames), nSyms);
                    scored.add(new double[]{s, i});
                }
                // Sorted by descending score; List.sort is stable, so on ties the earliest old
                // region wins.
                scored.sort((a, b) -> Double.compare(b[0], a[0]));
                // Either no old candidate survived the size filter or the best overlap is too
                // weak; the new region is then skipped.
                if (scored.isEmpty() || scored.get(0)[0] < minSimilarity) continue;
                AggregationFact best = olds.get((int) scored.get(0)[1]);
                double bestScore = scored.get(0)[0];
                // With a single candidate the runner-up counts as 0.0, so UNIQUE then needs
                // bestScore of at least the margin.
                double second = scored.size() > 1 ? scored.get(1)[0] : 0.0;
                List<String> basis = new ArrayList<>();
                basis.add(oldMember.get().signature().equals(newMember.signature())
                        ? "same member signature"
                        : "member matched by name and arity: "
                          + oldMember.get().signature() + " -> " + newMember.signature());
                basis.add(String.format(Locale.ROOT,
                        "symbol overlap %.2f (%s -> %s)", bestScore, best.kind(), n.kind()));
                if (!renames.isEmpty()) basis.add("parameter renames " + renames);
                // Example: best 0.80, second 0.70, margin 0.20 gives a gap of 0.10, so the match
                // is AMBIGUOUS and the second score is added to the basis.
                boolean unique = (bestScore - second) >= uniquenessMargin
                        && isMutualBest(best, n, news, renames);
                if (!unique) basis.add(String.format(Locale.ROOT,
                        "second candidate scores %.2f", second));
                out.add(new Match(best, n, bestScore, unique ? Quality.UNIQUE : Quality.AMBIGUOUS,
                        basis, renames));
            }
        }
        return out;
    }

    /** True if no other new region comes within the uniqueness margin of the old region's
     *  overlap with `candidate`. */
    private boolean isMutualBest(AggregationFact old, AggregationFact candidate,
                                 List<AggregationFact> news, Map<String, String> renames) {
        Set<String> oSyms = symbols(old, renames);
        // The overlap with candidate is recomputed here from the old region's side, with renames
        // applied to the old keys only.
        double mine = jaccard(oSyms, symbols(candidate, Map.of()));
        for (AggregationFact other : news) {
            if (other == candidate) continue;
            // Strict comparison: with mine 0.75 and margin 0.10, another region scoring 0.70 fails
            // the check, while exactly 0.65 still passes.
            if (jaccard(oSyms, symbols(other, Map.of())) > mine - uniquenessMargin) return false;
        }
        return true;
    }

    /** Per-symbol use counts and display names of the old and new region of a match. */
    public static List<Delta> deltas(Match m) {
        // Insertion order keeps old-side keys first, then keys seen only in the new region.
        Map<String, int[]> counts = new LinkedHashMap<>(); // key -> [old, new]
        Map<String, String[]> displays = new LinkedHashMap<>();
        for (ElementFact e : m.oldRegion().operands()) {
            String key = key(e.read(), m.renames());
            if (key == null) continue;
            counts.computeIfAbsent(key, k -> new int[2])[0]++;
            // The last operand with a key sets its display name; a key seen on one side only
            // leaves the other display null.
            displays.computeIfAbsent(key, k -> new String[2])[0] = e.read().display();
        }
        for (ElementFact e : m.newRegion().operands()) {
            String key = key(e.read(), Map.of());
            if (key == null) continue;
            counts.computeIfAbsent(key, k -> new int[2])[1]++;
            displays.computeIfAbsent(key, k -> new String[2])[1] = e.read().display();
        }
        List<Delta> out = new ArrayList<>();
        for (var e : counts.entrySet()) {
            String[] d = displays.get(e.getKey());
            out.add(new Delta(e.getKey(), d[0], d[1], e.getValue()[0], e.getValue()[1]));
        }
        return out;
    }

    // --- internals -----------------------------------------------------------------------

    private List<AggregationFact> regions(JavaFileFacts facts, String member) {
        List<AggregationFact> out = new ArrayList<>();
        for (AggregationFact a : facts.aggregations()) {
            // Regions are tied to a member by exact signature string, so associateMember's result
            // decides which old regions compete.
            if (a.memberSignature().equals(member) && readCount(a) >= minRegionSize) out.add(a);
        }
        return out;
    }

    private static int readCount(AggregationFact a) {
        int n = 0;
        for (ElementFact e : a.operands()) {
            // Counts every keyed read, so a symbol read three times contributes three.
            if (key(e.read(), Map.of()) != null) n++;
        }
        return n;
    }

    /** Comparable symbol keys of a region: declaration + receiver kind, parameters mapped via
     *  renames. Reads without a usable declaration carry no symbol weight. */
    private static Set<String> symbols(AggregationFact a, Map<String, String> renames) {
        Set<String> out = new HashSet<>();
        for (ElementFact e : a.operands()) {
            String k = key(e.read(), renames);
            if (k != null) out.add(k);
        }
        return out;
    }

    static String key(SymbolRead r, Map<String, String> renames) {
        // A read without a declaration key, or without an identity unless it is an instance field,
        // gets no key and is ignored by scoring, counting and deltas alike.
        if (r == null || r.declarationKey() == null
                || (r.identity() == null && r.kind() != RefKind.INSTANCE_FIELD)) return null;
        String k = r.declarationKey();
        // Only the declaration key is renamed; the receiver kind is appended after "|" so the same
        // symbol on different receivers stays distinct.
        return renames.getOrDefault(k, k) + "|" + r.receiverKind();
    }

    static double jaccard(Set<String> a, Set<String> b) {
        // Returning 0.0 for two empty sets avoids 0/0; otherwise {a,b} against {b,c} gives 1/3.
        if (a.isEmpty() && b.isEmpty()) return 0.0;
        Set<String> inter = new HashSet<>(a);
        inter.retainAll(b);
        Set<String> union = new HashSet<>(a);
        union.addAll(b);
        return (double) inter.size() / union.size();
    }

    /** Signature preferred, else the UNIQUE same-name, same-type, same-arity member. */
    static Optional<MemberFact> associateMember(JavaFileFacts oldFacts, MemberFact newMember) {
        Optional<MemberFact> same = oldFacts.member(newMember.signature());
        // An exact signature match wins outright, even when renamed overloads also exist.
        if (same.isPresent()) return same;
        List<MemberFact> byName = new ArrayList<>();
        for (MemberFact m : oldFacts.members()) {
            if (m.name().equals(newMember.name())
                    && m.declaringType().equals(newMember.declaringType())
                    && m.parameterTypes().size() == newMember.parameterTypes().size()) {
                byName.add(m);
            }
        }
        // Zero or several name/type/arity candidates give no association, and match then skips the
        // new member.
        return byName.size() == 1 ? Optional.of(byName.get(0)) : Optional.empty();
    }

    /** old→new parameter keys for position-wise renames (same type, name changed). */
    static Map<String, String> parameterRenames(MemberFact oldMember, MemberFact newMember) {
        Map<String, String> out = new LinkedHashMap<>();
        // Differing parameter counts yield no renames at all.
        if (oldMember.parameterNames().size() != newMember.parameterNames().size()) return out;
        Set<String> newNames = new HashSet<>(newMember.parameterNames());
        for (int i = 0; i < oldMember.parameterNames().size(); i++) {
            String o = oldMember.parameterNames().get(i);
            String n = newMember.parameterNames().get(i);
            // An old name still used by some new parameter is not mapped, so swapping (a, b) to
            // (b, a) produces no renames.
            if (!o.equals(n) && oldMember.parameterTypes().get(i).equals(newMember.parameterTypes().get(i))
                    && !newNames.contains(o)) {
                // key rewrites a read only when its declaration key equals this "param:" string
                // exactly.
                out.put("param:" + o, "param:" + n);
            }
        }
        return out;
    }
}
