package io.lorlato.analysis.java.facts;

/**
 * Where a value comes from, as far as it matters to taint rules.
 */
public enum OriginKind {
    REQUEST_PARAMETER,
    REQUEST_HEADER,
    REQUEST_COOKIE,
    REQUEST_PATH,
    REQUEST_BODY,
    REQUEST_FORM,
    /** A parameter of the enclosing method. */
    METHOD_PARAMETER,
    FIELD,
    /** The returned value of another call. */
    CALL,
    NETWORK,
    FILE;

    /** Whether this is one of the request origins. */
    public boolean request() {
        // Relies on the REQUEST_ prefix: a new request origin must use it, and no other constant
        // may.
        return name().startsWith("REQUEST_");
    }
}
