/*
 * Names each invocation pattern an InvocationFact can carry as its kind, covering ignored results,
 * BigDecimal, regex, formatting, logging, JDBC and loop-related calls.
 */
package io.lorlato.analysis.java.facts;

/** The method-invocation patterns the expression family rules look at. */
public enum InvocationKind {
    RESULT_IGNORED, BIG_DECIMAL_FROM_DOUBLE, EQUALS_CALL, REGEX_LITERAL, DATE_PATTERN,
    FORMAT_CALL, BIG_DECIMAL_DIVIDE, QUERY_IN_LOOP, REGEX_IN_LOOP, FORMATTER_IN_LOOP,
    LINKED_LIST_GET, KEY_SET_LOOKUP, LOG_CONCATENATION, UNBUFFERED_BYTE_IO, LIST_SEARCH_IN_LOOP,
    THROWABLE_NOT_THROWN, BIG_DECIMAL_SET_SCALE, JDBC_INDEX, DEFAULT_CHARSET,
    COLLECTION_CHANGED_IN_LOOP
}
