/*
 * Lists sixteen categories for tagging security-relevant API uses; the constants carry no fields
 * or behavior.
 */
package io.lorlato.analysis.java.facts;

/** Security-relevant API discriminator. */
public enum SecurityKind {SQL, MYBATIS_SUBSTITUTION, DATA_ACCESS, FILE_PATH, SSRF, REDIRECT, COMMAND, HTML_OUTPUT,
        DESERIALIZATION, XML_PARSER, WEAK_HASH, WEAK_RANDOM, CREDENTIAL, TRUST_ALL, COOKIE, SENSITIVE_LOG}
