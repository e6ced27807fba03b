package io.lorlato.analysis.java.facts;

/**
 * How safe an expression is to re-evaluate. The tiers are ordered from safest to least safe.
 */
public enum Purity {
    PURE,
    GETTER_CALLS,
    IMPURE;

    /** The less pure of the two. */
    public static Purity worst(Purity a, Purity b) {
        // Higher ordinal wins, so tier order matters; on a tie, a is returned.
        return a.ordinal() >= b.ordinal() ? a : b;
    }
}
